public final class Unit extends Entity implements Drawable {

	private int direction;
	private int[] cooldowns;
	private int cooldown;
	public int kind = -1;
	private int ageTicks;
	private int cooldown3;
	private int actionTicks;
	private Entity linkedEntity;
	public int gridY = -1;
	private int lastHomeY = -1;
	private Unit carrier;
	private static int[][] animTable;
	private static int[][] pathTableB;
	public static int[][] sharedTable;
	private static int[][] pathTableA;
	private static int[][] pathTableC;
	private static int[] slotOffsets;
	private static int[][] armorMods;
	public static int[] prices = new int[13];
	private int[] stats = null;
	private int[] history;
	private int historyEnd;
	private int gridSize;
	private boolean engaged;
	private int dirtyMask;
	private boolean autoAttack = true;
	private int pendingAction = -1;
	private int moveFlag;
	private int[] counts;
	private Unit[] followers;
	public static boolean turnActive;
	public static Entity focusEntity;
	private static int activeIndex;
	public Animator effect = null;
	private static Unit[] units;
	private static short[][] tileQueue;
	private static int maxTargets;
	private static int unitCount;
	private static int kills;
	private static Entity[] selected;
	private static int selectedCount;
	private static boolean pendingSpawn;
	private static int[] turnLeft;
	private static int[] turnRight;
	private static int[][] weights;

	/**
	 * Each flag bit runs its own check, and ok is ANDed across them. The call only succeeds when
	 * every requested check has reached its stop condition.
	 */
	private boolean validateStep(int x, int y, int flags, int[] limits) {
		boolean ok = true;
		if ((flags & 1) != 0) {
			// A cell counts as done when a target was collected or unitCount has already reached
			// limits[1].
			ok = collectTarget(x, y, 18) || unitCount >= limits[1];
		}
		if ((flags & 8) != 0) {
			ok = markReachable(x, y, limits[2]) && ok;
		}
		if ((flags & 2) != 0) {
			// The placement stops at 8 pieces. kills is static, so this cap is shared by every
			// unit until it is reset.
			boolean stop = kills >= 8;
			if (!stop) {
				Entity occupant = Entity.entityAt(x, y);
				// free cell whose terrain type is 0 or 2
				if (occupant == null && ((1 << Bits.cellFlags(x, y)) & 5) != 0) {
					Bits.placeAt(limits[0], Bits.pixelX(x, y), Bits.pixelY(x, y), false);
					kills = kills + 1;
					stop = kills >= 8;
				}
			}
			ok = stop && ok;
		}
		if ((flags & 4) != 0) {
			// tileQueue has 25 rows, and this cap keeps maxTargets within them.
			boolean stop = maxTargets >= 25;
			if (!stop) {
				Entity occupant = Entity.entityAt(x, y);
				// This is the same free-cell test as the one above: no occupant, and a terrain
				// type of 0 or 2.
				if (occupant == null && ((1 << Bits.cellFlags(x, y)) & 5) != 0) {
					tileQueue[maxTargets][0] = (short) x;
					tileQueue[maxTargets][1] = (short) y;
					maxTargets = maxTargets + 1;
					stop = maxTargets >= 25;
				}
			}
			ok = stop && ok;
		}
		return ok;
	}

	private static boolean isQueued(int index) {
		// A slot whose x is -32768 is empty, so that value marks a free slot in tileQueue.
		return tileQueue[index][0] != -32768;
	}

	private static Animator dequeueEffect(int index, int owner) {
		int cx = tileQueue[owner][0], cy = tileQueue[owner][1];
		Animator effect = Bits.createAnimator(index, Bits.pixelX(cx, cy), Bits.pixelY(cx, cy), false, 4115, null);
		// Clear the slot only after reading its cell, so the animator is placed where the slot
		// pointed.
		tileQueue[owner][0] = -32768;
		return effect;
	}

