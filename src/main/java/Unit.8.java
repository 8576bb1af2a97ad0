public final class Unit extends Entity implements Drawable {
    private int direction;
    private int lastMode; // last step direction
    private int[] cooldowns;
    private int moveFlag; // state bit flags
    private int delay; // movement bit flags
    public int kind = -1; // unit type id
    private Unit leader;
    public int gridX = -1; // tile the unit is moving to
    public int gridY = -1;
    private int lastHomeX = -1; // previous target tile
    private int lastHomeY = -1;
    private Animator animator; // animator attached to this unit
    private static int[][] pathTableB;
    public static int[][] publicTable;
    private static int[][] animTable2;
    private static int[] pathBuffer;
    private int[] stats = null; // stat and modifier values
    private int cursorX;
    private int attackRange;
    private boolean hasAttackOrder;
    private static int[] activeList = new int[16];
    private int lastTurn = -1;
    private Unit[] children;
    private static short[][] layoutTable;
    private static int[] scratch2;
    public Animator effect = null;
    private static int[][] weights;

    private void attackUnit(Unit foe, int slot, int attackType) {
        int classId = foe.orderValue(0);
        if (foe.isPlayer() && (((Bits.gameFlags & 32) != 0) || ((Bits.gameFlags & 8192) != 0))) {
            inflictDamage(foe, stats[29], classId, 131072, 0, 0);
            return;
        }

        // Chance is clamped to this attack type's bounds, then compared to a roll out of 25601, so
        // a clamped value of 25600 always hits.
        int hitChance = Bits.clamp(weightedDiff(foe, this, attackType), weights[attackType][5], weights[attackType][6]);
        boolean attackWins = Bits.random(25601) <= hitChance;
        // A positive foe.stats[159] forces the attack to win regardless of the roll.
        attackWins |= foe.stats[159] > 0;
        boolean crit = false;

        if (attackWins) {
            // Each term is weighted by a per-type factor in 256ths; for example a stat difference
            // of 512 with weight 128 adds 256.
            int critChance = (statDiff(foe, this, attackType) * weights[attackType][7] >> 8)
                + (healthDifference(foe, this) * weights[attackType][8] >> 8)
                + stats[weights[attackType][9]];
            crit = Bits.random(25601) <= critChance;
            // A positive foe.stats[160] suppresses a critical even after the roll succeeded.
            crit &= foe.stats[160] <= 0;
        }

        // Damage is dealt only when the attack wins without a crit; the other outcomes fall
        // through to the animation branch at the end.
        boolean counter = attackWins && !crit;

        if (counter) {
            // With foe.stats[158] positive the rolled margin stays 0 and only bonuses and the
            // per-type minimum set the damage.
            boolean fixedDamage = foe.stats[158] > 0;
            int evadeMargin = 0;
            if (!fixedDamage) {
                int attackerEvade = foe.stats[55];
                int defenderCounter = foe.stats[56];
                int rollBase = attackerEvade + foe.stats[weights[attackType][18]];
                // Rolls uniformly between rollBase and defenderCounter plus the type stat,
                // inclusive; the bound must stay non-negative for the random call.
                int roll = rollBase + Bits.random(defenderCounter + foe.stats[weights[attackType][19]] - rollBase + 1);
                int statBonus = statDiff(foe, this, attackType) * weights[attackType][20] >> 8;
                int healthBonus = healthDifference(foe, this) * weights[attackType][21] >> 8;
                int defense = stats[weights[attackType][22]] * weights[attackType][23] >> 8;
                int classBonus = 0;
                if (kind == 51) {
                    classBonus = foe.stats[85];
                }
                // The roll is scaled by (256 + bonuses) / 256, so bonuses of 0 leave it unchanged
                // and 128 raises it by half.
                evadeMargin = (roll * (statBonus + 256 + healthBonus) >> 8) + classBonus - defense;
                int damageCap = foe.stats[88];
                // The cap is subtracted only from margins above 1280 and never pulls the result
                // below 1280.
                if (damageCap > 0 && evadeMargin > 1280 && (evadeMargin -= damageCap) < 1280) {
                    evadeMargin = 1280;
                }
            }

            boolean skipCounter = false;
            // A positive foe.stats[161] prevents this branch from ever triggering.
            if (foe.stats[161] <= 0) {
                int evadeThreshold = (statDiff(foe, this, attackType) * weights[attackType][10] >> 8)
                    + (healthDifference(foe, this) * weights[attackType][11] >> 8)
                    + stats[weights[attackType][12]];
                skipCounter = Bits.random(25601) <= evadeThreshold;
            }
            if (skipCounter) {
                // The triggered branch scales the margin by a per-type factor in 256ths.
                evadeMargin = ((evadeMargin * weights[attackType][13]) >> 8);
                short cell = layoutTable[3][direction];
                if (isPlayer()) {
                    Bits.playSound(7);
                    if (isCommander()) {
                        // Only a player commander enters state 16 and sets bit 64 of moveFlag
                        // here.
                        applyState(16, 1);
                        moveFlag |= 64;
                    }
                }
                sprite.showFrame(cell);
                Bits.spawnEffect(558, 0, 9, posX, posY - 30, 7, -1, 1, false, 4115, sprite);
            }
            int evadeBonus = 0;
            if (!fixedDamage) {
                int order = foe.orderValue(0);
                if (order != -1) {
                    int evadeBase = foe.stats[57];
                    int evadeRoll = foe.stats[58];
                    evadeBonus = bonusDamage(foe, this, order, evadeBase, evadeRoll);
                }
            }
            int exitZoneBonus = 0;
            // The high byte holds the zone id; -1 marks no zone, and id 6 picks a random element
            // instead.
            int zoneId = foe.stats[73] >> 8;
            if (zoneId != -1) {
                if (zoneId == 6) {
                    zoneId = Bits.pickRandom(Bits.elements, Bits.countOf(Bits.elements), 2);
                }
                int zoneRoll1 = foe.stats[71];
                int zoneRoll2 = foe.stats[72];
                // Two roll ranges from the same zone are summed into one bonus.
                exitZoneBonus += bonusDamage(foe, this, zoneId, zoneRoll1, zoneRoll2);
                zoneRoll1 = foe.stats[74];
                zoneRoll2 = foe.stats[75];
                exitZoneBonus += bonusDamage(foe, this, zoneId, zoneRoll1, zoneRoll2);
            }
            evadeBonus += exitZoneBonus;
            if (evadeBonus != 0) {
                evadeMargin += evadeBonus;
            }
            boolean smallMargin = false;
            // A positive foe.stats[162] prevents the margin reduction below.
            if (foe.stats[162] <= 0) {
                int marginThreshold = (statDiff(foe, this, attackType) * weights[attackType][14] >> 8)
                    + (healthDifference(foe, this) * weights[attackType][15] >> 8)
                    + foe.stats[weights[attackType][16]];
                smallMargin = Bits.random(25601) <= marginThreshold;
            }
            if (smallMargin) {
                evadeMargin = (evadeMargin * weights[attackType][17]) >> 8;
            }

            // Flag 33554432 is set only when the margin was reduced and the foe has flag 4096.
            int flags = 0 | ((smallMargin && foe.hasFlag(4096)) ? 33554432 : 0);
            int gemRoll = foe.stats[79] >> 8;
            if (gemRoll != -1) {
                int gemMin = foe.stats[77];
                int gemMax = foe.stats[78];
                int gemDuration = foe.stats[80];
                // Stores a value drawn uniformly from gemMin to gemMax inclusive.
                stats[81] = gemMin + Bits.random(gemMax - gemMin + 1);
                stats[84] = gemDuration;
                stats[82] = gemRoll;
            }
            int critSkill = foe.stats[86];
            int critBase = foe.stats[87];
            int victimHP = stats[88];
            // stats[88] grows by critSkill only while critSkill times critBase exceeds it, so
            // repeated hits raise it toward that product.
            if (critSkill > 0 && critSkill * critBase > victimHP) {
                victimHP += critSkill;
                stats[88] = victimHP;
            }
            int hitSkill = foe.stats[89];
            int hitBase = foe.stats[90];
            int mana = stats[91];
            if (hitSkill > 0 && hitSkill * hitBase > mana) {
                mana += hitSkill;
                stats[91] = mana;
            }
            // The per-type minimum is applied after all bonuses and reductions, so the margin
            // never goes below it.
            if (evadeMargin < weights[attackType][24]) {
                evadeMargin = weights[attackType][24]; // min damage
            }
            boolean advance = canAdvance(foe, this, false);
            boolean inflict = canInflictStatus(foe, this, false);
            // Only one of the three status flags is set; both checks passing uses its own combined
            // flag.
            if (advance && inflict) {
                flags |= 2097152;
                stats[99] = foe.stats[98];
            } else if (advance) {
                flags |= 4194304;
            } else if (inflict) {
                flags |= 67108864;
                stats[99] = foe.stats[98];
            }
            // Damage must be applied before the drains below, which reuse the final margin.
            applyDamage(foe, evadeMargin, flags, 0, 0, smallMargin);
            // Integer division drops percentages below 100, so those give no drain; the result is
            // then used in 256ths.
            int drainPct = foe.stats[103] / 100;
            if (drainPct != 0) {
                int drainAmount = drainPct * evadeMargin >> 8;
                int maxHP = foe.stats[32];
                // Healing is capped at foe.stats[32] but has no lower bound if the drain is
                // negative.
                int curHP = foe.stats[29] + drainAmount;
                if (curHP > maxHP) {
                    curHP = maxHP;
                }
                foe.stats[29] = curHP;
            }
            int mpDrainPct = foe.stats[104] / 100;
            if (mpDrainPct != 0) {
                int mpDrainAmount = mpDrainPct * evadeMargin >> 8;
                int maxMP = foe.stats[36];
                int curMP = foe.stats[33] + mpDrainAmount;
                if (curMP > maxMP) {
                    curMP = maxMP;
                }
                foe.stats[33] = curMP;
            }
            if (stats[106] > 0) {
                foe.takeEffect(this, stats[106], -1, 0);
            }
            if (stats[107] > 0 && canInflictStatus(foe, this, true)) {
                foe.addState(67108864);
            }
            if (stats[108] > 0 && canAdvance(foe, this, true)) {
                foe.addState(4194304);
            }
            return;
        }
        int x = posX;
        short frame = frameIds[1];
        // A miss and a crit each replace the running effect; only a commander also shows the
        // layout frame.
        if (!attackWins) {
            if (effect != null) effect.stop();
            effect = Bits.createAnimator(Bits.loadResource(6146), 0, 1, 0, x, frame);
            if (!isCommander()) {
                return;
            }
            short cellId = layoutTable[7][direction];
            sprite.showFrame(cellId);
        } else if (crit) {
            if (effect != null) effect.stop();
            effect = Bits.createAnimator(Bits.loadResource(6148), 0, 1, 0, x, frame);
            if (!isCommander()) {
                return;
            }
            short cellId = layoutTable[7][direction];
            sprite.showFrame(cellId);
        }
    }

    final void attack(Unit foe) {
        attackUnit(foe, 0, 1);
    }

    final void specialAttack(Unit foe) {
        attackUnit(foe, 0, 2);
    }

    private int distanceTo(Entity le) {
        int cx;
        int cy;
        // Units give their tile directly; props convert screen position to a tile.
        if (!le.isProp) {
            Unit ll = (Unit) le;
            cx = ll.tileX;
            cy = ll.tileY;
        } else {
            cx = Bits.toTileX(le.posX, le.posY);
            cy = Bits.toTileY(le.posX, le.posY);
        }
        return directionIndex(this.tileX, tileY, cx, cy);
    }

    /**
     * Reduces the offset to signs in -1..1 and returns the index of the matching dirOffsets pair,
     * or -1 when none match, such as a zero offset if no entry is 0,0.
     */
    private static int directionIndex(int fromX, int fromY, int toX, int toY) {
        int tileSize = 0;
        int blend = toX - fromX;
        int spriteId = toY - fromY;
        if (blend != 0) {
            if (blend <= -1) {
                blend = -1;
            } else {
                blend = 1;
            }
        } else {
            blend = 0;
        }
        if (spriteId != 0) {
            if (spriteId <= -1) {
                spriteId = -1;
            } else {
                spriteId = 1;
            }
        } else {
            spriteId = 0;
        }
        int dir = 0;
        while (dir < 8) {
            int dx = Bits.dirOffsets[tileSize];
            int dy = Bits.dirOffsets[tileSize + 1];
            if (dx == blend && dy == spriteId) {
                return dir;
            }
            dir++;
            tileSize = tileSize + 2;
        }
        return -1;
    }

    protected final void relocate(int x, int y) {
        super.relocate(x, y);
        updateAttack();
        // The old target is saved as previous before the current tile becomes the new target.
        lastHomeX = gridX;
        lastHomeY = gridY;
        gridX = tileX;
        gridY = tileY;
        onTileChanged();
        if (isPlayer()) {
            // Only players set the trigger found at the new tile.
            int flag = Bits.triggerAt(gridX, gridY);
            if (flag != -1) {
                Bits.setTrigger(flag, 1);
            }
        }
    }

    private void setStepTarget(int dir) {
        // dirOffsets stores x,y pairs, so direction d starts at index 2d.
        int base = dir << 1;
        lastHomeX = gridX;
        lastHomeY = gridY;
        gridX = tileX + Bits.dirOffsets[base];
        gridY = tileY + Bits.dirOffsets[base + 1];
    }

    private void applyStep(int dir, int[] dir2table) {
        lastMode = dir;
        // With both delay bits set, motion covers a quarter of the remaining distance in 8.8 fixed
        // point, clamped to plus or minus 2304 on each axis.
        if ((delay & 0x40) != 0 && (delay & 0x400) != 0) {
            int dx = Bits.toScreenX(gridX, gridY);
            int dy = Bits.toScreenY(gridX, gridY) + 16;
            motion[2] = (((dx - posX) << 8) / 4);
            motion[3] = (((dy - posY) << 8) / 4);
            if (motion[2] > 2304) {
                motion[2] = 2304;
            } else if (motion[2] < -2304) {
                motion[2] = -2304;
            }
            if (motion[3] > 2304) {
                motion[3] = 2304;
                return;
            }
            if (motion[3] < -2304) {
                motion[3] = -2304;
            }
            return;
        }
        int base = dir << 1;
        int sx = dir2table[base];
        int sy = dir2table[base + 1];
        if ((Bits.gameFlags & 65536) != 0) {
            // Flag 65536 doubles step speed before any other scaling.
            sx <<= 1;
            sy <<= 1;
        }
        if (sx != 0 && sy != 0) {
            // Diagonal steps are scaled to about 1.016 horizontally and 0.508 vertically; 100
            // becomes 101 and 50.
            sx = (sx * 260) >> 8;
            sy = (sy * 130) >> 8;
        }
        // Compares by identity: only the scratch2 table gets the speed-class scale.
        if (scratch2 == dir2table) {
            int cur = speedClass();
            int scale = pathTableB[cur][16];
            sx = sx * scale >> 8;
            sy = sy * scale >> 8;
        }
        if (Bits.gameMode == 1 && isSlowed()) {
            // Slowed units move at a third of their speed only in game mode 1.
            sx = sx / 3;
            sy = sy / 3;
        }
        motion[2] = sx;
        motion[3] = sy;
    }

    private void scaleToTarget(int dir, int dir2table) {
        int diffX = Bits.toScreenX(gridX, gridY) - posX;
        int diffY = (Bits.toScreenY(gridX, gridY) + 16) - posY;
        short tx = layoutTable[dir2table][dir];
        Animator current = this.sprite;
        int cellVal = Bits.frameDelay(current.frames.frameCount(), tx);
        // Spreads the distance to the target over the animation's frame delay in 8.8 fixed point;
        // a zero delay would throw.
        motion[2] = ((diffX << 8) / cellVal);
        motion[3] = ((diffY << 8) / cellVal);
    }

    final void resetCounter() {
        stats[29] = 0;
    }

    final boolean isDepleted() {
        // stats[29] is in 256ths, so values below 256 count as depleted.
        if ((stats[29] >> 8) > 0) {
            return false;
        }
        return true;
    }

    /**
     * Pairs 0 and 1 and pairs 2 and 3 swap, while 4 pairs with 7 and 5 with 6; anything else gives
     * -1.
     */
    private static int oppositeDirection(int dir) {
        switch (dir) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            case 4:
                return 7;
            case 5:
                return 6;
            case 6:
                return 5;
            case 7:
                return 4;
            default:
                return -1;
        }
    }

    static void refreshSelection(int x, int y) {
        Animator.clearEntries(0);
        // Entry 78 is reset to -1 before the ten selection slots are written.
        Animator.setEntry(0, 78, -1);
        for (int i = 0; i < 10; i++) {
            if (Bits.selection[i] != -1) {
                int entry = Bits.lookupEntry(Bits.catalog, Bits.selection[i], 0);
                int slot = Bits.findSlot(entry, 3);
                if (slot >= 0) {
                    Animator.setEntryStyle(slot, 5, 3);
                    Animator.setEntry(0, slot, i);
                }
            }
        }
        Bits.refreshPanel(1);
        Bits.refreshPanel(2);
        Bits.refreshCursor(1);
        Bits.refreshCursor(2);
    }

    static void refreshSelectionAlt(int x, int y) {
        // Keeps a reference to the same array, not a copy.
        Bits.savedSelection = Bits.selection;
        Animator.clearEntries(0);
        Animator.setEntry(0, 78, -1);
        for (int i = 0; i < 10; i++) {
            if (Bits.savedSelection[i] != -1) {
                int entry = Bits.lookupEntry(Bits.catalog, Bits.savedSelection[i], 0);
                int slot = Bits.findSlot(entry, 3);
                if (slot >= 0) {
                    Animator.setEntryStyle(slot, 5, 3);
                    Animator.setEntry(0, slot, i);
                }
            }
        }
        Bits.refreshPanel(1);
        Bits.refreshPanel(2);
        Bits.refreshCursor(1);
        Bits.refreshCursor(2);
    }

    private int orderValue(int slot) {
        if (slot == 0) {
            // A non-positive count in stats[58] or stats[63] means no order; otherwise the high
            // byte of the next stat is the order.
            if (stats[58] <= 0) {
                return -1;
            }
            return stats[59] >> 8;
        } else {
            if (stats[63] > 0) {
                return stats[64] >> 8;
            }
            return -1;
        }
    }

    private static int slotFor(int side) {
        if (side == 0) {
            return 2;
        }
        return 3;
    }

    static boolean canUseSlot(int slot2) {
        int actualSlot = slotFor(slot2);
        if (Bits.isSlotEmpty(actualSlot)) {
            return false;
        }
        int anim = Bits.itemAt(actualSlot);
        if (Bits.isUsable(anim)) {
            return true;
        }
        return false;
    }

    final boolean isReady(int side) {
        // Non-players are always ready; the side argument is ignored and slot 2 is checked.
        if (!isPlayer()) return true;
        int actualSlot = slotFor(0);
        if (Bits.isSlotEmpty(actualSlot)) {
            return false;
        }
        int anim = Bits.itemAt(actualSlot);
        if (Bits.isEquippable(anim)) {
            return true;
        }
        return false;
    }

    static boolean canUseAny() {
        int slotId = slotFor(0);
        if (Bits.isSlotEmpty(slotId)) {
            return false;
        }
        int effectId = Bits.itemAt(slotId);
        if (Bits.isConsumable(effectId)) {
            return true;
        }
        return false;
    }

    final void playEffect(int seq) {
        // The previous animator is detached and stopped before a new one is attached.
        releaseAnimator();
        animator = Bits.attachAnimator(seq, 0, 0, 262167, sprite);
        animator.follow(this);
    }

    private void releaseAnimator() {
        if (animator != null) {
            sprite.detach(animator);
            animator.stop();
        }
    }
}
