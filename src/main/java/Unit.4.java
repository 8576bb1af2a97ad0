/**
 * A game unit: runs a table-driven state machine, follows a path of cells and performs the
 * actions configured for its current state.
 */
public final class Unit extends Entity implements Drawable {
   private int directionMask;
   private int direction;
   private int variant;
   private int attackCooldown;
   private int[] stats;
   private int[] history2;
   private int[] cooldowns;
   private int moveFlag;
   private int flags;
   public int kind = -1;
   private int actionTicks;
   private int timer;
   public int cellX = -1;
   public int cellY = -1;
   private static int[][] animTable;
   private static int[][] cacheTable;
   public static int[][] publicTable;
   private static int[][] moveTable;
   private static int[][] pathTable;
   private int[] attributes = null;
   private static int[] animIds = new int[]{23, 114, 115, 116, 117, 118, 119, 120, 121, 25};
   public static int[][] dirMaskB = new int[][]{{0, 0, 32768}, {0, 32768, 0}, {0, 0, 32768}, {0, 32768, 0}, {32768, 0, 0}, {32768, 0, 0}};
   public int mode = 0;
   private static int[] bitMasks = new int[]{1, 32, 256, 4, 512, 2, 64, 16};
   private int cycleIndex;
   private int holdTicks;
   private boolean cycleAdvanced;
   private int destX;
   private int destY;
   private boolean trailActive;
   private int[][] trail;
   private int trailHead;
   private int trailTail;
   private int pathOffset = 0;
   private int waitTicks = 0;
   private boolean hasGoal = false;
   private int goalKind = 0;
   private Unit goalUnit;
   private int goalCellX = -1;
   private int goalCellY = -1;
   private int goalPosX;
   private int goalPosY;
   private short[] path;
   private int pathLength;
   private int pathIndex = 0;
   private int lastTurn = -1;
   private Unit[] children;
   private static short[][] layoutTable;
   private static int[][] infoA;
   private static int[][] infoB;
   private static int[][] infoC;
   private static int[][] infoD;
   private static int[][] binTable;
   private int cooldown;
   public static boolean debugMode2;
   public static Entity current;
   private static Dialog listener;
   private static int count;
   private static int[][] waypoints;
   private int waypointIndex;
   private int waypointCount;
   private static int tmpX;
   private static int tmpY;
   private static int tmpCellX;
   private static int tmpCellY;

   /**
    * The path cells are zeroed in place rather than freed, so the array can be reused. Setting
    * pathIndex to -1 makes remainingSteps and the next-cell lookups return -1.
    */
   public final void clearPath() {
      if(this.path != null) {
         for(int i = 0; i < this.path.length; ++i) {
            this.path[i] = 0;
         }
      }

      this.pathIndex = -1;
      this.hasGoal = false;
   }

   private void followPath() {
      if(this.path != null) {
         if(this.remainingSteps() > 0) {
            int nextX = this.nextPathX();
            int nextY = this.nextPathY();
            // Moving is skipped when there is no next cell or when the next cell is the one the
            // unit already occupies.
            if(nextX != -1 && nextY != -1 && (this.cellX != nextX || this.cellY != nextY)) {
               int dir = this.directionTo(this.cellX, this.cellY, nextX, nextY);
               if(dir >= 0 && dir < bitMasks.length) {
                  // Only one direction bit is kept, so that the direction-masked actions in update
                  // see the current heading alone.
                  this.directionMask = 0;
                  this.markDirection(bitMasks[dir]);
               }

               // If a move is blocked, the path index is dropped and flag 0x800 is set, which ends
               // a player walk on the next update, before a new path is searched.
               if(!this.tryMove(this.cellX, this.cellY, dir, true, this)) {
                  this.pathIndex = -1;
                  this.flags |= 0x800;
                  this.findPath();
               }
            }
            return;
         }

         if(this.pathIndex < 0) {
            this.findPath();
         }

         // An unfinished walk with no path left and zero velocity is marked finished through
         // 0x800.
         if((this.flags & 0x40) != 0 && this.velocity[2] == 0 && this.velocity[3] == 0) {
            this.flags |= 0x800;
         }
      }
   }

