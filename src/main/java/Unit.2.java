public final class Unit extends Entity implements Drawable {

	private int flags;
	private int extraFlags;
    private int direction;   // 0..7, indexes bitMasks

	private int lastMode;
    private int moveFlag;

	private int actionTicks;

	private int cooldown3;

	private int ageTicks;

	private Entity target;

    private Unit leader;
    public int gridX = -1, gridY = -1;
    private int lastHomeX = -1, lastHomeY = -1;

	private Unit carrier;



	private Animator animator;

	private static int[][] animTable;
	private static int[][] pathTableB;

	private static int[][] moveTable;
	private static int[][] cacheTable;
	private static int[] counts;

	private int[] stats = null;

	public static int defaultMode = 2;

	public int mode = 0;

	public int prevMode = 0;

	// Saved unit ids and modes: [i][0] = unit id, [i][1] = mode
	private static int[][] pathCache = null; 
	
	private static int[] bitMasks = { 0x01, 0x20, 0x100, 0x04, 0x200, 0x02, 0x40, 0x10 };

	// circular queue: cooldown is the read index, historyEnd the write index
	private int[] history;
	private int cooldown;
	private int historyEnd;

	private boolean dirty;
	private int cursorX;
	private int attackRange;
	boolean blocked;
	private boolean hasAttackOrder;

	private static int[] activeList = new int[16];

	private int cellX, cellY;  // last-evaluated cell coordinates
    private int pathIndex2 = 0;

	public static Entity current;
	public static Entity cursor;

	private static int[][] footprint;

	private int originX;
	private int originY;
	private int moveX;
	private int moveY;

	private static int[][] flagTable;

	public Animator overlayAnimator = null;

	public final void runScript(int scriptId) {
		if (scriptId < 0 || scriptId >= moveTable.length)
			return;
		int[] script = moveTable[scriptId];
		// Each script row is five ints: target stat index (-1 for none), opcode, then three
		// operands; a partial trailing row would read past the end of the array.
		for (int i = 0; i < script.length; i += 5) {

			boolean exit = false;

			int a0 = script[i];
			int a1 = script[i + 1];
			int a2 = script[i + 2];
			int a3 = script[i + 3];
			int a4 = script[i + 4];

			int val = 0;
			boolean written = false;

			if (a0 != -1) {
				// When a0 is -1 the result is never stored, so the opcode only matters for its
				// side effects or for ending the script.
				val = this.stats[a0];
				written = true;
			}

			switch (a1) {
				case 0:
					runScript(a2);
					runScript(a3);
					runScript(a4);
					break;
				case 1:
					int valA2 = this.stats[a3];
					// -666 marks "use the current target stat value" as the base rather than a
					// literal.
					if (a2 == -666) {
						a2 = val;
					} else if (a2 < 0) {
						valA2 = valA2 - Math.abs(a2);
						if (valA2 < 0) {
							valA2 = 0;
							a2 = 0;
						} else {
							a2 = a4;
						}
					}
					// a4 acts as an 8.8 fixed-point factor: with valA2 = 512 and a4 = 128, the
					// scaled part is 512 * 128 >> 8 = 256, which is then added to a2.
					val = a2 + ((valA2 * a4) >> 8);
					break;
				case 2:
					val = Bits.mixValue(val, a2, a3);
					break;
				case 3:
					if (Bits.equippedItems == null || this != Bits.player) {
					} else {
						int sum = 0;
						for (int m = 0; m < 10; m++) {
							sum += sumModifier(m, Bits.equippedItems, a2);
						}
						val += sum;
					}
					break;
				case 4:
					val = val + this.stats[a2];
					break;
				case 5:
					if (Bits.equippedItems == null || this != Bits.player) {
					} else {
						val = sumModifier(a3, Bits.equippedItems, a2);
					}
					break;
				case 6:
					if (Bits.equippedItems == null || this != Bits.player)
						break;
					int modMode = Bits.findItemSlot(a3);
					if (modMode != -1) {
						val = Bits.itemValue(modMode, a2);
					}
					break;
				case 7:
					if (Bits.equippedItems == null || this != Bits.player)
						break;
					int modMode2 = Bits.findItemSlot(a3);
					if (modMode2 != -1) {
						int statVal = Bits.itemValue(modMode2, a2);
						val += statVal;
					}
					break;
				case 8:
					if (Bits.equippedItems != null && this == Bits.player) {
						val += Bits.playerBonus(a2);
					}
					break;
				case 9:
					// The stat is scaled by >> 8 and then treated as a percentage: val 1000 with
					// stat 2560 adds (1000 * 2560 >> 8) / 100 = 100.
					val += (val * this.stats[a2] >> 8) / 100;
					break;
				case 10:
					val = val + a2;
					break;
				case 11:
					int curMode = this.stats[149];
					// Ends the script unless a2 is -1, or it matches the current mode stored in
					// stats[149] and that mode's flagTable bits overlap a3.
					if (a2 != -1 && (a2 != curMode || (flagTable[curMode][1] & a3) == 0)) {
						exit = true;
					}
					break;
				case 12:
					if (Bits.equippedItems == null || this != Bits.player)
						break;
					if (a2 == -1)
						break;
					if (Bits.itemBlocked(a2)) {
						exit = true;
						break;
					}
					int modLoadFlags = Bits.findItemSlot(a2);
					int ourFlags = Bits.itemValue(modLoadFlags, 0x04);

					// Each check is 0 when its operand is -1 (not tested), 1 on a match and -1 on
					// a mismatch; the script stops when one fails and the other either also fails
					// or was not tested.
					int _a = (a3 == -1) ? 0 : ((ourFlags != a3) ? -1 : 1);
					int _b = (a4 == -1) ? 0 : ((ourFlags != a4) ? -1 : 1);

					if ((_a == -1 && (_b == -1 || _b == 0)) || (_b == -1 && (_a == -1 || _a == 0))) {
						exit = true;
					}
					break;
				case 13:
					Bits.updateUnit(this);
					break;
			}
			// The write happens before the exit check, so the row that ends the script still
			// stores its value.
			if (written)
				this.stats[a0] = val;
			if (exit) {
				break;
			}
		}
	}

	public final void runPendingScript() {
		if (hasTarget()) {
			runScript(stats[24]);
		}
		Bits.applyEquipment(this, Bits.equippedItems);
	}

	public final void copyAltStat() {
		stats[33] = stats[36];
	}

	public final void copyMainStat() {
		stats[29] = stats[32];
	}

	private int advanceMain(int amount) {
		int cur = stats[29];
		// The change is clamped so stats[29] stays within 0..stats[32]; the return value is the
		// change actually applied, which can be smaller than amount.
		int top = stats[32] - cur;
		int bot = 0 - cur;

		int delta = Math.min(amount, top);
		delta = Math.max(delta, bot);

		stats[29] = cur + delta;

		return delta;
	}

	private int advanceAlt(int amount) {
		int cur = stats[33];
		// Same clamp as advanceMain, keeping stats[33] within 0..stats[36].
		int top = stats[36] - cur;
		int bot = 0 - cur;

		int delta = Math.min(amount, top);
		delta = Math.max(delta, bot);

		stats[33] = cur + delta;

		return delta;
	}

	/**
	 * Passing apply=false subtracts the same values, undoing an earlier apply; because of the 256
	 * floor, undoing can fail to restore the exact earlier value.
	 */
	public final void applyModifiers(int count, boolean apply) {
		int typeCount = Bits.groupCount(Bits.modifierData, count);
		for (int i = 0; i < typeCount; i++) {
			int cmdPtr = Bits.groupEntry(Bits.modifierData, count, i);
			int cmdCount = Bits.entryCount(cmdPtr);
			for (int j = 0; j < cmdCount; j++) {
				int type = Bits.entryField(cmdPtr, j, 0);
				int value = Bits.entryField(cmdPtr, j, 1);

				if (!apply)
					value = -value;

				if (type == 5) {
					int cur = stats[29];
					cur += value;
					if (cur < 256)
						cur = 256; // clamp to 1.0
					stats[29] = cur;
				} else if (type == 6) {
					int cur = stats[33];
					cur += value;
					if (cur < 256)
						cur = 256; // clamp to 1.0
					stats[33] = cur;
				}
			}
		}
	}

	private static int sumModifier(int flagIdx, short[] cmds, int type) {
		int res = 0;
		int tableIdx = cmds[flagIdx];
		if (tableIdx != -1) {
			int count = Bits.groupCount(Bits.modifierData, tableIdx);
			for (int i = 0; i < count; i++) {
				int cmdPtr = Bits.groupEntry(Bits.modifierData, tableIdx, i);
				int cmdCount = Bits.entryCount(cmdPtr);
				for (int j = 0; j < cmdCount; j++) {
					int cmdType = Bits.entryField(cmdPtr, j, 0);
					if (cmdType == type) {
						res += Bits.entryField(cmdPtr, j, 1);
					}
				}
			}
		}
		return res;
	}

	public final boolean isHighPriority() {
		return this.stats[179] > 0 && stats[23] >> 8 > 10;
	}

	public final int findFlagIndex(int n) {
		int modes = stats[179];
		// Returns the table index for the n-th set bit of stats[179], counting from the lowest
		// bit; it gives -1 when fewer than n+1 bits are set.
		for (int i = 0; modes >> i != 0; i++) {
			int j = 1 << i;
			if ((modes & j) != 0) {
				if (n == 0) {
					return flagToIndex(j);
				}
				n--;
			}
		}
		return -1;
	}

	/**
	 * Flags other than the nine single bits listed here map to -1.
	 */
	public static int flagToIndex(int flag) {
		int res = -1;
		switch (flag) {
			case 0x01:
				res = 137;
				break;
			case 0x02:
				res = 152;
				break;
			case 0x04:
				res = 176;
				break;
			case 0x08:
				res = 30;
				break;
			case 0x10:
				res = 61;
				break;
			case 0x20:
				res = 7;
				break;
			case 0x40:
				res = 76;
				break;
			case 0x80:
				res = 134;
				break;
			case 0x100:
				res = 190;
				break;
		}
		return res;
	}

	/**
	 * Allocates the saved mode storage if needed and clears it.
	 */
	public static void initSavedStates() {
		if (pathCache == null) {
			pathCache = new int[16][2];
		}
		clearSavedStates();
	}

	private static void clearSavedStates() {
		for (int i = 0; i < 16; i++) {
			for (int j = 0; j < 2; j++) {
				pathCache[i][j] = -1;
			}
		}
	}

	private boolean isModeTwo() {
		return mode == 2;
	}

	final void setMode(int newMode, boolean save) {
		// Leaving mode 2 drops this unit from the active list and clears its path before the mode
		// changes, so no stale movement stays queued.
		if (isModeTwo()) {
			if (!isHistoryEmpty() || blocked) {
				removeActive(this.id);
			}
			resetPath();
		}

		int oldMode = mode;
		mode = newMode;
		// With save=false prevMode equals newMode, so a later restoreMode keeps the current mode
		// instead of returning to an older one.
		prevMode = save ? oldMode : newMode;

		if (isModeTwo()) {
			statusFlags |= 0x100;
			initHistory();
		} else {
			statusFlags &= ~0x100;
		}
	}

	final void restoreMode() {
		setMode(prevMode, true);
		prevMode = 0;
	}

	public static void saveAllModes(int newMode) {
		// Only 16 slots exist, so more than 16 units would overflow pathCache.
		clearSavedStates();
		int k = 0;
		for (int u_idx = 0; u_idx < Bits.entityCount; u_idx++) {
			if (Bits.entities[u_idx].isUnit()) {
				Unit unit = (Unit) Bits.entities[u_idx];

				pathCache[k][0] = unit.id;
				pathCache[k][1] = unit.mode;
				k++;
				unit.setMode(newMode, false);
			}
		}
	}

	public static void restoreAllModes() {
		for (int i = 0; i < 16; i++) {
			int id = pathCache[i][0];
			int mode = pathCache[i][1];
			// A -1 id marks the end of the saved entries, because saveAllModes fills slots in
			// order from slot 0.
			if (id == -1)
				break;
			Entity u = Bits.findEntity(id, false);
			if (u != null && u.isUnit()) {
				Unit unit = (Unit) u;
				unit.setMode(mode, false);
				unit.prevMode = 0;
			}
		}
	}

	final void addFlag(int f) {
		extraFlags |= f;
	}

	private void removeFlag(int f) {
		extraFlags &= ~f;
	}

	static void addFlagTo(int id, int f) {
		Entity u = Bits.findEntity(id, false);
		if (u == null || !(u instanceof Unit))
			return;
		((Unit) u).addFlag(f);
	}

	static void removeFlagFrom(int id, int f) {
		Entity u = Bits.findEntity(id, false);
		if (u == null || !(u instanceof Unit))
			return;
		((Unit) u).removeFlag(f);
	}

	private void addStateFlag(int f) {
		flags |= f;
	}

	// 0x2000000 adds this direction's bit, 0x1000000 sets all direction bits except it
	private int applyStyle(int f) {
		if ((f & 0x3000000) != 0) {
			if ((f & 0x2000000) != 0) {
				// For example, with direction 1 the 0x2000000 marker is removed and bit 0x20 is
				// set in its place.
				return (f & 0xfdffffff) | bitMasks[direction];
			} else if ((f & 0x1000000) != 0) {
				return ((f & 0xfeffffff) | 0x377) & ~bitMasks[direction];
			}
		}
		return f;
	}

	private boolean hasStateFlag(int f) {
		f = applyStyle(f);
		return (flags & f) != 0;
	}

	public final void setSelected(boolean selected) {
		hasAttackOrder = selected;
	}

	private void resetPath() {
		cooldown = 0;
		historyEnd = 0;
		this.dirty = true;
		if (!Bits.keepMoveTarget) {
			cursorX = -1;
			this.attackRange = -1;
		}
		blocked = false;
	}

	private void initHistory() {
		if (history == null) {
			history = new int[32];
		}
		resetPath();
	}

	private boolean isHistoryEmpty() {
		return cooldown == historyEnd;
	}

	final void pushHistory(int cells) {
		// One slot is always left empty so that a full queue never looks the same as an empty one;
		// a push onto a full queue is silently dropped, leaving at most 31 entries.
		int newEnd = Bits.wrap(historyEnd + 1, 0, 31);
		if (newEnd != cooldown) {
			history[historyEnd] = cells;
			historyEnd = newEnd;

			addActive(this.id);
		}
	}

	final void moveTo(int indX, int indY) {
		int rX = Bits.toTileX(indX, indY);
		int rY = Bits.toTileY(indX, indY);

		cursorX = Bits.toPixelX(rX, rY);

		int newY = Bits.toPixelY(rX, rY);

		// The target Y is 16 pixels below the tile's pixel origin.
		this.attackRange = newY + 16;

		// Resetting the last cell to -1 keeps tryMoveTo from skipping the move as if it had
		// already been handled.
		this.cellX = -1;
		this.cellY = -1;
		if (!tryMoveTo(cursorX, this.attackRange, true)) {
			blocked = true;
			addActive(this.id);
		}
	}

	private boolean tryMoveTo(int vX, int vY, boolean first) {

		int indX = Bits.toTileX(vX, vY);
		int indY = Bits.toTileY(vX, vY);
		int newX = Bits.toPixelX(indX, indY);
		int newY = Bits.toPixelY(indX, indY);

		if (newX == this.cellX && this.cellY == newY)
			return true;

		int deltaX = Math.abs(this.nextTileX - indX);
		int deltaY = Math.abs(nextTileY - indY);

		// The tile at 0,0 is always accepted and reports success, without the open check.
		if (indX == 0 && indY == 0) {
			this.setPendingCell(newX, newY);
			return true;
		}

		// The first attempt always records the cell even when it is blocked, and returns false so
		// moveTo marks the unit blocked.
		if (Bits.isOpen(indX, indY) || first) {
			this.pathIndex2 = -1;
			this.setPendingCell(newX, newY);
			return false;

		}

		// retry halfway between the target and the current position
		tryMoveTo((vX - ((vX - posX) >> 1)), (vY - ((vY - posY) >> 1)), false);
		return false;

	}

	static void clearActive() {
		for (int i = 0; i < 16; i++) {
			activeList[i] = 0;
		}
	}

	static void removeActive(int p) {
		for (int i = 0; i < 16; i++) {
			if (activeList[i] == p) {
				activeList[i] = 0;
				return;
			}
		}
	}

	private static boolean addActive(int p) {
		int index = -1;
		boolean found = false;
		// Scanning continues past empty slots so an existing entry for p is found first; the last
		// empty slot seen is the one reused, and when the list is full p is quietly not added.
		for (int i = 0; i < 16; i++) {
			if (activeList[i] == 0) {
				index = i;
			} else if (activeList[i] == p) {
				found = true;
				break;
			}
		}
		if (!found && index != -1) {
			activeList[index] = p;
		}
		return found;
	}

	static boolean hasActive() {
		boolean found = false;
		for (int i = 0; i < 16; i++) {
			if (activeList[i] != 0) {
				found = true;
				break;
			}
		}
		return found;
	}

	private boolean tryPlaceDefault() {
		if (layer != -1) {
			return isBlockedAt(this.gridX, this.gridY, layer);
		}
		return false;
	}

	public final void updateFootprint() {

		if (this.layer != -1) {

			// Loop through the shape definition points

			for (int i = 0; i < footprint.length; i++) {
				// Calculate absolute tile position
				int ox = Bits.toTileX(moveX + footprint[i][0], moveY + footprint[i][1]);
				int oy = Bits.toTileY(moveX + footprint[i][0], moveY + footprint[i][1]);
				// A cell is rewritten only where this unit is still the occupant, so cells another
				// entity has taken since are left untouched.
				if (Entity.entityAt(ox, oy) == this) {
					setCell(ox, oy, this.layer);
				}
				ox = Bits.toTileX(originX + footprint[i][0], originY + footprint[i][1]);
				oy = Bits.toTileY(originX + footprint[i][0], originY + footprint[i][1]);
				if (Entity.entityAt(ox, oy) == this) {
					setCell(ox, oy, this.layer);
				}
			}
		}

		if (Entity.entityAt(this.x, this.y) == this) {
			setCell(this.x, this.y, this.layer);
		}

		if (Entity.entityAt(this.nextTileX, this.nextTileY) == this) {
			setCell(this.nextTileX, this.nextTileY, this.layer);
		}

		if (Entity.entityAt(this.lastHomeX, this.lastHomeY) == this) {
			setCell(this.lastHomeX, this.lastHomeY, this.layer);
		}

		if (Entity.entityAt(this.gridX, this.gridY) == this) {
			setCell(this.gridX, this.gridY, this.layer);
		}

	}

}
