/**
 * A unit on the map: its stats, movement state, trail and the shared lookup tables
 * that every unit reads from.
 */
public final class Unit extends Entity implements Drawable {
    /**
     * Direction values below index the eight-entry tables in the order of directionNames in the
     * static block: Up, Down, Left, Right, UpLeft, UpRight, DownLeft, DownRight.
     */
    private int moveState;
    private int moveTimer;
    private int realZ;
    private int realDir;
    private int move;
    private int[] buff;
    private int[] buffTimers;
    private int[] buffLevels;
    private int resCooldown;
    private int resCount;
    public int kind = -1;
    private int resDelay;
    private int step;
    private int groupId;
    private Entity targetEntity;
    private Unit targetHint;
    public int gridX = -1;
    public int gridY = -1;
    private int lastGridX = -1;
    private int lastGridY = -1;
    private Unit parent;
    private Animator effectAnim;
    private static int[][] animTable;
    private static int[][] pathTableB;
    public static int[][] pointTable;
    private static int[][] shapeTable;
    private static int[][] cacheTable;
    private static int[] counts;
    private static int[][] animTable2;
    private static int[] pathBuffer;
    public static int[] prices = new int[13];
    private static byte[][] tileCodes;
    private int[] stats = null;
    private static int[] animIds = {23, 114, 115, 116, 117, 118, 119, 120, 121, 25};
    public static int[][] blendWeights = {{8192, 16384, 0}, {8192, 0, 16384}, {16384, 8192, 0}, {16384, 0, 8192},
            {0, 8192, 16384}, {0, 16384, 8192}};
    public static int[][] blendMasks = {{0, 0, 32768}, {0, 32768, 0}, {0, 0, 32768}, {0, 32768, 0}, {32768, 0, 0},
            {32768, 0, 0}};
    public static int defaultMode = 2;
    public int mode = 0;
    public int lastMode = 0;
    private static int[][] cachedTable = null;
    private static int[] bitMasks = {1, 32, 256, 4, 512, 2, 64, 16};
    private int[] history;
    private int historySize;
    private int historyPos;
    private boolean justMoved;
    private int moveDir;
    private int prevDir;
    boolean busy;
    private boolean hasPrevTarget;
    private static int[] scratchBuffer = new int[16];
    static boolean suspended = false;
    private int[][] trail;
    private int trailStart;
    private int trailEnd;
    private int secondaryMode = 0;
    private int lastTargetX = -1;
    private int lastTargetY = -1;
    private int targetCount = 0;
    private int lastTarget = 0;
    private boolean retarget = true;
    private static int globalCounter = 0;
    private int waitTicks = 0;
    private int idleTicks = 0;
    private boolean waiting = false;
    private int waitCount = 0;
    private Unit targetUnit;
    private int targetGridX = -1;
    private int targetGridY = -1;
    private int destX;
    private int destY;
    private short[] pathData;
    private int pathLength;
    private int pathIndex = 0;
    private int targetId = -1;
    private int prevTargetId = -1;
    private int childCount;
    private int[] idPath;
    private Unit[] idUnits;
    private static short[][] spawnTable;
    private static int[][] routeTable;
    private static int[][] costTable;
    private static int[][] distanceTable;
    private static int[][] visitTable;
    private static int[] dirSteps;
    private static int[] dirStepsShort;
    static int[] dirScreenOffsets;
    private static int[][] diagonalNeighbors;
    private static int[][] perpendicularDirs;
    private static int[][] forwardDirs;
    private static int[][] fanDirs;
    private static int[] dirOrder;
    private int facing;
    private int turnDir;
    private static int[] pairBuffer;
    private static boolean pairReady;
    private static int[] turnSteps;
    public static boolean showPaths;
    public static Entity focusEntity;
    public static Entity hoverEntity;
    private static Registry registry;
    private static int gridWidth;
    private static int gridHeight;
    private static int[][] dirTransforms;
    private static int[][][] allowedDirs;
    private static int[][] nudgeOffsets;
    private int zoomX;
    private int zoomY;
    private int scale;
    private int guiX;
    private int guiY;
    private boolean zooming;
    private static int[][] openList;
    private static int[][] closedList;
    private static int[][] parentList;
    private static int[][] costList;
    private static int searchSize;
    private static int[] searchQueue;
    private static int searchHead;
    private Animator[] animators = new Animator[2];
    private static Animator sharedAnim;
    public Animator cursorAnim = null;
    private static int[] rotations;
    private static Unit[] units;
    private static int[] scratch;
    private static short[][] spawnPoints;
    private static int spawnCount;
    private static int spawnIndex;
    private static int spawnTimer;
    private static Entity[] pool;
    private static int poolSize;
    private static boolean pendingSpawn;
    private static int[] mirroredDirsX;
    private static int[] mirroredDirsY;
    private static int[][] levelDefaults;
    private static int[][] diagonalSigns;
    private int riseAge;
    private int riseMax;
    private static int kills;
    private static int unitCount;
    private static int spawnedCount;
    private static int lostCount;

