public final class Unit extends Entity implements Drawable {
    private int flags;
    private int direction;
    private int lastMode;
    private int attackCooldown;
    private int[] auxValues;
    private int auxState;
    public int kind = -1;
    private int actionTicks;
    private Unit linkedUnit;
    public int gridX = -1, gridY = -1;
    private int lastHomeX = -1, lastHomeY = -1;
    private Unit carrier;
    private static int[][] animTable;
    public static int[][] unitTable;
    private static int[][] auxTable;
    private static int[] auxCodes;
    private static byte[][] rawData;
    private int[] stats = null;
    private static int[] animIds = {23, 114, 115, 116, 117, 118, 119, 120, 121, 25};
    public static int[][] dirMaskB = {
        {0, 0, 32768}, {0, 32768, 0}, {0, 0, 32768},
        {0, 32768, 0}, {32768, 0, 0}, {32768, 0, 0}
    };
    public static int defaultMode = 2;
    public int mode = 0;
    private boolean dirty;
    private int cursorX;
    private static int[] activeList = new int[16];
    private int cellY;
    private int pathIndex2 = 0;
    private int lastTurn = -1, focusIndex = -1;
    private int dirtyMask;
    private int[] auxFlags;
    private static short[][] layoutTable;
    private static int[] scratch2;
    private static int[][] neighbors;
    private static int[][] binTable;
    private static int[][] tileSteps;
    private static int[][] laneTable;
    private static int[] codeTable;
    private int savedCmd;
    private int waitCount;
    private static int[] probe;
    private static boolean debugFlag;
    public static Entity current;
    private static int[][] pathCosts;
    private static int[][][] pathSteps;
    private int originX, originY;
    private int pathIndex;
    private int moveX, moveY;
    private static int[][] flagTable;
    private static int activeIndex;
    private static int[] queue;
    private static int count;
    private static Animator listener2;
    private static Unit[] units;
    private static int unitCount;

