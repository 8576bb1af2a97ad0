public final class Unit extends Entity implements Drawable {
   private int direction;
   private int[] history2;
   private int[] cooldowns;
   private int delay;
   public int kind = -1;
   private int actionTicks;
   public int gridX = -1;
   public int gridY = -1;
   private int lastHomeX = -1;
   private int lastHomeY = -1;
   private Unit carrier;
   private Animator animator;
   private static int[][]     pathTableB;
   private static byte[][]    tileCodes;
   private int[]              stats = null;
   private static int[] animIds;
   public int mode = 0;
   private static int[][]     pathCache = null;
   private static int[] bitMasks;
   private int cursorX;
   private int attackRange;
   private int cooldown2 = 0;
   private short[] path;
   private int pathLength;
   private int pathIndex2 = 0;
   private int lastTurn = -1;
   private static int[]       slotTable;
   private static int[][]     binTable;
   private static int[] codeTable;
   private int waitCount;
   private static int[]                   offsets;
   public static Entity current;
   public static Entity cursor;
   private static int hitX;
   private static int hitY;
   private static int[][]     footprint;
   private int originX;
   private int originY;
   private int pathIndex;
   private int moveX;
   private int moveY;
   private boolean boundsChanged;
   private static int[][] flagTable;
   private static int[][]     tableA;
   private static int[][]     tableB;
   private static int[][]     tableC;
   private static int activeIndex;
   private static int[] queue;
   private static int count;

   // Searches outward from the given tile for a target in up to three steps,
   // first in the facing direction and then in all directions; returns the direction found or -1.
   private int findTarget(int fromX, int fromY, int facing, boolean move) {
      int slot = directionSlot(facing);
      int found = -1;
      int blocked = 0;
      if (this.isControlled()) {
         current = null;
         if (this.lastTileX != this.tileX || this.lastTileY != this.tileY || move) {
            cursor = null;
         }
      }

      for (int pass = 0; pass < 2; pass++) {
         int[] dirs;
         int first;
         if (pass == 0) {
            (dirs = new int[1])[0] = codeTable[slot];
            first = 0;
            slot = 0;
         } else {
            first = directionSlot(facing);
            dirs = codeTable;
            slot = first;
         }

         for (int dist = 1; dist < 4; dist++) {
            do {
               int off = dirs[slot] << 1;
               if ((blocked & 1 << off) == 0) {
                  // At distance 1 the second pass checks only the straight-ahead tile; every other
                  // case also checks the two side tiles.
                  for (int side = 0; side < (dist == 1 && pass != 0 ? 1 : 3); side++) {
                     int cx;
                     int cy;
                     // Direction codes above 3 add a sideways offset across the line; codes 0 to 3
                     // shorten the step along the axis instead.
                     if (dirs[slot] > 3) {
                        cx = fromX + Bits.dirOffsets[off] * dist + Bits.dirOffsets[off + 1] * offsets[side];
                        cy = fromY + Bits.dirOffsets[off + 1] * dist + Bits.dirOffsets[off] * offsets[side];
                     } else {
                        cx = fromX + Bits.dirOffsets[off] * (dist + (offsets[dist == 1 ? side : 2 - side] == -1 ? -1 : 0));
                        cy = fromY + Bits.dirOffsets[off + 1] * (dist + (offsets[dist == 1 ? side : 2 - side] == 1 ? -1 : 0));
                     }

                     if (Bits.inBounds(cx, cy) && Bits.tileAt(cx, cy) != 1) {
                        Entity target;
                        // A tile holds a target when its entity is hostile, or when it lies two
                        // steps straight ahead in the facing direction and is a structure, has
                        // status 7, or is a group type with trait 1.
                        if ((target = Entity.entityAt(cx, cy)) != null && (target.isEnemyOf(this) || dist == 2 && dirs[slot] == facing
                              && (Entity.isStructureType(target.typeId) || target.status == 7 || Entity.isGroupType(target.typeId) && Entity.hasTrait(target.typeId, 1)))) {
                           // An uncontrolled unit, or one facing a controlled target, takes the
                           // first hit without pathing or moving.
                           if (!this.isControlled() || target.isControlled()) {
                              return dirs[slot];
                           }

                           // The goal is the tile one step short of the target, along the
                           // direction searched.
                           hitX = fromX + Bits.dirOffsets[off] * (dist - 1);
                           hitY = fromY + Bits.dirOffsets[off + 1] * (dist - 1);
                           if (Bits.pathfinder != null && (cursor == null || target.isPriorityTarget())) {
                              int tile;
                              // the own team's mark on the goal tile is cleared while the path is searched
                              if (((tile = Bits.tileAt(hitX, hitY)) & 0xfc) == Entity.teamMask(this.team)) {
                                 Bits.setTile(hitX, hitY, 0);
                              }

                              // The path search is limited to a 20 by 20 tile window starting 5
                              // tiles above and left of the nearer of the two tiles.
                              Bits.findPath(fromX, fromY, this.direction, hitX, hitY, (fromX < hitX ? fromX : hitX) - 5, (fromY < hitY ? fromY : hitY) - 5, 20, 20);
                              // The original tile value is written back after the search whatever
                              // it held, so the cleared team mark is never lost.
                              Bits.setTile(hitX, hitY, tile);
                              // An empty path skips this side only; the scan goes on with the next
                              // side and direction.
                              if (Bits.pathfinder.length() <= 0) {
                                 continue;
                              }

                              short[] steps = Bits.pathfinder.steps();
                              this.pathLength = Bits.pathfinder.length();
                              if (steps != null && this.pathLength > 0) {
                                 this.path = new short[this.pathLength];
                                 System.arraycopy(steps, 0, this.path, 0, this.pathLength);
                                 Bits.registerPath(this.path);
                              }
                           }

                           if ((cursor == null || target.isPriorityTarget()) && move
                                 && (this.moveMode() == 1 || !this.hasTask(0) || target.status == 6 || target.status == 7)) {
                              // A target next to the unit needs no delay; farther ones set bit
                              // 0x40, which makes canRepath false until cleared, and add 1024 when
                              // a path is already in progress.
                              this.delay = dist == 1 ? 0 : 0x40 | (this.pathIndex == 0 ? 0 : 1024);
                              this.cursorX = Bits.tileToPixelX(hitX, hitY);
                              this.attackRange = Bits.tileToPixelY(hitX, hitY) + 16;
                              this.moveTo(this.cursorX, this.attackRange, true);
                           }

                           current = target;
                           // Targets whose roles are not 6 or 7 end the search at once; roles 6
                           // and 7 are kept as a fallback in cursor while later tiles are still
                           // checked.
                           if (target.role != 7 && current.role != 6) {
                              cursor = null;
                              return dirs[slot];
                           }

                           if (cursor == null) {
                              found = dirs[slot];
                              cursor = current;
                           }
                        }
                     } else if (side == 0) {
                        // A wall or off-map tile straight ahead marks this direction as blocked,
                        // so farther distances in it are skipped for the rest of the search.
                        blocked |= 1 << off;
                     }
                  }
               }
            } while ((slot = Bits.wrap(slot + 1, 0, dirs.length - 1)) != first);
         }
      }

      // With no target found the move delay is cleared so repathing is allowed again.
      if (found == -1) {
         this.delay = 0;
      }

      current = cursor;
      return found;
   }

   private boolean useQuickSlot(int slot) {
      // Only slots 0 to 2 exist; any other slot, or an active cooldown, does nothing.
      if (slot >= 0 && slot < 3) {
         if (this.cooldown2 <= 0) {
            if (slot == 0) {
               int skill;
               int index;
               if ((skill = this.stats[129]) != -1 && (index = Bits.lookupSkill(skill)) != -1) {
                  return this.performSkill(index);
               }
            } else if (slot == 1) {
               int spell;
               if ((spell = this.stats[149]) != -1) {
                  Bits.playSound(0, 0, 14);
                  // Spell ids index the nine rows of flagTable and the queue state; others are
                  // ignored after the sound plays.
                  if (spell >= 0 && spell < 9) {
                     // A spell whose flag value lacks bit 0 is not ready; casting sets the value
                     // to 2, and resetQueue sets all nine back to 1.
                     if ((flagTable[spell][1] & 1) == 0) {
                        return false;
                     }

                     // The queue holds five entries; resetQueue must be called before a sixth cast
                     // in the same cycle.
                     queue[count++] = spell;
                     activeIndex = spell;
                     setFlagValue(spell, 1, 2);
                     this.resetAction();
                     if (spell == 4 && !this.hasTask(0)) {
                        this.selectTarget(-1, -1);
                        return false;
                     }

                     int cost = this.stats[150];
                     // The cost is checked after the spell is already queued and marked used, so a
                     // failed check still uses up the spell.
                     if (!this.hasAtLeast(cost)) {
                        this.selectTarget(-1, -1);
                        return false;
                     }

                     this.spend(cost);
                     this.waitCount = 0;
                     int message;
                     // A message value of 1 means no message is shown.
                     if ((message = readTable(spell, 1)) != 1) {
                        Bits.showMessage(message);
                     }

                     return this.startAction(readTable(spell, 0));
                  }

                  return false;
               }
            } else if (slot == 2) {
               int item;
               if ((item = Bits.selectedItem()) == -1) {
                  return false;
               }

               // nothing to restore when both values are already at their maximum
               if (this.stats[33] == this.stats[36] && this.stats[29] == this.stats[32]) {
                  return false;
               }

               int itemId = Bits.inventoryItem(Bits.inventoryId, item, 0);
               int maxHealth = this.stats[32];
               int healthBase = Bits.itemStat(itemId, 8);
               int healthBonus = this.stats[165];
               int healthMin = Bits.itemStat(itemId, 9);
               int healthScaled;
               // The restored amount is (base + bonus) / 256 of the maximum, raised to the item's
               // floor; base 64, bonus 0 and a maximum of 1000 scale to 250, which a floor of 300
               // lifts to 300.
               int healthGain = this.restoreHealth((healthScaled = (healthBase + healthBonus) * maxHealth >> 8) < healthMin ? healthMin : healthScaled);
               int maxMana = this.stats[36];
               int manaBase = Bits.itemStat(itemId, 8);
               int manaBonus = this.stats[166];
               int manaMin = Bits.itemStat(itemId, 9);
               int manaScaled;
               int manaGain = this.restoreMana((manaScaled = (manaBase + manaBonus) * maxMana >> 8) < manaMin ? manaMin : manaScaled);
               int textOffset = Bits.fonts[1].height() + Bits.fonts[1].lineSpacing() + 4;
               // The returned gains are shifted down by 8 for display, so they come back in 1/256
               // units.
               Bits.drawValueText(6209, healthGain >> 8, 1, this.posX, this.bounds[1] - textOffset);
               Bits.drawValueText(6210, manaGain >> 8, 1, this.posX, this.bounds[1]);
               Bits.spawnEffect(558, 0, 2, this.posX, this.posY, 5, 10, 1, false);
               Bits.removeItem(Bits.inventoryId, item, 2);
               Bits.updateInventory();
               Bits.repaint();
               return false;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   private void stepTo(int action, int amount) {
      int var6;
      int var7;
      // The roll lands between 1000 and 1000*(amount+1), so the step count is 1 to amount+1; with
      // amount 2 the roll is 1000..3000 and gives 1, 2 or 3 steps. Two or more steps trigger
      // effect 3.
      if ((var6 = (var7 = 1000 + Bits.random(1000 * (amount + 1) - 1000 + 1)) / 1000) >= 2) {
         Bits.triggerEffect(3);
      }

      int aG = attackRangeOf(this.direction);
      int var8 = Bits.reachableDistance(this.tileX, this.tileY, aG, var6);
      int var10 = aG << 1;
      // The previous grid target is kept as the last home before the new one is set.
      this.lastHomeX = this.gridX;
      this.lastHomeY = this.gridY;
      this.gridX = this.tileX + Bits.dirOffsets[var10] * var8;
      this.gridY = this.tileY + Bits.dirOffsets[var10 + 1] * var8;
      this.updateMovement();
      this.setFacing(aG, slotTable);
      this.startAction(action);
   }

   private void refreshTargets() {
      this.tick();
      if (this.isControlled()) {
         if (this.team != -1 && this.canRepath()) {
            boolean var1 = false;

            for(int var3 = 0; var3 < footprint.length; ++var3) {
               var1 |= this.isHostile(Bits.pixelToTileX(this.moveX + footprint[var3][0], this.moveY + footprint[var3][1]), 
                     Bits.pixelToTileY(this.moveX + footprint[var3][0], this.moveY + footprint[var3][1]), this.team);
            }
         }
      }

      if (!this.isControlled() && this.hasFlag(512)) {
         this.updateMovement();
      }

      if (!this.isControlled() && this.hasFlag(256)) {
         Entity le = this;
         if (this.team != -1) {
            le.isHostile(le.tileX, le.tileY, le.team);
         }
      }
   }

   private boolean ensureBounds() {
      if ((this.flags & 16777216) != 0 && Entity.entityAt(this.gridCol(), this.gridRow()) != this) {
         this.sprite.setFrame(0);
         return false;
      } else {
         if (this.frameCount == -1) {
            int var1 = this.typeIndex();
            // The frame count is set once, on first use, while it is still -1.
            this.frameCount = pathTableB[var1][22] + pathTableB[var1][21];
            this.sprite.play(pathTableB[var1][19], pathTableB[var1][20], pathTableB[var1][21]);
         }

         return true;
      }
   }

   private boolean canRepath() {
      return this.isControlled() && this.mode != 2 && (this.delay & 64) == 0 && 
            !this.hasFlag(64);
   }

   private void saveLastPosition() {
      this.originX = this.moveX;
      this.originY = this.moveY;
      this.pathIndex = 0;
      this.moveX = this.posX;
      this.moveY = this.posY;
      this.boundsChanged = false;
   }

   // Reads four tables in a row, each preceded by its row count.
   static void loadLookup(byte[] data) {
      int var2;
      int var3;
      tableC = new int[var3 = Bits.readInt(data, 0)][5];
      var2 = Bits.readIntTable(data, 4, tableC, var3, 5);
      tableA = new int[var3 = Bits.readInt(data, var2)][5];
      var2 = Bits.readIntTable(data, var2 + 4, tableA, var3, 5);
      tableB = new int[var3 = Bits.readInt(data, var2)][5];
      var2 = Bits.readIntTable(data, var2 + 4, tableB, var3, 5);
      flagTable = new int[var3 = Bits.readInt(data, var2)][3];
      Bits.readIntTable(data, var2 + 4, flagTable, var3, 3);
   }

   static int getTableValue(int row, int col) {
      return flagTable[row][col];
   }

   static void setFlagValue(int flagid, int dummyId, int newValue) {
      flagTable[flagid][1] = newValue;
   }

   static int readTable(int kindId, int rowIndex) {
      // Column 2 chooses the table (0 A, 1 B, 2 C, 3 constant 0) and column 0 the row; a negative
      // row or unknown table yields -1.
      int var3 = flagTable[kindId][2];
      kindId = flagTable[kindId][0];
      if (kindId < 0) {
         return -1;
      } else if (var3 == 0) {
         return tableA[kindId][rowIndex];
      } else if (var3 == 1) {
         return tableB[kindId][rowIndex];
      } else if (var3 == 2) {
         return tableC[kindId][rowIndex];
      } else {
         return var3 == 3 ? 0 : -1;
      }
   }

   static void resetQueue() {
      for(int var0 = 0; var0 < 9; ++var0) {
         setFlagValue(var0, 1, 1);
      }

      queue = new int[5];
      count = 0;
      activeIndex = -1;
   }

   private boolean hasAtLeast(int amount) {
      // Either debug flag 512 or 8192 makes every cost affordable, and spend then takes nothing.
      return (Bits.debugFlags & 512) != 0 || (Bits.debugFlags & 8192) != 0 || this.stats[33] >= amount;
   }

   private void spend(int amount) {
      if ((Bits.debugFlags & 512) == 0 && (Bits.debugFlags & 8192) == 0) {
         int var2;
         // The amount is clamped at zero rather than going negative.
         if ((var2 = this.stats[33] - amount) < 0) {
            var2 = 0;
         }

         this.stats[33] = var2;
      }
   }

   static {
      int[] var0 = new int[]{23, 114, 115, 116, 117, 118, 119, 120, 121, 25};
      animIds = var0;
      bitMasks = new int[]{1, 32, 256, 4, 512, 2, 64, 16};
   }
}