    static {
        String[] directionNames = {"Up", "Down", "Left", "Right", "UpLeft", "UpRight", "DownLeft", "DownRight"};
        // Holds one x,y pair per direction, so direction d uses entries 2d and 2d+1. For example,
        // Right (3) steps by +2304 in x and 0 in y.
        dirSteps = new int[]{0, -2304, 0, 2304, -2304, 0, 2304, 0, -2304, -2304, 2304, -2304, -2304, 2304, 2304, 2304};
        dirStepsShort = new int[]{0, -2176, 0, 2176, -2176, 0, 2176, 0, -2176, -2176, 2176, -2176, -2176, 2176, 2176,
                2176};
        // These are screen-space x,y pairs in the same 2d, 2d+1 layout as dirSteps. The offsets
        // are not the same shape as the map steps: Left is -64,0 and UpLeft is -32,-16.
        dirScreenOffsets = new int[]{0, -32, 0, 32, -64, 0, 64, 0, -32, -16, 32, -16, -32, 16, 32, 16};
        diagonalNeighbors = new int[][]{{4, 5}, {6, 7}, {4, 6}, {5, 7}, {6}, {7}, {4}, {5}};
        perpendicularDirs = new int[][]{{2, 3}, {2, 3}, {0, 1}, {0, 1}, {5, 6}, {4, 7}, {4, 7}, {5, 6}};
        forwardDirs = new int[][]{{0, 4, 5}, {1, 6, 7}, {2, 4, 6}, {3, 5, 7}, {4}, {5}, {6}, {7}};
        fanDirs = new int[][]{{0, 4, 5}, {1, 6, 7}, {2, 4, 6}, {3, 5, 7}, {4, 0, 2}, {5, 0, 3}, {6, 1, 2}, {7, 1, 3}};
        int[][] wideFanDirs = {{0, 4, 5, 2, 3}, {1, 6, 7, 2, 3}, {2, 4, 6, 0, 1}, {3, 5, 7, 0, 1}, {4, 0, 2, 6, 5},
                {5, 0, 3, 4, 7}, {6, 1, 2, 4, 7}, {7, 1, 3, 6, 5}};
        dirOrder = new int[]{0, 5, 3, 7, 1, 6, 2, 4};
        pairBuffer = new int[2];
        pairReady = false;
        turnSteps = new int[]{0, -1, 1};
        dirTransforms = new int[][]{{1, 0, -16, 1, 0, 16, 1, -32, 0, 1, 32, 0, 2, -16, -8, 3, 16, -8, 3, -16, 8, 2, 16, 8},
                {0, 0, -16, 0, 0, 16, 0, -32, 0, 0, 32, 0, 3, -16, -8, 2, 16, -8, 2, -16, 8, 3, 16, 8},
                {3, 0, -16, 3, 0, 16, 3, -32, 0, 3, 32, 0, 0, -16, -8, 1, 16, -8, 1, -16, 8, 0, 16, 8},
                {2, 0, -16, 2, 0, 16, 2, -32, 0, 2, 32, 0, 1, -16, -8, 0, 16, -8, 0, -16, 8, 1, 16, 8}};
        allowedDirs = new int[][][]{{{0, 4, 5}, {1, 6, 7}, {2, 4, 6}, {3, 5, 7}, {4}, {5}, {6}, {7}},
                {{-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}},
                {{0, 5}, {2, 6}, {2, 6}, {0, 5}, {-1}, {0, 5}, {2, 6}, {-1}},
                {{0, 4}, {3, 7}, {0, 4}, {3, 7}, {0, 4}, {-1}, {-1}, {3, 7}}};
        nudgeOffsets = new int[][]{{0, -8}, {0, 8}, {16, 0}, {-16, 0}};
        sharedAnim = null;
        rotations = new int[]{5, 7, 6, 7, 4, 5, 6, 7};
        units = new Unit[18];
        scratch = new int[3];
        spawnPoints = new short[25][2];
        pool = new Entity[18];
        int[] slotOrder = {3, 4, 5, 2, 7};
        pendingSpawn = false;
        // Mirrors a direction left-to-right. Left and Right (2,3) swap, UpLeft and UpRight (4,5)
        // swap, DownLeft and DownRight (6,7) swap, and Up and Down stay put.
        mirroredDirsX = new int[]{0, 1, 3, 2, 5, 4, 7, 6};
        // Mirrors a direction top-to-bottom. Up and Down (0,1) swap, and each upper diagonal swaps
        // with the lower one on the same side (4 with 6, 5 with 7).
        mirroredDirsY = new int[]{1, 0, 2, 3, 6, 7, 4, 5};
        levelDefaults = new int[][]{{40, 42, 51, 256, 168, 7680, 25088, 0, 256, 37, 0, 256, 38, 128, 0, 256, 39, 512,
                67, 68, 0, 0, 65, 25, 256},
                {40, 42, 51, 256, 168, 7680, 25088, 0, 256, 37, 0, 256, 38, 128, 0, 256, 39, 512, 67, 68, 0, 0, 65, 25,
                256},
                {41, 42, 51, 256, 168, 7680, 25088, 0, 256, 37, 0, 256, 38, 128, 0, 256, 39, 512, 69, 70, 0, 0, 65, 25,
                256}};
        diagonalSigns = new int[][]{{-1, -1}, {1, 1}, {-1, 1}, {1, -1}};
    }