    private boolean dispatch(int code, int arg, int extra) {
        switch (code) {
        case 0: return setState(arg);
        case 1: {
            // Bit 131072 stays set while actionTicks has reached the threshold and is cleared
            // otherwise, so the animator tracks readiness each call.
            if (this.actionTicks >= extra) {
                animator.setFlags(131072);
                return setState(arg);
            }
            else {
                animator.clearFlags(131072);
                return false;
            }
        }
        // Reads the high byte of stats[99] as a tick threshold. With 0x0500 the state switches
        // only after more than 5 ticks. A negative arg never switches.
        case 2: return (actionTicks > stats[99] >> 8 && arg >= 0) ? setState(arg) : false;
        case 3: return removeAndStep(arg, -1);
        case 4: return setMode(arg);
        case 5: return tryMove(arg, true, false);
        case 6: return tryActionAt(arg);
        case 7: {
            boolean grounded = isGrounded();
            boolean canMove;
            if (hasPosition()) {
                int rx, ry;
                if (usesPath()) { rx = moveX; ry = moveY; }
                else { rx = Bits.toPixelX(gridX, gridY); ry = Bits.toPixelY(gridX, gridY) + 16; }
                // Tile lookups take 8.8 fixed-point coordinates. Pixel 10 becomes 2560. The grid
                // position is sampled 16 pixels below its pixel point.
                int t = getTile(rx * 256, ry * 256);
                canMove = (t & 1) != 0 && (t & 2) != 0;
            } else {
                canMove = true;
            }
            if (!grounded && !canMove) return false;
            int arg_ = resolveMode(arg);
            boolean mf = direction == arg_;
            boolean moved = false;
            // The step is tried when the unit already faces the target direction or the tile
            // allows movement. A fresh turn (lastMode differs) also enables the fallback search.
            if (mf || canMove) {
                setMode(arg_);
                moved = tryMove(arg_, canMove || (lastMode != arg_), false);
            }
            return moved;
        }
        case 8: return canAnimate(arg);
        case 9: {
            int[] lanes = laneTable[direction];

            // Unless the current target is in phase 6 or 7, any blocking entity in a lane gets
            // flagged and the command is abandoned.
            if (current == null || current.phase != 6 && current.phase != 7) {
                for (int i = 0; i < lanes.length; i++) {
                    int step = lanes[i] << 1;
                    Entity n = Entity.findAt(x + Bits.gridOffsets[step], y + Bits.gridOffsets[step + 1]);
                    if (n != null && (Entity.isSolidType(n.type) || n.group == 7 || Entity.isPassable(n.type))) {
                        n.addFlag(isPlayer() ? 0x1000000 : 0x80000);
                        return false;
                    }
                }
            }

            // Later assignments override earlier ones. A saved command wins over the charge
            // choice, and non-players always fall back to 26 before the adjacency and hostility
            // checks.
            int m = isPlayer() && isChargeReady() ? 27 : 30;
            if (waitCount > 0) m = savedCmd;
            if (!isPlayer()) m = 26;
            waitCount = 0;
            int dir = tryMoveTo(x, y, direction, true);
            if (dir != -1 && dir != direction) setMode(dir);

            if (isPlayer() && current != null && Bits.distance(x, y, current.getCellX(), current.getCellY()) == 1 && current.phase == 6) {
                m = 33;
            } else if (getStat2() > 1 && getStat0() != -1 && isHostile(0)) {
                m = getStat0();
            }

            return setState(m);
        }
        case 10: {
            // A command that cannot run yet is stored in savedCmd, and state 14 runs in its place.
            boolean canCommand = isCancelState(extra);
            if (!canCommand){
                savedCmd = arg;
                waitCount = 0;
                arg = 14;
            }
            setState(arg);
            return true;
        }
        case 11: {
            boolean canCommand = true;
            if (isPlayer() && !isFlagSet(extra)) {
                canCommand = extra == 0 && Bits.isSpecialSlot(slotFor(extra)) && !isFlagSet(1);
            }
            if (canCommand) {
                if (!isPlayer() && carrier != null) {
                    carrier.engage(this, 0, 0);
                }
                else {
                    int[] others = laneTable[direction];
                    int setting = Bits.getSetting(2);
                    boolean all = setting >= 0 && setting == -4;
                    for (int i = 0; i < others.length; i++) {
                        int dir = others[i];
                        int step = dir << 1;
                        int rx = x + Bits.gridOffsets[step];
                        int ry = y + Bits.gridOffsets[step + 1];
                        Entity o = Entity.findAt(rx, ry);
                        if (o != null && o.canTarget(this)) {
                            if (direction != dir) setMode(dir);
                            if (o.blocking) {
                                o.addFlag(isPlayer() ? 0x1000000 : 0x80000);
                            }
                            else {
                                Unit ou = (Unit) o;
                                if (ou.isStationary()) continue;
                                ou.engage(this, 0, 0);
                                // Without the all setting, only the first engageable neighbour is
                                // engaged. Stationary units are skipped without ending the search.
                                if (!all) break;
                            }
                        }
                    }
                }
            }
            return setState(arg);
        }
        case 12: {
            int s = Unit.animTable[stats[2]][3];
            boolean hew = false;
            hew = isPlayer();
            Entity t = (isPlayer() ? current : carrier);
            if (t != null) {
                int idx = directionTo(t);
                if (idx != direction) setMode(idx);
            }
            // A player fires even with no valid target, passing null. Other units fire only at a
            // target that accepts them.
            if (t != null && t.canTarget(this)) {
                spawnProjectile(s, t, -1);
            }
            else if (hew) {
                spawnProjectile(s, (Entity) (null), -1);
            }
            return setState(arg);
        }
        case 13: {
            int arg_ = Unit.scanArea2(Unit.activeIndex, 2);
            selectTargets(arg_, stats[151], stats[152]);
            markSelected();
            applyOrder(Unit.scanArea2(Unit.activeIndex, 4));
            return setState(arg);
        }
        case 14: {
            int arg_ = Unit.scanArea2(Unit.activeIndex, 2);
            selectTargets(arg_, stats[151], stats[152]);
            applyOrder(Unit.scanArea2(Unit.activeIndex, 4));
            return setState(arg);
        }
        case 15: {
            int arg_ = Unit.scanArea2(Unit.activeIndex, 2);
            selectTargets(arg_, stats[151], stats[152]);
            resolveBattle();
            return setState(arg);
        }
        case 16: {
            int arg_ = scanArea2(Unit.activeIndex, 2);
            selectTargets(arg_, stats[151], stats[152]);
            resolveBattle();
            return setState(arg);
        }
        case 17: {
            int arg_ = scanArea2(Unit.activeIndex, 2); 
            selectTargets(arg_, stats[151], stats[152]);
            markSelected();
            int attackIndex = scanArea2(Unit.activeIndex, 4);
            // Every mobile unit engages this one, and each takes the attack index only when the
            // scan found one.
            if (Unit.hasPendingAll()) {
                for (int i = 0; i < unitCount; i++) {
                    Unit u = Unit.units[i];
                    if (u != null && !u.isStationary()) {
                        u.engage(this, 0, 2);
                        if (attackIndex >= 0) u.setAttackIndex(attackIndex);
                    }
                }
            } 
            return setState(arg);
        }
        case 18: {
            if (count > 0) {
        for (int i = 0; i < count; i++) {
            decayCooldown(i, true);
        }
        }
        // Clears bit 0x2 and sets 0x4 in the active slot's flags before update, so update sees the
        // new flag state.
        flagTable[activeIndex][1] &= ~0x2;
        flagTable[activeIndex][1] |= 0x4;
        update();
        listener2 = Bits.createAnimator(0, 0, 0, 23, animator);
        listener2.attach(this);
        if (arg >= 0) {
            setState(arg);
        }
        // Always reports false, even when a new state was set.
        return false;
        }
        }
        return false;
    }

