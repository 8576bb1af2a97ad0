public final class Unit extends Entity implements Drawable {
   private int flags;
   private int extraFlags;
   private int direction;
   private int lastMode;
   private int auxState;
   private int[] history2;
   private int[] cooldowns;
   private int delay;
   public int kind = -1;
   private int cooldown3;
   private int ageTicks;
   private Entity target;
   private Unit leader;
   public int gridX = -1;
   public int gridY = -1;
   private int lastHomeX = -1;
   private int lastHomeY = -1;
   private Unit carrier;
   private Animator animator;
   private static int[][] animTable;
   private static int[][] pathTableA;
   private static int[][] pathTableB;
   private int[] stats = null;
   private static int[] animIds = new int[]{23, 114, 115, 116, 117, 118, 119, 120, 121, 25};
   public static int[][] buttonFlags = new int[][]{{8192, 16384, 0}, {8192, 0, 16384}, {16384, 8192, 0}, {16384, 0, 8192}, {0, 8192, 16384}, {0, 16384, 8192}};
   public static int[][] buttonExtraFlags = new int[][]{{0, 0, 32768}, {0, 32768, 0}, {0, 0, 32768}, {0, 32768, 0}, {32768, 0, 0}, {32768, 0, 0}};
   public static int defaultMode = 2;
   public int mode = 0;
   public int prevMode = 0;
   private static int[][] pathCache = (int[][])null;
   private int[] history;
   private int cooldown;
   private boolean dirty;
   private int cursorX;
   private int attackRange;
   boolean blocked;
   private boolean hasAttackOrder;
   private static int[] activeList = new int[16];
   static boolean debugMode = false;
   private int[][] grid;
   private int gridSize;
   private int actionStep = 0;
   private int goalX = -1;
   private int goalY = -1;
   private int pathStatus = 0;
   private int moveTimer = 0;
   private boolean autoAttack = true;
   private static int idleTimer = 0;
   private int hitCount = 0;
   private int cooldown2 = 0;
   private boolean boundsChanged2 = false;
   private int waitTicks = 0;
   private int targetSlot = -1;
   private int turnCount;
   private int lastTurn = -1;
   private int linkMask;
   private int[] counts2;
   private Unit[] children;
   static int[] binTable;
   public static boolean debugMode2;
   public static Entity current;
   public static Entity selected;
   private boolean boundsChanged;
   private Animator[] animators = new Animator[2];
   public Animator overlayAnimator = null;
   private static boolean pendingSpawn;

   final void update() {
      this.updateFootprint();
      this.flags = 0;
      // AI and input run only when extraFlags is zero apart from its sign bit. Otherwise flags
      // stays zero for this frame.
      if((this.extraFlags & Integer.MAX_VALUE) == 0) {
         switch(this.mode) {
         case 1: {
            int key;
            if((key = Bits.getDirectionKey()) == 3) {
               this.addStateFlag(256);
            } else if(key == 5) {
               this.addStateFlag(4);
            } else if(key == 7) {
               this.addStateFlag(32);
            } else if(key == 1) {
               this.addStateFlag(1);
            } else if(key == 6) {
               this.addStateFlag(64);
            } else if(key == 8) {
               this.addStateFlag(16);
            } else if(key == 0) {
               this.addStateFlag(512);
            } else if(key == 2) {
               this.addStateFlag(2);
            } else if(Bits.hitTest(Bits.centerButtonX - Bits.centerButtonSize / 2, Bits.centerButtonY - Bits.centerButtonSize / 2, Bits.centerButtonSize, Bits.centerButtonSize) == 1) {
               this.addStateFlag(4096);
               // A press on the centre button is consumed, so the same touch is not handled again
               // elsewhere this frame.
               if(Bits.touchPressed || Bits.touchDragged || Bits.touchReleased) {
                  Bits.touchPressed = false;
                  Bits.touchDragged = false;
                  Bits.touchReleased = false;
               }
            } else if(Bits.hitTest(Bits.secondButtonX, Bits.secondButtonY, Bits.secondButtonSize, Bits.secondButtonSize) == 1) {
               // The button flag is looked up by defaultMode. The second button has no extra flag,
               // while the first and third buttons also add one from buttonExtraFlags.
               this.addStateFlag(buttonFlags[defaultMode][1]);
            } else if(Bits.hitTest(Bits.firstButtonX, Bits.firstButtonY, Bits.firstButtonSize, Bits.firstButtonSize) == 1) {
               this.addStateFlag(buttonFlags[defaultMode][0]);
               this.addStateFlag(buttonExtraFlags[defaultMode][0]);
            } else if(Bits.hitTest(Bits.thirdButtonX, Bits.thirdButtonY, Bits.thirdButtonSize, Bits.thirdButtonSize) == 1) {
               this.addStateFlag(buttonFlags[defaultMode][2]);
               this.addStateFlag(buttonExtraFlags[defaultMode][2]);
            }

            // Any flag also set in extraFlags is dropped, so extraFlags acts as a mask over this
            // frame's input.
            this.flags &= ~this.extraFlags;
            break;
         }
         case 2:
            if(this.blocked) {
               this.pathStatus = 0;
               this.findPath();
               this.updateTrackedPosition();
               // Once no steps remain, the unit is freed and its orders cleared only if the stored
               // cell is free. Otherwise it stays blocked and tries again next frame.
               if(this.remainingSteps() == 0) {
                  if(this.isFree(this.cursorX, this.attackRange, false)) {
                     this.blocked = false;
                     clearOrders(this.typeId);
                  }
                  break;
               }

               this.followPath();
               break;
            }

            if(!this.isBusy() && this.dirty) {
               this.addStateFlag(this.history[this.cooldown]);
               this.dirty = false;
            }
            break;
         case 3:
            if(!this.isDead() && !(this.kind == 3 && this.linkedId == -1)) {
               this.updateTrackedPosition();
               switch(this.actionStep) {
               case 0:
                  this.attributes &= ~0x100;
                  this.setPendingCell(this.gridX, this.gridY);
                  this.resetPath();
                  break;
               case 1:
                  this.attributes |= 0x100;
                  this.resetTarget();
                  break;
               case 2:
                  this.checkPursuit();
                  break;
               case 3:
                  this.updateAttack();
                  break;
               case 5:
                  this.attributes |= 0x100;
                  if(!this.chaseTarget()) {
                     this.resetPath();
                  }
                  break;
               case 8: {
                  this.attributes |= 0x100;
                  this.moveTimer -= Gfx.frameDelta;
                  boolean stillMoving;
                  // When the move timer runs out, the unit is placed at its default spot and
                  // switched to state 5, ending the move.
                  if(this.moveTimer < 0) {
                     this.tryPlaceDefault();
                     this.setState(5);
                     stillMoving = false;
                  } else if(!this.findPath() && this.remainingSteps() != 0) {
                     if(this.boundsChanged2) {
                        this.checkExitZone();
                        this.setState(0);
                        stillMoving = false;
                     } else {
                        this.scanFreeDirection();
                        stillMoving = true;
                     }
                  } else {
                     if(this.remainingSteps() == 0) {
                        this.scanFreeDirection();
                     } else {
                        this.followPath();
                     }
                     stillMoving = true;
                  }

                  if(!stillMoving) {
                     this.resetPath();
                  }
                  break;
               }
               default:
                  break;
               }
            }
            break;
         case 4:
            if(!this.isDead()) {
               this.updateTrackedPosition();
               if(!this.hasOpponent()) {
                  this.attributes &= ~0x100;
                  this.leader = Bits.player;
               }

               // States 6 and 7 keep their own destination. In all other states the pending cell
               // follows the leader.
               if(this.hasOpponent() && this.actionStep != 6 && this.actionStep != 7) {
                  this.attributes |= 0x100;
                  this.setPendingCell(this.leader.gridX, this.leader.gridY);
               }

               switch(this.actionStep) {
               case 0:
                  if(this.leader == null) {
                     this.setPendingCell(this.gridX, this.gridY);
                  }

                  if(this != Bits.getActiveUnit()) {
                     this.resetPath();
                  }

                  if(this.carrier == null) {
                     if(this.leader != null) {
                        this.moveToward(this.leader);
                     }

                     this.pathStatus = this.computePath();
                     if(this.findPath()) {
                        this.followPath();
                     } else {
                        this.checkExitZone();
                     }

                     if(this == Bits.getActiveUnit() && this.leader != null) {
                        boolean mustBeReachable = false;
                        // When this unit is below and to the right of the leader, a relocation is
                        // forced at once. The cell search then rejects cells on that side.
                        if(this.tileX - this.leader.tileX > 0 && this.tileY - this.leader.tileY > 0) {
                           idleTimer = 2000;
                        } else if(this.remainingSteps() <= 0 && this.leader != null && this.leader.kind == 14) {
                           idleTimer += Gfx.frameDelta;
                        } else if(!this.isReachable(this.tileX, this.tileY) && this.leader.kind != 14 && this.leader.kind != 52) {
                           idleTimer = 2000;
                           mustBeReachable = true;
                        } else {
                           idleTimer = 0;
                        }

                        // Reaching 2000 starts one relocation attempt, and the shared timer is
                        // reset so the next attempt waits for a full interval. The timer is
                        // static, so every unit shares it, and only the active unit updates it.
                        if(idleTimer >= 2000) {
                           idleTimer = 0;
                           int cellX = this.tileX + Gfx.random(0, 5) - 2;
                           int cellY = this.tileY + Gfx.random(0, 5) - 2;
                           int originX = this.tileX - 2;
                           int originY = this.tileY - 2;
                           // Index of the random start cell inside the 5x5 area; both offsets fall
                           // in 0..4, so the index is 0..24. For example, a random offset of +1 in
                           // x and -2 in y gives (0 * 5) + 3 = 3.
                           int index = (cellY - originY) * 5 + (cellX - originX);
                           // Running 25 indices from the start and wrapping with % 25 visits every
                           // cell exactly once, beginning at the random one.
                           int end = index + 25;
                           boolean found = false;

                           // Walk the 5x5 area around this unit, starting at a random cell, for a free cell two steps from the leader.
                           for(; index < end; ++index) {
                              int wrapped = index % 25;
                              cellX = wrapped % 5 + originX;
                              cellY = wrapped / 5 + originY;
                              int dx = cellX - this.leader.tileX;
                              int dy = cellY - this.leader.tileY;
                              // A cell qualifies only if its flags in bits 2..7 are clear, it sits
                              // exactly two steps from the leader on at least one axis, it is
                              // reachable when required, it is not on the leader's lower-right
                              // diagonal side, and it is not this unit's own cell.
                              if((Bits.getCellFlags(cellX, cellY) & 0xfc) == 0
                                    && (Gfx.abs(dx) == 2 || Gfx.abs(dy) == 2)
                                    && (!mustBeReachable || this.isReachable(cellX, cellY)) && (dx <= 0 || dy <= 0)
                                    && (cellX != this.tileX || cellY != this.tileY)) {
                                 found = true;
                                 break;
                              }
                           }

                           if(found) {
                              this.setTargetCell(cellX, cellY);
                              this.setState(7);
                           }
                        }
                     }
                  }
                  break;
               case 1:
                  this.resetTarget();
                  break;
               case 2:
                  this.checkPursuit();
                  break;
               case 3:
                  this.updateAttack();
                  break;
               case 5:
                  if(this.hasOpponent()) {
                     this.pathStatus = this.computePath();
                  }

                  // The transition to state 1 happens only while carried and within range of the
                  // goal. Otherwise the unit keeps chasing.
                  if(Bits.distance(this.gridX, this.gridY, this.goalX, this.goalY) <= this.getRange() && this.carrier != null) {
                     this.setState(1);
                     break;
                  }

                  this.chaseTarget();
                  break;
               case 6:
                  this.chaseTarget();
                  break;
               case 7:
                  this.pathStatus = 0;
                  if(this.findPath()) {
                     this.followPath();
                     break;
                  }

                  // When no path to the chosen relocation cell is found, the unit returns to state
                  // 0.
                  this.setState(0);
                  break;
               default:
                  break;
               }
            }
            break;
         default:
            break;
         }
      }

      // In scripted play the unit only applies a pending placement and advances. Category logic,
      // stats, animation and bounds updates are all skipped.
      if(Bits.scripted && this.lifeTicks != 0) {
         if(this.hasAttackOrder && this.cursorX >= 0 && this.attackRange >= 0) {
            // Positions are tile coordinates shifted left by 8, so tile 3 becomes 768.
            this.setPosition(this.cursorX << 8, this.attackRange << 8);
            if(this.isPlayer()) {
               Bits.focusTileX = this.cursorX;
               Bits.focusTileY = this.attackRange;
               Bits.focusOffsetX = 0;
               Bits.focusOffsetY = 0;
               Bits.applyFlags(65552, true);
               Bits.refreshView();
               Bits.centerView();
            }

            this.tryPlaceDefault();
            this.hasAttackOrder = false;
            this.blocked = false;
            clearOrders(this.typeId);
         }

         super.advance();
         return;
      }

      // The first update after spawning sets the grid and home cells to the current tile.
      if(this.gridX == -1) {
         this.gridX = this.tileX;
         this.gridY = this.tileY;
         this.lastHomeX = this.gridX;
         this.lastHomeY = this.gridY;
      }

      switch(this.category) {
      case 0:
         // lifeTicks == 0 marks the first update, which runs one-time setup. For categories 2 to
         // 6, lifeTicks == 1 skips updateFrame for that tick.
         if(this.lifeTicks == 0) {
            Bits.player = this;
            this.resetStats();
            this.setHold(1, true);
            this.enable(14);
            this.setMode(4);
            this.attributes |= 0x100;
         } else {
            if(Bits.gameMode == 1) {
               // Checked every 30 frames. The sums of distances to two points 114 and 228 units
               // either side of the active unit form ellipse tests. Outside the far ellipse, the
               // stats[29] amount is applied. Outside only the near one, 768 is applied.
               if(this.stats[29] > 0 && Gfx.frameCount % 30 == 0) {
                  int nearRightX = Bits.getActiveUnit().posX + 114;
                  int nearLeftX = Bits.getActiveUnit().posX - 114;
                  int centerY = Bits.getActiveUnit().posY;
                  int farRightX = Bits.getActiveUnit().posX + 228;
                  int farLeftX = Bits.getActiveUnit().posX - 228;
                  int nearDistance = (int)(Math.sqrt((this.posX - nearRightX) * (this.posX - nearRightX)
                        + (this.posY - centerY) * (this.posY - centerY))
                        + Math.sqrt((this.posX - nearLeftX) * (this.posX - nearLeftX) + (this.posY - centerY) * (this.posY - centerY)))
                        / 4;
                  int farDistance = (int)(Math.sqrt((this.posX - farRightX) * (this.posX - farRightX)
                        + (this.posY - centerY) * (this.posY - centerY))
                        + Math.sqrt((this.posX - farLeftX) * (this.posX - farLeftX) + (this.posY - centerY) * (this.posY - centerY)))
                        / 4;
                  if(farDistance > 132) {
                     this.applyEffect(this, this.stats[29], -1, 0, 0, false);
                  } else if(nearDistance > 66) {
                     this.applyEffect(this, 768, -1, 0, 0, false);
                  }
               }
            }

            this.updateFrame();
            // pendingSpawn is static, so only the first unit of kind 14 to reach this point
            // consumes it.
            if(pendingSpawn && this.kind == 14) {
               pendingSpawn = false;
               this.setMode2(1);
            }
         }

         this.animate();
         if(this.boundsChanged) {
            this.onBoundsChanged();
         }

         if(this.delay == 0 && this.mode != 2 && debugMode2) {
            debugMode2 = false;
            this.moveTo(this.tileX, this.tileY, this.direction, false);
         }

         // With debug flag 0x8000 set, stats[29] and stats[33] are refilled from stats[32] and
         // stats[36] every frame.
         if((Bits.debugFlags & 0x8000) != 0) {
            this.stats[29] = this.stats[32];
            this.stats[33] = this.stats[36];
         }
         break;
      case 2:
      case 3:
         if(this.lifeTicks == 0) {
            this.initSprites();
            this.resetStats();
            this.setMode(4);
            this.setHold(4, true);
            this.setState(0);
         } else if(this.lifeTicks != 1) {
            this.updateFrame();
         }

         this.animate();
         break;
      case 4:
         if(this.lifeTicks == 0) {
            this.initSprites();
            this.assignGroup(this.getStat(2));
            this.setMode(4);
            this.setHold(3, true);
            this.setState(0);
         } else if(this.lifeTicks != 1) {
            if(isCommander(this.ownerId)) {
               int slot;
               if(this.target == null && (slot = this.getStat(3)) >= 0) {
                  Entity found = Bits.findEntity(this.pickSlot(slot), false);
                  this.target = found != null && found.isUnit() ? (Unit)found : null;
               }

               int options = this.getStat(4);
               // When option bit 1 is set and the tracked target is dead, stats[29] is zeroed.
               if(this.target != null && (options & 1) != 0 && this.target.isDead()) {
                  this.stats[29] = 0;
               }
            }

            this.updateFrame();
         }

         this.animate();
         break;
      case 5:
         if(this.lifeTicks == 0) {
            this.resetStats();
            this.initSprites();
            this.setMode(4);
            this.setHold(5, true);
            this.setState(0);
         } else if(this.lifeTicks != 1) {
            this.updateFrame();
         }

         this.animate();
         break;
      // Category 7 moves first, then runs the same setup and update as category 6.
      case 7:
         this.moveTo2();
         // falls through
      case 6:
         if(this.lifeTicks == 0) {
            this.initSprites();
            this.assignGroup(this.getStat(2));
            this.setMode(4);
            this.setHold(0, true);
         } else if(this.lifeTicks != 1) {
            this.updateFrame();
         }

         this.animate();
         break;
      default:
         break;
      }

      if(this.cooldown3 > 0) {
         --this.cooldown3;
      }

      ++this.ageTicks;
      if(Entity.isGoalUnit(this.typeId)) {
         if(this.hasFlag(16777216)) {
            Entity.markGoalReached(this.typeId);
         }
      } else if(Entity.isRescueUnit(this.typeId)) {
         if(this.hasFlag(16777216)) {
            Entity.markRescued(this.typeId);
         }
      } else if(this.category == 7 && Entity.exitOpen && this.hasFlag(16777216)) {
         Bits.player.sprite.setFrame(4);
         Bits.triggerEvent(2, 0, -1);
         Entity.exitReached = true;
      }

      if(!this.isDead()) {
         int offsetX = this.stats[31];
         int offsetY = this.stats[35];
         boolean carried;
         if(this.hasCarrier()) {
            if(!this.carrier.isDead()) {
               carried = true;
            } else {
               // A dead carrier is dropped here, so later checks see the unit as uncarried.
               this.carrier = null;
               carried = false;
            }
         } else {
            carried = false;
         }

         // For the first 72 ticks of life, or while riding a live carrier, the alternate offsets
         // in stats[30] and stats[34] are used.
         if(carried && !this.isDead() || this.ageTicks <= 72) {
            offsetX = this.stats[30];
            offsetY = this.stats[34];
         }

         // Offsets are divided into 24-unit cells, so an offset of 50 gives cell 2.
         this.setCellX(offsetX / 24);
         this.setCellY(offsetY / 24);
      }

      // Picks the animation pair. Units that are high priority and either player or neutral use
      // the 6/7 or 8/9 pairs by direction. All others use pairs by direction when they are the
      // player, or 2/3 otherwise.
      if(!this.isPlayer() && !this.isNeutral() || !this.isHighPriority()) {
         if(this.isPlayer()) {
            switch(this.direction) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 6:
            case 7:
               this.animators[0].play(10, true);
               this.animators[1].play(11, true);
               break;
            case 2:
               this.animators[0].play(0, true);
               this.animators[1].play(1, true);
               break;
            case 3:
               this.animators[0].play(4, true);
               this.animators[1].play(5, true);
               break;
            default:
               break;
            }
         } else {
            this.animators[0].play(2, true);
            this.animators[1].play(3, true);
         }
      } else if(this.direction != 0 && this.direction != 1) {
         this.animators[0].play(6, true);
         this.animators[1].play(7, true);
      } else {
         this.animators[0].play(8, true);
         this.animators[1].play(9, true);
      }

      super.advance();
      this.updateBounds();
      this.updateTile();
      // Bit 0 of linkMask and of each counts2 entry is cleared every frame. A child slot whose
      // count becomes zero is released.
      this.linkMask &= ~1;

      for(int i = 0; i < 8; ++i) {
         this.counts2[i] &= ~1;
         if(this.counts2[i] == 0) {
            this.children[i] = null;
         }
      }

   }

   protected final void advance() {
      super.advance();
   }

   private void updateBounds() {
      this.prevTileX = this.tileX;
      this.prevTileY = this.tileY;
      this.tileX = Bits.toTileX(this.posX, this.posY);
      this.tileY = Bits.toTileY(this.posX, this.posY);
      // Any tile change by a non-enemy sets the static debugMode2. The next update of a unit with
      // category 0 then snaps it to its tile.
      if((this.prevTileX != this.tileX || this.prevTileY != this.tileY) && !this.isEnemy()) {
         debugMode2 = true;
      }

      // boundsChanged is raised only while moving with bit 64 and after an actual change in tile
      // or position.
      if(this.isMoving(64) && (this.tileX != this.prevTileX || this.tileY != this.prevTileY || this.posX != this.prevPosX || this.posY != this.prevPosY)) {
         this.boundsChanged = true;
      }

   }

   public final boolean canTarget(Unit other) {
      return this.isHostile((Entity)other);
   }

   final void drawFrame() {
      // Drawn only when attribute 0x40000 is set. The first four palette colours are copied into
      // the shared buffer, so concurrent draws would overwrite one another.
      if((this.attributes & 0x40000) != 0) {
         short[] colors = this.customPalette != null ? this.customPalette : this.palette;
         Entity.colorBuffer[0] = colors[0];
         Entity.colorBuffer[1] = colors[1];
         Entity.colorBuffer[2] = colors[2];
         Entity.colorBuffer[3] = colors[3];
         this.sprite.draw(Entity.colorBuffer, this.tileX, this.tileY, 0);
      }
   }
}