    /**
     * A unit starts disabled and only becomes active through spawn. The two animators are created
     * once here and reused across spawns.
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
     * The id buffers are allocated only when absent. They survive repeated spawns and are released
     * by despawn. The grid and last-grid positions are set to the same cell so the first move does
     * not see a stale step.
     */
    final void spawn() {
        super.spawn();
        if (idPath == null) {
            idPath = new int[8];
            idUnits = new Unit[8];
        }
        trail = null;
        initHistory();
        updateTrackedPosition();
        x = realX;
        y = realY;
        gridX = realX;
        gridY = realY;
        lastGridX = gridX;
        lastGridY = gridY;
        resetLastTurn();
    }

    final void load(short[] data, int id, int posX, int posY) {
        super.load(data, id, posX, posY);
        initUnit(this);
    }

    /**
     * Clears the id buffers and every target reference so a pooled unit cannot carry an old target
     * into its next spawn.
     */
    final void despawn() {
        super.despawn();
        idPath = null;
        idUnits = null;
        resetPath2();
        setMode2(0);
        lastTarget = 0;
        retarget = true;
        targetEntity = null;
        targetHint = null;
        targetId = -1;
        prevTargetId = -1;
    }

    /**
     * The old cell is captured before super.moveTo changes it, because that old cell is what goes
     * into the trail. A failed move leaves the trail untouched.
     */
    public final boolean moveTo(int newX, int newY) {
        int oldX = this.cellX;
        int oldY = this.cellY;
        if (!super.moveTo(newX, newY)) return false;
        if (hasFlag(16)) {
            // append the previous cell to the ring buffer of 12 trail entries
            ensurePathBuffer();
            trail[trailEnd][0] = oldX;
            trail[trailEnd][1] = oldY;
            trail[trailEnd][2] = 128;
            trail[trailEnd][3] = 0;
            trailEnd = Bits.wrap(trailEnd + 1, 0, 11);
            // Meeting the start means the buffer has wrapped, so the oldest entry is dropped. This
            // keeps start equal to end meaning "empty" rather than "full", and at most 11 entries
            // stay readable.
            if (trailStart == trailEnd) {
                trailStart = Bits.wrap(trailStart + 1, 0, 11);
            }
        }
        return true;
    }

