/**
 * A unit on the map: its stats, movement state, trail and the shared lookup tables
 * that every unit reads from.
 */
public final class Unit extends Entity implements Drawable {
    /**
     * Input bits for the current frame only. update zeroes this field, the control mode then adds
     * direction bits (from bitMasks) and button bits, and updateFrame matches the result against
     * the current state's triggers.
     */
    private int flags;
    /**
     * While any bit other than the sign bit is set, update gathers no input in any mode. In mode 1
     * these bits are also masked out of the bits that were gathered.
     */
    private int extraFlags;
    /**
     * Facing, an index 0..7. It is the column of layoutTable, the index into bitMasks and fanDirs,
     * and, doubled, the offset of an (x, y) pair in Bits.dirOffsets. getY returns it.
     */
    private int direction;
    /**
     * Direction of the last velocity applyStep set. stepMove repeats it and getZ returns it.
     */
    private int lastStepDir;
    /**
     * Row of layoutTable for the current state, taken from stateInfo[state][0]. setMode reads it
     * to find the animation for a new facing.
     */
    private int layoutRow;
    /**
     * Command records that setState installs per state. actionRecord holds code, arg and extra for
     * the automatic transition. triggers and maskedTriggers are runs of five ints (input mask,
     * code, arg, extra, and a fifth value that is not read here), walked in steps of 5.
     */
    private int[] actionRecord;
    private int[] triggers;
    private int[] maskedTriggers;
    /**
     * Flags of the current state, copied from stateInfo[state][2] by setState and adjusted while
     * the state lasts. hasFlag tests this field, not flags.
     */
    private int stateFlags;
    /**
     * Player walk bits: 0x40 while walking to walkX/walkY, 0x400 while the first leg is stepped by
     * stepMove, and 0x800 to end the walk on the next frame. updateFrame clears all of them on
     * arrival.
     */
    private int walkFlags;
    /**
     * Current state id, -1 before the first setState. isBusy and isCommander treat state 14 as
     * idle.
     */
    public int kind = -1;
    /**
     * Time spent in the current state. It is summed from Gfx.elapsed at the end of updateFrame and
     * reset to 0 by every setState; dispatch codes 1 and 2 compare it with their thresholds.
     */
    private int actionTicks;
    private int holdTicks;
    /**
     * Counts update calls. During the first 72, the cell offsets come from stats[30] and stats[34]
     * instead of stats[31] and stats[35].
     */
    private int ageTicks;
    private Entity target;
    private Unit leader;
    /**
     * Cell the unit holds or is stepping into. It stays -1 until spawn or the first update seeds
     * it from tileX/tileY, and setStepTarget moves it ahead of the drawn tile.
     */
    public int gridX = -1;
    public int gridY = -1;
    /**
     * Cell held before the last change of gridX/gridY. setStepTarget, knockBack and relocate save
     * it, so updateFootprint keeps stamping it while the unit leaves.
     */
    private int lastHomeX = -1;
    private int lastHomeY = -1;
    /**
     * Unit that hit this one while it had no live target, set in resolveHit. The AI steps treat it
     * as the foe, dispatch 12 aims at it, and update drops it once it is dead.
     */
    private Unit carrier;
    private Animator animator;
    /**
     * Rows of 11 ints selected by stats[2]. The getters below and resolveHit read columns 0, 2, 3,
     * 5, 7, 8 and 10. loadAnimTables fills it only once.
     */
    private static int[][] animTable;
    /**
     * One row of 180 stats per slot. initUnit copies a whole row into stats; other code reads
     * single columns such as sounds (14), animation (19..22), step scale (16) and refresh delay
     * (15).
     */
    private static int[][] templates;
    public static int[][] pointTable;
    private static int[][] scripts;
    private static int[][] arrangementTable;
    private static int[] arrangementCounts;
    private static int[][] statGroups;
    private static int[] groupSizes;
    /**
     * Slots 0..9 mirror the stats listed in storedStats (see setStats and copyAttributes). Slot 12
     * holds gold, which addGold and spendGold keep in 0..99999.
     */
    public static int[] prices = new int[13];
    private static byte[][] slotNames;
    /**
     * 180 stats for this unit, null until initUnit fills them. Many are 8.8 fixed point, so >> 8
     * gives the whole part and 256 means 1.0.
     */
    private int[] stats = null;
    private static int[] storedStats = {23, 114, 115, 116, 117, 118, 119, 120, 121, 25};
    /**
     * A row is chosen by defaultMode and a column by button (first, second, third). Each row gives
     * the buttons 8192, 16384 and 0 in a different order, and in each row buttonExtraFlags gives
     * 32768 exactly to the button whose flag here is 0. updateFrame reads 32768 as quick slot 2.
     */
    public static int[][] buttonFlags = {{8192, 16384, 0}, {8192, 0, 16384}, {16384, 8192, 0}, {16384, 0, 8192},
            {0, 8192, 16384}, {0, 16384, 8192}};
    public static int[][] buttonExtraFlags = {{0, 0, 32768}, {0, 32768, 0}, {0, 0, 32768}, {0, 32768, 0}, {32768, 0, 0},
            {32768, 0, 0}};
    public static int defaultMode = 2;
    /**
     * Control mode: 1 reads keys and touch buttons, 2 feeds queued inputs from history, and 3 and
     * 4 run the AI steps; other values gather no input. It is changed through setMode(int,
     * boolean), not setMode(int), which only sets the facing.
     */
    public int mode = 0;
    public int prevMode = 0;
    /**
     * Up to 16 (id, mode) pairs written by saveAllModes. A row of -1 marks an empty slot, and
     * restoreAllModes stops at the first one.
     */
    private static int[][] savedModes = null;
    /**
     * Input bit for each facing index. The eight bits together make 0x377, the mask applyStyle
     * uses, and resolveMode maps a bit back to its index; for example 256 maps to 2 (Left).
     */
    private static int[] bitMasks = {1, 32, 256, 4, 512, 2, 64, 16};
    /**
     * Ring of 32 queued input masks. pushHistory writes at historyEnd and updateFrame consumes at
     * historyIndex. The ring is empty when the two indices are equal and full at 31 entries,
     * because one slot always stays free.
     */
    private int[] history;
    private int historyIndex;
    private int historyEnd;
    /**
     * Set when the next queued input may be fed into flags. Mode 2 clears it when it feeds one,
     * and updateFrame sets it again when a trigger consumes that input.
     */
    private boolean dirty;
    /**
     * Pixel target of a walk. As everywhere in this class, y lies 16 below the cell's pixel point;
     * -1 means no target.
     */
    private int walkX;
    private int walkY;
    /**
     * Set by walkTo while the walk target is still pending. Mode 2 then walks the unit with
     * findPath until tryMoveTo confirms the goal.
     */
    boolean blocked;
    private boolean selectedToPlace;
    /**
     * Ids of units with a pending walk or queued inputs. 0 marks a free slot, so an id of 0 cannot
     * be tracked.
     */
    private static int[] activeList = new int[16];
    static boolean suspended = false;
    /**
     * Ring of 12 trail points, each (x, y, alpha, age). trailStart is the oldest entry and
     * trailEnd the next write position.
     */
    private int[][] trail;
    private int trailStart;
    private int trailEnd;
    /**
     * AI step of modes 3 and 4, changed only through setMode2.
     */
    private int actionStep = 0;
    private int goalX = -1;
    private int goalY = -1;
    /**
     * Number of steps at the end of the path that remainingSteps leaves out, so the walker stops
     * that many cells short of the goal.
     */
    private int heldSteps = 0;
    /**
     * Its meaning depends on the state: milliseconds left in a flight (step 8), blinks left in
     * state 3, or frames before a dead non-player starts to fade in state 6.
     */
    private int countdown = 0;
    /**
     * Gives one chance to flee per engagement. resolveHit clears it when it rolls; resetTarget and
     * despawn set it again.
     */
    private boolean retarget = true;
    /**
     * Static and shared by all units, but update only changes it for the active unit.
     */
    private static int idleTimer = 0;
    private int waitTicks = 0;
    private int slotCooldown = 0;
    /**
     * Goal read by findPath. goalKind 1 follows goalUnit, 4 heads for goalCellX/goalCellY, and 5
     * heads for the pixel point goalPosX/goalPosY.
     */
    private boolean hasGoal = false;
    private int goalKind = 0;
    private Unit goalUnit;
    private int goalCellX = -1;
    private int goalCellY = -1;
    private int goalPosX;
    private int goalPosY;
    /**
     * Path cells copied from Bits.pathfinder, stored back to front so that path[pathLength - 1] is
     * the start cell. pathIndex counts steps already taken, or is -1 when there is no usable path.
     */
    private short[] path;
    private int pathLength;
    private int pathIndex = 0;
    /**
     * setRound stores a round number in prevTargetId; resetTurn and resetAction clear both ids to
     * -1.
     */
    private int targetId = -1;
    private int prevTargetId = -1;
    private int linkMask;
    /**
     * Eight child slots. update clears bit 0 of each slot's flags every frame and releases the
     * child once its flags reach 0. Both arrays are null while the unit is despawned.
     */
    private int[] childFlags;
    private Unit[] children;
    /**
     * One row per animation set, with eight frame ids per row, one for each facing.
     */
    private static short[][] layoutTable;
    /**
     * Per-state rows loaded by loadTables: stateInfo holds animation row, loop, flags, particle id
     * and sound; stateActions holds the automatic transition.
     */
    private static int[][] stateInfo;
    private static int[][] stateActions;
    private static int[][] stateTriggers;
    private static int[][] stateMaskedTriggers;
    /**
     * Velocity per facing as (x, y) pairs in 8.8 fixed point, read at dir * 2; 2304 is 9.0 and
     * 2176 is 8.5. knockBack uses the shorter table.
     */
    private static int[] dirSteps;
    private static int[] dirStepsShort;
    static int[] dirScreenOffsets;
    /**
     * Directions tryMove retries, without further sliding, when a step in this direction is
     * blocked.
     */
    private static int[][] diagonalNeighbors;
    /**
     * perpendicularDirs[k] lists the directions a slide toward k may start from: tryMove slides
     * toward k only when the blocked move is one of them.
     */
    private static int[][] perpendicularDirs;
    /**
     * Cells isFree checks for one step: for a cardinal, the straight cell and its two diagonal
     * neighbours; for a diagonal, only that cell.
     */
    private static int[][] tileSteps;
    /**
     * The facing and its two neighbours. dispatch 9 and 11 inspect these three cells.
     */
    private static int[][] fanDirs;
    /**
     * Facings in clockwise order by the names in directionNames: Up, UpRight, Right, DownRight,
     * Down, DownLeft, Left, UpLeft. findTarget rotates through this list.
     */
    private static int[] dirOrder;
    private int savedCmd;
    private int waitCount;
    /**
     * Cell that blocked the last isFree, or -1 in both entries when none did. tryMove reads it
     * right after the call.
     */
    private static int[] probe;
    private static boolean pairReady;
    /**
     * Side offsets findTarget applies across its search line: centre, one side, then the other.
     */
    private static int[] turnSteps;
    /**
     * Set when a non-enemy changes tile. The next update of a category-0 unit that is not walking
     * clears it and searches for a target.
     */
    public static boolean rescanTargets;
    /**
     * current is the target found by the last findTarget. cursor is the first target in state 6 or
     * 7, kept across searches; findTarget ends by copying cursor into current.
     */
    public static Entity current;
    public static Entity cursor;
    private static Dialog listener;
    /**
     * Cell one short of the last target findTarget found; walks are sent there.
     */
    private static int hitX;
    private static int hitY;
    /**
     * One row per lane. Each row holds eight triples, one per direction: the next lane, then the x
     * and y change of the move point.
     */
    private static int[][] laneMoves;
    private static int[][][] laneSteps;
    /**
     * Four pixel offsets (above, below, right, left) around moveX/moveY and originX/originY whose
     * cells updateFootprint restamps.
     */
    private static int[][] footprint;
    /**
     * Previous and current move points. saveLastPosition shifts the current point into origin and
     * takes the new one from posX/posY.
     */
    private int originX;
    private int originY;
    private int lane;
    private int moveX;
    private int moveY;
    private boolean boundsChanged;
    /**
     * flagTable rows are [0] row in a sub table, [1] state bits of a spell slot, and [2] which sub
     * table readTable reads. Bit 1 of column 1 must be set for useQuickSlot to cast.
     */
    private static int[][] flagTable;
    private static int[][] tableA;
    private static int[][] tableB;
    private static int[][] tableC;
    /**
     * Spell slot being cast, or -1 when none.
     */
    private static int activeIndex;
    /**
     * Up to 5 queued spell slots; count entries are in use.
     */
    private static int[] queue;
    private static int count;
    private Animator[] animators = new Animator[2];
    private static Animator sharedAnim;
    public Animator effect = null;
    private static int[] rotations;
    /**
     * Units that collectTarget gathered for the current spell, at most 18; the first unitCount
     * entries are valid.
     */
    private static Unit[] units;
    private static int[] scratch;
    /**
     * Up to 25 cells queued by validateStep. -32768 in column 0 marks an entry that dequeueEffect
     * has consumed.
     */
    private static short[][] tileQueue;
    private static int queuedCount;
    private static int unitCount;
    private static int placedCount;
    /**
     * Entities that markReachable gathered, at most 18.
     */
    private static Entity[] selected;
    private static int selectedCount;
    /**
     * Set by spendActions. The next update of a category-0 unit in state 14 consumes it with
     * startTurn(1).
     */
    private static boolean pendingSpawn;
    private static int[] mirroredDirsX;
    private static int[] mirroredDirsY;
    /**
     * One row per attack type. Columns 0 and 1 are the stats weightedDiff compares, 2 to 4 feed
     * scoreMatchup, and 5 and 6 bound the hit chance. 7 to 9, 10 to 12 and 14 to 16 weigh the
     * three later rolls, and 13 and 17 are their damage factors. 18 and 19 are the attacker's roll
     * stats, 20 and 21 the bonus factors, 22 and 23 the defence stat and its factor, and 24 the
     * minimum damage.
     */
    private static int[][] weights;
    /**
     * Four diagonal offsets; updateFrame spreads particles around them in turn.
     */
    private static int[][] waypoints;
    private int waypointIndex;
    private int waypointCount;
    private static int tmpX;
    private static int tmpY;
    private static int tmpCellX;
    private static int tmpCellY;

    static {
        // Facing indices 0..7 follow this order throughout the class: dirSteps pairs, bitMasks,
        // layoutTable columns and oppositeDirection all assume Up, Down, Left, Right, UpLeft,
        // UpRight, DownLeft, DownRight.
        String[] directionNames = {"Up", "Down", "Left", "Right", "UpLeft", "UpRight", "DownLeft", "DownRight"};
        // For a diagonal pair, where both values are nonzero, applyStep rescales the step to 2304
        // * 260 >> 8 = 2340 across and 2304 * 130 >> 8 = 1170 down, a 2:1 ratio like the 32/16
        // diagonal entries of dirScreenOffsets.
        dirSteps = new int[]{0, -2304, 0, 2304, -2304, 0, 2304, 0, -2304, -2304, 2304, -2304, -2304, 2304, 2304, 2304};
        dirStepsShort = new int[]{0, -2176, 0, 2176, -2176, 0, 2176, 0, -2176, -2176, 2176, -2176, -2176, 2176, 2176,
                2176};
        dirScreenOffsets = new int[]{0, -32, 0, 32, -64, 0, 64, 0, -32, -16, 32, -16, -32, 16, 32, 16};
        diagonalNeighbors = new int[][]{{4, 5}, {6, 7}, {4, 6}, {5, 7}, {6}, {7}, {4}, {5}};
        perpendicularDirs = new int[][]{{2, 3}, {2, 3}, {0, 1}, {0, 1}, {5, 6}, {4, 7}, {4, 7}, {5, 6}};
        tileSteps = new int[][]{{0, 4, 5}, {1, 6, 7}, {2, 4, 6}, {3, 5, 7}, {4}, {5}, {6}, {7}};
        fanDirs = new int[][]{{0, 4, 5}, {1, 6, 7}, {2, 4, 6}, {3, 5, 7}, {4, 0, 2}, {5, 0, 3}, {6, 1, 2}, {7, 1, 3}};
        int[][] wideFanDirs = {{0, 4, 5, 2, 3}, {1, 6, 7, 2, 3}, {2, 4, 6, 0, 1}, {3, 5, 7, 0, 1}, {4, 0, 2, 6, 5},
                {5, 0, 3, 4, 7}, {6, 1, 2, 4, 7}, {7, 1, 3, 6, 5}};
        dirOrder = new int[]{0, 5, 3, 7, 1, 6, 2, 4};
        probe = new int[2];
        pairReady = false;
        turnSteps = new int[]{0, -1, 1};
        // Example: in lane 0, moving Up (mode 0) reads triple 0, which moves the point by (0, -16)
        // and switches to lane 1.
        laneMoves = new int[][]{{1, 0, -16, 1, 0, 16, 1, -32, 0, 1, 32, 0, 2, -16, -8, 3, 16, -8, 3, -16, 8, 2, 16, 8},
                {0, 0, -16, 0, 0, 16, 0, -32, 0, 0, 32, 0, 3, -16, -8, 2, 16, -8, 2, -16, 8, 3, 16, 8},
                {3, 0, -16, 3, 0, 16, 3, -32, 0, 3, 32, 0, 0, -16, -8, 1, 16, -8, 1, -16, 8, 0, 16, 8},
                {2, 0, -16, 2, 0, 16, 2, -32, 0, 2, 32, 0, 1, -16, -8, 0, 16, -8, 0, -16, 8, 1, 16, 8}};
        // A -1 ends a candidate list early. The lane-1 row starts every list with -1, so no cell
        // is checked from that lane.
        laneSteps = new int[][][]{{{0, 4, 5}, {1, 6, 7}, {2, 4, 6}, {3, 5, 7}, {4}, {5}, {6}, {7}},
                {{-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}},
                {{0, 5}, {2, 6}, {2, 6}, {0, 5}, {-1}, {0, 5}, {2, 6}, {-1}},
                {{0, 4}, {3, 7}, {0, 4}, {3, 7}, {0, 4}, {-1}, {-1}, {3, 7}}};
        // Pixel offsets of the four points around the move point whose cells the unit stamps.
        footprint = new int[][]{{0, -8}, {0, 8}, {16, 0}, {-16, 0}};
        sharedAnim = null;
        rotations = new int[]{5, 7, 6, 7, 4, 5, 6, 7};
        units = new Unit[18];
        scratch = new int[3];
        tileQueue = new short[25][2];
        selected = new Entity[18];
        int[] slotOrder = {3, 4, 5, 2, 7};
        pendingSpawn = false;
        // Mirror maps used by spawnProjectile. mirroredDirsX swaps left and right (3 to 2, 5 to 4,
        // 7 to 6), and mirroredDirsY swaps up and down (1 to 0, 7 to 5, 6 to 4).
        mirroredDirsX = new int[]{0, 1, 3, 2, 5, 4, 7, 6};
        mirroredDirsY = new int[]{1, 0, 2, 3, 6, 7, 4, 5};
        weights = new int[][]{{40, 42, 51, 256, 168, 7680, 25088, 0, 256, 37, 0, 256, 38, 128, 0, 256, 39, 512,
                67, 68, 0, 0, 65, 25, 256},
                {40, 42, 51, 256, 168, 7680, 25088, 0, 256, 37, 0, 256, 38, 128, 0, 256, 39, 512, 67, 68, 0, 0, 65, 25,
                256},
                {41, 42, 51, 256, 168, 7680, 25088, 0, 256, 37, 0, 256, 38, 128, 0, 256, 39, 512, 69, 70, 0, 0, 65, 25,
                256}};
        waypoints = new int[][]{{-1, -1}, {1, 1}, {-1, 1}, {1, -1}};
    }

