import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StartTest {
    @BeforeEach
    void start() throws Exception {
        newGame(1);
    }

    // The start as main runs it, with the rolls seeded and the record store as a fresh run has it.
    static void newGame(long seed) throws Exception {
        // Old records would feed applyDefaults a save; the fixed seed makes the rolls repeat.
        RecordStore.records.clear();
        Bits.rng.setSeed(seed);
        Game.load();
        Game.buildLevel();
    }

    static void at(Unit u, int tx, int ty) {
        // The frame lets the move take effect before the test reads positions.
        u.relocate(tx, ty);
        Game.frame();
    }

    @Test
    void unitsTakeTheirTemplateAndStatScript() {
        Unit p = Game.player;
        assertEquals(0, p.getAttribute(0));
        assertEquals(2560, p.getAttribute(26));
        // the player's script: max hp 20 + 2 per level, and a new unit starts full
        assertEquals(5120 + 512, p.getAttribute(32));
        // Level 1 gives 20 + 2 = 22 hp, 5632, and the unit starts full.
        assertEquals(5120 + 512, p.getAttribute(29));
        assertEquals(2560, Game.enemy.getAttribute(29));
    }

    @Test
    void aKeyPressStepsOneTile() {
        Device.press(5);
        assertEquals(3, Game.player.x);
        assertEquals(1, Game.player.y);
        // After a step the player is back in the idle state 14.
        assertEquals(14, Game.player.kind);
    }

    @Test
    void wallsAndUnitsBlockTheStep() {
        at(Game.ally, 7, 7);
        at(Game.player, 1, 1);
        at(Game.enemy, 2, 1);
        // Key 1 steps into a wall and key 8 into the enemy: the player stays put and the enemy is
        // not pushed.
        Device.press(1);
        assertEquals(1, Game.player.x);
        assertEquals(1, Game.player.y);
        Device.press(8);
        assertEquals(1, Game.player.x);
        assertEquals(1, Game.player.y);
        assertEquals(2, Game.enemy.x);
    }
}