    public final int getY() {
        return realZ;
    }

    public final int getZ() {
        return realDir;
    }

    public final int getBalance() {
        // The + operators bind tighter than >>, so the four stats are summed first and then
        // shifted once. For example, four values of 512 give 2048 >> 8 = 8. With stats[109] = 2560
        // the result is 10 - 8 = 2.
        int used = stats[114] + stats[115] + stats[116] + stats[117] >> 8;
        return (stats[109] >> 8) - used;
    }

    /**
     * Reads the table only on the first call; later calls ignore the buffer. The layout is an int
     * row count at offset 0, then 11 ints of 4 bytes per row.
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

    /**
     * These accessors read the animTable row selected by stats[2], so stats[2] must be a valid row
     * and the table must already be loaded.
     */
    private int getStat2() {
        return animTable[stats[2]][2];
    }

    private int getStat0() {
        return animTable[stats[2]][0];
    }

    private int getStat10() {
        return animTable[stats[2]][10];
    }

    private int getStat5() {
        return animTable[stats[2]][5];
    }

    /**
     * The sections must be read in this exact order because each one starts where the previous one
     * ended. Every section begins with an int count.
     */
    static void loadUnitTables(byte[] buf) {
        int i = 0;
        int kinds = Bits.readInt(buf, 0);
        i += 4;
        pathTableB = new int[kinds][];
        for (int r = 0; r < kinds; r++) {
            pathTableB[r] = new int[180];
            for (int c = 0; c < 180; c++) {
                pathTableB[r][c] = Bits.readInt(buf, i);
                i += 4;
            }
        }
        // Point entries are 2-byte shorts, unlike the 4-byte ints used in every other section.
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
        shapeTable = new int[shapes][];
        for (int r = 0; r < shapes; r++) {
            int entries = Bits.readInt(buf, i);
            i += 4;
            // Each shape entry is 5 ints, so a row with 3 entries holds 15 values.
            int len = entries * 5;
            shapeTable[r] = new int[len];
            for (int c = 0; c < len; c++) {
                shapeTable[r][c] = Bits.readInt(buf, i);
                i += 4;
            }
        }
        int arrangements = Bits.readInt(buf, i);
        i += 4;
        cacheTable = new int[arrangements][];
        counts = new int[arrangements];
        for (int r = 0; r < arrangements; r++) {
            counts[r] = Bits.readInt(buf, i);
            i += 4;
            // Each arrangement entry is 3 ints. getArrangement addresses it as idx * 3 + off, with
            // off from 0 to 2.
            int len = counts[r] * 3;
            cacheTable[r] = new int[len];
            for (int c = 0; c < len; c++) {
                cacheTable[r][c] = Bits.readInt(buf, i);
                i += 4;
            }
        }
        int groups = Bits.readInt(buf, i);
        i += 4;
        animTable2 = new int[groups][];
        // Each group stores its own length, followed by that many stat indices.
        pathBuffer = new int[groups];
        for (int r = 0; r < groups; r++) {
            pathBuffer[r] = Bits.readInt(buf, i);
            i += 4;
            animTable2[r] = new int[pathBuffer[r]];
            for (int c = 0; c < pathBuffer[r]; c++) {
                animTable2[r][c] = Bits.readInt(buf, i);
                i += 4;
            }
        }
    }