   // The path is stored back to front, so the index counts from the end of the array.
   private void syncPathIndex() {
      if(Bits.pathGrid != null && this.pathLength > 0) {
         int length = this.pathLength;
         for(int i = 0; i < length; ++i) {
            if(this.cellX == Bits.nodeX(this.path[i]) && this.cellY == Bits.nodeY(this.path[i])) {
               // The path array is stored back to front, so the cell found at array slot i becomes
               // step length - 1 - i; for example, with length 6, slot 5 is step 0, the first
               // cell.
               this.pathIndex = length - 1 - i;
               return;
            }
         }
      }

      // When no path cell matches the unit's current cell, the index is reset to -1, and
      // followPath takes that as a signal to search for a new path.
      this.pathIndex = -1;
   }

   private int nextPathX() {
      if(this.path != null && this.pathIndex >= 0) {
         int length = this.pathLength;
         // This is the array slot of step pathIndex + 1. With length 6 and pathIndex 2, that is
         // slot 6 - 1 - 3 = 2.
         int i = length - 1 - (this.pathIndex + 1);
         if(this.pathIndex + 1 < length) {
            return Bits.nodeX(this.path[i]);
         }
      }

      return -1;
   }

   private int nextPathY() {
      if(this.path != null && this.pathIndex >= 0) {
         int length = this.pathLength;
         int i = length - 1 - (this.pathIndex + 1);
         // The extra pathLength > 1 check is also enforced by the index bound whenever pathIndex
         // is at least 0, so X and Y always agree on whether a next cell exists.
         if(this.pathLength > 1 && this.pathIndex + 1 < length) {
            return Bits.nodeY(this.path[i]);
         }
      }

      return -1;
   }

   private int remainingSteps() {
      if(this.path != null && this.pathIndex >= 0) {
         // pathOffset holds back the last steps of the path. For example, with length 10, index 3
         // and offset 2, there are 10 - 3 - 2 - 1 = 4 steps left.
         return this.pathLength - this.pathIndex - this.pathOffset - 1;
      }

      return -1;
   }

   private void setGoalUnit(Unit goalUnit) {
      this.hasGoal = true;
      this.goalUnit = goalUnit;
      this.goalKind = 1;
   }

   private void setGoalCell(int goalCellX, int goalCellY) {
      this.hasGoal = true;
      this.goalCellX = goalCellX;
      this.goalCellY = goalCellY;
      this.goalKind = 4;
   }

   private void setGoalPoint(int goalPosX, int goalPosY) {
      this.hasGoal = true;
      this.goalPosX = goalPosX;
      this.goalPosY = goalPosY;
      this.goalKind = 5;
   }

   /**
    * The layout is a count followed by that many rows of 8 shorts, then a state count. Each state
    * then has 5 ints for infoA, 4 ints for infoB, and two counted lists of 5-int records. An empty
    * list leaves that state's entry null, so readers must check for null.
    */
   public static void loadTables(byte[] data) {
      int offset = 0;
      int layoutCount = Bits.readInt(data, 0);
      offset += 4;
      layoutTable = new short[layoutCount][8];
      for(int i = 0; i < layoutCount; ++i) {
         for(int j = 0; j < 8; ++j) {
            layoutTable[i][j] = Bits.readShort(data, offset);
            offset += 2;
         }
      }

      int stateCount = Bits.readInt(data, offset);
      offset += 4;
      infoA = new int[stateCount][5];
      infoB = new int[stateCount][4];
      infoC = new int[stateCount][];
      infoD = new int[stateCount][];
      for(int i = 0; i < stateCount; ++i) {
         for(int j = 0; j < 5; ++j) {
            infoA[i][j] = Bits.readInt(data, offset);
            offset += 4;
         }

         for(int j = 0; j < 4; ++j) {
            infoB[i][j] = Bits.readInt(data, offset);
            offset += 4;
         }

         int triggerCount = Bits.readInt(data, offset);
         offset += 4;
         if(triggerCount > 0) {
            // Each trigger record is 5 ints long. update reads the first four: the trigger, then
            // the action and its two arguments.
            int size = triggerCount * 5;
            infoC[i] = new int[size];
            for(int j = 0; j < size; ++j) {
               infoC[i][j] = Bits.readInt(data, offset);
               offset += 4;
            }
         }

         int maskedCount = Bits.readInt(data, offset);
         offset += 4;
         if(maskedCount > 0) {
            int size = maskedCount * 5;
            infoD[i] = new int[size];
            for(int j = 0; j < size; ++j) {
               infoD[i][j] = Bits.readInt(data, offset);
               offset += 4;
            }
         }
      }
   }

