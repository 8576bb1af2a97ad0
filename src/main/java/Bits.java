import java.util.Arrays;
import java.util.Random;

/**
 * The game's static state and helpers that Unit calls: data readers, random numbers, the tile
 * map and its isometric geometry, path search, the entity registry and the device's input.
 * Sound, camera, HUD, items and saves are plain stand-ins that keep what they were last asked.
 */
public final class Bits {

    // ---- binary readers: big-endian, like DataInputStream ----

    static int readInt(byte[] b, int off) {
        // The first byte needs no mask, since <<24 pushes its sign bits out of the int.
        return b[off] << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
    }

    static short readShort(byte[] b, int off) {
        return (short) ((b[off] & 0xff) << 8 | b[off + 1] & 0xff);
    }

    /** Fills dst row by row and returns the offset just past the table, where the next count is. */
    static int readIntTable(byte[] b, int off, int[][] dst, int rows, int cols) {
        // Reads rows * cols * 4 bytes: 2 rows of 3 from offset 0 return 24.
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++, off += 4) {
                dst[r][c] = readInt(b, off);
            }
        }
        return off;
    }

    // ---- maths and random ----

    /** The one source of randomness for combat rolls, so a test can seed it. */
    static final Random rng = new Random();

    /** Inclusive ring: hi + 1 comes back to lo and lo - 1 to hi. */
    static int wrap(int v, int lo, int hi) {
        // floorMod keeps negative inputs in range: with lo 0 and hi 7, 8 gives 0 and -1 gives 7.
        return lo + Math.floorMod(v - lo, hi - lo + 1);
    }

    static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /** 0..n-1; an empty range (n <= 0) gives 0 rather than throwing mid-combat. */
    static int random(int n) {
        return n > 0 ? rng.nextInt(n) : 0;
    }

    // Curve k of the game's value curves; with no curve data a value passes as it is.
    static int scale(int v, int k) { return v; }

    /** Chebyshev distance, so the eight neighbours of a tile are all at distance 1. */
    static int distance(int x1, int y1, int x2, int y2) {
        return Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2));
    }

    static int rotateDir(int dirField, int facing) { return facing; }

    /** Element ids that zone 6 picks from at random; none until data provides them. */
    static int[] elements;

    static int countOf(int[] list) {
        return list == null ? 0 : list.length;
    }

    static int pickRandom(int[] list, int count, int k) {
        // -1 when the list is empty.
        return count > 0 ? list[random(count)] : -1;
    }

    // ---- isometric geometry: tile (tx,ty) has its top vertex at (ORIGIN_X + (tx-ty)*32, (tx+ty)*16) ----

    /** Path nodes hold a tile in a byte, so a map is at most 256 tiles high; its tiles all have x >= 0. */
    static final int ORIGIN_X = 255 * 32;

    /** Tile steps per direction Up, Down, Left, Right, UpLeft, UpRight, DownLeft, DownRight. */
    static final int[] dirOffsets = {-1, -1, 1, 1, -1, 1, 1, -1, -1, 0, 0, -1, 0, 1, 1, 0};

    static int toPixelX(int tx, int ty) {
        return ORIGIN_X + (tx - ty) * 32;
    }

    static int toPixelY(int tx, int ty) {
        return (tx + ty) * 16;
    }

    // A diamond's centre is its foot point (top + 16); rounding to the nearest centre keeps every
    // point inside a diamond on its tile.
    static int toTileX(int px, int py) {
        // For the centre of tile (3,1), px - ORIGIN_X + 2py is 64 + 160 = 224, so floorDiv gives
        // 3. Centres land mid-interval.
        return Math.floorDiv(px - ORIGIN_X + 2 * py, 64);
    }

    static int toTileY(int px, int py) {
        // For the same point, 2py - (px - ORIGIN_X) is 160 - 64 = 96, giving 1.
        return Math.floorDiv(2 * py - px + ORIGIN_X, 64);
    }


    // Path nodes pack a tile into a short: x in the high byte, y in the low one.
    static int nodeX(int n) {
        // Node 0x0305 is tile (3,5); both coordinates must fit 0..255.
        return n >> 8 & 0xff;
    }

    static int nodeY(int n) {
        return n & 0xff;
    }

    // ---- the map ----

    /** Row-major tile values: bits 0-1 terrain (0, 2 walkable, 1 wall), bits 2-7 occupant mark. */
    static int[] map;
    static int mapWidth, mapHeight;
    /** Optional per-tile data, same layout as map; null or off the map reads as -1. */
    static int[] bins, slots, triggers;
    /** Map slots the player has stepped on and trigger flags raised, by id. */
    static final int[] slotMarks = new int[256], triggerFlags = new int[256];

    static boolean inBounds(int tx, int ty) {
        return map != null && tx >= 0 && ty >= 0 && tx < mapWidth && ty < mapHeight;
    }

    /** Off the map reads as a wall, so nothing walks or paths out of it. */
    static int tileAt(int tx, int ty) {
        return inBounds(tx, ty) ? map[ty * mapWidth + tx] : 1;
    }


    static void setTile(int tx, int ty, int v) {
        if (inBounds(tx, ty)) {
            map[ty * mapWidth + tx] = v;
        }
    }

    static void setTileFlag(int a, int b, int c) { }

    static boolean isWalkable(int tx, int ty) {
        // Mask 5 is bits 0 and 2, so terrain 0 and 2 pass while 1 and 3 do not.
        return (1 << (tileAt(tx, ty) & 3) & 5) != 0;
    }

    static boolean isOpen(int tx, int ty) { return isWalkable(tx, ty); }

    private static int dataAt(int[] a, int tx, int ty) {
        return a != null && inBounds(tx, ty) ? a[ty * mapWidth + tx] : -1;
    }

    static int binAt(int tx, int ty) { return dataAt(bins, tx, ty); }
    static int slotAt(int tx, int ty) { return dataAt(slots, tx, ty); }
    static int triggerAt(int tx, int ty) { return dataAt(triggers, tx, ty); }
    static void setSlot(int s, int v) { slotMarks[s] = v; }
    static void setTrigger(int f, int v) { triggerFlags[f] = v; }

    private static boolean passable(int tx, int ty) {
        // Also needs bits 2-7 clear, so a tile holding any occupant mark is not passable.
        return isWalkable(tx, ty) && (tileAt(tx, ty) & 0xfc) == 0;
    }

    /** How many of the steps in direction dir stay on free, walkable tiles. */
    static int reachableDistance(int tx, int ty, int dir, int steps) {
        int n = 0, dx = dirOffsets[dir << 1], dy = dirOffsets[(dir << 1) + 1];
        // Counting stops at the first blocked step; tiles beyond it are not checked.
        while (n < steps && passable(tx + dx * (n + 1), ty + dy * (n + 1))) {
            n++;
        }
        return n;
    }

    // ---- path search ----

    /** Came-from links of the last search, by window cell; non-null once a search has run. */
    static int[] pathGrid;
    /** The last search's path, goal first and start last; non-null so that callers search at all. */
    static PathResult pathfinder = new PathResult(0, new short[0]);

    /**
     * Breadth-first search over free walkable tiles inside the window, eight ways. Any shortest
     * path will do, so the facing is not needed. Occupied tiles block, which is why callers clear
     * their own mark on the goal first.
     */
    static void findPath(int fx, int fy, int facing, int tx, int ty, int wx, int wy, int ww, int wh) {
        // Reset before any early return, so a failed search leaves an empty path of length 0.
        pathfinder = new PathResult(0, new short[0]);
        int[] prev = pathGrid = new int[ww * wh];
        int[] queue = new int[ww * wh];
        Arrays.fill(prev, -1);
        // A start outside the window gives no path. So does a goal outside it, since the goal is
        // never reached.
        if (fx < wx || fy < wy || fx >= wx + ww || fy >= wy + wh) {
            return;
        }
        int head = 0, tail = 0, start = (fy - wy) * ww + fx - wx;
        // The start links to itself; this marks it visited and ends the walk back.
        prev[start] = start;
        queue[tail++] = start;
        while (head < tail) {
            int c = queue[head++], cx = wx + c % ww, cy = wy + c / ww;
            if (cx == tx && cy == ty) {
                int len = 1;
                // Counts cells from the goal back to the start, both included.
                for (int i = c; i != start; i = prev[i]) {
                    len++;
                }
                // Walking back from the goal fills the array back to front, as callers expect.
                short[] steps = new short[len];
                for (int i = c, k = 0; k < len; i = prev[i], k++) {
                    // Packed as nodeX and nodeY read it, so window tiles must lie in 0..255.
                    steps[k] = (short) ((wx + i % ww) << 8 | (wy + i / ww));
                }
                pathfinder = new PathResult(len, steps);
                return;
            }
            for (int d = 0; d < 16; d += 2) {
                int nx = cx + dirOffsets[d], ny = cy + dirOffsets[d + 1], n = (ny - wy) * ww + nx - wx;
                // The bounds test must come before prev[n], or n can fall outside the grid. The
                // start tile is never tested, so its own mark does not block it.
                if (nx >= wx && ny >= wy && nx < wx + ww && ny < wy + wh && prev[n] < 0 && passable(nx, ny)) {
                    prev[n] = c;
                    // Each cell is queued at most once, so a queue of ww * wh cells is enough.
                    queue[tail++] = n;
                }
            }
        }
    }

    static void registerPath(short[] p) { }

    // ---- entities and the units with a role ----

    static Entity[] entities = new Entity[64];
    static int entityCount;
    static Unit player, leader, enemy;
    /**
     * The follower that keeps its path and relocates beside its leader when it stands idle (the
     * start's ally), and the centre of game mode 1's distance check; the player when none is set.
     */
    static Unit activeUnit;
    static Unit neutralUnit, allyUnit;

    static Entity findEntity(int id, boolean any) {
        for (int i = 0; i < entityCount; i++) {
            // The first entity with the id wins.
            if (entities[i].id == id) {
                return entities[i];
            }
        }
        return null;
    }

    static Unit getActiveUnit() {
        return activeUnit != null ? activeUnit : player;
    }

    static Unit neutral() { return neutralUnit; }
    static Unit ally() { return allyUnit; }
    // The player's side collects kill rewards; callers allow null.
    static Unit findHelper() { return player; }
    static Entity primaryTarget() { return null; }
    static Entity secondaryTarget() { return null; }
    // Lingering effects come from the world, which resolveHit treats as the neutral attacker.
    static Unit damageSource() { return neutral(); }

    // ---- rule flags and flow ----

    static int gameFlags, gameMode, debugFlags, inputFlags;
    static boolean scripted, keepMoveTarget, resultFlag, lost;
    static final boolean[] switches = new boolean[32], shownFlags = new boolean[8];
    /** World step counter that the death of the player advances to 10. */
    static int step;

    static int currentStep() { return step; }
    static void playerLost() { lost = true; }
    static void setCountdown(int ms) { }
    static void addCounter(int id, int v) { }
    static void triggerEvent(int a, int b, int c) { }
    static void triggerEvent(int id, int v) { }
    static boolean isNotable(int type) { return false; }
    static void triggerEffect(int k) { }
    static void emit(int a, int b, int v, int d) { }

    // ---- items, equipment, modifiers ----

    /** The player's ten equipment slots, -1 empty (slot 2 the weapon hand); null: no equipment. */
    static short[] equippedItems;
    /** Per item id: [0] kind bits (1 usable weapon, 2 equippable, 4 consumable), [8] restore base, [9] floor. */
    static int[][] items;
    /** Modifier groups by item id, each a list of entries; an entry is {type, value} pairs. */
    static int[][] modifierData = {}, modifierEntries = {};
    /** Bonuses the player has earned, by stat. */
    static final int[] playerBonuses = new int[180];
    static Unit lastUpdated;
    /** Inventories by id, each a list of {item id, count}; the HUD's selection is an index into it. */
    static int[][][] inventories = {{}};
    static int inventoryId, selected = -1;
    /** Per skill id: the action state it enters. */
    static int[] skills = {};

    static int findItemSlot(int item) {
        for (int s = 0; equippedItems != null && s < equippedItems.length; s++) {
            if (equippedItems[s] == item) {
                return s;
            }
        }
        return -1;
    }
    /**
     * The slot must hold an item; an empty slot's -1 indexes out of items.
     */
    static int itemValue(int slot, int field) { return items[equippedItems[slot]][field]; }
    // kind bit 8: the item is broken and does nothing
    static boolean itemBlocked(int item) { return (items[item][0] & 8) != 0; }
    static int playerBonus(int stat) { return playerBonuses[stat]; }
    // v weighted by a/256, plus b
    static int mixValue(int v, int a, int b) { return (v * a >> 8) + b; }
    // The hp and mp modifiers of what is worn go on top of the stats the script just set.
    static void applyEquipment(Unit u, short[] eq) {
        for (int s = 0; eq != null && s < eq.length; s++) {
            if (eq[s] >= 0) {
                u.applyModifiers(eq[s], true);
            }
        }
    }
    static void updateUnit(Unit u) { lastUpdated = u; }
    static void applyUnit(Unit u) { lastUpdated = u; }
    static int groupCount(int[][] data, int g) { return g < data.length ? data[g].length : 0; }
    static int groupEntry(int[][] data, int g, int i) { return data[g][i]; }
    /**
     * Entries are {type, value} pairs, so an entry of 6 ints counts 3.
     */
    static int entryCount(int ptr) { return modifierEntries[ptr].length / 2; }
    static int entryField(int ptr, int j, int f) { return modifierEntries[ptr][j * 2 + f]; }
    static int selectedItem() { return selected; }
    static int inventoryItem(int inv, int idx, int k) { return inventories[inv][idx][k]; }
    static int itemStat(int item, int k) { return items[item][k]; }
    // One of the stack is used up; an empty stack leaves the inventory and the selection.
    static void removeItem(int inv, int idx, int n) {
        int[][] list = inventories[inv];
        if (--list[idx][1] <= 0) {
            // copyOf keeps the first length - 1 entries, then the tail after idx shifts left over
            // it. For length 4 and idx 1, entries 2..3 move to 1..2.
            inventories[inv] = Arrays.copyOf(list, list.length - 1);
            System.arraycopy(list, idx + 1, inventories[inv], idx, list.length - idx - 1);
            // The selection is cleared because its index now points at a different stack.
            selected = -1;
        }
    }
    static void updateInventory() { }
    static boolean isSlotEmpty(int slot) { return equippedItems == null || equippedItems[slot] < 0; }
    static int itemAt(int slot) { return equippedItems[slot]; }
    static boolean isUsable(int item) { return (items[item][0] & 1) != 0; }
    static boolean isEquippable(int item) { return (items[item][0] & 2) != 0; }
    static boolean isConsumable(int item) { return (items[item][0] & 4) != 0; }
    static boolean isSpecialSlot(int slot) { return false; }
    static int lookupSkill(int skill) { return skill >= 0 && skill < skills.length ? skills[skill] : -1; }
    static int getSetting(int k) { return 0; }

    // ---- saves and the start kit ----

    static int playerSlot;
    static final short[] scratchRow = new short[26];
    /** The inventory grid's tables: rows, their labels, and single cells by table and column. */
    static final Grid grid = new Grid();
    static int[] loadedSave;
    static String[] labels = {};

    static final class Grid {
        final java.util.List<short[]> rows = new java.util.ArrayList<>();
        final java.util.List<String> texts = new java.util.ArrayList<>();
        final int[][] cells = new int[4][32];
    }

    // A save is the ten stored stats of a profile slot, big-endian ints, in the record store.
    static boolean hasSave() { return RecordStore.get("save" + playerSlot) != null; }
    static int saveSlot() { return playerSlot; }
    static void loadDefaults(int slot) {
        byte[] r = RecordStore.get("save" + slot);
        // Expects a record for the slot; trailing bytes short of a whole int are ignored.
        loadedSave = new int[r.length / 4];
        for (int i = 0; i < loadedSave.length; i++) {
            loadedSave[i] = readInt(r, i * 4);
        }
    }
    /**
     * The loaded save must hold at least ten ints.
     */
    static void backupPrices(int[] p) { System.arraycopy(loadedSave, 0, p, 0, 10); }
    static void saveName(byte[] name, int slot) { RecordStore.put("name" + slot, name); }
    static void addText(int row, String text) { grid.texts.set(row, text); }
    static String label(int id) { return id < labels.length ? labels[id] : ""; }
    static int addRow(Grid grid, int table, short[] row, int width) {
        // Copied to width, so a longer row is cut and a shorter one padded with zeros. A blank
        // text is added alongside, keeping texts indexed like rows for addText.
        grid.rows.add(Arrays.copyOf(row, width));
        grid.texts.add("");
        return grid.rows.size() - 1;
    }
    static void setCell(Grid grid, int table, int col, int v) { grid.cells[table][col] = v; }

    /** Loads the four name slots from the record store; a slot with no record is empty (-1). */
    static void clearAll(byte[][] names) {
        for (int i = 0; i < names.length; i++) {
            byte[] r = RecordStore.get("name" + i);
            // Zeroed first, so a record shorter than the slot leaves zeros after it.
            Arrays.fill(names[i], (byte) 0);
            if (r == null) {
                names[i][0] = -1;
            } else {
                System.arraycopy(r, 0, names[i], 0, Math.min(r.length, names[i].length));
            }
        }
    }

    static void clearRow(short[] row) {
        Arrays.fill(row, (short) 0);
    }

    // ---- data tables and lookups ----

    // One lookup transaction maps a key to a template row; with no table the key is the row.
    private static int hashKey = -1, hashValue = -1;

    static void beginHash() { hashKey = -1; }
    static void putHash(int key, int v) { hashKey = key; hashValue = v; }
    static void endHash() { }
    /**
     * Only the last key put is remembered; any other key reads -1.
     */
    static int readHash(int key) { return key == hashKey ? hashValue : -1; }
    static int tableValue(int spec, int col) { return 0; }
    static short[] tableRow(int r) { return new short[8]; }
    // A divisor for motion, so never 0.
    static int frameDelay(int frames, int frameId) { return Math.max(frames, 1); }
    static int effectId(int id) { return id; }
    static int loadResource(int id) { return id; }
    // Every sheet is the blank placeholder: no pixels, animations of a fixed frame count.
    static FrameSet getAsset(int id) { return new FrameSet(Animator.FRAMES); }
    /** Effect groups by row: each effect {animation, x, y, key}; key is what findNext matches. */
    static int[][][] effectGroups = {};
    static int count(int row) { return effectGroups[row].length; }
    static int findNext(int row, int from, int to, int k, int range) {
        // Both bounds inclusive; -1 when no effect in the range has that key.
        for (int j = from; j <= to; j++) {
            if (effectGroups[row][j][k] == range) {
                return j;
            }
        }
        return -1;
    }

    static int[] selection = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1}, savedSelection;
    /** Ids of the catalogue's entries; an entry shows in the HUD list slot of the same index. */
    static int[] catalog = {};
    static int panels, cursors;

    static int lookupEntry(int[] catalog, int id, int k) {
        for (int i = 0; i < catalog.length; i++) {
            if (catalog[i] == id) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Entries 0..77 map to the slot of the same number; any other entry gives -1.
     */
    static int findSlot(int entry, int k) { return entry < 78 ? entry : -1; }

    // ---- effects, sound, camera, UI ----

    static int lastSound = -1, lastMessage = -1;
    static int focusTileX, focusTileY, focusOffsetX, focusOffsetY;
    static final Font[] fonts = {new Font(12, 2), new Font(12, 2)};

    // One factory under several shapes: each makes an effect at x,y that plays its frames once and
    // goes, unless the caller gives it a target to fly to.
    private static Effect effect(int anim, int x, int y) {
        Effect e = new Effect();
        e.x = x;
        e.y = y;
        e.play(anim, false);
        e.start();
        return e;
    }

    static Effect createAnimator(int id, int x, int y, int flags, Animator parent) {
        // With a parent, x and y are offsets from it, and the parent's previous child link is
        // replaced.
        Effect e = effect(id, parent == null ? x : parent.x + x, parent == null ? y : parent.y + y);
        if (parent != null) {
            parent.child = e;
        }
        return e;
    }
    static Effect createAnimator(int id, int x, int y, boolean b, int flags, Animator parent) {
        return effect(id, x, y);
    }
    static Effect createAnimator(int id, int a, int b, int c, int x, int y) {
        return effect(id, x, y);
    }
    static Effect createAnimator(int id, int v, int style, int a, int b, int x, int y) {
        return effect(id, x, y);
    }
    static Effect createAnimator(int id, int a, int anim, int x, int y, int layer, int b, int n, boolean c) {
        return effect(anim, x, y);
    }
    static Effect createAnimator(int id, int a, int anim, int x, int y, int layer, int b, int n, boolean c,
            int flags) {
        return effect(anim, x, y);
    }
    static Effect createAnimator(int id, int a, int anim, int x, int y, int layer, int b, int n, boolean c,
            int flags, Animator parent) {
        return effect(anim, x, y);
    }

    // A group's effect runs until its unit goes.
    static Animator findEffect(int group, int idx, int x, int y, boolean b, Animator parent) {
        int[] fx = effectGroups[group][idx];
        Effect e = effect(fx[0], x + fx[1], y + fx[2]);
        // Looping, so it plays until it is stopped rather than ending after one pass.
        e.looping = true;
        return e;
    }
    static void spawnParticle(int id, int px, int py) { effect(id, px, py); }
    static void placeAt(int kind, int px, int py, boolean b) { }
    static void playSound(int id) { lastSound = id; }
    static void playSound(int a, int b, int id) { lastSound = id; }
    static void playSoundAt(int id, int px, int py) { lastSound = id; }
    static void drawValueText(int textId, int v, int style, int px, int py) { }
    static void showMessage(int id) { lastMessage = id; }
    static void focusOn(int px, int py) { }
    static void centerView() { }
    static void refreshView() { }
    static void applyFlags(int f, boolean on) { }
    static void repaint() { }
    static void refreshPanel(int p) { panels |= 1 << p; }
    static void refreshCursor(int c) { cursors |= 1 << c; }

    // ---- input, set by the device ----

    /** Keypad cell 0..8 row by row (4 the centre); -1 when no key is down. */
    static int directionKey = -1;
    static boolean touchPressed, touchDragged, touchReleased;
    static int touchX, touchY;
    // Buttons along the bottom of a 240x320 screen; the centre button is placed by its centre.
    static int centerButtonX = 120, centerButtonY = 296, centerButtonSize = 40;
    /**
     * The other buttons are placed by their top-left corner: the second spans 196..235, inside the
     * 240-pixel width.
     */
    static int firstButtonX = 4, firstButtonY = 276, firstButtonSize = 40;
    static int secondButtonX = 196, secondButtonY = 276, secondButtonSize = 40;
    static int thirdButtonX = 52, thirdButtonY = 276, thirdButtonSize = 40;

    static int getDirectionKey() {
        return directionKey;
    }

    static int hitTest(int x, int y, int w, int h) {
        boolean touched = touchPressed || touchDragged || touchReleased;
        // Any touch phase counts. The rectangle includes x and y but excludes x + w and y + h.
        return touched && touchX >= x && touchY >= y && touchX < x + w && touchY < y + h ? 1 : 0;
    }
}
