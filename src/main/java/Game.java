import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The start: loads the game data, builds a small level with the player, an enemy and an ally,
 * and runs the frame loop on the input of the device.
 */
public final class Game {
    /**
     * frame() sets Gfx.elapsed to this every frame, so the game clock moves a fixed 40 ms per
     * frame and 25 frames make one game second, however fast the frames really run.
     */
    static final int FRAME_MS = 40;
    // '#' is a wall; rows are tile y, columns tile x
    static final String[] LEVEL = {
        "##########",
        "#........#",
        "#........#",
        "#...#....#",
        "#...#....#",
        "#........#",
        "#........#",
        "#........#",
        "#........#",
        "##########",
    };
    static Unit player, enemy, ally;

    static byte[] read(String name) throws IOException {
        // getResourceAsStream gives null for a missing resource, so a missing file ends in a
        // NullPointerException here, not an IOException.
        try (InputStream in = Game.class.getResourceAsStream("/" + name)) {
            return in.readAllBytes();
        }
    }

    /**
     * main and StartTest.newGame both run this before buildLevel places any unit.
     */
    static void load() throws IOException {
        Unit.loadUnitTables(read("units.bin"));
        Unit.loadAnimTables(read("anims.bin"));
        Unit.loadTables(read("states.bin"));
        Unit.loadLookup(read("lookup.bin"));
    }

    // A level record holds the template row and the team.
    static Unit place(int template, int team, int id, int tx, int ty) {
        Unit u = new Unit();
        // The tests add the same 16 to toPixelY when they give walkTo a tile as a target.
        u.load(new short[]{(short) template, (short) team}, id, Bits.toPixelX(tx, ty), Bits.toPixelY(tx, ty) + 16);
        u.spawn();
        return u;
    }

    // A new game: stored stats and the spell queue start empty.
    static void buildLevel() {
        Bits.mapWidth = LEVEL[0].length();
        Bits.mapHeight = LEVEL.length;
        // Cell (x, y) is index y * width + x, 1 for a wall and 0 for floor; tile (4, 3) is index
        // 34, a wall.
        Bits.map = new int[Bits.mapWidth * Bits.mapHeight];
        for (int y = 0; y < Bits.mapHeight; y++) {
            for (int x = 0; x < Bits.mapWidth; x++) {
                Bits.map[y * Bits.mapWidth + x] = LEVEL[y].charAt(x) == '#' ? 1 : 0;
            }
        }
        // The tests run buildLevel once per test, so the entity count, lost flag and live
        // animators go back to zero before the new units are placed.
        Bits.entityCount = 0;
        Bits.lost = false;
        Animator.live.clear();
        Unit.resetPrices();
        Unit.resetQueue();
        Unit.initSavedStates();
        // the player holds a sword (item 0) in the weapon hand and carries a potion (item 1),
        // selected; its skill 0 is the shot (state 31)
        Bits.items = new int[][]{{1, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {4, 0, 0, 0, 0, 0, 0, 0, 64, 1280}};
        // Slot 2 holds item 0, the sword; the tests unequip it by writing -1 there.
        Bits.equippedItems = new short[]{-1, -1, 0, -1, -1, -1, -1, -1, -1, -1};
        Bits.inventories = new int[][][]{{{1, 1}}};
        Bits.selected = 0;
        Bits.skills = new int[]{31};
        // the sword's modifiers: +1 hp to the damage roll (type 1); the catalogue lists both items
        Bits.modifierData = new int[][]{{0}};
        Bits.modifierEntries = new int[][]{{1, 256}};
        Bits.labels = new String[]{"sword", "potion"};
        Bits.catalog = new int[]{0, 1};
        // effect group 0, the enemy's aura (its template's row 12): one effect, key 0
        Bits.effectGroups = new int[][][]{{{91, 0, -20, 0}}};
        // the world's own unit, off the map: lingering damage is dealt in its name
        Bits.neutralUnit = new Unit();
        // This unit is loaded but, unlike the placed units, never spawned.
        Bits.neutralUnit.load(new short[]{1, -1}, 4, 0, 0);
        player = place(0, 0, 1, 2, 2);
        enemy = place(1, 1, 2, 6, 6);
        ally = place(2, 0, 3, 2, 4);
        // These must follow the place calls, which create the units they point at.
        Bits.leader = player;
        Bits.enemy = enemy;
        Bits.allyUnit = ally;
        // the enemy keeps watch; the ally is the unit the player escorts
        enemy.setMode2(2);
        Bits.activeUnit = ally;
        // One frame runs at once, so the level is advanced and drawn before any input.
        frame();
    }

    static void frame() {
        Gfx.elapsed = FRAME_MS;
        Gfx.frameCount++;
        Bits.step = 0;
        Entity.advanceWorld();
        for (int i = 0; i < Bits.entityCount; i++) {
            // Disabled entities stay in the list but are not drawn.
            if (Bits.entities[i].enabled && Bits.entities[i] instanceof Drawable d) {
                d.drawFrame();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        load();
        buildLevel();
        // Returns when the input ends or a "quit" line is read.
        Device.run(new BufferedReader(new InputStreamReader(System.in)), System.out);
    }
}