    // Index of a type code in codeTable, or -1 if it is not there.
    private static int indexOfCode(int tc) {
        for (int i = 0; i < codeTable.length; i++) if (codeTable[i] == tc) return i;
        return -1;
    }

    // Removes the given slot (the active one when slotOverride is -1) from the queue,
    // then switches to onDone when it is not negative.
    private boolean removeAndStep(int onDone, int slotOverride) {
        // With slotOverride -1 the active slot is taken and activeIndex is cleared before removal,
        // so the removed slot is no longer treated as active.
        int slot = (slotOverride == -1) ? Unit.activeIndex : slotOverride;
        if (slotOverride == -1) { Unit.activeIndex = -1; }
        removeActive(slot, 1, 1); update();
        int qi = -1;
        for (int i = 0; i < Unit.count; i++) { if (Unit.queue[i] == slot) { qi = i; break; } }
        // Later queue entries shift down one place to keep the queue packed in order.
        for (int i = qi; i < Unit.count - 1; i++) { Unit.queue[i] = Unit.queue[i + 1]; }
        Unit.count--;
        if (onDone >= 0) { return setState(onDone); }
        return false;
    }

    // 999 keeps the current direction, 666 picks one from the flag bits.
    private int resolveMode(int mode) {
        if (mode == 999) {
            mode = direction;
        } else if (mode == 666) {
            int mappedMode = -1;
            if ((flags & 0x200) != 0) mappedMode = 4;
            else if ((flags & 0x2) != 0) mappedMode = 5;
            else if ((flags & 0x10) != 0) mappedMode = 7;
            else if ((flags & 0x40) != 0) mappedMode = 6;
            else if ((flags & 0x20) != 0) mappedMode = 1;
            else if ((flags & 0x4) != 0) mappedMode = 3;
            else if ((flags & 0x100) != 0) mappedMode = 2;
            else if ((flags & 0x1) != 0) mappedMode = 0;
            mode = mappedMode;
        }
        return mode;
    }