   public final int getSpriteValue(int row) {
      // direction indexes one of the 8 columns of a layout row, so it has to stay between 0 and 7.
      return layoutTable[row][this.direction];
   }

   public static int getSpriteAt(int row, int column) {
      return layoutTable[row][column];
   }

   // phase: 1 = state entered, 0 = state tick, 2 = state left
   private void onStateEvent(int state, int phase) {
      switch(state) {
      case 3:
         if(phase == 1) {
            // A delay of -1 means the first animateStep that finishes drops the delay to at most
            // 0, which switches the unit to state 14.
            this.delay = -1;
            this.animateStep();
         } else if(phase == 0) {
            if(this.animateStep()) {
               --this.delay;
               if(this.delay <= 0) {
                  this.setState(14);
               }
            }
         } else if(phase == 2) {
            this.animator.setAlpha(255);
         }
         break;
      case 6:
         if(phase == 1) {
            this.delay = 48;
         } else if(phase == 0) {
            if(this.isPlayer()) {
               int start = Bits.currentStep();

               // This advances the world until the step counter reaches 10. Nothing runs if the
               // counter is already at 10 or higher.
               for(int i = 0; i < 10 - start; ++i) {
                  Entity.advanceWorld();
               }

               if((this.statusBits & 32) == 0) {
                  this.despawn();
                  Bits.playerLost();
               }
            } else if(!this.animator.isFading()) {
               --this.delay;
               if(this.delay <= 0) {
                  this.animator.fadeTo(255, 0, 24);
               }
            } else if(this.animator.isFadeDone()) {
               this.despawn();
            }
         }
         break;
      case 8:
         if(phase == 1) {
            // A dying unit that is the current entity gives up that role before its counters are
            // recorded.
            if(this == current) {
               current = null;
               debugMode2 = true;
            }

            int slot = this.pickSlot();
            if(!this.isPlayer()) {
               if(cacheTable[slot][14] >= 0) {
                  Bits.playSoundAt(cacheTable[slot][14], this.posX, this.posY);
               }

               Effect effect = Bits.spawnEffect(558, 0, 4, this.posX, this.posY, 5, -1, 1, false, 32787);
               effect.setRange(4, 5);
               effect.layer = 6;
               effect.setOwner(Bits.player);
            }

            Bits.addCounter(1037, slot);
            Bits.addCounter(1043, slot);
            Bits.addCounter(1035, this.ownerId);
            Entity.report(1045, this.ownerId);
            Entity.report(1046, slot);
            Entity.report(1049, slot);
         } else if(phase == 2) {
            // The unit is destroyed only when it leaves state 8, not when it enters it.
            this.removeActive(5);
            this.destroy();
         }
         break;
      case 12:
         return;
      case 14:
         return;
      case 52:
         if(phase == 1) {
            if(this.isPlayer()) {
               Bits.focusOn(this.posX, this.posY);
               Bits.setCountdown(0);
            }
         } else if(phase == 2 && this.isPlayer()) {
            Bits.setCountdown(1500);
         }
         break;
      default:
         break;
      }

   }