	/**
	 * Returns true once the selection is full, which lets callers stop scanning. The limit is
	 * never above 18.
	 */
	private boolean markReachable(int x, int y, int limit) {
		if (limit > 18) {
			limit = 18;
		}
		boolean stop = false;
		if (unitCount >= limit) {
			stop = true;
		} else {
			Entity occupant = Entity.entityAt(x, y);
			if (occupant != null && occupant.canTarget(this)) {
				selected[selectedCount] = occupant;
				selectedCount = selectedCount + 1;
				stop = selectedCount >= limit;
			}
		}
		return stop;
	}

	/**
	 * Both bounds are inclusive. If x2 < x1 or y2 < y1, no cell is visited and the result is
	 * false.
	 */
	private boolean reachRect(int x1, int y1, int x2, int y2, int range) {
		for (int dx = 0; dx <= x2 - x1; dx = dx + 1) {
			for (int dy = 0; dy <= y2 - y1; dy = dy + 1) {
				if (markReachable(x1 + dx, y1 + dy, range)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * stats[91] lowers the attacker's value only when that value is above 1280, and never below
	 * 1280. For example, 2000 reduced by 1000 gives 1280, not 1000.
	 */
	private static int weightedDiff(Unit self, Unit other, int type) {
		int mine = self.stats[91];
		int theirs = self.stats[weights[type][0]];
		if (mine > 0 && theirs > 1280) {
			theirs = theirs - mine;
			if (theirs < 1280) {
				theirs = 1280;
			}
		}
		return theirs - other.stats[weights[type][1]];
	}

	private static int healthDifference(Unit self, Unit other) {
		return self.stats[23] - other.stats[23];
	}

	/**
	 * The weights are fixed point over 256, so a weight of 128 halves its term.
	 */
	static int scoreMatchup(Unit self, Unit other, int type) {
		int part1 = weightedDiff(self, other, type) * weights[type][2] >> 8;
		int part2 = healthDifference(self, other) * weights[type][3] >> 8;
		return part1 + part2 + self.stats[weights[type][4]];
	}

	/**
	 * The roll covers min to max inclusive. For example, a roll of 100 against a resistance of
	 * 6400 gives 19200 / 100 = 192, and 100 * 192 >> 8 = 75.
	 */
	private static int estimateDamage(Unit self, Unit other, int type, int min, int max) {
		int roll = min + Bits.randomInt(1 + max - min);
		int base = roll;
		int values = base * 256 >> 8;
		// resistance is stored in fixed point, 25600 meaning 100%
		int result = values * ((25600 - other.getStat(type)) / 100) >> 8;
		// A resistance above 25600 would make the result negative, so it is clamped to 0.
		if (result < 0) {
			return 0;
		}
		return result;
	}

	/**
	 * The chance is on a 0..25600 scale, and randomInt(25601) is inclusive, so 25600 always
	 * passes. A positive stats[164] replaces the computed chance.
	 */
	private static boolean canFlee(Unit self, Unit other, boolean rangedMode) {
		int index = rangedMode ? 107 : 96;
		int chance = 0 + self.stats[index] + ((self.stats[97] * (self.stats[23] - other.stats[23])) >> 8)
				- other.stats[95];
		if (self.stats[164] > 0) {
			chance = self.stats[164];
		}
		return Bits.randomInt(25601) <= chance;
	}

	/**
	 * This works like canFlee, with stats[163] as the override.
	 */
	private static boolean canAdvance(Unit self, Unit other, boolean rangedMode) {
		int index = rangedMode ? 108 : 93;
		int chance = 0 + self.stats[index] + ((self.stats[94] * (self.stats[23] - other.stats[23])) >> 8)
				- other.stats[92];
		if (self.stats[163] > 0) {
			chance = self.stats[163];
		}
		return Bits.randomInt(25601) <= chance;
	}

	public final int scaleBy(int value) {
		int base = Bits.scale(value, 5);
		int scaled = base * this.stats[130] >> 8;
		return scaled;
	}

	private int getStat(int index) {
		return this.stats[49 + index];
	}

	final boolean isCommander() {
		return this.kind == 14;
	}

	final int pickSlot() {
		int seed = this.getAttribute(1);
		Bits.beginHash();
		Bits.putHash(3, seed);
		Bits.endHash();
		return Bits.readHash(3);
	}

	private void applyAura(int range) {
		int slot = this.pickSlot();
		if (slot < 0) {
			return;
		}
		int row = pathTableB[slot][12];
		if (row < 0) {
			return;
		}
		int count = Bits.count(row);

		for (int j = Bits.findNext(row, 0, count - 1, 3, range); j != -1; j = Bits.findNext(row, j + 1, count - 1, 3,
				range)) {
			Animator anim = Bits.findEffect(row, j, 0, 0, false, null);
			if (anim != null) {
				anim.setLayer(4);
				anim.attach(this);
			}
		}
	}

	protected final void onRefresh() {
		int slot = this.pickSlot();
		int delay = pathTableB[slot][15];
		if (delay <= 0) {
			super.onRefresh();
		} else {
			this.applyDelay(delay);
		}
	}

	public final boolean isPlayer() {
		return this == Bits.player;
	}

	public final boolean isEnemy() {
		return this == Bits.enemy;
	}

	public final boolean isNeutral() {
		return this == Bits.neutral();
	}

	public final boolean isAlly() {
		return this == Bits.ally();
	}

	/**
	 * Only the player is limited: it can act while stats[23] is below 12800.
	 */
	final boolean canAct() {
		if (!this.isPlayer()) {
			return true;
		}
		return this.stats[23] < 12800;
	}

	final void spendActions() {
		int remaining = this.stats[25];
		int cost = this.stats[26];
		// When the cost is a full 25600, anything at 80% or more counts as full.
		if (remaining >= 20480 && cost == 25600) {
			remaining = 25600;
		}
		if (remaining >= cost) {
			if (this.canAct()) {
				remaining = remaining - cost;
				pendingSpawn = true;
				Bits.playSound(24);
			}
			// A player that cannot act loses all it has stored, even if nothing was spent.
			if (!this.canAct()) {
				remaining = 0;
			}
			this.stats[25] = remaining;
		}
	}

	final void startTurn(int levels) {
		int current = this.stats[23];
		// stats[23] is stored times 256, so each level adds 256.
		this.stats[23] = current + (levels << 8);
		this.runPendingScript();
		this.copyAltStat();
		this.copyMainStat();
		Bits.setTileFlag(-1, 20, 1);
		Bits.playSound(24);
		if (this.effect != null) {
			this.effect.remove();
		}
		this.effect = Bits.createAnimator(Bits.effectId(45), 0, 0, 0, this.posX,
				this.offsets[1] - 20);
		if (this.isHighPriority()) {
			Bits.resultFlag = true;
		}
	}

	final void setHold(int hold) {
		this.cooldown3 = hold;
	}

	final boolean isHeld() {
		return this.cooldown3 > 0;
	}

	final void moveTo2(int cellX, int cellY) {
		this.doMove(cellX, cellY, 0, 0, false, null);
	}

	private void doMove(int damage, int pose, int dx, int dy, boolean asEnemy, Entity source) {
		if (this.isPlayer()
				&& ((Bits.inputFlags & 1) != 0 || (Bits.inputFlags & 0x2000) != 0)) {
			damage = 0;
		}
		int shift = damage >> 8;
		int sprite = this == Bits.player ? 5 : 0;
		if (asEnemy) {
			sprite = 9;
		}
		if (this.effect != null) {
			this.effect.remove();
		}
		this.effect = Bits.createAnimator(22, shift, sprite, 1, 0, this.posX + dx,
				this.offsets[1] + dy);
		this.setFrame(pose);
		// A unit in state 3 shows the hit animation but keeps its hp.
		if (this.state != 3) {
			int hp = this.stats[29];
			hp = hp - damage;
			if (hp <= 0) {
				if (this.isPlayer()) {
					Unit player = this;
					int g = player.stats[23] >> 8;
					if (g >= 5) {
						// The player keeps 90% of prices[12]. For example, a value of 500 passes
						// 450 to swapGold.
						int bounty = prices[12];
						int waterTax = bounty - bounty * 10 / 100;
						if (waterTax < 0) {
							waterTax = 0;
						}
						swapGold(waterTax);
						// The player also loses 10% of stats[26] from stats[25], and the result
						// never goes below 0.
						int loss = player.stats[26] * 10 / 100;
						int remaining = player.stats[25] - loss;
						if (remaining < 0) {
							remaining = 0;
						}
						player.stats[25] = remaining;
					}
				}
				Bits.playSound(this.stats[18]);
			} else if (this.isPlayer() || (source != null && source.isPlayer())) {
				Bits.playSound(this.stats[17]);
			}
			this.stats[29] = hp;
		}
	}

	private void hitFrom(Unit attacker, int damage, int hitType, int pose) {
		this.hitWith(attacker, damage, hitType, pose, 0, 0);
	}
	
	private void hitWith(Unit attacker, int damage, int hitType, int pose, int offsetX, int dy) {
		this.resolveHit(attacker, damage, pose, 0, dy, false);
	}

	private void resolveHit(Unit attacker, int damage, int pose, int dx, int dy, boolean flag) {
		if (attacker.isPlayer()) {
			// These input flags make the player's hit equal the target's full current hp.
			if ((Bits.inputFlags & 0x20) != 0 || (Bits.inputFlags & 0x2000) != 0) {
				damage = this.stats[29];
			}
		}
		int before = this.stats[29];
		this.doMove(damage, pose, dx, dy, flag, attacker);
		int after = this.stats[29];
		if (!this.isPlayer() && !this.isNeutral() && !this.isAlly() && this.autoAttack && after > 0) {
			int thr1 = animTable[this.stats[2]][8];
			int thr2 = animTable[this.stats[2]][7];
			int max = this.stats[32];
			// autoAttack is cleared before the roll, so each unit gets only one chance to switch
			// to mode 8 after falling below thr2/256 of its max hp.
			if (thr1 > 0 && after < (max * thr2) >> 8) {
				this.autoAttack = false;
				int roll = Bits.randomInt(256);
				if (roll < thr1) {
					this.setMode2(8);
				}
			}
		}
		// Reward only the hit that takes hp from above 0 to 0 or below, so later hits on a dead
		// unit pay nothing.
		if (before > 0 && after <= 0) {
			int reward = this.stats[27];
			int amount = reward;
			Unit killer = attacker;
			if (attacker.isPlayer() || killer.isNeutral()) {
				Unit helper = Bits.findHelper();
				if (helper != null) {
					if (killer.isPlayer()) {
						if (!Bits.player.hasFlag(8192)) {
							Bits.player.addFlag2(8192);
							Bits.createAnimator(558, 0, 3, Bits.player.posX, Bits.player.posY, 5, -1, 1, false);
							Bits.shownFlags[1] = true;
						}
						helper.stats[29] = helper.stats[105] + helper.stats[29];
					}
					if (helper.canAct()) {
						// Each level that the victim is above the helper adds 51/256. The clamp
						// keeps the multiplier between 0.2x and 2x; for example, 5 levels up gives
						// 256 + 255 = 511.
						int rate = 256 + (((this.stats[23] - helper.stats[23]) * 51) >> 8);
						int bonus = helper.stats[28];
						int gainTotal = amount * Bits.clamp(rate, 51, 512) >> 8;
						// stats[28] adds a further bonus fraction out of 256.
						gainTotal = gainTotal + (gainTotal * bonus >> 8);
						int oldGold = helper.stats[25];
						int newGold = oldGold + gainTotal;
						helper.stats[25] = newGold;
						helper.spendActions();
						Bits.emit(1, 8193, gainTotal >> 8, 1);
					}
				}
			}
			this.resetChildren();
		}
		// The first attacker that is not neutral is remembered as the carrier.
		if (!this.hasOpponent() && attacker != Bits.neutral()) {
			this.carrier = attacker;
		}
		short[] row = Bits.tableRow(6);
		Bits.createAnimator(row[7], row[6], row[2], this.posX + row[4],
				this.posY + row[5], row[3], row[1], row[0], false, 4115, this.animator);
	}

	private void spawnProjectile(int spec, Entity target, int slot) {
		Layout layout = this.animator.board.layout();
		int idx = layout.indexOf(this.animator.board.originX(), this.animator.board.originY());
		int[] offset = layout.entry(idx);
		if (offset == null) {
			// This is the launch offset used when the layout has no entry: 30 pixels above the
			// unit.
			offset = new int[2];
			offset[0] = 0;
			offset[1] = -30;
		}
		int facing;
		if (target == null) {
			facing = this.direction;
		} else {
			int hx = this.posX, hy = this.posY;
			int lx = target.posX, ly = target.posY;
			int dx = lx - hx;
			int dy = ly - hy;
			int adx = Gfx.magnitude(dx);
			int ady = Gfx.magnitude(dy);
			// pick one of eight directions, then mirror it for negative axes
			int d;
			// The direction is 3 when the move is mostly horizontal (dy is under a quarter of dx),
			// 7 when it is diagonal-ish, and 1 otherwise.
			if ((ady << 2) < adx) {
				d = 3;
			} else if (ady < adx) {
				d = 7;
			} else {
				d = 1;
			}
			if (dx < 0) {
				d = turnLeft[d];
			}
			if (dy < 0) {
				d = turnRight[d];
			}
			facing = d;
		}
		// With no target, the projectile uses the unit's current direction.
		int dirFlags = Bits.rotateDir(Bits.tableValue(spec, 2), facing);
		Animator projectile = Bits.createAnimator(Bits.tableValue(spec, 4),
				Bits.tableValue(spec, 5), dirFlags, this.posX + offset[0], this.posY + offset[1], 6,
				this.isPlayer() ? Bits.tableValue(spec, 6) : -1, 1, false, 360467);
		if (Bits.tableValue(spec, 0) >= 0) {
			projectile.setOffset(Bits.tableValue(spec, 0), Bits.tableValue(spec, 2));
		}
		projectile.param1 = Bits.tableValue(spec, 7);
		projectile.param2 = Bits.tableValue(spec, 1);
		projectile.owner = this;
		projectile.direction = this.direction;
		projectile.pose = slot;
		projectile.param3 = Bits.tableValue(spec, 3);
		projectile.setTarget(target);
		projectile.start();
	}

	private boolean updateUnits(int round) {
		if (hasTargets()) {
			int count = Unit.unitCount;
			for (int i = 0; i < count; i = i + 1) {
				Unit unit = units[i];
				if (unit != null && !unit.isDead()) {
					unit.attackFrom(this, 0, 0);
					if (round >= 0) {
						unit.setRound(round);
					}
				}
			}
		}
		return true;
	}

	private boolean resolveBattle() {
		int spec = weight(Unit.activeIndex, 3);
		Unit target = null;
		if (hasTargets()) {
			target = units[0];
		}
		this.spawnProjectile(spec, target, Unit.activeIndex);
		return true;
	}

	/**
	 * This always returns true. Selected entities are only flagged when there are no targets and
	 * the selection is not empty.
	 */
	private boolean markSelected() {
		if (hasTargets() || Unit.selectedCount <= 0) {
			return true;
		}
		int count = Unit.selectedCount;
		int i = 0;
		while (i < count) {
			Entity entity = selected[i];
			int flag;
			if (this.isPlayer()) {
				flag = 16777216;
			} else {
				flag = 524288;
			}

			entity.setFrame(flag);
			i = i + 1;
		}
		return true;
	}

}