    /**
     * Adds together the unit's stats at the indices listed in group cRow. An empty group returns
     * 0.
     */
    public static int sumAttributes(Unit unit, int cRow) {
        int total = 0;
        int cols = pathBuffer[cRow];
        for (int c = 0; c < cols; ++c) {
            int statIdx = animTable2[cRow][c];
            total += unit.stats[statIdx];
        }
        return total;
    }

    public static int getCount(int row) {
        return counts[row];
    }

    public static int getArrangement(int row, int idx, int off) {
        return cacheTable[row][idx * 3 + off];
    }

    public static int getFrame(int row, int col) {
        return pathTableB[row][col];
    }

    public static void initNames() {
        if (tileCodes == null) {
            tileCodes = new byte[4][];
            for (int i = 0; i < tileCodes.length; ++i) {
                Unit.tileCodes[i] = new byte[7];
            }
        }
        Bits.clearAll(tileCodes);
    }

    public static void clearName(int slot) {
        if (tileCodes != null) {
            tileCodes[slot][0] = -1;
        }
        Bits.saveName(tileCodes[slot], slot);
    }

    /**
     * A first byte of -1 marks an empty slot and yields null. Otherwise all 7 bytes are decoded
     * with the platform default charset.
     */
    public static String getName(int slot) {
        if (tileCodes[slot][0] == -1) {
            return null;
        }
        return new String(tileCodes[slot]);
    }

    public static String getPlayerName() {
        return getName(Bits.playerSlot);
    }

    /**
     * Copies the 180-entry template row for the picked slot, so changes to the unit's stats never
     * touch the shared table. The row's stat 0 becomes the category. A script runs only when stat
     * 24 is not -1.
     */
    public static void initUnit(Unit unit) {
        int slot = unit.pickSlot();
        unit.stats = new int[180];
        for (int r = 0; r < 180; ++r) {
            unit.stats[r] = pathTableB[slot][r];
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
     * Gold lives in prices[12] and is capped at 99999. For example, 99990 + 50 gives 99999.
     */
    public static int addGold(int amount) {
        int[] ns = prices;
        ns[12] = ns[12] + amount;
        ns[12] = ns[12] > 99999 ? 99999 : ns[12];
        return ns[12];
    }

    /**
     * Gold is floored at 0. For example, 30 - 50 gives 0, not -20.
     */
    public static int spendGold(int amount) {
        int[] ns = prices;
        ns[12] = ns[12] - amount;
        ns[12] = ns[12] < 0 ? 0 : ns[12];
        return ns[12];
    }

    public static int getGold() {
        return prices[12];
    }

    /**
     * Sets gold with no clamping and returns the previous amount.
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
     * Only the first 10 entries, one per animIds stat, are set to -1. A -1 in prices[0] tells
     * applyDefaults that no values are stored. Entries 10 and 11 are left as they are, and gold is
     * reset to 0.
     */
    public static void resetPrices() {
        for (int i = 0; i < animIds.length; i++) {
            prices[i] = -1;
        }
        prices[12] = 0;
    }

    /**
     * data[i] is written to stats[animIds[i]]. For example, data[1] goes to stat 114.
     */
    private static void setStats(Unit unit, int[] data) {
        for (int i = 0; i < animIds.length; ++i) {
            int n = animIds[i];
            int adata = data[i];
            unit.stats[n] = adata;
        }
    }

    /**
     * Uses the first source that exists: stored prices, then saved defaults, then the unit's own
     * stats. Only the last branch copies the unit's stats back into prices.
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
            // Stats 170 through 178 hold values where a negative value means nothing to add. Each
            // non-negative value adds one row to the grid.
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
     * Does the reverse of setStats, copying stats[animIds[i]] into prices[i]. While a spawn is
     * pending, the stat-23 slot is stored 256 higher.
     */
    public static void copyAttributes(Unit unit) {
        if (unit == null) return;
        for (int i = 0; i < animIds.length; i++) {
            prices[i] = unit.stats[animIds[i]];
            if (pendingSpawn && animIds[i] == 23) {
                prices[i] += 256;
            }
        }
    }
}