    /**
     * Starts disabled. The two overlay animators share asset 559, and update later picks which of
     * its animations they play.
     */
    public Unit() {
        enabled = false;
        for (int i = 0; i < 2; i++) {
            animators[i] = new Animator();
            animators[i].setSprite(Bits.getAsset(559));
            animators[i].setMode(3);
        }
    }

    /**
     * Child slots are allocated only on the first spawn, because despawn releases them.
     * updateTrackedPosition must run before tileX/tileY are copied, so the position, grid cell and
     * previous cell all start on the same fresh tile. Dropping the trail lets ensureTrail rebuild
     * it empty.
     */
    final void spawn() {
        super.spawn();
        if (childFlags == null) {
            childFlags = new int[8];
            children = new Unit[8];
        }
        trail = null;
        initHistory();
        updateTrackedPosition();
        x = tileX;
        y = tileY;
        gridX = tileX;
        gridY = tileY;
        lastHomeX = gridX;
        lastHomeY = gridY;
        resetTurn();
    }

    /**
     * initUnit must run after super.load, because pickSlot reads typeId before stats exist.
     */
    final void load(short[] data, int id, int posX, int posY) {
        super.load(data, id, posX, posY);
        initUnit(this);
    }

    /**
     * Nulling the child arrays is what the final loop of update checks for when this unit
     * despawned during its own update. The path, AI step, flight timer, flee chance and every link
     * to other units are reset so that a later spawn starts clean.
     */
    final void despawn() {
        super.despawn();
        childFlags = null;
        children = null;
        clearPath();
        setMode2(0);
        countdown = 0;
        retarget = true;
        target = null;
        leader = null;
        targetId = -1;
        prevTargetId = -1;
    }

    /**
     * The old x and y are captured before super.moveTo changes them; they are recorded only when
     * the move succeeds and state flag 16 is set. Each trail point starts at alpha 128 and age 0.
     * When the write index catches the start, the oldest point is dropped, so at most 11 points
     * are held.
     */
    public final boolean moveTo(int newX, int newY) {
        int oldX = this.x;
        int oldY = this.y;
        if (!super.moveTo(newX, newY)) return false;
        if (hasFlag(16)) {
            // append the previous cell to the ring buffer of 12 trail entries
            ensureTrail();
            trail[trailEnd][0] = oldX;
            trail[trailEnd][1] = oldY;
            trail[trailEnd][2] = 128;
            trail[trailEnd][3] = 0;
            trailEnd = Bits.wrap(trailEnd + 1, 0, 11);
            if (trailStart == trailEnd) {
                trailStart = Bits.wrap(trailStart + 1, 0, 11);
            }
        }
        return true;
    }

    public final int getY() {
        return direction;
    }

    public final int getZ() {
        return lastStepDir;
    }

    /**
     * + binds tighter than >>, so the four stats are summed first and then shifted. Example: 256
     * in each gives 1024 >> 8 = 4; with stats[109] = 2560 the balance is 10 - 4 = 6.
     */
    public final int getBalance() {
        int used = stats[114] + stats[115] + stats[116] + stats[117] >> 8;
        return (stats[109] >> 8) - used;
    }

    /**
     * Reads only once: later calls leave the table as it is. The layout is a row count, then 11
     * four-byte ints per row.
     */
    static void loadAnimTables(byte[] buf) {
        int i = 0;
        if (animTable == null) {
            int n = Bits.readInt(buf, 0);
            i += 4;
            animTable = new int[n][];
            for (int r = 0; r < n; ++r) {
                animTable[r] = new int[11];
                for (int c = 0; c < 11; ++c) {
                    animTable[r][c] = Bits.readInt(buf, i);
                    i += 4;
                }
            }
        }
    }

    private int getSpecialGate() {
        return animTable[stats[2]][2];
    }

    private int getSpecialState() {
        return animTable[stats[2]][0];
    }

    private int getStat10() {
        return animTable[stats[2]][10];
    }

    private int getSightRange() {
        return animTable[stats[2]][5];
    }

    /**
     * Reads five sections in a row, each starting with a four-byte count: stat templates (180
     * ints), points (two shorts each), scripts (count * 5 ints), arrangements (count * 3 ints) and
     * stat groups (count ints). The running offset i must advance exactly as written, or every
     * later section is read from the wrong bytes.
     */
    static void loadUnitTables(byte[] buf) {
        int i = 0;
        int kinds = Bits.readInt(buf, 0);
        i += 4;
        templates = new int[kinds][];
        for (int r = 0; r < kinds; r++) {
            templates[r] = new int[180];
            for (int c = 0; c < 180; c++) {
                templates[r][c] = Bits.readInt(buf, i);
                i += 4;
            }
        }
        int points = Bits.readInt(buf, i);
        i += 4;
        pointTable = new int[points][];
        for (int r = 0; r < points; r++) {
            pointTable[r] = new int[2];
            for (int c = 0; c < 2; c++) {
                pointTable[r][c] = Bits.readShort(buf, i);
                i += 2;
            }
        }
        int shapes = Bits.readInt(buf, i);
        i += 4;
        scripts = new int[shapes][];
        for (int r = 0; r < shapes; r++) {
            int entries = Bits.readInt(buf, i);
            i += 4;
            int len = entries * 5;
            scripts[r] = new int[len];
            for (int c = 0; c < len; c++) {
                scripts[r][c] = Bits.readInt(buf, i);
                i += 4;
            }
        }
        int arrangements = Bits.readInt(buf, i);
        i += 4;
        arrangementTable = new int[arrangements][];
        arrangementCounts = new int[arrangements];
        for (int r = 0; r < arrangements; r++) {
            arrangementCounts[r] = Bits.readInt(buf, i);
            i += 4;
            int len = arrangementCounts[r] * 3;
            arrangementTable[r] = new int[len];
            for (int c = 0; c < len; c++) {
                arrangementTable[r][c] = Bits.readInt(buf, i);
                i += 4;
            }
        }
        int groups = Bits.readInt(buf, i);
        i += 4;
        statGroups = new int[groups][];
        groupSizes = new int[groups];
        for (int r = 0; r < groups; r++) {
            groupSizes[r] = Bits.readInt(buf, i);
            i += 4;
            statGroups[r] = new int[groupSizes[r]];
            for (int c = 0; c < groupSizes[r]; c++) {
                statGroups[r][c] = Bits.readInt(buf, i);
                i += 4;
            }
        }
    }

    /**
     * Adds the unit's stats at the indices listed in group cRow; for example, a group {114, 115}
     * sums those two stats.
     */
    public static int sumAttributes(Unit unit, int cRow) {
        int total = 0;
        int cols = groupSizes[cRow];
        for (int c = 0; c < cols; ++c) {
            int statIdx = statGroups[cRow][c];
            total += unit.stats[statIdx];
        }
        return total;
    }

    public static int getCount(int row) {
        return arrangementCounts[row];
    }

    /**
     * Arrangement rows hold triples, so entry idx, field off is at idx * 3 + off.
     */
    public static int getArrangement(int row, int idx, int off) {
        return arrangementTable[row][idx * 3 + off];
    }

    public static int getFrame(int row, int col) {
        return templates[row][col];
    }

    /**
     * Four name slots of 7 bytes each, allocated once and cleared on every call.
     */
    public static void initNames() {
        if (slotNames == null) {
            slotNames = new byte[4][];
            for (int i = 0; i < slotNames.length; ++i) {
                Unit.slotNames[i] = new byte[7];
            }
        }
        Bits.clearAll(slotNames);
    }

    /**
     * A first byte of -1 marks the slot as having no name, which getName reads as null.
     */
    public static void clearName(int slot) {
        if (slotNames != null) {
            slotNames[slot][0] = -1;
        }
        Bits.saveName(slotNames[slot], slot);
    }

    public static String getName(int slot) {
        if (slotNames[slot][0] == -1) {
            return null;
        }
        // Decodes all 7 bytes with the platform default charset.
        return new String(slotNames[slot]);
    }

    public static String getPlayerName() {
        return getName(Bits.playerSlot);
    }

    /**
     * pickSlot runs while stats is still null, so it hashes typeId. The template row is then
     * copied and category taken from stat 0. Category 3 is passed to Bits.applyUnit, and the
     * unit's own script (stat 24, -1 for none) runs. Finally both current values are filled to
     * their maxima: stat 29 from 32 and stat 33 from 36.
     */
    public static void initUnit(Unit unit) {
        int slot = unit.pickSlot();
        unit.stats = new int[180];
        for (int r = 0; r < 180; ++r) {
            unit.stats[r] = templates[slot][r];
        }
        unit.category = unit.stats[0];
        if (unit.category == 3) {
            Bits.applyUnit(unit);
        }
        if (unit.hasTarget()) {
            unit.runScript(unit.stats[24]);
        }
        unit.copyAltStat();
        unit.copyMainStat();
    }

    public final void setAttribute(int index, int value) {
        stats[index] = value;
    }

    public final int getAttribute(int i) {
        return stats[i];
    }

    /**
     * Caps the total at 99999; a negative amount is not floored here.
     */
    public static int addGold(int amount) {
        prices[12] = prices[12] + amount;
        prices[12] = prices[12] > 99999 ? 99999 : prices[12];
        return prices[12];
    }

    /**
     * Floors the total at 0.
     */
    public static int spendGold(int amount) {
        prices[12] = prices[12] - amount;
        prices[12] = prices[12] < 0 ? 0 : prices[12];
        return prices[12];
    }

    public static int getGold() {
        return prices[12];
    }

    /**
     * Replaces the total without clamping and returns the old value.
     */
    public static int swapGold(int amount) {
        int old = prices[12];
        prices[12] = amount;
        return old;
    }

    public final boolean hasTarget() {
        return stats[24] != -1;
    }

    /**
     * Marks the ten stored-stat slots -1, so applyDefaults sees prices[0] == -1 as "nothing
     * stored". Slots 10 and 11 are left as they are, and gold goes to 0.
     */
    public static void resetPrices() {
        for (int i = 0; i < storedStats.length; i++) {
            prices[i] = -1;
        }
        prices[12] = 0;
    }

    /**
     * data[i] is written to stats[storedStats[i]]. For example, data[1] goes to stat 114.
     */
    private static void setStats(Unit unit, int[] data) {
        // The loop covers storedStats.length entries (10), so data must hold at least that many.
        for (int i = 0; i < storedStats.length; ++i) {
            unit.stats[storedStats[i]] = data[i];
        }
    }

    /**
     * Three cases: stats already stored in prices are applied and the scripts rerun; otherwise a
     * saved game's defaults are loaded into prices first; otherwise the template stats stay, rows
     * are added for stats 170..178 and 14, and the result is copied into prices. Because of that
     * last copy, later calls take the first case.
     */
    public static void applyDefaults(Unit unit) {
        if (prices == null || unit == null) return;
        boolean valid = Unit.prices[0] != -1;
        if (valid) {
            setStats(unit, prices);
            unit.runPendingScript();
        } else if (Bits.hasSave()) {
            Bits.loadDefaults(Bits.saveSlot());
            Bits.backupPrices(prices);
            setStats(unit, prices);
            unit.runPendingScript();
        } else {
            unit.runPendingScript();
            // Each of stats 170..178 that is not negative becomes one row in grid 2, column 26,
            // labelled with Bits.label; negative entries are skipped.
            for (int i = 170; i <= 178; ++i) {
                int teamBit;
                if ((teamBit = unit.stats[i]) < 0) continue;
                Bits.clearRow(Bits.scratchRow);
                Bits.scratchRow[0] = (short) teamBit;
                Bits.scratchRow[5] = 1;
                Bits.addText(Bits.addRow(Bits.grid, 2, Bits.scratchRow, 26), Bits.label(teamBit));
            }
            int teamBit = unit.stats[14];
            if (teamBit != -1) {
                Bits.setCell(Bits.grid, 2, 26, teamBit);
            }
            Unit.copyAttributes(unit);
        }
    }

    /**
     * Does the reverse of setStats, copying stats[storedStats[i]] into prices[i]. While a spawn is
     * pending, the stat-23 slot is stored 256 higher.
     */
    public static void copyAttributes(Unit unit) {
        // A null unit is ignored, so prices keeps its previous contents.
        if (unit == null) return;
        for (int i = 0; i < storedStats.length; i++) {
            prices[i] = unit.stats[storedStats[i]];
            if (pendingSpawn && storedStats[i] == 23) {
                prices[i] += 256;
            }
        }
    }

	/**
	 * Each entry has 5 ints: a0 is the stat written back (-1 for none), a1 the opcode, and a2..a4
	 * its operands. val starts as stats[a0], the opcode transforms it, and it is stored back after
	 * the switch even when the entry exits. Ids outside the table, including -1, do nothing, which
	 * is how case 0 leaves chained slots empty.
	 */
	public final void runScript(int scriptId) {
		if (scriptId < 0 || scriptId >= scripts.length)
			return;
		int[] script = scripts[scriptId];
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
				val = this.stats[a0];
				written = true;
			}

			switch (a1) {
				case 0:
					// Runs up to three other scripts in full before this entry's own write-back,
					// so their changes to stats[a0] are overwritten by val.
					runScript(a2);
					runScript(a3);
					runScript(a4);
					break;
				case 1:
					int scaledStat = this.stats[a3];
					if (a2 == -666) {
						a2 = val;
					} else if (a2 < 0) {
						scaledStat = scaledStat - Math.abs(a2);
						if (scaledStat < 0) {
							scaledStat = 0;
							a2 = 0;
						} else {
							a2 = a4;
						}
					}
					// a4 acts as an 8.8 fixed-point factor: with scaledStat = 512 and a4 = 128, the
					// scaled part is 512 * 128 >> 8 = 256, which is then added to a2.
					val = a2 + ((scaledStat * a4) >> 8);
					break;
				case 2:
					val = Bits.mixValue(val, a2, a3);
					break;
				case 3:
					// Only for the player with equipment loaded: adds the modifiers of type a2
					// from all 10 equipment slots.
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
						// Replaces val with the type-a2 sum of the one slot a3.
						val = sumModifier(a3, Bits.equippedItems, a2);
					}
					break;
				case 6:
					if (Bits.equippedItems == null || this != Bits.player)
						break;
					// Uses field a2 of the inventory slot holding item a3; val is unchanged when
					// no slot holds it.
					int valueSlot = Bits.findItemSlot(a3);
					if (valueSlot != -1) {
						val = Bits.itemValue(valueSlot, a2);
					}
					break;
				case 7:
					if (Bits.equippedItems == null || this != Bits.player)
						break;
					int bonusSlot = Bits.findItemSlot(a3);
					if (bonusSlot != -1) {
						int statVal = Bits.itemValue(bonusSlot, a2);
						val += statVal;
					}
					break;
				case 8:
					if (Bits.equippedItems != null && this == Bits.player) {
						val += Bits.playerBonus(a2);
					}
					break;
				case 9:
					// Adds stats[a2] as an 8.8 percentage. Example: val 1000 and stat 2560 (10.0)
					// give 1000 * 2560 >> 8 = 10000, /100 = 100, so val becomes 1100.
					val += (val * this.stats[a2] >> 8) / 100;
					break;
				case 10:
					val = val + a2;
					break;
				case 11:
					int curMode = this.stats[149];
					// Ends the script unless a2 is -1, or a2 equals the unit's stat 149 and that
					// row of flagTable has one of the bits in a3.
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
					int blockSlot = Bits.findItemSlot(a2);
					int itemFlags = Bits.itemValue(blockSlot, 0x04);

					// Each check is 0 when unused (-1), 1 on a match and -1 on a mismatch. The
					// script ends when one check mismatches and the other does not match. Example:
					// a3 = 5, a4 = -1 and flags 7 give -1 and 0, so it ends; a3 = 5, a4 = 7 give
					// -1 and 1, so it goes on.
					int firstCheck = (a3 == -1) ? 0 : ((itemFlags != a3) ? -1 : 1);
					int secondCheck = (a4 == -1) ? 0 : ((itemFlags != a4) ? -1 : 1);