   public final boolean setState(int state) {
      // The old state always gets its leave event, even when the new state is the same one. In
      // that case the same state then gets a fresh enter event without its animation being
      // restarted.
      if(this.kind != -1) {
         this.onStateEvent(this.kind, 2);
      }

      if(this.kind != state) {
         int row = infoA[state][0];
         int loop = infoA[state][1];
         if(this.animator.isPlaying()) {
            this.animator.stop();
         }

         this.attackCooldown = row;
         short sprite = layoutTable[this.attackCooldown][this.direction];
         this.animator.play(sprite, loop == 1);
         this.playAnimation(sprite);
         this.stats = infoB[state];
         this.history2 = infoC[state];
         this.cooldowns = infoD[state];
         this.moveFlag = infoA[state][2];
         // Bit 0x10 is always cleared, whatever the state table says.
         this.moveFlag &= ~0x10;
         if(Bits.switches[1]) {
            Bits.player.addFlag2(8192);
         }

         if(this.hasFlag(64) && this.isPlayer()) {
            this.moveFlag |= 0x200;
            int offsetIndex = this.direction << 1;
            int frontX = this.tileX + Bits.dirOffsets[offsetIndex];
            int frontY = this.tileY + Bits.dirOffsets[offsetIndex + 1];
            Entity target;
            // Only states 21 and 27 enter at once when something stands in the front tile. They
            // skip the animation setup done below.
            if((target = Entity.entityAt(frontX, frontY)) != null && (state == 21 || state == 27)) {
               this.moveFlag &= ~0x40;
               this.kind = state;
               this.actionTicks = 0;
               this.onStateEvent(this.kind, 1);
               return true;
            }

            // The && binds tighter than ||, so being able to enter the unit's own tile is enough
            // on its own to reach this block.
            if(!this.isAirborne() && target != null && !target.removed && target.isHostileTo(this) && this.canEnter(frontX, frontY, this.direction) || this.canEnter(this.tileX, this.tileY, this.direction)) {
               if(target != null && target != Bits.primaryTarget() && target != Bits.secondaryTarget()) {
                  // Against a target whose 0x20 bit is clear, the state is entered straight away.
                  // Otherwise the target gets status 4194304 and the unit turns.
                  if((((Unit)target).moveFlag & 0x20) == 0) {
                     this.kind = state;
                     this.actionTicks = 0;
                     this.onStateEvent(this.kind, 1);
                     return true;
                  }

                  target.addStatus(4194304);
               }

               this.turnTo(this.direction, false, (this.flags & 0x40) == 0);
            }
         } else if((this.flags & 0x40) != 0 && !this.isAirborne()) {
            this.turnTo(this.direction, false, (this.flags & 0x40) == 0);
         }

         if(this.hasFlag(2097152)) {
            // The start is chosen at random, and four waypoint bursts follow over the next four
            // updates.
            this.waypointIndex = Gfx.randomRange(0, waypoints.length);
            this.waypointCount = 4;
         }

         this.updateAnimation();
         int sound = infoA[state][4];
         if(sound >= 0) {
            Bits.playSound(sound);
         }
      }

      // This point is reached both for a new state and for re-entering the same one. The tick
      // counter always restarts at zero.
      this.kind = state;
      this.actionTicks = 0;
      this.onStateEvent(this.kind, 1);
      return true;
   }