    /**
     * Always returns false, so callers that return its result never report a state change. The
     * animator is told only when the direction really changes.
     */
    public final boolean setMode(int mode) {
        mode = resolveMode(mode);
        if (mode == -1) return false;
        
        if (direction != mode) {
            short d = layoutTable[attackCooldown][mode];
            if (d != animator.animId) {
                // A running animation is not cut off. The new id is queued in pending[0] and
                // starts when the current one ends.
                if (animator.isRunning()) animator.pending[0] = d;
                else animator.start(d, true);
            } 
            direction = mode;
        }
        return false;
    }

    
    /**
     * A unit with no position counts as grounded. In path mode both tile bits 4 and 8 are needed.
     * On the grid the unit must stand exactly on its cell, and either bit is enough.
     */
    private boolean isGrounded() {
        if (hasPosition()) {
            int rx, ry;
            if (usesPath()) { rx = moveX; ry = moveY; }
            else { rx = Bits.toPixelX(gridX, gridY); ry = Bits.toPixelY(gridX, gridY) + 16; }
            int t = this.getTile(rx * 256, ry * 256);

            if (usesPath()) {
                if ((t & 4) != 0 && (t & 8) != 0) {
                    return true;
                }
            }
            else if (x == gridX && y == gridY) {
                if ((t & 4) != 0 || (t & 8) != 0) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Acts only when tile bits 1 and 2 are both set and onDone is not negative. A player on the
     * grid resets its turn first. The result is true only when the state switch succeeded.
     */
    private boolean tryActionAt(int onDone) {
        boolean onObject = false;
        int rx, ry;
        if (usesPath()) { rx = moveX; ry = moveY; }
        else { rx = Bits.toPixelX(gridX, gridY); ry = Bits.toPixelY(gridX, gridY) + 16; }
        int t = this.getTile(rx * 256, ry * 256);
        onObject = (t & 1) != 0;
        boolean jump = false;
        if (onObject && (t & 2) != 0) {
            if (onDone >= 0) {
                if (!usesPath() && isPlayer()) resetTurn();
                jump = setState(onDone);
            }
        }
        if (jump) return true;
        return false;
    }

    /**
     * Moves one step in the given direction, or, when blocked and clear is set, tries nearby
     * alternatives. Returns true only when a step state was entered.
     */
    private boolean tryMove(int mode, boolean clear, boolean immediate) {
        mode = resolveMode(mode);
        Unit emulated = Bits.leader;
        boolean e = emulated != this;
    
        if (isFree(x, y, mode, e, this)) {
            setCursor(mode);
            tryPlaceDefault();
            if (usesPath()) {
                originX = moveX; originY = moveY;
                // Each pathCosts row holds triples per mode: next path index, x delta, y delta.
                // The moves must read the row before pathIndex is replaced on the next line.
                moveX += pathCosts[pathIndex][mode * 3 + 1];
                moveY += pathCosts[pathIndex][mode * 3 + 2];
                pathIndex = pathCosts[pathIndex][mode * 3];
            }
            
            if (isPlayer()) {
                int o = Bits.slotAt(gridX, gridY);
                if (o != -1) Bits.setSlot(o, 1);
            }
            
            // An immediate move updates the cell at once and returns false. Otherwise the step
            // animation starts and the unit enters state 52, with true returned when it is already
            // in 52.
            if (immediate) {
                updateCell(mode, attackCooldown);
                return false;
            } else {
                startStep(mode, Unit.scratch2);
                if (kind == 52) return true;
                return setState(52);
            }
        } else {
            // probe was filled by isFree with the blocking cell, or -1 if no cell blocked.
            Entity o = Entity.findAt(Unit.probe[0], Unit.probe[1]);
            if (o != null) {
                if (isPlayer() && Bits.isNotable(o.type)) {
                    Bits.triggerEvent(1038, o.type);
                }
                if (o.canTarget(this) && !o.isStationary()) {
                    if (immediate) {
                        setCursor(mode);
                        tryPlaceDefault();
                        updateCell(mode, attackCooldown);
                    }
                }
            }
            
            // The fallbacks recurse with clear set to false, so recursion goes only one level
            // deep. Bins whose directions match the requested mode are tried first, then the fixed
            // neighbour directions.
            if (clear) {
                int[] candidates; int count;
                if (usesPath()) { candidates = pathSteps[Bits.leader.pathIndex][mode]; count = candidates.length; }
                else { candidates = tileSteps[mode]; count = candidates.length; }
                for (int i = 0; i < count; i++) {
                    int step = candidates[i] << 1;
                    int nx = x + Bits.gridOffsets[step]; 
                    int ny = y + Bits.gridOffsets[step + 1];
                    int k = Bits.binAt(nx, ny);
                    int t = Bits.tileAt(nx, ny);
                    // Tile 0, bin 15 and bin -1 are never taken as alternatives.
                    if (t != 0 && k != 15 && k != -1) {
                        if (binTable[k][0] == mode || binTable[k][1] == mode) {
                            if (tryMove(k, false, false)) return true;
                        }
                    }
                }
                count = neighbors[mode].length;
                for (int i = 0; i < count; i++) {
                    if (tryMove(neighbors[mode][i], false, false)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private boolean canEnter(int fromTile, int toTile, int mode) {
        return isFree(fromTile, toTile, mode, this != Bits.leader, this);
    }

    /**
     * Returns false at the first blocking step and leaves that cell in probe. A -1 in the step
     * list ends it early, and mode -1 always counts as free.
     */
    private boolean isFree(int fromTile, int toTile, int mode, boolean subRun, Entity skip) {
        if (mode == -1) return true;

        // In path mode the origin comes from the path position.
        int px = fromTile, py = toTile;
        if (usesPath()) {
            px = Bits.toGridX(moveX, moveY);
            py = Bits.toGridY(moveX, moveY);
        }

        int tx, ty;
        Unit.probe[1] = Unit.probe[0] = -1; // probe holds the blocking cell, or -1 if none
        int[] candidates; int count;
        if (usesPath()) { candidates = pathSteps[Bits.leader.pathIndex][mode]; count = candidates.length; }
        else { candidates = tileSteps[mode]; count = candidates.length; }
        for (int i = 0; i < count; i++) {
            if (candidates[i] == -1) break;
            int step = candidates[i] << 1;
            tx = px + Bits.gridOffsets[step];
            ty = py + Bits.gridOffsets[step + 1];
            int t = Bits.tileAt(tx, ty);
            // For tile values below 32, (bit & 5) == 0 means the tile is neither 0 nor 2. The high
            // bits in occupied mark a cell holding something.
            int bit = 1 << t;
            boolean occupied = (t & 0xfc) != 0;
            Entity n;
            // A step blocks only when all four tests hold. A player is not blocked by an occupant
            // of group 3. The first step is exempt from the occupancy test only while debugFlag is
            // off. A sub-run is blocked only by occupied cells. A cell holding skip itself never
            // blocks.
            if (((bit & 5) == 0 || occupied)
                    && (!occupied || (n = Entity.findAt(tx, ty)) == null || n.group != 3 || !isPlayer())
                    && (i == 0 && !debugFlag || !subRun || !occupied)
                    && (skip == null || Entity.findAt(tx, ty) != skip)) {
                Unit.probe[0] = tx; Unit.probe[1] = ty;
                return false;
            }
        }
        return true;
    }

    
}