					if ((firstCheck == -1 && (secondCheck == -1 || secondCheck == 0)) || (secondCheck == -1 && (firstCheck == -1 || firstCheck == 0))) {
						exit = true;
					}
					break;
				case 13:
					Bits.updateUnit(this);
					break;
			}
			// Written even when the entry ends the script; exit stops only the later entries of
			// this script.
			if (written)
				this.stats[a0] = val;
			if (exit) {
				break;
			}
		}
	}

	/**
	 * The equipment is applied after the script, so equipment effects land on top of the script's
	 * values.
	 */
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

	/**
	 * Clamps the change so that stat 29 stays within 0..stats[32] and returns the change actually
	 * made. Example: value 768, maximum 1024 and amount 512 give a change of 256.
	 */
	private int advanceMain(int amount) {
		int cur = stats[29];
		int top = stats[32] - cur;
		int bot = 0 - cur;

		int delta = Math.min(amount, top);
		delta = Math.max(delta, bot);

		stats[29] = cur + delta;

		return delta;
	}

	/**
	 * Same clamp as advanceMain, for stat 33 against its maximum stat 36.
	 */
	private int advanceAlt(int amount) {
		int cur = stats[33];
		int top = stats[36] - cur;
		int bot = 0 - cur;

		int delta = Math.min(amount, top);
		delta = Math.max(delta, bot);

		stats[33] = cur + delta;

		return delta;
	}

	/**
	 * With apply false every value is negated, which undoes a group applied before. Only types 5
	 * and 6 are handled, and the floor of 256 holds in both directions.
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

	/**
	 * cmds[flagIdx] is a modifierData group index, with -1 for an empty slot. The sum adds field 1
	 * of every entry whose field 0 equals type.
	 */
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
		// stats[23] >> 8 is the level, as in takeDamage, so the unit also needs at least level 11.
		return this.stats[179] > 0 && stats[23] >> 8 > 10;
	}

	/**
	 * Returns the stat index mapped from the n-th set bit (0-based) of stat 179. Example: stat 179
	 * = 0b101 and n = 1 select bit 0x04, giving 176. A bit with no mapping gives -1.
	 */
	public final int findFlagIndex(int n) {
		int modes = stats[179];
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
		if (savedModes == null) {
			savedModes = new int[16][2];
		}
		clearSavedStates();
	}

	/**
	 * -1 in both columns marks a free row, which restoreAllModes stops at.
	 */
	private static void clearSavedStates() {
		for (int i = 0; i < savedModes.length; i++) {
			for (int j = 0; j < 2; j++) {
				savedModes[i][j] = -1;
			}
		}
	}

	private boolean isModeTwo() {
		return mode == 2;
	}

	/**
	 * When the unit leaves mode 2 its queued inputs stop counting, so it is taken off the active
	 * list and its path is reset. This also runs when it stays in mode 2. With save false,
	 * prevMode becomes the new mode, so restoreMode then has nothing to go back to. Entering mode
	 * 2 sets status bit 0x100 and clears history; every other mode clears the bit.
	 */
	final void setMode(int newMode, boolean save) {
		if (isModeTwo()) {
			if (!isHistoryEmpty() || blocked) {
				removeActive(this.id);
			}
			resetPath();
		}

		int oldMode = mode;
		mode = newMode;
		prevMode = save ? oldMode : newMode;

		if (isModeTwo()) {
			statusFlags |= 0x100;
			initHistory();
		} else {
			statusFlags &= ~0x100;
		}
	}

	/**
	 * prevMode is cleared afterwards, so a second call sets mode 0.
	 */
	final void restoreMode() {
		setMode(prevMode, true);
		prevMode = 0;
	}

	public static void saveAllModes(int newMode) {
		// Only 16 slots exist, so more than 16 units would overflow savedModes.
		clearSavedStates();
		// Entries follow entity order; units are switched to newMode with save false, so their
		// prevMode is overwritten.
		int k = 0;
		for (int i = 0; i < Bits.entityCount; i++) {
			if (Bits.entities[i].isUnit()) {
				Unit unit = (Unit) Bits.entities[i];

				savedModes[k][0] = unit.id;
				savedModes[k][1] = unit.mode;
				k++;
				unit.setMode(newMode, false);
			}
		}
	}

	public static void restoreAllModes() {
		for (int i = 0; i < savedModes.length; i++) {
			int id = savedModes[i][0];
			int mode = savedModes[i][1];
			// Rows are filled from the top, so the first -1 ends the list. Units that are gone or
			// are no longer units are skipped, and prevMode is cleared after each restore.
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

	/**
	 * Unknown ids and non-units are ignored.
	 */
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

	private void addInputFlag(int f) {
		flags |= f;
	}

	// 0x2000000 adds this direction's bit, 0x1000000 sets all direction bits except it
	private int applyStyle(int f) {
		// Example: facing 2 (bitMasks 256) and f = 0x1000004 give (0x4 | 0x377) & ~0x100 = 0x277,
		// every direction but Left.
		if ((f & 0x3000000) != 0) {
			if ((f & 0x2000000) != 0) {
				return (f & 0xfdffffff) | bitMasks[direction];
			} else if ((f & 0x1000000) != 0) {
				return ((f & 0xfeffffff) | 0x377) & ~bitMasks[direction];
			}
		}
		return f;
	}

	private boolean hasInputFlag(int f) {
		f = applyStyle(f);
		return (flags & f) != 0;
	}

	public final void setSelected(boolean selected) {
		selectedToPlace = selected;
	}

	/**
	 * Empties the history queue and marks that the next input may be fed. Bits.keepMoveTarget
	 * preserves a walk target across the reset.
	 */
	private void resetPath() {
		historyIndex = 0;
		historyEnd = 0;
		this.dirty = true;
		if (!Bits.keepMoveTarget) {
			walkX = -1;
			this.walkY = -1;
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
		return historyIndex == historyEnd;
	}

	/**
	 * When the ring is full, the input is dropped and the unit is not registered again.
	 */
	final void pushHistory(int cells) {
		int newEnd = Bits.wrap(historyEnd + 1, 0, 31);
		if (newEnd != historyIndex) {
			history[historyEnd] = cells;
			historyEnd = newEnd;

			addActive(this.id);
		}
	}

	/**
	 * Converts the indices to a tile and then to a pixel point with the usual +16 on y.
	 * goalPosX/goalPosY are cleared so that tryMoveTo cannot return early on an old goal.
	 */
	final void walkTo(int indX, int indY) {
		int rX = Bits.toTileX(indX, indY);
		int rY = Bits.toTileY(indX, indY);

		walkX = Bits.toPixelX(rX, rY);

		int newY = Bits.toPixelY(rX, rY);

		this.walkY = newY + 16;

		this.goalPosX = -1;
		this.goalPosY = -1;
		// With first true, tryMoveTo returns true only for tile (0, 0), so the unit is almost
		// always marked blocked and active here. Mode 2 then walks it with findPath and clears
		// blocked once tryMoveTo returns true on the same goal.
		if (!tryMoveTo(walkX, this.walkY, true)) {
			blocked = true;
			addActive(this.id);
		}
	}

	/**
	 * Returns true only when the point maps to the goal already set or to tile (0, 0); both other
	 * outcomes set a goal and return false. A closed tile is retried from a point halfway back
	 * toward posX/posY; for example vX = 200 and posX = 100 go to 150, then 125.
	 */
	private boolean tryMoveTo(int vX, int vY, boolean first) {

		int indX = Bits.toTileX(vX, vY);
		int indY = Bits.toTileY(vX, vY);
		int newX = Bits.toPixelX(indX, indY);
		int newY = Bits.toPixelY(indX, indY);

		if (newX == this.goalPosX && this.goalPosY == newY)
			return true;

		int deltaX = Math.abs(this.nextTileX - indX);
		int deltaY = Math.abs(nextTileY - indY);

		if (indX == 0 && indY == 0) {
			this.setGoalPoint(newX, newY);
			return true;
		}

		if (Bits.isOpen(indX, indY) || first) {
			this.pathIndex = -1;
			this.setGoalPoint(newX, newY);
			return false;

		}

		// retry halfway between the target and the current position
		tryMoveTo((vX - ((vX - posX) >> 1)), (vY - ((vY - posY) >> 1)), false);
		return false;

	}

	/**
	 * 0 marks a free slot.
	 */
	static void clearActive() {
		for (int i = 0; i < activeList.length; i++) {
			activeList[i] = 0;
		}
	}

	static void removeActive(int p) {
		for (int i = 0; i < activeList.length; i++) {
			if (activeList[i] == p) {
				activeList[i] = 0;
				return;
			}
		}
	}

	/**
	 * Returns whether p was already listed. A new id takes the last free slot the scan passed, and
	 * a full list drops it without notice.
	 */
	private static boolean addActive(int p) {
		int index = -1;
		boolean found = false;
		for (int i = 0; i < activeList.length; i++) {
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
		for (int i = 0; i < activeList.length; i++) {
			if (activeList[i] != 0) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Only a unit on a layer (-1 for none) checks its cell; the result is not read by the callers
	 * shown.
	 */
	private boolean tryPlaceDefault() {
		if (layer != -1) {
			return isBlockedAt(this.gridX, this.gridY, layer);
		}
		return false;
	}

	/**
	 * Restamps this unit's layer on every cell it may still hold: the footprint around the move
	 * and origin points, plus x/y, the next tile, the previous cell and the grid cell. A cell is
	 * written only when entityAt still returns this unit, so cells another entity took are left
	 * alone.
	 */
	public final void updateFootprint() {

		if (this.layer != -1) {

			// Loop through the shape definition points

			for (int i = 0; i < footprint.length; i++) {
				// Calculate absolute tile position
				int ox = Bits.toTileX(moveX + footprint[i][0], moveY + footprint[i][1]);
				int oy = Bits.toTileY(moveX + footprint[i][0], moveY + footprint[i][1]);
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

   /**
    * Per-frame driver. The footprint is refreshed first, then the control mode gathers input or
    * runs an AI step. Scripted play short-cuts the rest. Otherwise the category does first-tick
    * setup (lifeTicks 0) or per-frame work through updateFrame; then come goal and exit reports,
    * the cell offset and overlay animations, the Entity advance, the tile and bounds refresh, and
    * the aging of child slots.
    */
   final void update() {
      this.updateFootprint();
      this.flags = 0;
      if((this.extraFlags & Integer.MAX_VALUE) == 0) {
         switch(this.mode) {
         case 1: {
            int key;
            // Each key sets one facing's bit from bitMasks; for example, key 3 gives 256, the Left
            // bit, and key 1 gives 1, the Up bit.
            if((key = Bits.getDirectionKey()) == 3) {
               this.addInputFlag(256);
            } else if(key == 5) {
               this.addInputFlag(4);
            } else if(key == 7) {
               this.addInputFlag(32);
            } else if(key == 1) {
               this.addInputFlag(1);
            } else if(key == 6) {
               this.addInputFlag(64);
            } else if(key == 8) {
               this.addInputFlag(16);
            } else if(key == 0) {
               this.addInputFlag(512);
            } else if(key == 2) {
               this.addInputFlag(2);
            } else if(Bits.hitTest(Bits.centerButtonX - Bits.centerButtonSize / 2, Bits.centerButtonY - Bits.centerButtonSize / 2, Bits.centerButtonSize, Bits.centerButtonSize) == 1) {
               // The three touch flags are cleared, so later readers of those flags do not see
               // this touch.
               this.addInputFlag(4096);
               if(Bits.touchPressed || Bits.touchDragged || Bits.touchReleased) {
                  Bits.touchPressed = false;
                  Bits.touchDragged = false;
                  Bits.touchReleased = false;
               }
            } else if(Bits.hitTest(Bits.secondButtonX, Bits.secondButtonY, Bits.secondButtonSize, Bits.secondButtonSize) == 1) {
               // The button flag is looked up by defaultMode; each button also adds its extra flag
               // from buttonExtraFlags.
               this.addInputFlag(buttonFlags[defaultMode][1]);
               this.addInputFlag(buttonExtraFlags[defaultMode][1]);
            } else if(Bits.hitTest(Bits.firstButtonX, Bits.firstButtonY, Bits.firstButtonSize, Bits.firstButtonSize) == 1) {
               this.addInputFlag(buttonFlags[defaultMode][0]);
               this.addInputFlag(buttonExtraFlags[defaultMode][0]);
            } else if(Bits.hitTest(Bits.thirdButtonX, Bits.thirdButtonY, Bits.thirdButtonSize, Bits.thirdButtonSize) == 1) {
               this.addInputFlag(buttonFlags[defaultMode][2]);
               this.addInputFlag(buttonExtraFlags[defaultMode][2]);
            }

            // Bits held in extraFlags are removed from this frame's input.
            this.flags &= ~this.extraFlags;
            break;
         }
         case 2:
            // While a walk is pending, heldSteps 0 walks to the exact cell. Once no steps remain,
            // tryMoveTo confirms that the goal is the same point and ends the walk.
            if(this.blocked) {
               this.heldSteps = 0;
               this.findPath();
               this.updateTrackedPosition();
               if(this.remainingSteps() == 0) {
                  if(this.tryMoveTo(this.walkX, this.walkY, false)) {
                     this.blocked = false;
                     removeActive(this.id);
                  }
                  break;
               }

               this.followPath();
               break;
            }

            // an input is fed only when one is queued, so a later push still finds dirty set
            if(!this.isBusy() && this.dirty && !this.isHistoryEmpty()) {
               this.addInputFlag(this.history[this.historyIndex]);
               this.dirty = false;
            }
            break;
         case 3:
            // A unit in state 3 whose linkedId is -1 runs no AI.
            if(!this.isDead() && !(this.kind == 3 && this.linkedId == -1)) {
               this.updateTrackedPosition();
               switch(this.actionStep) {
               case 0:
                  // Step 0 waits on its own cell with an empty path.
                  this.statusFlags &= ~0x100;
                  this.setGoalCell(this.gridX, this.gridY);
                  this.resetPath();
                  break;
               case 1:
                  this.statusFlags |= 0x100;
                  this.resetTarget();
                  break;
               case 2:
                  this.checkPursuit();
                  break;
               case 3:
                  this.updateAttack();
                  break;
               case 5:
                  this.statusFlags |= 0x100;
                  if(!this.chaseTarget()) {
                     this.resetPath();
                  }
                  break;
               // Flight: countdown starts at 3000 in setMode2 and loses the elapsed milliseconds
               // each frame. When it runs out, the unit turns to chase (step 5). A failed search
               // with a goal ends the flight at step 0; without a goal, the unit keeps scanning
               // for the free direction that leads away.
               case 8: {
                  this.statusFlags |= 0x100;
                  this.countdown -= Gfx.elapsed;
                  boolean stillMoving;
                  if(this.countdown < 0) {
                     this.tryPlaceDefault();
                     this.setMode2(5);
                     stillMoving = false;
                  } else if(!this.findPath() && this.remainingSteps() != 0) {
                     if(this.hasGoal) {
                        this.checkExitZone();
                        this.setMode2(0);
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
               // With no live foe, the unit follows the player. While it has one, and is not
               // walking to a chosen cell (steps 6 and 7), the goal cell becomes the leader's
               // cell.
               if(!this.hasOpponent()) {
                  this.statusFlags &= ~0x100;
                  this.leader = Bits.player;
               }

               if(this.hasOpponent() && this.actionStep != 6 && this.actionStep != 7) {
                  this.statusFlags |= 0x100;
                  this.setGoalCell(this.leader.gridX, this.leader.gridY);
               }

               switch(this.actionStep) {
               // Step 0 follows the leader one cell short (computePath gives 1), or runs pursuit
               // once a foe has hit it.
               case 0:
                  if(this.leader == null) {
                     this.setGoalCell(this.gridX, this.gridY);
                  }

                  if(this != Bits.getActiveUnit()) {
                     this.resetPath();
                  }

                  if(this.carrier == null) {
                     if(this.leader != null) {
                        this.setGoalUnit(this.leader);
                     }

                     this.heldSteps = this.computePath();
                     if(this.findPath()) {
                        this.followPath();
                     } else {
                        this.checkExitZone();
                     }

                     if(this == Bits.getActiveUnit() && this.leader != null) {
                        boolean mustBeReachable = false;
                        // The idle timer decides when the active unit repositions. It fires at
                        // once when the unit sits down-right of its leader, or when its tile
                        // cannot be reached (except beside leaders in states 14 and 52); in the
                        // second case the new cell must also be reachable. It fires after 2000 ms
                        // of standing beside an idle leader with no steps left.
                        if(this.tileX - this.leader.tileX > 0 && this.tileY - this.leader.tileY > 0) {
                           idleTimer = 2000;
                        } else if(this.remainingSteps() <= 0 && this.leader != null && this.leader.kind == 14) {
                           idleTimer += Gfx.elapsed;
                        } else if(!this.isReachable(this.tileX, this.tileY) && this.leader.kind != 14 && this.leader.kind != 52) {
                           idleTimer = 2000;
                           mustBeReachable = true;
                        } else {
                           idleTimer = 0;
                        }

                        if(idleTimer >= 2000) {
                           idleTimer = 0;
                           int cellX = this.tileX + Gfx.randomRange(0, 5) - 2;
                           int cellY = this.tileY + Gfx.randomRange(0, 5) - 2;
                           int originX = this.tileX - 2;
                           int originY = this.tileY - 2;
                           int index = (cellY - originY) * 5 + (cellX - originX);
                           // Scans all 25 cells of the 5x5 block starting from the random cell.
                           // Example: a random cell at column 3, row 1 gives index 8, so the loop
                           // covers 8..32, that is cells 8..24 and then 0..7.
                           int end = index + 25;
                           boolean found = false;

                           // Walk the 5x5 area around this unit, starting at a random cell, for a free cell two steps from the leader.
                           for(; index < end; ++index) {
                              int wrapped = index % 25;
                              cellX = wrapped % 5 + originX;
                              cellY = wrapped / 5 + originY;
                              int dx = cellX - this.leader.tileX;
                              int dy = cellY - this.leader.tileY;
                              // A cell fits when it carries no occupant bits above the low two,
                              // lies two cells from the leader on either axis, is not down-right
                              // of the leader on both axes, is not the unit's own cell, and is
                              // reachable when that was required.
                              if((Bits.tileAt(cellX, cellY) & 0xfc) == 0
                                    && (Gfx.abs(dx) == 2 || Gfx.abs(dy) == 2)
                                    && (!mustBeReachable || this.isReachable(cellX, cellY)) && (dx <= 0 || dy <= 0)
                                    && (cellX != this.tileX || cellY != this.tileY)) {
                                 found = true;
                                 break;
                              }
                           }

                           if(found) {
                              this.setGoalCell(cellX, cellY);
                              // Step 7 walks to the chosen cell and returns to step 0 when done.
                              this.setMode2(7);
                           }
                        }
                     }
                  } else {
                     this.setMode2(2);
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
                     this.heldSteps = this.computePath();
                  }

                  // A follower whose foe is within sight range of the goal cell drops its target
                  // and returns to step 2.
                  if(Bits.distance(this.gridX, this.gridY, this.goalCellX, this.goalCellY) <= this.getRange() && this.carrier != null) {
                     this.setMode2(1);
                     break;
                  }

                  this.chaseTarget();
                  break;
               case 6:
                  this.chaseTarget();
                  break;
               case 7:
                  // Walks to the exact chosen cell and falls back to step 0 once findPath reports
                  // no steps left.
                  this.heldSteps = 0;
                  if(this.findPath()) {
                     this.followPath();
                     break;
                  }

                  this.setMode2(0);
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

      // During scripted play, after the first tick, only pending placements and the Entity advance
      // run. A placement moves the unit to its walk target, shifting the pixel point into 8.8 for
      // setPosition, and centres the view when it is the player.
      if(Bits.scripted && this.lifeTicks != 0) {
         if(this.selectedToPlace && this.walkX >= 0 && this.walkY >= 0) {
            this.setPosition(this.walkX << 8, this.walkY << 8);
            if(this.isPlayer()) {
               Bits.focusTileX = this.walkX;
               Bits.focusTileY = this.walkY;
               Bits.focusOffsetX = 0;
               Bits.focusOffsetY = 0;
               Bits.applyFlags(65552, true);
               Bits.refreshView();
               Bits.centerView();
            }

            this.tryPlaceDefault();
            this.selectedToPlace = false;
            this.blocked = false;
            removeActive(this.id);
         }

         super.advance();
         return;
      }

      // Seeds the held and previous cells on the first update that finds them unset.
      if(this.gridX == -1) {
         this.gridX = this.tileX;
         this.gridY = this.tileY;
         this.lastHomeX = this.gridX;
         this.lastHomeY = this.gridY;
      }

      switch(this.category) {
      case 0:
         // First tick of the player: it becomes Bits.player, takes its stored stats, switches to
         // control mode 1, enters idle state 14 and faces direction 4. setMode(4) with one
         // argument sets the facing, not the control mode.
         if(this.lifeTicks == 0) {
            Bits.player = this;
            this.resetStats();
            this.setMode(1, true);
            this.setState(14);
            this.setMode(4);
            this.statusFlags |= 0x100;
         } else {
            if(Bits.gameMode == 1) {
               // Every 30 frames, the unit is checked against two ellipses around the active unit
               // whose foci lie 114 and 228 pixels to its left and right; each distance is the sum
               // of the focus distances divided by 4. Example: a unit 300 to the right has (186 +
               // 414) / 4 = 150 for the near pair and (72 + 528) / 4 = 150 for the far pair, which
               // is over 132, so it loses all of stat 29. A unit between the near foci scores 57
               // and is safe.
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
                     this.resolveHit(this, this.stats[29], -1, 0, 0, false);
                  } else if(nearDistance > 66) {
                     this.resolveHit(this, 768, -1, 0, 0, false);
                  }
               }
            }

            this.updateFrame();
            // pendingSpawn is set by spendActions; the unit in idle state 14 consumes it and gains
            // one level.
            if(pendingSpawn && this.kind == 14) {
               pendingSpawn = false;
               this.startTurn(1);
            }
         }

         this.ensureBounds();
         // boundsChanged was set by updateBounds on an earlier frame, so the move point catches up
         // one frame later.
         if(this.boundsChanged) {
            this.saveLastPosition();
         }

         if(this.walkFlags == 0 && this.mode != 2 && rescanTargets) {
            rescanTargets = false;
            this.findTarget(this.tileX, this.tileY, this.direction, false);
         }

         // Debug bit 0x8000 refills both current values every frame.
         if((Bits.debugFlags & 0x8000) != 0) {
            this.stats[29] = this.stats[32];
            this.stats[33] = this.stats[36];
         }
         break;
      case 2:
      case 3:
         // The one-argument call faces direction 4 and the two-argument call sets control mode 4;
         // the order matters, because setMode(4, true) stores the old mode in prevMode.
         if(this.lifeTicks == 0) {
            this.initSprites();
            this.resetStats();
            this.setMode(4);
            this.setMode(4, true);
            this.setState(0);
         } else if(this.lifeTicks != 1) {
            this.updateFrame();
         }

         this.ensureBounds();
         break;
      case 4:
         if(this.lifeTicks == 0) {
            this.initSprites();
            this.applyAura(this.getStat(2));
            this.setMode(4);
            this.setMode(3, true);
            this.setState(0);
         } else if(this.lifeTicks != 1) {
            // When this unit's owner is in idle state 14, the unit looks up a target once through
            // the hash of stat 3. With option bit 1, stat 29 is zeroed once that target dies.
            if(isCommander(this.ownerId)) {
               int slot;
               if(this.target == null && (slot = this.getStat(3)) >= 0) {
                  Entity found = Bits.findEntity(this.pickSlot(slot), false);
                  this.target = found != null && found.isUnit() ? found : null;
               }

               int options = this.getStat(4);
               if(this.target != null && (options & 1) != 0 && this.target.isDead()) {
                  this.stats[29] = 0;
               }
            }

            this.updateFrame();
         }

         this.ensureBounds();
         break;
      case 5:
         if(this.lifeTicks == 0) {
            this.resetStats();
            this.initSprites();
            this.setMode(4);
            this.setMode(5, true);
            this.setState(0);
         } else if(this.lifeTicks != 1) {
            this.updateFrame();
         }

         this.ensureBounds();
         break;
      case 7:
         // Category 7 walks the path it was given and then shares the category 6 setup, which sets
         // control mode 0, so such units gather no input.
         this.moveTo2();
         // falls through
      case 6:
         if(this.lifeTicks == 0) {
            this.initSprites();
            this.applyAura(this.getStat(2));
            this.setMode(4);
            this.setMode(0, true);
         } else if(this.lifeTicks != 1) {
            this.updateFrame();
         }

         this.ensureBounds();
         break;
      default:
         break;
      }

      if(this.holdTicks > 0) {
         --this.holdTicks;
      }

      ++this.ageTicks;
      if(Entity.isGoalUnit(this.typeId)) {
         // Goal, rescue and exit units report through Entity once status bit 16777216 is set on
         // them; markSelected sets that bit for player casts.
         if(this.hasStatus(16777216)) {
            Entity.markGoalReached(this.typeId);
         }
      } else if(Entity.isRescueUnit(this.typeId)) {
         if(this.hasStatus(16777216)) {
            Entity.markRescued(this.typeId);
         }
      } else if(this.category == 7 && Entity.exitOpen && this.hasStatus(16777216)) {
         Bits.player.sprite.showFrame(4);
         Bits.triggerEvent(2, 0, -1);
         Entity.exitReached = true;
      }

      if(!this.isDead()) {
         int offsetX = this.stats[31];
         int offsetY = this.stats[35];
         boolean carried;
         // A dead carrier is dropped here, so the unit falls back to the stat 31/35 offsets on the
         // same frame.
         if(this.hasCarrier()) {
            if(!this.carrier.isDead()) {
               carried = true;
            } else {
               this.carrier = null;
               carried = false;
            }
         } else {
            carried = false;
         }

         if(carried && !this.isDead() || this.ageTicks <= 72) {
            offsetX = this.stats[30];
            offsetY = this.stats[34];
         }

         // Offsets are divided by 24 into cells; for example, an offset of 72 gives 3.
         this.setCellX(offsetX / 24);
         this.setCellY(offsetY / 24);
      }

      // Picks the overlay animation pair. Ordinary units play 2 and 3, and the player plays per
      // facing (Left 0/1, Right 4/5, others 10/11). A high-priority player or neutral unit plays
      // 8/9 when facing Up or Down and 6/7 otherwise.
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

      // Tiles are recomputed after the advance, so they reflect this frame's movement;
      // refreshTargets then ticks the unit.
      super.advance();
      this.updateBounds();
      this.refreshTargets();
      // Bit 0 of linkMask and of each childFlags entry is cleared every frame. A child slot whose
      // count becomes zero is released.
      this.linkMask &= ~1;

      // a unit that despawned during this update has released its buffers
      for(int i = 0; this.childFlags != null && i < 8; ++i) {
         this.childFlags[i] &= ~1;
         if(this.childFlags[i] == 0) {
            this.children[i] = null;
         }
      }

   }

   protected final void advance() {
      super.advance();
   }

   /**
    * The previous tile is saved before the recompute, so the change test compares against the last
    * frame.
    */
   private void updateBounds() {
      this.prevTileX = this.tileX;
      this.prevTileY = this.tileY;
      this.tileX = Bits.toTileX(this.posX, this.posY);
      this.tileY = Bits.toTileY(this.posX, this.posY);
      // Any tile change by a non-enemy sets the static rescanTargets. The next update of a unit with
      // category 0 that is not walking then searches for a target from its tile.
      if((this.prevTileX != this.tileX || this.prevTileY != this.tileY) && !this.isEnemy()) {
         rescanTargets = true;
      }

      // Any movement while state flag 64 is set queues saveLastPosition for the next update.
      if(this.hasFlag(64) && (this.tileX != this.prevTileX || this.tileY != this.prevTileY || this.posX != this.prevPosX || this.posY != this.prevPosY)) {
         this.boundsChanged = true;
      }

   }

   public final boolean canTarget(Unit other) {
      return this.isHostile(other);
   }

   /**
    * Drawn only while status bit 0x40000 is set, with the custom palette preferred over the
    * default; the first four colours go through the shared Entity.colorBuffer.
    */
   public final void drawFrame() {
      if((this.statusFlags & 0x40000) != 0) {
         short[] colors = this.customPalette != null ? this.customPalette : this.palette;
         Entity.colorBuffer[0] = colors[0];
         Entity.colorBuffer[1] = colors[1];
         Entity.colorBuffer[2] = colors[2];
         Entity.colorBuffer[3] = colors[3];
         this.sprite.draw(Entity.colorBuffer, this.tileX, this.tileY, 0);
      }
   }

   /**
    * The array is kept but zeroed; pathIndex -1 makes remainingSteps return -1, so followers know
    * there is no path rather than a finished one.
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

   /**
    * Takes one step per call. The direction toward the next path cell replaces all other input
    * bits, so the state's triggers perform the step. When that direction is not free, the path is
    * dropped, 0x800 is raised and a new search runs. Without a usable path it searches again, and
    * a walk that has come to rest is marked finished with 0x800.
    */
   private void followPath() {
      if(this.path != null) {
         if(this.remainingSteps() > 0) {
            int nextX = this.nextPathX();
            int nextY = this.nextPathY();
            if(nextX != -1 && nextY != -1 && (this.gridX != nextX || this.gridY != nextY)) {
               int dir = this.directionIndex(this.gridX, this.gridY, nextX, nextY);
               // directionIndex returns -1 for the same cell, which this guard skips.
               if(dir >= 0 && dir < bitMasks.length) {
                  this.flags = 0;
                  this.addInputFlag(bitMasks[dir]);
               }

               if(!this.isFree(this.gridX, this.gridY, dir, true, this)) {
                  this.pathIndex = -1;
                  this.walkFlags |= 0x800;
                  this.findPath();
               }
            }
            return;
         }

         if(this.pathIndex < 0) {
            this.findPath();
         }

         if((this.walkFlags & 0x40) != 0 && this.velocity[2] == 0 && this.velocity[3] == 0) {
            this.walkFlags |= 0x800;
         }
      }
   }

   // The path is stored back to front, so the index counts from the end of the array.
   private void syncPathIndex() {
      // Example: with length 5 and the unit on path[4], the start cell, pathIndex becomes 0.
      if(Bits.pathGrid != null && this.pathLength > 0) {
         int length = this.pathLength;
         for(int i = 0; i < length; ++i) {
            if(this.gridX == Bits.nodeX(this.path[i]) && this.gridY == Bits.nodeY(this.path[i])) {
               this.pathIndex = length - 1 - i;
               return;
            }
         }
      }

      this.pathIndex = -1;
   }

   /**
    * The next cell is stored at length - 2 - pathIndex; for example, length 5 and index 0 read
    * path[3]. At the end of the path this returns -1.
    */
   private int nextPathX() {
      if(this.path != null && this.pathIndex >= 0) {
         int length = this.pathLength;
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
         // Unlike nextPathX, this also requires a path of more than one cell.
         if(this.pathLength > 1 && this.pathIndex + 1 < length) {
            return Bits.nodeY(this.path[i]);
         }
      }

      return -1;
   }

   /**
    * Returns -1 when there is no usable path, as opposed to 0 when the path is finished; the
    * update and flight code treat the two differently.
    */
   private int remainingSteps() {
      if(this.path != null && this.pathIndex >= 0) {
         // heldSteps holds back the last steps of the path. For example, with length 10, index 3
         // and offset 2, there are 10 - 3 - 2 - 1 = 4 steps left.
         return this.pathLength - this.pathIndex - this.heldSteps - 1;
      }

      return -1;
   }

   /**
    * Each goal setter marks hasGoal and leaves the other kinds' fields in place; only goalKind
    * decides which one findPath uses.
    */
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
    * Layout: a count of layout rows with eight shorts each, then a count of states. Each state has
    * 5 info ints, 4 action ints, a trigger count with count * 5 ints, and a masked-trigger count
    * with count * 5 ints. A state without triggers keeps null there, which updateFrame checks.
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
      stateInfo = new int[stateCount][5];
      stateActions = new int[stateCount][4];
      stateTriggers = new int[stateCount][];
      stateMaskedTriggers = new int[stateCount][];
      for(int i = 0; i < stateCount; ++i) {
         for(int j = 0; j < 5; ++j) {
            stateInfo[i][j] = Bits.readInt(data, offset);
            offset += 4;
         }

         for(int j = 0; j < 4; ++j) {
            stateActions[i][j] = Bits.readInt(data, offset);
            offset += 4;
         }

         int triggerCount = Bits.readInt(data, offset);
         offset += 4;
         if(triggerCount > 0) {
            int size = triggerCount * 5;
            stateTriggers[i] = new int[size];
            for(int j = 0; j < size; ++j) {
               stateTriggers[i][j] = Bits.readInt(data, offset);
               offset += 4;
            }
         }

         int maskedCount = Bits.readInt(data, offset);
         offset += 4;
         if(maskedCount > 0) {
            int size = maskedCount * 5;
            stateMaskedTriggers[i] = new int[size];
            for(int j = 0; j < size; ++j) {
               stateMaskedTriggers[i][j] = Bits.readInt(data, offset);
               offset += 4;
            }
         }
      }
   }

   public final int getSpriteValue(int row) {
      return layoutTable[row][this.direction];
   }

   public static int getSpriteAt(int row, int column) {
      return layoutTable[row][column];
   }

   // phase: 1 = state entered, 0 = state tick, 2 = state left
   private void onStateEvent(int state, int phase) {
      switch(state) {
      // Entering sets countdown to -1, so the first finished blink takes it to -2 and returns the
      // unit to idle: state 3 lasts one animation. Leaving restores full alpha.
      case 3:
         if(phase == 1) {
            this.countdown = -1;
            this.animateStep();
         } else if(phase == 0) {
            if(this.animateStep()) {
               --this.countdown;
               if(this.countdown <= 0) {
                  this.setState(14);
               }
            }
         } else if(phase == 2) {
            this.sprite.setAlpha(255);
         }
         break;
      case 6:
         if(phase == 1) {
            this.countdown = 48;
         } else if(phase == 0) {
            // The player advances the world (10 - current step) times, then despawns and loses
            // unless status bit 32 is set. Other units wait 48 frames, fade out over 24 and then
            // despawn.
            if(this.isPlayer()) {
               int start = Bits.currentStep();

               for(int i = 0; i < 10 - start; ++i) {
                  Entity.advanceWorld();
               }

               if((this.statusFlags & 32) == 0) {
                  this.despawn();
                  Bits.playerLost();
               }
            } else if(!this.sprite.isFading()) {
               --this.countdown;
               if(this.countdown <= 0) {
                  this.sprite.fadeTo(255, 0, 24);
               }
            } else if(this.sprite.isFadeDone()) {
               this.despawn();
            }
         }
         break;
      case 8:
         if(phase == 1) {
            // Entering death releases the shared current target if it pointed here and asks for a
            // rescan. Non-players also play their template's sound and a death effect; counters
            // and reports are sent in every case. Leaving destroys the unit.
            if(this == current) {
               current = null;
               rescanTargets = true;
            }

            int slot = this.pickSlot();
            if(!this.isPlayer()) {
               if(templates[slot][14] >= 0) {
                  Bits.playSoundAt(templates[slot][14], this.posX, this.posY);
               }

               Effect effect = Bits.createAnimator(558, 0, 4, this.posX, this.posY, 5, -1, 1, false, 32787);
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
            this.removeActive(5);
            this.destroy();
         }
         break;
      case 12:
         return;
      case 14:
         return;
      case 52:
         // Player step state: the view focuses on the unit and the countdown is held at 0 while
         // stepping, then set to 1500 when the step ends.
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

   /**
    * Always returns true, which dispatch callers read as "acted". The leave event of the old state
    * runs even when re-entering the same state, but animation, tables and movement are reloaded
    * only for a different state. The enter event always runs last, with actionTicks reset.
    */
   public final boolean setState(int state) {
      if(this.kind != -1) {
         this.onStateEvent(this.kind, 2);
      }

      if(this.kind != state) {
         int row = stateInfo[state][0];
         int loop = stateInfo[state][1];
         if(this.sprite.isPlaying()) {
            this.sprite.stop();
         }

         this.layoutRow = row;
         // The frame comes from the new row and the current facing, so a state change keeps the
         // facing.
         short frame = layoutTable[this.layoutRow][this.direction];
         this.sprite.play(frame, loop == 1);
         this.sprite.showFrame(frame);
         this.actionRecord = stateActions[state];
         this.triggers = stateTriggers[state];
         this.maskedTriggers = stateMaskedTriggers[state];
         this.stateFlags = stateInfo[state][2];
         if(Bits.switches[1]) {
            Bits.player.addFlag2(8192);
         }

         // A player in a moving state looks at the cell in front. States 21 and 27 with something
         // there are entered in place. Otherwise the unit steps forward when its own cell allows
         // the move, since && binds tighter than ||; a front entity other than the two Bits
         // targets first gets status 4194304 and blocks the step unless its state flag 0x20 is
         // clear.
         if(this.hasFlag(64) && this.isPlayer()) {
            this.stateFlags |= 0x200;
            int offsetIndex = this.direction << 1;
            int frontX = this.tileX + Bits.dirOffsets[offsetIndex];
            int frontY = this.tileY + Bits.dirOffsets[offsetIndex + 1];
            Entity target;
            if((target = Entity.entityAt(frontX, frontY)) != null && (state == 21 || state == 27)) {
               this.stateFlags &= ~0x40;
               this.kind = state;
               this.actionTicks = 0;
               this.onStateEvent(this.kind, 1);
               return true;
            }

            if(!this.isAirborne() && target != null && !target.removed && target.canTarget(this) && this.canEnter(frontX, frontY, this.direction) || this.canEnter(this.tileX, this.tileY, this.direction)) {
               if(target != null && target != Bits.primaryTarget() && target != Bits.secondaryTarget()) {
                  if((((Unit)target).stateFlags & 0x20) == 0) {
                     this.kind = state;
                     this.actionTicks = 0;
                     this.onStateEvent(this.kind, 1);
                     return true;
                  }

                  target.addStatus(4194304);
               }

               // An immediate step, with velocity sized to the animation by scaleToTarget, unless
               // a walk (0x40) is in progress.
               this.tryMove(this.direction, false, (this.walkFlags & 0x40) == 0);
            }
         } else if((this.walkFlags & 0x40) != 0 && !this.isAirborne()) {
            this.tryMove(this.direction, false, (this.walkFlags & 0x40) == 0);
         }

         // State flag 2097152 starts four particle bursts around waypoints, beginning at a random
         // one.
         if(this.hasFlag(2097152)) {
            this.waypointIndex = Gfx.randomRange(0, waypoints.length);
            this.waypointCount = 4;
         }

         this.updateAnimation();
         int sound = stateInfo[state][4];
         if(sound >= 0) {
            Bits.playSound(sound);
         }
      }

      this.kind = state;
      this.actionTicks = 0;
      this.onStateEvent(this.kind, 1);
      return true;
   }

   /**
    * Runs the current state for one frame. It ticks animations, then handles the trail, particles
    * and step arrival. Death, status reactions and lingering damage come next, then the player's
    * walk. Then the automatic transition or, failing that, the input and masked triggers; any that
    * acts ends the frame early. Otherwise the state's tick event runs and its time advances.
    */
   private void updateFrame() {
      if(this.waitTicks > 0) {
         --this.waitTicks;
      }

      this.updateAnimation();
      if(this.hasFlag(16)) {
         this.ensureTrail();
         // fade and age the trail entries of the ring buffer, dropping expired ones from its head
         for(int k = this.trailStart; k != this.trailEnd; k = Bits.wrap(k + 1, 0, 11)) {
            ++this.trail[k][3];
            // Ages every held point and fades its alpha by 32.
            this.trail[k][2] = Bits.clamp(this.trail[k][2] - 32, 32, 255);
            if(this.trail[k][3] >= 24 || this.trail[k][2] <= 0) {
               this.trailStart = Bits.wrap(this.trailStart + 1, 0, 11);
            }
         }
      } else {
         this.trailStart = 0;
         this.trailEnd = 0;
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
         // end is the random start plus 9, so % 9 visits all nine cells once. Example: a start at
         // column 2, row 0 gives 2..10, that is cells 2..8 and then 0, 1.
         for(int i = (tmpCellY - top) * 3 + (tmpCellX - left); i < end; ++i) {
            int cell = i % 9;
            int cx = cell % 3 + left;
            int cy = cell / 3 + top;
            int tile = Bits.tileAt(cx, cy);
            // (tile & 0xfc) == 0 keeps tile below 4, so the shift is in range, and & 5 accepts
            // tile values 0 and 2.
            if((tile & 0xfc) == 0 && (1 << tile & 5) != 0) {
               tmpCellX = cx;
               tmpCellY = cy;
               Bits.spawnParticle(stateInfo[this.kind][3], Bits.toPixelX(tmpCellX, tmpCellY), Bits.toPixelY(tmpCellX, tmpCellY));
               break;
            }
         }

         --this.waypointCount;
         this.waypointIndex = (this.waypointIndex + 1) % waypoints.length;
      }

      // A moving state that reaches its step target snaps to the cell and stops.
      if(this.hasFlag(64) && this.isAtTarget(-1)) {
         this.stopMoving();
      }

      boolean acted = false;
      // Without state flag 2, a dead unit enters death state 8 at once.
      if(!this.hasFlag(2) && this.isDead()) {
         this.setState(8);
         return;
      }

      if(this.waitCount > 0) {
         --this.waitCount;
      }

      // With state flag 32, statuses 4194304 and 8388608 hold the unit indefinitely and knock it
      // back into state 16; status 2097152 alone knocks it into state 15 and ends the frame.
      if(this.hasFlag(32)) {
         if(!this.hasStatus(4194304) && !this.hasStatus(8388608)) {
            if(this.hasStatus(2097152)) {
               this.knockBack(15, 1);
               this.sprite.showFrame(layoutTable[10][this.direction]);
               return;
            }
         } else {
            this.setHold(Integer.MAX_VALUE);
            this.knockBack(16, 1);
            this.sprite.showFrame(layoutTable[10][this.direction]);
         }
      }

      // Status 67108864, set by attackUnit, switches to state 51 unless the current state has flag
      // 16384.
      if(!this.hasFlag(16384) && this.hasStatus(67108864)) {
         this.setState(51);
      }

      if(this.hasStatus(1179648)) {
         // Status 33554432, set on small-margin hits by attackers with flag 4096, knocks the unit
         // back two steps; flagged units stagger into state 12; others just show the hit frame.
         if(this.hasStatus(33554432)) {
            this.knockBack(13, 2);
            this.stateFlags |= 0x40;
            return;
         }

         if(this.hasFlag(8) && !this.isPlayer() || this.hasFlag(4)) {
            this.setState(12);
            return;
         }

         this.sprite.showFrame(layoutTable[10][this.direction]);
      }

      // Only states with flag 1 keep velocity; every other state stops the unit each frame.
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
      // The threshold is 1000 << 8, so the effect ticks once per 1000 of elapsed time; for
      // example, elapsed 16 adds 4096 per frame, about one tick every 63 frames. The duration in
      // stat 84 counts down in the same units.
      if((remaining = this.stats[84]) > 0) {
         int accumulated = this.stats[83];
         int effectDamage = this.stats[81];
         int effectType = this.stats[82];
         int nextAccumulated = accumulated + (Gfx.elapsed << 8);
         int nextRemaining = remaining - (Gfx.elapsed << 8);
         if(nextAccumulated >= 256000) {
            nextAccumulated -= 256000;
            this.hitFrom(Bits.damageSource(), effectDamage, effectType, 0);
         }

         if(nextRemaining > 0) {
            // The effect ends early when stats[29] drops to 0 or below, even if time remains.
            if(this.stats[29] <= 0) {
               nextRemaining = 0;
               nextAccumulated = 0;
               this.endEffect();
            }
         } else {
            nextRemaining = 0;
            nextAccumulated = 0;
            this.endEffect();
         }

         this.stats[83] = nextAccumulated;
         this.stats[84] = nextRemaining;
      }

      if(this.isPlayer()) {
         this.updatePlayer();
      }

      // A player walk steps its first leg with stepMove while 0x400 is set. The walk ends within 3
      // pixels of the target, on a cell that is not walkable and not on this layer, or when 0x800
      // is raised: the unit snaps to the cell, acts at once through dispatch 9 and notifies the
      // listener. Otherwise it keeps following its path.
      if((this.walkFlags & 0x40) != 0 && this.isPlayer()) {
         if((this.walkFlags & 0x400) != 0) {
            if(this.stepMove()) {
               this.walkFlags &= ~0x400;
            }
         } else if(Math.abs(this.posX - this.walkX) <= 3 && Math.abs(this.posY - this.walkY) <= 3
               || !Bits.isWalkable(this.gridX, this.gridY) && Bits.tileAt(this.gridX, this.gridY) >> 2 != this.layer || (this.walkFlags & 0x800) != 0) {
            this.posX = this.walkX;
            this.posY = this.walkY;
            this.snapToCell();
            this.stopMoving();
            this.kind = -1;
            acted = this.dispatch(9, 0, 0);
            this.walkFlags = 0;
            if(listener != null) {
               listener.post(37, 1);
            }
         } else {
            this.syncPathIndex();
            this.followPath();
         }

         // Control mode 2 cancels any walk the player started.
         if(this.mode == 2) {
            this.stopMoving();
            this.kind = -1;
            this.walkFlags = 0;
         }
      }

      // The automatic transition fires when the animation is finished or state flag 1048576 is
      // set; codes 0..19 are accepted.
      if(this.actionRecord != null && this.actionRecord[0] >= 0 && this.actionRecord[0] < 20 && (this.sprite.isFinished() || this.hasFlag(1048576))) {
         acted = this.dispatch(this.actionRecord[0], this.actionRecord[1], this.actionRecord[2]);
      } else {
         if(this.triggers != null) {
            int length = this.triggers.length;
            for(int i = 0; i < length; i += 5) {
               if(this.hasInputFlag(this.triggers[i])) {
                  // In mode 2, each matched trigger consumes one queued input, and the unit
                  // leaves the active list at the step where the queue becomes empty.
                  if(this.mode == 2) {
                     if(!this.isHistoryEmpty()) {
                        this.historyIndex = Bits.wrap(this.historyIndex + 1, 0, 31);
                        if(this.isHistoryEmpty()) {
                           removeActive(this.id);
                        }
                     }

                     this.dirty = true;
                  }

                  // The first trigger that acts ends the frame, so later triggers never see this
                  // input.
                  acted = this.dispatch(this.triggers[i + 1], this.triggers[i + 2], this.triggers[i + 3]);
                  if(acted) {
                     return;
                  }
               }
            }
         }

         // A masked trigger fires on the absence of input: it acts when none of its mask bits,
         // after applyStyle, are held. Example: a mask of 0x2000000 while facing Up fires when the
         // Up bit 1 is not held.
         if(this.maskedTriggers != null) {
            int length = this.maskedTriggers.length;
            for(int i = 0; i < length; i += 5) {
               int mask = this.applyStyle(this.maskedTriggers[i]);
               if((this.flags & mask) == 0) {
                  acted = this.dispatch(this.maskedTriggers[i + 1], this.maskedTriggers[i + 2], this.maskedTriggers[i + 3]);
                  if(acted) {
                     return;
                  }
               }
            }
         }

         // Input bit 32768, given by buttonExtraFlags, uses quick slot 2 (the selected item).
         if(this.isPlayer() && !this.isDead() && this.hasInputFlag(32768)) {
            this.useQuickSlot(2);
         }
      }

      // State flags 128 and 8192 last one frame for the player.
      if(this.isPlayer() && this.hasFlag(128)) {
         this.stateFlags &= ~0x80;
      }

      if(this.isPlayer() && this.hasFlag(8192)) {
         this.stateFlags &= ~0x2000;
      }

      if(acted) {
         return;
      }

      this.onStateEvent(this.kind, 0);
      this.actionTicks += Gfx.elapsed;
   }

    // Helper: check flag bit
    final boolean hasFlag(int flag) {
       return (this.stateFlags & flag) != 0;
    }

    // Helper: set flag bit
    final void addFlag2(int flag) {
       this.stateFlags |= flag;
    }

    /**
     * Runs one command from the state tables and returns true when it changed state, which makes
     * callers stop scanning. Codes select a state change, a timed change, spell queue removal,
     * facing, movement, tile actions, interaction, counterattacks, projectiles, area spells and
     * the end of a spell.
     */
    private boolean dispatch(int code, int arg, int extra) {
        switch (code) {
        case 0: return setState(arg);
        case 1: {
            // Enters arg only after extra time in the current state; the sprite flag 131072 is set
            // on the frame of the change and cleared while waiting.
            if (this.actionTicks >= extra) {
                sprite.setFlags(131072);
                return setState(arg);
            }
            else {
                sprite.clearFlags(131072);
                return false;
            }
        }
        // Waits stats[99] >> 8 time units, a value attackUnit copies from the attacker; a negative
        // arg never fires.
        case 2: return (actionTicks > stats[99] >> 8 && arg >= 0) ? setState(arg) : false;
        case 3: return removeAndStep(arg, -1);
        // Only turns the unit; setMode always returns false, so the scan goes on.
        case 4: return setMode(arg);
        case 5: return tryMove(arg, true, false);
        case 6: return tryActionAt(arg);
        case 7: {
            // Moves only when the unit stands on ground or its tile has both bits 1 and 2. It
            // turns and steps when it already faces the direction or the tile allows moving.
            // Fallback sliding is asked for when the tile allows moving or the direction differs
            // from the last step.
            boolean grounded = isGrounded();
            boolean canMove;
            if (hasPosition()) {
                int rx, ry;
                if (usesPath()) { rx = moveX; ry = moveY; }
                else { rx = Bits.toPixelX(gridX, gridY); ry = Bits.toPixelY(gridX, gridY) + 16; }
                int t = getTile(rx * 256, ry * 256);
                canMove = (t & 1) != 0 && (t & 2) != 0;
            } else {
                canMove = true;
            }
            if (!grounded && !canMove) return false;
            int dir = resolveMode(arg);
            boolean faces = direction == dir;
            boolean moved = false;
            if (faces || canMove) {
                setMode(dir);
                moved = tryMove(dir, canMove || (lastStepDir != dir), false);
            }
            return moved;
        }
        case 8: return useQuickSlot(arg);
        case 9: {
            int[] lanes = fanDirs[direction];

            // Unless the current target is in state 6 or 7, a solid, exit-category or passable
            // entity in the three cells in front is flagged and nothing else happens.
            if (current == null || current.state != 6 && current.state != 7) {
                for (int i = 0; i < lanes.length; i++) {
                    int step = lanes[i] << 1;
                    Entity n = Entity.entityAt(x + Bits.dirOffsets[step], y + Bits.dirOffsets[step + 1]);
                    if (n != null && (Entity.isSolidType(n.typeId) || n.category == 7 || Entity.isPassable(n.typeId))) {
                        n.addFlag(isPlayer() ? 0x1000000 : 0x80000);
                        return false;
                    }
                }
            }

            // Picks the action state: 27 for the player with a usable item in slot 2, 30
            // otherwise, the saved command while waitCount is set, and 26 for non-players. An
            // adjacent target in state 6 gives 33, and a ready special gives the special state.
            int m = isPlayer() && canUseAny() ? 27 : 30;
            if (waitCount > 0) m = savedCmd;
            if (!isPlayer()) m = 26;
            waitCount = 0;
            int dir = findTarget(x, y, direction, true);
            if (dir != -1 && dir != direction) setMode(dir);

            if (isPlayer() && current != null && Bits.distance(x, y, current.x, current.y) == 1 && current.state == 6) {
                m = 33;
            } else if (getSpecialGate() > 1 && getSpecialState() != -1 && isReady(0)) {
                m = getSpecialState();
            }

            return setState(m);
        }
        case 10: {
            // While the state's own time is below extra, the command is saved and the unit drops
            // to idle state 14.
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
            // The player needs a usable item in slot 3 (or, for extra 0, one in slot 2); the
            // fallback accepts a special slot 2 when slot 3 is not usable.
            if (isPlayer() && !canUseSlot(extra)) {
                canCommand = extra == 0 && Bits.isSpecialSlot(slotFor(extra)) && !canUseSlot(1);
            }
            if (canCommand) {
                // u.attackUnit(this) makes this unit strike u. A non-player with a carrier strikes
                // the carrier. Otherwise the unit strikes hostile neighbours in the fan, only the
                // first unless setting 2 is above 0; blocking entities are flagged instead.
                if (!isPlayer() && carrier != null) {
                    carrier.attackUnit(this, 0, 0);
                }
                else {
                    int[] others = fanDirs[direction];
                    int setting = Bits.getSetting(2);
                    boolean all = setting > 0;
                    for (int i = 0; i < others.length; i++) {
                        int dir = others[i];
                        int step = dir << 1;
                        int rx = x + Bits.dirOffsets[step];
                        int ry = y + Bits.dirOffsets[step + 1];
                        Entity o = Entity.entityAt(rx, ry);
                        if (o != null && o.canTarget(this)) {
                            if (direction != dir) setMode(dir);
                            if (o.blocking) {
                                o.addFlag(isPlayer() ? 0x1000000 : 0x80000);
                            }
                            else {
                                Unit ou = (Unit) o;
                                if (ou.isStationary()) continue;
                                ou.attackUnit(this, 0, 0);
                                if (!all) break;
                            }
                        }
                    }
                }
            }
            return setState(arg);
        }
        case 12: {
            // Column 3 of the animTable row is the projectile spec; the player aims at the current
            // target, other units at their carrier.
            int spec = Unit.animTable[stats[2]][3];
            Entity t = (isPlayer() ? current : carrier);
            if (t != null) {
                int idx = distanceTo(t);
                if (idx != direction) setMode(idx);
            }
            if (t != null && t.canTarget(this)) {
                spawnProjectile(spec, t, -1);
            }
            else if (isPlayer()) {
                spawnProjectile(spec, null, -1);
            }
            return setState(arg);
        }
        case 13: {
            // Spell codes gather targets in the square of radius readTable(spell, 2). 13 also
            // marks gathered entities, 13 and 14 then make each unit take a hit, 15 and 16 fire a
            // projectile, and 17 also sets the round on each struck unit.
            int area = Unit.readTable(Unit.activeIndex, 2);
            selectTargets(area, stats[151], stats[152]);
            markSelected();
            updateUnits(Unit.readTable(Unit.activeIndex, 4));
            return setState(arg);
        }
        case 14: {
            int area = Unit.readTable(Unit.activeIndex, 2);
            selectTargets(area, stats[151], stats[152]);
            updateUnits(Unit.readTable(Unit.activeIndex, 4));
            return setState(arg);
        }
        case 15: {
            int area = Unit.readTable(Unit.activeIndex, 2);
            selectTargets(area, stats[151], stats[152]);
            resolveBattle();
            return setState(arg);
        }
        case 16: {
            int area = readTable(Unit.activeIndex, 2);
            selectTargets(area, stats[151], stats[152]);
            resolveBattle();
            return setState(arg);
        }
        case 17: {
            int area = readTable(Unit.activeIndex, 2); 
            selectTargets(area, stats[151], stats[152]);
            markSelected();
            int attackIndex = readTable(Unit.activeIndex, 4);
            if (Unit.hasTargets()) {
                for (int i = 0; i < unitCount; i++) {
                    Unit u = Unit.units[i];
                    if (u != null && !u.isStationary()) {
                        u.attackUnit(this, 0, 2);
                        if (attackIndex >= 0) u.setRound(attackIndex);
                    }
                }
            } 
            return setState(arg);
        }
        case 18: {
            // Ends the casting: every queued slot becomes ready again, the active slot loses bit 2
            // and gains bit 4, scripts rerun and a shared effect attaches. It returns false even
            // after a state change.
            if (count > 0) {
        for (int i = 0; i < count; i++) {
            updateSlot(i, true);
        }
        }
        flagTable[activeIndex][1] &= ~0x2;
        flagTable[activeIndex][1] |= 0x4;
        runPendingScript();
        sharedAnim = Bits.createAnimator(0, 0, 0, 23, sprite);
        sharedAnim.attach(this);
        if (arg >= 0) {
            setState(arg);
        }
        return false;
        }
        }
        return false;
    }

    // Index of a direction in dirOrder, or -1 if it is not there.
    private static int dirOrderIndex(int tc) {
        for (int i = 0; i < dirOrder.length; i++) if (dirOrder[i] == tc) return i;
        return -1;
    }

    // Removes the given slot (the active one when slotOverride is -1) from the queue,
    // then switches to onDone when it is not negative.
    private boolean removeAndStep(int onDone, int slotOverride) {
        // Value 1 makes the slot castable again. The queue is closed up by shifting later entries
        // left.
        int slot = (slotOverride == -1) ? Unit.activeIndex : slotOverride;
        if (slotOverride == -1) { Unit.activeIndex = -1; }
        setFlagValue(slot, 1, 1); runPendingScript();
        int qi = -1;
        for (int i = 0; i < Unit.count; i++) { if (Unit.queue[i] == slot) { qi = i; break; } }
        if (qi >= 0) {
            for (int i = qi; i < Unit.count - 1; i++) { Unit.queue[i] = Unit.queue[i + 1]; }
            Unit.count--;
        }
        if (onDone >= 0) { return setState(onDone); }
        return false;
    }

    // 999 keeps the current direction, 666 picks one from the flag bits.
    private int resolveMode(int mode) {
        // Bits are tried in a fixed order (UpLeft first, Up last), so with several held the
        // earlier one wins. No direction bit gives -1, which setMode and isFree treat as no move.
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
     * While an animation plays, the new facing's animation is queued in sprite.pending[0] so the
     * current one can finish. Always returns false.
     */
    public final boolean setMode(int mode) {
        mode = resolveMode(mode);
        if (mode == -1) return false;
        
        if (direction != mode) {
            short d = layoutTable[layoutRow][mode];
            if (d != sprite.animId) {
                if (sprite.isPlaying()) sprite.pending[0] = d;
                else sprite.play(d, true);
            } 
            direction = mode;
        }
        return false;
    }

    
    /**
     * Without a position the unit counts as grounded. On a grid cell, tile bit 4 or bit 8 is
     * enough; between cells it is never grounded.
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
     * Acts only on a tile with bits 1 and 2; the player also clears its turn ids when acting from
     * a grid cell.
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
     * Subordinate units (not Bits.leader) may pass occupied cells after the first check. A free
     * step either gets velocity sized to the animation (immediate, returns false) or velocity from
     * dirSteps and the step state 52 (returns true). A blocked step can still set up an immediate
     * move against a mobile hostile occupant. With clear, the unit tries to slide along a wall,
     * then through the diagonals, with one level of recursion.
     */
    private boolean tryMove(int mode, boolean clear, boolean immediate) {
        mode = resolveMode(mode);
        boolean subRun = Bits.leader != this;
    
        if (isFree(x, y, mode, subRun, this)) {
            setStepTarget(mode);
            tryPlaceDefault();
            if (usesPath()) {
                originX = moveX; originY = moveY;
                // Each laneMoves row holds triples per mode: next lane, x delta, y delta.
                // The moves must read the row before lane is replaced on the next line.
                moveX += laneMoves[lane][mode * 3 + 1];
                // A player stepping onto a slot cell marks that slot.
                moveY += laneMoves[lane][mode * 3 + 2];
                lane = laneMoves[lane][mode * 3];
            }
            
            if (isPlayer()) {
                int o = Bits.slotAt(gridX, gridY);
                if (o != -1) Bits.setSlot(o, 1);
            }
            
            if (immediate) {
                scaleToTarget(mode, layoutRow);
                return false;
            } else {
                applyStep(mode, Unit.dirSteps);
                // Returns true without re-entering state 52 when the unit is already in it, so its
                // enter event does not restart.
                if (kind == 52) return true;
                return setState(52);
            }
        } else {
            Entity o = Entity.entityAt(Unit.probe[0], Unit.probe[1]);
            if (o != null) {
                if (isPlayer() && Bits.isNotable(o.typeId)) {
                    Bits.triggerEvent(1038, o.typeId);
                }
                if (o.canTarget(this) && !o.isStationary()) {
                    if (immediate) {
                        setStepTarget(mode);
                        tryPlaceDefault();
                        scaleToTarget(mode, layoutRow);
                    }
                }
            }
            
            if (clear) {
                int[] candidates; int count;
                if (usesPath()) { candidates = laneSteps[Bits.leader.lane][mode]; count = candidates.length; }
                else { candidates = tileSteps[mode]; count = candidates.length; }
                for (int i = 0; i < count; i++) {
                    if (candidates[i] == -1) break;
                    int step = candidates[i] << 1;
                    int nx = x + Bits.dirOffsets[step]; 
                    int ny = y + Bits.dirOffsets[step + 1];
                    int k = Bits.binAt(nx, ny);
                    int t = Bits.tileAt(nx, ny);
                    // A neighbour cell with a bin value k (not 15 or -1) lets the unit slide
                    // toward k when this move is listed as one of k's perpendiculars.
                    if (t != 0 && k != 15 && k != -1) {
                        if (perpendicularDirs[k][0] == mode || perpendicularDirs[k][1] == mode) {
                            if (tryMove(k, false, false)) return true;
                        }
                    }
                }
                count = diagonalNeighbors[mode].length;
                for (int i = 0; i < count; i++) {
                    if (tryMove(diagonalNeighbors[mode][i], false, false)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Here fromTile and toTile are the x and y of the starting cell.
     */
    private boolean canEnter(int fromTile, int toTile, int mode) {
        return isFree(fromTile, toTile, mode, this != Bits.leader, this);
    }

    private boolean isFree(int fromTile, int toTile, int mode, boolean subRun, Entity skip) {
        if (mode == -1) return true;

        // In path mode the origin comes from the path position.
        int px = fromTile, py = toTile;
        // A mode of -1 (no direction bit) counts as free.
        if (usesPath()) {
            px = Bits.toTileX(moveX, moveY);
            py = Bits.toTileY(moveX, moveY);
        }

        int tx, ty;
        Unit.probe[1] = Unit.probe[0] = -1; // probe holds the blocking cell, or -1 if none
        int[] candidates; int count;
        if (usesPath()) { candidates = laneSteps[Bits.leader.lane][mode]; count = candidates.length; }
        else { candidates = tileSteps[mode]; count = candidates.length; }
        for (int i = 0; i < count; i++) {
            if (candidates[i] == -1) break;
            int step = candidates[i] << 1;
            tx = px + Bits.dirOffsets[step];
            ty = py + Bits.dirOffsets[step + 1];
            int t = Bits.tileAt(tx, ty);
            // bit & 5 is nonzero for tile values 0 and 2, the open terrain; the high bits mark an
            // occupant.
            int bit = 1 << t;
            boolean occupied = (t & 0xfc) != 0;
            Entity n;
            // A step blocks only when all four tests hold. A player is not blocked by an occupant
            // of group 3. A sub-run is not blocked by occupied cells, except at its first step
            // while pairReady is off. A cell holding skip itself never blocks.
            if (((bit & 5) == 0 || occupied)
                    && (!occupied || (n = Entity.entityAt(tx, ty)) == null || n.category != 3 || !isPlayer())
                    && (i == 0 && !pairReady || !subRun || !occupied)
                    && (skip == null || Entity.entityAt(tx, ty) != skip)) {
                Unit.probe[0] = tx; Unit.probe[1] = ty;
                return false;
            }
        }
        return true;
    }

   // Searches outward from the given tile for a target in up to three steps,
   // first in the facing direction and then in all directions; returns the direction found or -1.
   private int findTarget(int fromX, int fromY, int facing, boolean move) {
      // Pass 0 searches only the facing; pass 1 searches all eight directions clockwise from it.
      // Each direction is searched 1 to 3 cells out, with side cells at distances above 1.
      int slot = dirOrderIndex(facing);
      int found = -1;
      int blocked = 0;
      if (this.isPlayer()) {
         current = null;
         if (this.prevTileX != this.tileX || this.prevTileY != this.tileY || move) {
            cursor = null;
         }
      }

      for (int pass = 0; pass < 2; pass++) {
         int[] dirs;
         int first;
         if (pass == 0) {
            (dirs = new int[1])[0] = dirOrder[slot];
            first = 0;
            slot = 0;
         } else {
            first = dirOrderIndex(facing);
            dirs = dirOrder;
            slot = first;
         }

         for (int dist = 1; dist < 4; dist++) {
            do {
               int off = dirs[slot] << 1;
               // A direction whose straight cell was out of bounds or terrain 1 is marked in
               // blocked and skipped at greater distances.
               if ((blocked & 1 << off) == 0) {
                  for (int side = 0; side < (dist == 1 && pass != 0 ? 1 : 3); side++) {
                     int cx;
                     int cy;
                     if (dirs[slot] > 3) {
                        cx = fromX + Bits.dirOffsets[off] * dist + Bits.dirOffsets[off + 1] * turnSteps[side];
                        cy = fromY + Bits.dirOffsets[off + 1] * dist + Bits.dirOffsets[off] * turnSteps[side];
                     } else {
                        cx = fromX + Bits.dirOffsets[off] * (dist + (turnSteps[dist == 1 ? side : 2 - side] == -1 ? -1 : 0));
                        cy = fromY + Bits.dirOffsets[off + 1] * (dist + (turnSteps[dist == 1 ? side : 2 - side] == 1 ? -1 : 0));
                     }

                     if (Bits.inBounds(cx, cy) && Bits.tileAt(cx, cy) != 1) {
                        Entity target;
                        // A hostile entity matches at any distance; two cells straight ahead, a
                        // structure, a unit in state 7 or a group unit with trait 1 also matches.
                        if ((target = Entity.entityAt(cx, cy)) != null && (target.canTarget(this) || dist == 2 && dirs[slot] == facing
                              && (Entity.isStructureType(target.typeId) || target.state == 7 || Entity.isGroupType(target.typeId) && Entity.hasTrait(target.typeId, 1)))) {
                           if (!this.isPlayer() || target.isPlayer()) {
                              return dirs[slot];
                           }

                           // hitX/hitY is the cell one short of the target, where the walk ends.
                           hitX = fromX + Bits.dirOffsets[off] * (dist - 1);
                           hitY = fromY + Bits.dirOffsets[off + 1] * (dist - 1);
                           if (Bits.pathfinder != null && (cursor == null || target.isPriorityTarget())) {
                              int tile;
                              // the own team's mark on the goal tile is cleared while the path is searched
                              if (((tile = Bits.tileAt(hitX, hitY)) & 0xfc) == Entity.teamMask(this.team)) {
                                 Bits.setTile(hitX, hitY, 0);
                              }

                              // The search is limited to a 20x20 box whose corner lies 5 cells
                              // before the nearer of start and goal on each axis.
                              Bits.findPath(fromX, fromY, this.direction, hitX, hitY, (fromX < hitX ? fromX : hitX) - 5, (fromY < hitY ? fromY : hitY) - 5, 20, 20);
                              Bits.setTile(hitX, hitY, tile);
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
                                 && (this.mode == 1 || !this.isReady(0) || target.state == 6 || target.state == 7)) {
                              // An adjacent target needs no walk; otherwise bit 0x40 starts one,
                              // plus 0x400 when lane is not 0.
                              this.walkFlags = dist == 1 ? 0 : 0x40 | (this.lane == 0 ? 0 : 1024);
                              this.walkX = Bits.toPixelX(hitX, hitY);
                              this.walkY = Bits.toPixelY(hitX, hitY) + 16;
                              this.tryMoveTo(this.walkX, this.walkY, true);
                           }

                           // A target outside states 6 and 7 ends the search at once; the first
                           // one in those states is kept in cursor while the search goes on.
                           current = target;
                           if (target.state != 7 && current.state != 6) {
                              cursor = null;
                              return dirs[slot];
                           }

                           if (cursor == null) {
                              found = dirs[slot];
                              cursor = current;
                           }
                        }
                     } else if (side == 0) {
                        blocked |= 1 << off;
                     }
                  }
               }
            } while ((slot = Bits.wrap(slot + 1, 0, dirs.length - 1)) != first);
         }
      }

      if (found == -1) {
         this.walkFlags = 0;
      }

      current = cursor;
      return found;
   }

   private boolean useQuickSlot(int slot) {
      // Slot 0 performs the skill in stat 129, slot 1 casts the spell in stat 149, and slot 2 uses
      // the selected item. Any other slot, or a running cooldown, does nothing.
      if (slot >= 0 && slot < 3) {
         if (this.slotCooldown <= 0) {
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
                  if (spell >= 0 && spell < 9) {
                     if ((flagTable[spell][1] & 1) == 0) {
                        return false;
                     }

                     // The spell is queued, made active and marked 2 before the checks below, so a
                     // refused cast leaves it in the queue.
                     queue[count++] = spell;
                     activeIndex = spell;
                     setFlagValue(spell, 1, 2);
                     this.resetAction();
                     if (spell == 4 && !this.isReady(0)) {
                        this.selectTarget(-1, -1);
                        return false;
                     }

                     // The cost in stat 150 is paid from stat 33; debug bits 512 and 8192 waive
                     // it.
                     int cost = this.stats[150];
                     if (!this.hasAtLeast(cost)) {
                        this.selectTarget(-1, -1);
                        return false;
                     }

                     this.spend(cost);
                     this.waitCount = 0;
                     int message;
                     if ((message = readTable(spell, 1)) != 1) {
                        Bits.showMessage(message);
                     }

                     return this.setState(readTable(spell, 0));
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
               // Restores (base + bonus) of the maximum, scaled by 1/256, but at least the item's
               // minimum. Example: maximum 25600, base 64, bonus 0 give 6400; a minimum of 7680
               // raises it to 7680. advanceMain then clamps at the maximum.
               int healthGain = this.advanceMain((healthScaled = (healthBase + healthBonus) * maxHealth >> 8) < healthMin ? healthMin : healthScaled);
               int maxMana = this.stats[36];
               int manaBase = Bits.itemStat(itemId, 8);
               int manaBonus = this.stats[166];
               int manaMin = Bits.itemStat(itemId, 9);
               int manaScaled;
               int manaGain = this.advanceAlt((manaScaled = (manaBase + manaBonus) * maxMana >> 8) < manaMin ? manaMin : manaScaled);
               int textOffset = Bits.fonts[1].height() + Bits.fonts[1].lineSpacing() + 4;
               // Shows the whole units actually gained, so an already full value shows 0.
               Bits.drawValueText(6209, healthGain >> 8, 1, this.posX, this.bounds[1] - textOffset);
               Bits.drawValueText(6210, manaGain >> 8, 1, this.posX, this.bounds[1]);
               Bits.createAnimator(558, 0, 2, this.posX, this.posY, 5, 10, 1, false);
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

   private void knockBack(int action, int amount) {
      int steps;
      int roll;
      // roll spans 1000 to 1000 * (amount + 1), so steps is 1 to amount + 1. With amount 1 only
      // the top roll, 2000, gives 2 steps and triggers effect 3.
      if ((steps = (roll = 1000 + Bits.random(1000 * (amount + 1) - 1000 + 1)) / 1000) >= 2) {
         Bits.triggerEffect(3);
      }

      // Pushes the unit back against its facing by as many of those steps as
      // Bits.reachableDistance allows, using the slower dirStepsShort speed, and enters the given
      // state.
      int back = oppositeDirection(this.direction);
      int distance = Bits.reachableDistance(this.tileX, this.tileY, back, steps);
      int offset = back << 1;
      this.lastHomeX = this.gridX;
      this.lastHomeY = this.gridY;
      this.gridX = this.tileX + Bits.dirOffsets[offset] * distance;
      this.gridY = this.tileY + Bits.dirOffsets[offset + 1] * distance;
      this.tryPlaceDefault();
      this.applyStep(back, dirStepsShort);
      this.setState(action);
   }

   /**
    * tick runs first each frame. The player then checks its footprint cells against its team while
    * it may repath; other units act on state flags 512 and 256.
    */
   private void refreshTargets() {
      this.tick();
      if (this.isPlayer()) {
         if (this.team != -1 && this.canRepath()) {
            boolean hostile = false;

            for(int i = 0; i < footprint.length; ++i) {
               hostile |= this.isHostile(Bits.toTileX(this.moveX + footprint[i][0], this.moveY + footprint[i][1]), 
                     Bits.toTileY(this.moveX + footprint[i][0], this.moveY + footprint[i][1]), this.team);
            }
         }
      }

      if (!this.isPlayer() && this.hasFlag(512)) {
         this.tryPlaceDefault();
      }

      if (!this.isPlayer() && this.hasFlag(256)) {
         if (this.team != -1) {
            this.isHostile(this.tileX, this.tileY, this.team);
         }
      }
   }

   private boolean ensureBounds() {
      // With status bit 16777216 set and the cell taken by another entity, the unit shows frame 0
      // and is not restarted.
      if ((this.statusFlags & 16777216) != 0 && Entity.entityAt(this.x, this.y) != this) {
         this.sprite.showFrame(0);
         return false;
      } else {
         // frameCount -1, set by initSprites, starts the template animation once.
         if (this.frameCount == -1) {
            int slot = this.pickSlot();
            this.frameCount = templates[slot][22] + templates[slot][21];
            this.sprite.play(templates[slot][19], templates[slot][20], templates[slot][21]);
         }

         return true;
      }
   }

   private boolean canRepath() {
      return this.isPlayer() && this.mode != 2 && (this.walkFlags & 64) == 0 && 
            !this.hasFlag(64);
   }

   /**
    * lane restarts at 0 for each new move point.
    */
   private void saveLastPosition() {
      this.originX = this.moveX;
      this.originY = this.moveY;
      this.lane = 0;
      this.moveX = this.posX;
      this.moveY = this.posY;
      this.boundsChanged = false;
   }

   // Reads four tables in a row, each preceded by its row count.
   static void loadLookup(byte[] data) {
      int offset;
      int rows;
      tableC = new int[rows = Bits.readInt(data, 0)][5];
      // readIntTable returns the offset after the rows it read, which locates the next count.
      offset = Bits.readIntTable(data, 4, tableC, rows, 5);
      tableA = new int[rows = Bits.readInt(data, offset)][5];
      offset = Bits.readIntTable(data, offset + 4, tableA, rows, 5);
      tableB = new int[rows = Bits.readInt(data, offset)][5];
      offset = Bits.readIntTable(data, offset + 4, tableB, rows, 5);
      flagTable = new int[rows = Bits.readInt(data, offset)][3];
      Bits.readIntTable(data, offset + 4, flagTable, rows, 3);
   }

   static int getTableValue(int row, int col) {
      return flagTable[row][col];
   }

   static void setFlagValue(int flagid, int dummyId, int newValue) {
      flagTable[flagid][1] = newValue;
   }

   /**
    * Column 2 chooses the table: 0 for A, 1 for B, 2 for C, 3 gives 0, and anything else gives -1;
    * a negative column 0 also gives -1. Example: row {4, 1, 2} reads tableC[4][rowIndex].
    */
   static int readTable(int kindId, int rowIndex) {
      int table = flagTable[kindId][2];
      kindId = flagTable[kindId][0];
      if (kindId < 0) {
         return -1;
      } else if (table == 0) {
         return tableA[kindId][rowIndex];
      } else if (table == 1) {
         return tableB[kindId][rowIndex];
      } else if (table == 2) {
         return tableC[kindId][rowIndex];
      } else {
         return table == 3 ? 0 : -1;
      }
   }

   /**
    * Makes all nine spell slots castable and empties the queue.
    */
   static void resetQueue() {
      for(int i = 0; i < 9; ++i) {
         setFlagValue(i, 1, 1);
      }

      queue = new int[5];
      count = 0;
      activeIndex = -1;
   }

   private boolean hasAtLeast(int amount) {
      // Debug bits 512 and 8192 let any cost pass.
      return (Bits.debugFlags & 512) != 0 || (Bits.debugFlags & 8192) != 0 || this.stats[33] >= amount;
   }

   private void spend(int amount) {
      if ((Bits.debugFlags & 512) == 0 && (Bits.debugFlags & 8192) == 0) {
         int left;
         if ((left = this.stats[33] - amount) < 0) {
            left = 0;
         }

         this.stats[33] = left;
      }
   }

	/**
	 * Each flag bit asks for one kind of work on cell (x, y): 1 gathers a unit, 8 gathers an
	 * entity, 2 places a piece and 4 queues the cell. The result is true only when every requested
	 * part reports done, which makes selectTargets stop.
	 */
	private boolean validateStep(int x, int y, int flags, int[] limits) {
		boolean ok = true;
		if ((flags & 1) != 0) {
			// Bit 1 counts as done when this cell supplied a unit or the unit limit is reached.
			ok = collectTarget(x, y, 18) || unitCount >= limits[1];
		}
		if ((flags & 8) != 0) {
			ok = markReachable(x, y, limits[2]) && ok;
		}
		if ((flags & 2) != 0) {
			// The placement stops at 8 pieces. placedCount is static, so this cap is shared by every
			// unit until it is reset.
			boolean stop = placedCount >= 8;
			if (!stop) {
				Entity occupant = Entity.entityAt(x, y);
				// free cell whose terrain type is 0 or 2
				if (occupant == null && ((1 << Bits.tileAt(x, y)) & 5) != 0) {
					// Places piece limits[0] at the cell's pixel point and counts it.
					Bits.placeAt(limits[0], Bits.toPixelX(x, y), Bits.toPixelY(x, y), false);
					placedCount = placedCount + 1;
					stop = placedCount >= 8;
				}
			}
			ok = stop && ok;
		}
		if ((flags & 4) != 0) {
			// tileQueue has 25 rows, and this cap keeps queuedCount within them.
			boolean stop = queuedCount >= 25;
			if (!stop) {
				Entity occupant = Entity.entityAt(x, y);
				if (occupant == null && ((1 << Bits.tileAt(x, y)) & 5) != 0) {
					tileQueue[queuedCount][0] = (short) x;
					tileQueue[queuedCount][1] = (short) y;
					queuedCount = queuedCount + 1;
					stop = queuedCount >= 25;
				}
			}
			ok = stop && ok;
		}
		return ok;
	}

	/**
	 * An entry is live until dequeueEffect writes -32768.
	 */
	private static boolean isQueued(int index) {
		return tileQueue[index][0] != -32768;
	}

	/**
	 * owner indexes tileQueue and index is the animation; the entry is marked consumed after its
	 * effect is created.
	 */
	private static Animator dequeueEffect(int index, int owner) {
		int cx = tileQueue[owner][0], cy = tileQueue[owner][1];
		Animator effect = Bits.createAnimator(index, Bits.toPixelX(cx, cy), Bits.toPixelY(cx, cy), false, 4115, null);
		tileQueue[owner][0] = -32768;
		return effect;
	}

	private boolean markReachable(int x, int y, int limit) {
		// 18 is the size of selected, so larger limits are cut down to it.
		if (limit > 18) {
			limit = 18;
		}
		boolean stop = false;
		if (selectedCount >= limit) {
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
	 * Stops at the first cell that fills the selection.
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
	 * A positive stat 91 lowers self's stat above 1280, but not below 1280. Example: 2560 with 512
	 * gives 2048.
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
	 * Example: a weighted difference of 512 with factor 128 gives 256, and a level difference of
	 * 256 with factor 0 gives 0; the result is 256 plus self's bonus stat.
	 */
	static int scoreMatchup(Unit self, Unit other, int type) {
		int part1 = weightedDiff(self, other, type) * weights[type][2] >> 8;
		int part2 = healthDifference(self, other) * weights[type][3] >> 8;
		return part1 + part2 + self.stats[weights[type][4]];
	}

	private static int estimateDamage(Unit self, Unit other, int type, int min, int max) {
		// roll is uniform in min..max.
		int roll = min + Bits.random(1 + max - min);
		int base = roll;
		int values = base * 256 >> 8;
		// resistance is stored in fixed point, 25600 meaning 100%
		int result = values * ((25600 - other.getStat(type)) / 100) >> 8;
		// Example: a resistance of 12800 (50%) gives (25600 - 12800) / 100 = 128, so the damage is
		// halved; resistance above 25600 gives 0.
		if (result < 0) {
			return 0;
		}
		return result;
	}

	/**
	 * The chance is out of 25600. Example: a base of 6400 with equal levels and no opposing stat
	 * gives about 25%. A positive override stat (164 here, 163 in canAdvance) replaces the
	 * computed chance.
	 */
	private static boolean canFlee(Unit self, Unit other, boolean rangedMode) {
		int index = rangedMode ? 107 : 96;
		int chance = 0 + self.stats[index] + ((self.stats[97] * (self.stats[23] - other.stats[23])) >> 8)
				- other.stats[95];
		if (self.stats[164] > 0) {
			chance = self.stats[164];
		}
		return Bits.random(25601) <= chance;
	}

	private static boolean canAdvance(Unit self, Unit other, boolean rangedMode) {
		int index = rangedMode ? 108 : 93;
		int chance = 0 + self.stats[index] + ((self.stats[94] * (self.stats[23] - other.stats[23])) >> 8)
				- other.stats[92];
		if (self.stats[163] > 0) {
			chance = self.stats[163];
		}
		return Bits.random(25601) <= chance;
	}

	/**
	 * The scaled value is multiplied by stat 130 as an 8.8 factor.
	 */
	public final int scaleBy(int value) {
		int base = Bits.scale(value, 5);
		return base * this.stats[130] >> 8;
	}

	/**
	 * The stat block starting at 49 holds the template's values read by aura, target and option
	 * code.
	 */
	private int getStat(int index) {
		return this.stats[49 + index];
	}

	final boolean isCommander() {
		return this.kind == 14;
	}

	/**
	 * Before stats exist this hashes typeId; after that, stat 1.
	 */
	final int pickSlot() {
		return this.pickSlot(this.stats == null ? this.typeId : this.getAttribute(1));
	}

	final int pickSlot(int seed) {
		Bits.beginHash();
		Bits.putHash(3, seed);
		Bits.endHash();
		return Bits.readHash(3);
	}

	/**
	 * Attaches an animator on layer 4 for each entry of the template's effect row whose column 3
	 * equals range.
	 */
	private void applyAura(int range) {
		int slot = this.pickSlot();
		if (slot < 0) {
			return;
		}
		int row = templates[slot][12];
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

	/**
	 * A positive template delay (column 15) replaces the default refresh.
	 */
	protected final void onRefresh() {
		int slot = this.pickSlot();
		int delay = templates[slot][15];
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

	final boolean canAct() {
		if (!this.isPlayer()) {
			return true;
		}
		// 12800 is level 50, so only a player below level 50 gains.
		return this.stats[23] < 12800;
	}

	final void spendActions() {
		int remaining = this.stats[25];
		int cost = this.stats[26];
		// With a threshold of 25600, reaching 20480 (80%) counts as reaching it. Crossing the
		// threshold removes it from stat 25, sets pendingSpawn and plays sound 24; a unit that can
		// no longer gain has stat 25 zeroed.
		if (remaining >= 20480 && cost == 25600) {
			remaining = 25600;
		}
		if (remaining >= cost) {
			if (this.canAct()) {
				remaining = remaining - cost;
				pendingSpawn = true;
				Bits.playSound(24);
			}
			if (!this.canAct()) {
				remaining = 0;
			}
			this.stats[25] = remaining;
		}
	}

	/**
	 * Adds whole levels as 8.8 values, then reruns scripts and equipment before refilling both
	 * current values to their new maxima.
	 */
	final void startTurn(int levels) {
		int current = this.stats[23];
		this.stats[23] = current + (levels << 8);
		this.runPendingScript();
		this.copyAltStat();
		this.copyMainStat();
		Bits.setTileFlag(-1, 20, 1);
		Bits.playSound(24);
		if (this.effect != null) {
			this.effect.stop();
		}
		this.effect = Bits.createAnimator(Bits.effectId(45), 0, 0, 0, this.posX,
				this.bounds[1] - 20);
		if (this.isHighPriority()) {
			Bits.resultFlag = true;
		}
	}

	final void setHold(int hold) {
		this.holdTicks = hold;
	}

	final boolean isHeld() {
		return this.holdTicks > 0;
	}

	/**
	 * Deals damage with no offset and no source.
	 */
	final void moveTo2(int damage, int pose) {
		this.takeDamage(damage, pose, 0, 0, false, null);
	}

	/**
	 * Player input bits 1 and 0x2000 cancel the damage. In state 3 the unit only shows the hit.
	 * When hp reaches 0, a player of level 5 or more loses 10% of its gold and 10% of its
	 * threshold from stat 25. Example: gold 1234 keeps 1234 - 123 = 1111.
	 */
	private void takeDamage(int damage, int pose, int dx, int dy, boolean asEnemy, Entity source) {
		if (this.isPlayer()
				&& ((Bits.inputFlags & 1) != 0 || (Bits.inputFlags & 0x2000) != 0)) {
			damage = 0;
		}
		int shift = damage >> 8;
		int style = this == Bits.player ? 5 : 0;
		if (asEnemy) {
			style = 9;
		}
		if (this.effect != null) {
			this.effect.stop();
		}
		this.effect = Bits.createAnimator(22, shift, style, 1, 0, this.posX + dx,
				this.bounds[1] + dy);
		this.addStatus(pose);
		if (this.state != 3) {
			int hp = this.stats[29];
			hp = hp - damage;
			if (hp <= 0) {
				if (this.isPlayer()) {
					int level = this.stats[23] >> 8;
					if (level >= 5) {
						int bounty = prices[12];
						int kept = bounty - bounty * 10 / 100;
						if (kept < 0) {
							kept = 0;
						}
						swapGold(kept);
						int loss = this.stats[26] * 10 / 100;
						int remaining = this.stats[25] - loss;
						if (remaining < 0) {
							remaining = 0;
						}
						this.stats[25] = remaining;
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
		// A player attacker with input bit 0x20 or 0x2000 deals this unit's whole current value.
		if (attacker.isPlayer()) {
			if ((Bits.inputFlags & 0x20) != 0 || (Bits.inputFlags & 0x2000) != 0) {
				damage = this.stats[29];
			}
		}
		int before = this.stats[29];
		this.takeDamage(damage, pose, dx, dy, flag, attacker);
		int after = this.stats[29];
		if (!this.isPlayer() && !this.isNeutral() && !this.isAlly() && this.retarget && after > 0) {
			int fleeChance = animTable[this.stats[2]][8];
			int fleeThreshold = animTable[this.stats[2]][7];
			int max = this.stats[32];
			// retarget is cleared before the roll, so each unit gets only one chance to switch
			// to AI step 8 after falling below fleeThreshold/256 of its max hp.
			if (fleeChance > 0 && after < (max * fleeThreshold) >> 8) {
				this.retarget = false;
				int roll = Bits.random(256);
				if (roll < fleeChance) {
					this.setMode2(8);
				}
			}
		}
		// Reward only the hit that depletes hp (under 256, as isDead counts it), so later hits on a
		// dead unit pay nothing.
		if (before >> 8 > 0 && after >> 8 <= 0) {
			// Reward example: a victim at level 12 and a helper at 10 give rate 256 + (512 * 51 >>
			// 8) = 358. A reward of 2560 then gives 3580, and a bonus stat of 64 adds 895, for
			// 4475. The rate is clamped to 51..512.
			int reward = this.stats[27];
			if (attacker.isPlayer() || attacker.isNeutral()) {
				Unit helper = Bits.findHelper();
				if (helper != null) {
					if (attacker.isPlayer()) {
						if (!Bits.player.hasFlag(8192)) {
							Bits.player.addFlag2(8192);
							Bits.createAnimator(558, 0, 3, Bits.player.posX, Bits.player.posY, 5, -1, 1, false);
							Bits.shownFlags[1] = true;
						}
						// A player kill also restores stat 105 to the helper's stat 29.
						helper.stats[29] = helper.stats[105] + helper.stats[29];
					}
					if (helper.canAct()) {
						int rate = 256 + (((this.stats[23] - helper.stats[23]) * 51) >> 8);
						int bonus = helper.stats[28];
						int gainTotal = reward * Bits.clamp(rate, 51, 512) >> 8;
						gainTotal = gainTotal + (gainTotal * bonus >> 8);
						int oldXp = helper.stats[25];
						int newXp = oldXp + gainTotal;
						helper.stats[25] = newXp;
						helper.spendActions();
						Bits.emit(1, 8193, gainTotal >> 8, 1);
					}
				}
			}
			this.resetChildren();
		}
		// Records the attacker as the foe to pursue, unless this unit is already fighting or the
		// attacker is the neutral unit.
		if (!this.hasOpponent() && attacker != Bits.neutral()) {
			this.carrier = attacker;
		}
		// Shows the hit effect described by row 6 of the Bits table.
		short[] row = Bits.tableRow(6);
		Bits.createAnimator(row[7], row[6], row[2], this.posX + row[4],
				this.posY + row[5], row[3], row[1], row[0], false, 4115, this.sprite);
	}

	private void spawnProjectile(int spec, Entity target, int slot) {
		Layout layout = this.sprite.board.layout();
		int idx = layout.indexOf(this.sprite.board.originX(), this.sprite.board.originY());
		int[] offset = layout.entry(idx);
		// A layout with no entry fires from 30 pixels above the unit.
		if (offset == null) {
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
			int adx = Gfx.abs(dx);
			int ady = Gfx.abs(dy);
			// pick one of eight directions, then mirror it for negative axes
			int d;
			// Example: dx = 100, dy = 10 gives 40 < 100, so 3 (Right), and dx = -100 mirrors it to
			// 2 (Left). dx = 100, dy = 60 gives 7 (DownRight), which a negative dy mirrors to 5
			// (UpRight). Otherwise 1 (Down), mirrored to 0 (Up).
			if ((ady << 2) < adx) {
				d = 3;
			} else if (ady < adx) {
				d = 7;
			} else {
				d = 1;
			}
			if (dx < 0) {
				d = mirroredDirsX[d];
			}
			if (dy < 0) {
				d = mirroredDirsY[d];
			}
			facing = d;
		}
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

	/**
	 * unit.attackUnit(this) makes this unit strike every gathered living unit; a round of 0 or
	 * more is also recorded on each.
	 */
	private boolean updateUnits(int round) {
		if (hasTargets()) {
			int count = Unit.unitCount;
			for (int i = 0; i < count; i = i + 1) {
				Unit unit = units[i];
				if (unit != null && !unit.isDead()) {
					unit.attackUnit(this, 0, 0);
					if (round >= 0) {
						unit.setRound(round);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Fires at the first gathered unit, or with no target when none were gathered.
	 */
	private boolean resolveBattle() {
		int spec = readTable(Unit.activeIndex, 3);
		Unit target = null;
		if (hasTargets()) {
			target = units[0];
		}
		this.spawnProjectile(spec, target, Unit.activeIndex);
		return true;
	}

	private boolean markSelected() {
		// Only when no units were gathered: the player marks each selected entity with 16777216,
		// others with 524288.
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

			entity.addStatus(flag);
			i = i + 1;
		}
		return true;
	}

    /**
     * foe is the attacker and this unit takes the hit; foe.attackUnit(x) makes x strike foe. Rolls
     * run in order: whether the strike lands, whether a second roll turns it aside, the damage
     * roll, an evade roll, order and element bonuses, a margin roll, lingering effects, and cap
     * and reduction growth. Then come the minimum damage, advance and flee statuses, resolveHit,
     * drains and thorns.
     */
    private void attackUnit(Unit foe, int slot, int attackType) {
        int classId = foe.orderValue(0);
        // A player attacker with game flag 32 or 8192 takes this unit's whole current value.
        if (foe.isPlayer() && (((Bits.gameFlags & 32) != 0) || ((Bits.gameFlags & 8192) != 0))) {
            hitWith(foe, stats[29], classId, 131072, 0, 0);
            return;
        }

        // The chance is out of 25600 and kept between the type's bounds; foe stat 159 makes the
        // strike always land.
        int hitChance = Bits.clamp(scoreMatchup(foe, this, attackType), weights[attackType][5], weights[attackType][6]);
        boolean attackWins = Bits.random(25601) <= hitChance;
        attackWins |= foe.stats[159] > 0;
        boolean crit = false;

        if (attackWins) {
            int critChance = (weightedDiff(foe, this, attackType) * weights[attackType][7] >> 8)
                + (healthDifference(foe, this) * weights[attackType][8] >> 8)
                + stats[weights[attackType][9]];
            // A successful second roll cancels the damage and shows effect 6148; foe stat 160
            // suppresses this roll.
            crit = Bits.random(25601) <= critChance;
            crit &= foe.stats[160] <= 0;
        }

        boolean dealsDamage = attackWins && !crit;

        if (dealsDamage) {
            boolean fixedDamage = foe.stats[158] > 0;
            int damage = 0;
            if (!fixedDamage) {
                int rollMin = foe.stats[55];
                int rollMax = foe.stats[56];
                int rollBase = rollMin + foe.stats[weights[attackType][18]];
                // Rolls uniformly between rollBase and rollMax plus the type stat,
                // inclusive; the bound must stay non-negative for the random call.
                int roll = rollBase + Bits.random(rollMax + foe.stats[weights[attackType][19]] - rollBase + 1);
                // Example: roll 2560 with statBonus 128, healthBonus 0, no class bonus and defence
                // 256 gives (2560 * 384 >> 8) - 256 = 3584.
                int statBonus = weightedDiff(foe, this, attackType) * weights[attackType][20] >> 8;
                int healthBonus = healthDifference(foe, this) * weights[attackType][21] >> 8;
                int defense = stats[weights[attackType][22]] * weights[attackType][23] >> 8;
                int classBonus = 0;
                if (kind == 51) {
                    classBonus = foe.stats[85];
                }
                damage = (roll * (statBonus + 256 + healthBonus) >> 8) + classBonus - defense;
                int damageCap = foe.stats[88];
                // A positive foe stat 88 lowers damage above 1280 by that stat, but not below
                // 1280.
                if (damageCap > 0 && damage > 1280 && (damage -= damageCap) < 1280) {
                    damage = 1280;
                }
            }

            boolean skipCounter = false;
            // A successful evade roll scales damage by column 13 and shows the guard frame; a
            // player in idle state 14 is also knocked back. Foe stat 161 suppresses it.
            if (foe.stats[161] <= 0) {
                int evadeThreshold = (weightedDiff(foe, this, attackType) * weights[attackType][10] >> 8)
                    + (healthDifference(foe, this) * weights[attackType][11] >> 8)
                    + stats[weights[attackType][12]];
                skipCounter = Bits.random(25601) <= evadeThreshold;
            }
            if (skipCounter) {
                damage = ((damage * weights[attackType][13]) >> 8);
                short cell = layoutTable[3][direction];
                if (isPlayer()) {
                    Bits.playSound(7);
                    if (isCommander()) {
                        knockBack(16, 1);
                        stateFlags |= 64;
                    }
                }
                sprite.showFrame(cell);
                Bits.createAnimator(558, 0, 9, posX, posY - 30, 7, -1, 1, false, 4115, sprite);
            }
            int orderBonus = 0;
            if (!fixedDamage) {
                int order = foe.orderValue(0);
                if (order != -1) {
                    int orderMin = foe.stats[57];
                    int orderMax = foe.stats[58];
                    orderBonus = estimateDamage(foe, this, order, orderMin, orderMax);
                }
            }
            int elementBonus = 0;
            // The high byte holds the element; -1 marks none, and 6 picks a random element
            // instead.
            int element = foe.stats[73] >> 8;
            if (element != -1) {
                if (element == 6) {
                    element = Bits.pickRandom(Bits.elements, Bits.countOf(Bits.elements), 2);
                }
                int elementMin = foe.stats[71];
                int elementMax = foe.stats[72];
                // Two roll ranges of the same element are summed into one bonus.
                elementBonus += estimateDamage(foe, this, element, elementMin, elementMax);
                elementMin = foe.stats[74];
                elementMax = foe.stats[75];
                elementBonus += estimateDamage(foe, this, element, elementMin, elementMax);
            }
            orderBonus += elementBonus;
            if (orderBonus != 0) {
                damage += orderBonus;
            }
            boolean smallMargin = false;
            if (foe.stats[162] <= 0) {
                int marginThreshold = (weightedDiff(foe, this, attackType) * weights[attackType][14] >> 8)
                    + (healthDifference(foe, this) * weights[attackType][15] >> 8)
                    + foe.stats[weights[attackType][16]];
                smallMargin = Bits.random(25601) <= marginThreshold;
            }
            if (smallMargin) {
                damage = (damage * weights[attackType][17]) >> 8;
            }

            int flags = ((smallMargin && foe.hasFlag(4096)) ? 33554432 : 0);
            int lingerType = foe.stats[79] >> 8;
            // Lingering damage is stored on this unit and applied later by updateFrame.
            if (lingerType != -1) {
                int lingerMin = foe.stats[77];
                int lingerMax = foe.stats[78];
                int lingerDuration = foe.stats[80];
                // Stores a value drawn uniformly from lingerMin to lingerMax inclusive.
                stats[81] = lingerMin + Bits.random(lingerMax - lingerMin + 1);
                stats[84] = lingerDuration;
                stats[82] = lingerType;
            }
            int capGrowth = foe.stats[86];
            int capLimit = foe.stats[87];
            int ownCap = stats[88];
            // stats[88] grows by capGrowth only while capGrowth times capLimit exceeds it, so
            // repeated hits raise it toward that product.
            if (capGrowth > 0 && capGrowth * capLimit > ownCap) {
                ownCap += capGrowth;
                stats[88] = ownCap;
            }
            int reductionGrowth = foe.stats[89];
            int reductionLimit = foe.stats[90];
            int ownReduction = stats[91];
            // Stat 91 grows the same way as stat 88 and is what weightedDiff subtracts.
            if (reductionGrowth > 0 && reductionGrowth * reductionLimit > ownReduction) {
                ownReduction += reductionGrowth;
                stats[91] = ownReduction;
            }
            if (damage < weights[attackType][24]) {
                damage = weights[attackType][24]; // min damage
            }
            // Advance and flee together add status 2097152; advance alone adds 4194304, flee alone
            // 67108864. Flee copies foe stat 98 into stat 99, which dispatch code 2 waits on.
            boolean advance = canAdvance(foe, this, false);
            boolean inflict = canFlee(foe, this, false);
            if (advance && inflict) {
                flags |= 2097152;
                stats[99] = foe.stats[98];
            } else if (advance) {
                flags |= 4194304;
            } else if (inflict) {
                flags |= 67108864;
                stats[99] = foe.stats[98];
            }
            resolveHit(foe, damage, flags, 0, 0, smallMargin);
            // Example: foe stat 103 = 2560 gives 25, so it heals 25 * damage >> 8, about 10% of
            // the damage, up to its maximum.
            int drainPct = foe.stats[103] / 100;
            if (drainPct != 0) {
                int drainAmount = drainPct * damage >> 8;
                int maxHP = foe.stats[32];
                int curHP = foe.stats[29] + drainAmount;
                if (curHP > maxHP) {
                    curHP = maxHP;
                }
                foe.stats[29] = curHP;
            }
            int mpDrainPct = foe.stats[104] / 100;
            if (mpDrainPct != 0) {
                int mpDrainAmount = mpDrainPct * damage >> 8;
                int maxMP = foe.stats[36];
                int curMP = foe.stats[33] + mpDrainAmount;
                if (curMP > maxMP) {
                    curMP = maxMP;
                }
                foe.stats[33] = curMP;
            }
            // Stat 106 makes this unit hit the attacker back by that amount.
            if (stats[106] > 0) {
                foe.hitFrom(this, stats[106], -1, 0);
            }
            if (stats[107] > 0 && canFlee(foe, this, true)) {
                foe.addStatus(67108864);
            }
            if (stats[108] > 0 && canAdvance(foe, this, true)) {
                foe.addStatus(4194304);
            }
            return;
        }
        int px = posX;
        short py = bounds[1];
        // A missed strike shows effect 6146 and a turned-aside one effect 6148; only a unit in
        // idle state 14 also shows the guard frame.
        if (!attackWins) {
            if (effect != null) effect.stop();
            effect = Bits.createAnimator(Bits.loadResource(6146), 0, 1, 0, px, py);
            if (!isCommander()) {
                return;
            }
            short cellId = layoutTable[7][direction];
            sprite.showFrame(cellId);
        } else if (crit) {
            if (effect != null) effect.stop();
            effect = Bits.createAnimator(Bits.loadResource(6148), 0, 1, 0, px, py);
            if (!isCommander()) {
                return;
            }
            short cellId = layoutTable[7][direction];
            sprite.showFrame(cellId);
        }
    }

    /**
     * foe strikes this unit with attack type 1; specialAttack uses type 2.
     */
    final void attack(Unit foe) {
        attackUnit(foe, 0, 1);
    }

    final void specialAttack(Unit foe) {
        attackUnit(foe, 0, 2);
    }

    /**
     * Returns the direction index toward other, not a distance; props are located by their pixel
     * position.
     */
    private int distanceTo(Entity other) {
        int cx;
        int cy;
        if (!other.isProp) {
            Unit unit = (Unit) other;
            cx = unit.tileX;
            cy = unit.tileY;
        } else {
            cx = Bits.toTileX(other.posX, other.posY);
            cy = Bits.toTileY(other.posX, other.posY);
        }
        return directionIndex(this.tileX, tileY, cx, cy);
    }

    /**
     * Reduces the delta to signs and finds the matching pair in Bits.dirOffsets, or -1 for the
     * same cell.
     */
    private static int directionIndex(int fromX, int fromY, int toX, int toY) {
        int offset = 0;
        int sx = toX - fromX;
        int sy = toY - fromY;
        if (sx != 0) {
            if (sx <= -1) {
                sx = -1;
            } else {
                sx = 1;
            }
        } else {
            sx = 0;
        }
        if (sy != 0) {
            if (sy <= -1) {
                sy = -1;
            } else {
                sy = 1;
            }
        } else {
            sy = 0;
        }
        int dir = 0;
        while (dir < 8) {
            int dx = Bits.dirOffsets[offset];
            int dy = Bits.dirOffsets[offset + 1];
            if (dx == sx && dy == sy) {
                return dir;
            }
            dir++;
            offset = offset + 2;
        }
        return -1;
    }

    /**
     * After a teleport, a foe now beside the unit is struck at once, and the held and previous
     * cells are reset to the new tile. The player also sets any trigger on that cell.
     */
    protected final void relocate(int x, int y) {
        super.relocate(x, y);
        updateAttack();
        lastHomeX = gridX;
        lastHomeY = gridY;
        gridX = tileX;
        gridY = tileY;
        refreshTargets();
        if (isPlayer()) {
            int flag = Bits.triggerAt(gridX, gridY);
            if (flag != -1) {
                Bits.setTrigger(flag, 1);
            }
        }
    }

    /**
     * The held cell jumps to the next cell while the drawn tile stays behind, which is why
     * updateFootprint stamps both.
     */
    private void setStepTarget(int dir) {
        int base = dir << 1;
        lastHomeX = gridX;
        lastHomeY = gridY;
        gridX = tileX + Bits.dirOffsets[base];
        gridY = tileY + Bits.dirOffsets[base + 1];
    }

    private void applyStep(int dir, int[] steps) {
        lastStepDir = dir;
        // The first leg of a walk heads for the held cell at a quarter of the remaining distance
        // per frame, capped at 9.0 each way.
        if ((walkFlags & 0x40) != 0 && (walkFlags & 0x400) != 0) {
            int dx = Bits.toPixelX(gridX, gridY);
            int dy = Bits.toPixelY(gridX, gridY) + 16;
            velocity[2] = (((dx - posX) << 8) / 4);
            velocity[3] = (((dy - posY) << 8) / 4);
            if (velocity[2] > 2304) {
                velocity[2] = 2304;
            } else if (velocity[2] < -2304) {
                velocity[2] = -2304;
            }
            if (velocity[3] > 2304) {
                velocity[3] = 2304;
                return;
            }
            if (velocity[3] < -2304) {
                velocity[3] = -2304;
            }
            return;
        }
        int base = dir << 1;
        int sx = steps[base];
        int sy = steps[base + 1];
        // Game flag 65536 doubles the step, a diagonal is reshaped to 2:1, and the normal table is
        // scaled by template column 16; example: 2304 with a scale of 128 gives 1152.
        if ((Bits.gameFlags & 65536) != 0) {
            sx <<= 1;
            sy <<= 1;
        }
        if (sx != 0 && sy != 0) {
            sx = (sx * 260) >> 8;
            sy = (sy * 130) >> 8;
        }
        if (dirSteps == steps) {
            int cur = pickSlot();
            int scale = templates[cur][16];
            sx = sx * scale >> 8;
            sy = sy * scale >> 8;
        }
        if (Bits.gameMode == 1 && isSlowed()) {
            sx = sx / 3;
            sy = sy / 3;
        }
        velocity[2] = sx;
        velocity[3] = sy;
    }

    /**
     * Sizes velocity to cover the remaining distance in the animation's frame delay. Example: 32
     * pixels and delay 8 give (32 << 8) / 8 = 1024 per frame.
     */
    private void scaleToTarget(int dir, int row) {
        int diffX = Bits.toPixelX(gridX, gridY) - posX;
        int diffY = (Bits.toPixelY(gridX, gridY) + 16) - posY;
        short frame = layoutTable[row][dir];
        int delay = Bits.frameDelay(this.sprite.frames.frameCount(), frame);
        velocity[2] = ((diffX << 8) / delay);
        velocity[3] = ((diffY << 8) / delay);
    }

    final void resetCounter() {
        stats[29] = 0;
    }

    /**
     * Any value below 256 counts as dead; for example, 200 is dead.
     */
    final boolean isDead() {
        if ((stats[29] >> 8) > 0) {
            return false;
        }
        return true;
    }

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

    /**
     * The x and y arguments are not read; up to 10 selected entries are placed as panel entries,
     * then both panels and cursors refresh.
     */
    static void refreshSelection(int x, int y) {
        Animator.clearEntries(0);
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
        // Keeps the current selection in Bits.savedSelection before building the same entries.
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

    /**
     * Slot 0 needs a positive stat 58 and returns stat 59's high byte; other slots use stats 63
     * and 64.
     */
    private int orderValue(int slot) {
        if (slot == 0) {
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

    static boolean canUseSlot(int side) {
        int actualSlot = slotFor(side);
        if (Bits.isSlotEmpty(actualSlot)) {
            return false;
        }
        int item = Bits.itemAt(actualSlot);
        if (Bits.isUsable(item)) {
            return true;
        }
        return false;
    }

    /**
     * Checks slot 2 whatever side is passed; non-players always count as ready.
     */
    final boolean isReady(int side) {
        if (!isPlayer()) return true;
        int actualSlot = slotFor(0);
        if (Bits.isSlotEmpty(actualSlot)) {
            return false;
        }
        int item = Bits.itemAt(actualSlot);
        if (Bits.isEquippable(item)) {
            return true;
        }
        return false;
    }

    static boolean canUseAny() {
        int slotId = slotFor(0);
        if (Bits.isSlotEmpty(slotId)) {
            return false;
        }
        int item = Bits.itemAt(slotId);
        if (Bits.isConsumable(item)) {
            return true;
        }
        return false;
    }

    /**
     * Detaches and stops the previous animator first, so only one is attached at a time.
     */
    final void playEffect(int seq) {
        releaseAnimator();
        animator = Bits.createAnimator(seq, 0, 0, 262167, sprite);
        animator.attach(this);
    }

    private void releaseAnimator() {
        if (animator != null) {
            sprite.detach(animator);
            animator.stop();
        }
    }

    // AI step of modes 3 and 4. A flight (step 8) lasts 3 seconds and takes no path: each
    // frame picks the free direction that leads away from the foe.
    final void setMode2(int step) {
        actionStep = step;
        if (step == 8) {
            countdown = 3000;
            clearPath();
        }
    }

    final void resetTurn() {
        targetId = -1;
        prevTargetId = -1;
    }

    /**
     * Allocated on first use and kept until spawn drops it.
     */
    private void ensureTrail() {
        if (trail == null) {
            trail = new int[12][4];
            trailStart = 0;
            trailEnd = 0;
        }
    }

    // The search goes toward whatever goal setGoalUnit, setGoalCell or setGoalPoint left.
    private boolean findPath() {
        // Without a goal there is nothing to search for. The result is true only when steps remain
        // beyond heldSteps.
        if (!hasGoal) {
            return false;
        }
        int gx, gy;
        if (goalKind == 1) {
            gx = goalUnit.gridX;
            gy = goalUnit.gridY;
        } else if (goalKind == 4) {
            gx = goalCellX;
            gy = goalCellY;
        } else {
            gx = Bits.toTileX(goalPosX, goalPosY);
            gy = Bits.toTileY(goalPosX, goalPosY);
        }
        if (gx == gridX && gy == gridY) {
            // arrived: the path, if any, has no steps left
            syncPathIndex();
            return false;
        }
        // the goal unit's own mark must not block the search for its cell
        int tile = Bits.tileAt(gx, gy);
        // Only the low two bits are kept while searching, and the full tile is restored right
        // after.
        Bits.setTile(gx, gy, tile & 3);
        Bits.findPath(gridX, gridY, direction, gx, gy, (gridX < gx ? gridX : gx) - 5, (gridY < gy ? gridY : gy) - 5, 20, 20);
        Bits.setTile(gx, gy, tile);
        pathLength = Bits.pathfinder.length();
        if (pathLength <= 0) {
            pathIndex = -1;
            return false;
        }
        path = new short[pathLength];
        System.arraycopy(Bits.pathfinder.steps(), 0, path, 0, pathLength);
        Bits.registerPath(path);
        syncPathIndex();
        return remainingSteps() > 0;
    }

    // Following a unit stops one step short of it, so the follower ends beside it.
    private int computePath() {
        return 1;
    }

    /**
     * The unit's own cell is always reachable, and a cell that is not walkable is never searched.
     */
    private boolean isReachable(int x, int y) {
        if (x == gridX && y == gridY) {
            return true;
        }
        if (!Bits.isWalkable(x, y)) {
            return false;
        }
        Bits.findPath(gridX, gridY, direction, x, y, (gridX < x ? gridX : x) - 5, (gridY < y ? gridY : y) - 5, 20, 20);
        return Bits.pathfinder.length() > 0;
    }

    // The step target is passed once the next frame's motion would carry the unit beyond it.
    private boolean isAtTarget(int dir) {
        // Example: 2 pixels away gives 512, reached once the velocity is at least 512.
        int dx = Bits.toPixelX(gridX, gridY) - posX;
        int dy = Bits.toPixelY(gridX, gridY) + 16 - posY;
        return Math.abs(dx << 8) <= Math.abs(velocity[2]) && Math.abs(dy << 8) <= Math.abs(velocity[3]);
    }

    /**
     * Clears state flag 0x40, not a walk bit.
     */
    private void stopMoving() {
        posX = Bits.toPixelX(gridX, gridY);
        posY = Bits.toPixelY(gridX, gridY) + 16;
        velocity[2] = 0;
        velocity[3] = 0;
        stateFlags &= ~0x40;
    }

    /**
     * Repeats the last step's velocity and reports arrival.
     */
    private boolean stepMove() {
        applyStep(lastStepDir, dirSteps);
        return isAtTarget(-1);
    }

    // The held cell moves with the snap, so the steps that follow start from the same cell.
    private void snapToCell() {
        gridX = tileX = Bits.toTileX(posX, posY);
        gridY = tileY = Bits.toTileY(posX, posY);
        moveTo(tileX, tileY);
    }

    // No level of this game lays out lanes, so every unit walks the tile grid.
    private boolean usesPath() {
        return false;
    }

    /**
     * Picks the enterable direction whose neighbour cell is farthest from the target; ties keep
     * the lower index, and without a target the first free direction wins. It sets only an input
     * bit; the state's triggers move the unit.
     */
    private void scanFreeDirection() {
        int best = -1, far = -1;
        for (int d = 0; d < 8; d++) {
            int dist = target == null ? 0 : Bits.distance(x + Bits.dirOffsets[d << 1], y + Bits.dirOffsets[(d << 1) + 1], target.x, target.y);
            if (dist > far && canEnter(x, y, d)) {
                best = d;
                far = dist;
            }
        }
        if (best != -1) {
            addInputFlag(bitMasks[best]);
        }
    }

    private void checkExitZone() {
        clearPath();
    }

    // Exit walkers keep walking the path they were given.
    private void moveTo2() {
        followPath();
    }

    /**
     * Returns to watching (step 2) with a fresh flee chance and no foe.
     */
    private void resetTarget() {
        target = null;
        carrier = null;
        resetTurn();
        retarget = true;
        setMode2(2);
    }

    // Where an AI goes when it has no foe: an enemy keeps watch (2), an ally follows (0).
    private int restStep() {
        return mode == 4 ? 0 : 2;
    }

    // The foe is whoever hit this unit, else whoever hit an ally's leader, else, for an enemy, the
    // player; one in range is chased, or struck from beside it.
    private void checkPursuit() {
        Unit foe = carrier != null ? carrier : mode == 4 ? (leader != null ? leader.carrier : null) : Bits.player;
        if (foe == null || foe.isDead() || !foe.canTarget(this) || Bits.distance(x, y, foe.x, foe.y) > getRange()) {
            target = null;
            carrier = null;
            setMode2(restStep());
            return;
        }
        target = foe;
        setMode2(Bits.distance(x, y, foe.x, foe.y) == 1 ? 3 : 5);
    }

    // Step 3, and after a teleport: strike a foe beside this unit; one that got away is chased.
    private void updateAttack() {
        // A foe that is dead or gone leaves step 3 to chase or rest; only a unit in idle state 14
        // turns and strikes.
        if (!hasOpponent() || Bits.distance(x, y, target.x, target.y) > 1) {
            if (actionStep == 3) {
                setMode2(hasOpponent() ? 5 : restStep());
            }
            return;
        }
        if (kind == 14) {
            setMode(distanceTo(target));
            carrier = (Unit) target;
            dispatch(9, 0, 0);
        }
    }

    /**
     * Returns true while a foe lives: an adjacent foe leads to step 3, otherwise the unit walks
     * toward it, stopping one cell short.
     */
    private boolean chaseTarget() {
        if (!hasOpponent()) {
            setMode2(restStep());
            return false;
        }
        if (Bits.distance(x, y, target.x, target.y) <= 1) {
            setMode2(3);
            return true;
        }
        setGoalUnit((Unit) target);
        heldSteps = computePath();
        if (findPath()) {
            followPath();
        }
        return true;
    }

    private int getRange() {
        return getSightRange();
    }

    private boolean hasOpponent() {
        return target != null && !target.isDead();
    }

    // A queued input waits while the unit is held or still in an action other than idle.
    private boolean isBusy() {
        return isHeld() || kind != 14;
    }

    private boolean hasCarrier() {
        return carrier != null;
    }

    /**
     * False for unknown ids and non-units.
     */
    static boolean isCommander(int id) {
        Entity e = Bits.findEntity(id, false);
        return e != null && e.isUnit() && ((Unit) e).isCommander();
    }

    // First tick: the player takes the stored stats, everyone starts full.
    private void resetStats() {
        if (isPlayer()) {
            applyDefaults(this);
        }
        copyMainStat();
        copyAltStat();
    }

    /**
     * frameCount -1 makes ensureBounds start the template animation.
     */
    private void initSprites() {
        frameCount = -1;
    }

    // One blink of state 3 lasts as long as its animation.
    private boolean animateStep() {
        sprite.setAlpha(Gfx.frameCount % 2 == 0 ? 255 : 128);
        return sprite.isFinished();
    }

    private void updateAnimation() {
        sprite.tick();
        animators[0].tick();
        animators[1].tick();
    }

    // No state of this game's data lifts a unit off the ground.
    private boolean isAirborne() {
        return false;
    }

    private void updatePlayer() {
        Bits.focusOn(posX, posY);
    }

    private void endEffect() {
        stats[81] = 0;
        stats[82] = 0;
    }

    // No status of this game's data slows a unit.
    private boolean isSlowed() {
        return false;
    }

    /**
     * Drops every child link and clears their flags.
     */
    private void resetChildren() {
        if (children != null) {
            for (int i = 0; i < 8; i++) {
                children[i] = null;
                childFlags[i] = 0;
            }
        }
        linkMask = 0;
    }

    // A spell's area is the square of that radius around the caster.
    private void selectTargets(int area, int unitLimit, int entityLimit) {
        // Flag value 9 asks validateStep to gather both units and entities. The unit's own cell is
        // skipped, so radius 1 covers 8 cells, and the scan stops early once validateStep reports
        // done.
        unitCount = 0;
        selectedCount = 0;
        int[] limits = {0, unitLimit, entityLimit};
        for (int dy = -area; dy <= area; dy++) {
            for (int dx = -area; dx <= area; dx++) {
                if ((dx != 0 || dy != 0) && validateStep(tileX + dx, tileY + dy, 9, limits)) {
                    return;
                }
            }
        }
    }

    static boolean hasTargets() {
        return unitCount > 0;
    }

    /**
     * The round is stored in prevTargetId.
     */
    private void setRound(int round) {
        prevTargetId = round;
    }

    // A queued spell becomes ready again when its slot ends.
    private void updateSlot(int i, boolean end) {
        if (end) {
            flagTable[queue[i]][1] |= 1;
        }
    }

    /**
     * True once the current state has lasted extra time.
     */
    private boolean isCancelState(int extra) {
        return actionTicks >= extra;
    }

    private boolean collectTarget(int x, int y, int limit) {
        Entity e = Entity.entityAt(x, y);
        // Only hostile units are gathered, up to the limit and the 18 entries of units.
        if (e == null || !e.isUnit() || !e.canTarget(this) || unitCount >= limit) {
            return false;
        }
        units[unitCount++] = (Unit) e;
        return true;
    }

    private boolean performSkill(int index) {
        return setState(index);
    }

    /**
     * Clears the saved command, wait count and round.
     */
    private void resetAction() {
        savedCmd = 0;
        waitCount = 0;
        prevTargetId = -1;
    }

    /**
     * Only the hit cell is set; no target is chosen.
     */
    private void selectTarget(int x, int y) {
        hitX = x;
        hitY = y;
    }
}