   private void update() {
      if(this.waitTicks > 0) {
         --this.waitTicks;
      }

      this.updatePosition();
      this.updateAnimation();
      if(this.hasFlag(16)) {
         this.updateTrail();
         // fade and age the trail entries of the ring buffer, dropping expired ones from its head
         for(int k = this.trailHead; k != this.trailTail; k = Bits.wrap(k + 1, 0, 11)) {
            ++this.trail[k][3];
            this.trail[k][2] = Bits.clamp(this.trail[k][2] - 32, 32, 255);
            if(this.trail[k][3] >= 24 || this.trail[k][2] <= 0) {
               this.trailHead = Bits.wrap(this.trailHead + 1, 0, 11);
            }
         }
      } else {
         this.trailHead = 0;
         this.trailTail = 0;
      }

      if(this.waypointCount > 0) {
         int baseX = this.tileX + waypoints[this.waypointIndex][0];
         int baseY = this.tileY + waypoints[this.waypointIndex][1];
         tmpX = baseX + Gfx.randomRange(0, 3) - 1;
         tmpY = baseY + Gfx.randomRange(0, 3) - 1;
         tmpCellX = tmpX;
         tmpCellY = tmpY;
         int left = baseX - 1;
         int top = baseY - 1;
         // scan the 3x3 block around the waypoint, starting at the random cell, for a fitting tile
         int end = (tmpY - top) * 3 + (tmpX - left) + 9;
         for(int i = (tmpCellY - top) * 3 + (tmpCellX - left); i < end; ++i) {
            int cell = i % 9;
            int cx = cell % 3 + left;
            int cy = cell / 3 + top;
            int tile = Bits.tileAt(cx, cy);
            // A tile fits only if its bits above the low two are zero and its value is 0 or 2,
            // which is what mask 5 allows.
            if((tile & 0xfc) == 0 && (1 << tile & 5) != 0) {
               tmpCellX = cx;
               tmpCellY = cy;
               Bits.spawnParticle(infoA[this.kind][3], Bits.cellToPixelX(tmpCellX, tmpCellY), Bits.cellToPixelY(tmpCellX, tmpCellY));
               break;
            }
         }

         --this.waypointCount;
         this.waypointIndex = (this.waypointIndex + 1) % waypoints.length;
      }

      if(this.hasFlag(64) && this.isAtTarget(-1)) {
         this.stopMoving();
      }

      boolean acted = false;
      // Units with flag 2 are never switched to the death state here.
      if(!this.hasFlag(2) && this.isDead()) {
         this.setState(8);
         return;
      }

      if(this.cooldown > 0) {
         --this.cooldown;
      }

      if(this.hasFlag(32)) {
         if(!this.hasStatus(4194304) && !this.hasStatus(8388608)) {
            if(this.hasStatus(2097152)) {
               this.useAbility(15, 1);
               this.playAnimation(layoutTable[10][this.direction]);
               return;
            }
         } else {
            // Statuses 4194304 and 8388608 freeze the unit for good. Unlike the 2097152 case, the
            // update carries on afterwards.
            this.freeze(Integer.MAX_VALUE);
            this.useAbility(16, 1);
            this.playAnimation(layoutTable[10][this.direction]);
         }
      }

      if(!this.hasFlag(16384) && this.hasStatus(67108864)) {
         this.setState(51);
      }

      if(this.hasStatus(1179648)) {
         if(this.hasStatus(33554432)) {
            this.useAbility(13, 2);
            this.moveFlag |= 0x40;
            return;
         }

         if(this.hasFlag(8) && !this.isPlayer() || this.hasFlag(4)) {
            this.setState(12);
            return;
         }

         this.playAnimation(layoutTable[10][this.direction]);
      }

      if(!this.hasFlag(1)) {
         this.velocity[2] = 0;
         this.velocity[3] = 0;
      }

      if(this.isPlayer() && count > 0) {
         for(int i = 0; i < count; ++i) {
            this.updateSlot(i, false);
         }
      }

      // lingering effect: applied each time 256000 units have built up, until its duration runs out
      int remaining;
      if((remaining = this.attributes[84]) > 0) {
         int accumulated = this.attributes[83];
         int effectType = this.attributes[81];
         int effectPower = this.attributes[82];
         // Elapsed time is scaled by 256 on both counters. For example, 1000 elapsed adds 256000,
         // which is enough for exactly one application of the effect.
         int nextAccumulated = accumulated + (Gfx.elapsed << 8);
         int nextRemaining = remaining - (Gfx.elapsed << 8);
         if(nextAccumulated >= 256000) {
            nextAccumulated -= 256000;
            this.applyEffect(Bits.damageSource(), effectType, effectPower, 0);
         }

         if(nextRemaining > 0) {
            // The effect ends early when attributes[29] drops to 0 or below, even if time remains.
            if(this.attributes[29] <= 0) {
               nextRemaining = 0;
               nextAccumulated = 0;
               this.endEffect();
            }
         } else {
            nextRemaining = 0;
            nextAccumulated = 0;
            this.endEffect();
         }

         this.attributes[83] = nextAccumulated;
         this.attributes[84] = nextRemaining;
      }

      if(this.isPlayer()) {
         this.updatePlayer();
      }

      if((this.flags & 0x40) != 0 && this.isPlayer()) {
         if((this.flags & 0x400) != 0) {
            if(this.stepMove()) {
               this.flags &= ~0x400;
            }
         } else if(Math.abs(this.posX - this.destX) <= 3 && Math.abs(this.posY - this.destY) <= 3
               || !Bits.isWalkable(this.cellX, this.cellY) && Bits.tileAt(this.cellX, this.cellY) >> 2 != this.layer || (this.flags & 0x800) != 0) {
            this.posX = this.destX;
            this.posY = this.destY;
            this.snapToCell();
            this.stopMoving();
            this.kind = -1;
            acted = this.performAction(9, 0, 0);
            // Clearing every flag ends the walk, including 0x40 and 0x800.
            this.flags = 0;
            if(listener != null) {
               listener.post(37, 1);
            }
         } else {
            this.syncPathIndex();
            this.followPath();
         }

         if(this.mode == 2) {
            this.stopMoving();
            this.kind = -1;
            this.flags = 0;
         }
      }

      // This is a state-wide action with codes 0 to 19. It runs when the animation finishes, or on
      // every update if flag 1048576 is set.
      if(this.stats != null && this.stats[0] >= 0 && this.stats[0] < 20 && (this.animator.isFinished() || this.hasFlag(1048576))) {
         acted = this.performAction(this.stats[0], this.stats[1], this.stats[2]);
      } else {
         if(this.history2 != null) {
            int length = this.history2.length;
            for(int i = 0; i < length; i += 5) {
               if(this.hasTrigger(this.history2[i])) {
                  // In mode 2, each matched trigger advances a 32-step cycle, from 0 to 31.
                  // onCycleComplete fires only at the step where isCycleDone first becomes true.
                  if(this.mode == 2) {
                     if(!this.isCycleDone()) {
                        this.cycleIndex = Bits.wrap(this.cycleIndex + 1, 0, 31);
                        if(this.isCycleDone()) {
                           onCycleComplete(this.ownerId);
                        }
                     }

                     this.cycleAdvanced = true;
                  }

                  acted = this.performAction(this.history2[i + 1], this.history2[i + 2], this.history2[i + 3]);
                  if(acted) {
                     // Only the first trigger that acts is handled. Any actions later in the list
                     // wait for the next update.
                     return;
                  }
               }
            }
         }

         if(this.cooldowns != null) {
            int length = this.cooldowns.length;
            for(int i = 0; i < length; i += 5) {
               int mask = this.maskFor(this.cooldowns[i]);
               // A masked action runs only while the unit's direction mask does not overlap the
               // record's mask.
               if((this.directionMask & mask) == 0) {
                  acted = this.performAction(this.cooldowns[i + 1], this.cooldowns[i + 2], this.cooldowns[i + 3]);
                  if(acted) {
                     return;
                  }
               }
            }
         }

         if(this.isPlayer() && !this.isDead() && this.hasTrigger(32768)) {
            this.requestAction(2);
         }
      }

      // Bits 0x80 and 0x2000 last a single update for the player and are cleared here.
      if(this.isPlayer() && this.hasFlag(128)) {
         this.moveFlag &= ~0x80;
      }

      if(this.isPlayer() && this.hasFlag(8192)) {
         this.moveFlag &= ~0x2000;
      }

      if(acted) {
         return;
      }

      this.onStateEvent(this.kind, 0);
      this.actionTicks += Gfx.elapsed;
   }

    // Helper: check flag bit
    final boolean hasFlag(int flag) {
       return (this.moveFlag & flag) != 0;
    }

    // Helper: set flag bit
    final void addFlag2(int flag) {
       this.moveFlag |= flag;
    }

}
