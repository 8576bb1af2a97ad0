/*
 * Tests the unit AI by running whole frames from a game seeded with 5, so the rolls replay. Each
 * test moves units with StartTest.at, changes a few stats, then runs frames through
 * QuickSlotTest.frames or Device.press and checks tile distances and hp, which is attribute 29 in
 * 8.8 fixed point.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AiTest {
    Unit p, e;

    @BeforeEach
    void start() throws Exception {
        StartTest.newGame(5);
        p = Game.player;
        e = Game.enemy;
    }

    static int distance(Unit a, Unit b) {
        return Bits.distance(a.x, a.y, b.x, b.y);
    }

    @Test
    void anEnemyInRangeWalksToThePlayerAndAttacksIt() {
        // The ally goes to a far corner, so only the enemy and the player take part in the walk-up
        // and the attack.
        StartTest.at(Game.ally, 8, 1);
        StartTest.at(e, 5, 5);
        e.setAttribute(159, 1);
        QuickSlotTest.frames(120);
        assertEquals(1, distance(e, p));
        assertTrue(p.getAttribute(29) < p.getAttribute(32));
    }

    @Test
    void anEnemyUnderItsThresholdFlees() {
        StartTest.at(Game.ally, 8, 8);
        StartTest.at(p, 5, 5);
        StartTest.at(e, 6, 6);
        // The enemy starts with 768, three whole hp. One fixed strike of 256 leaves 512, which the
        // last assert expects.
        e.setAttribute(29, 768);
        p.setAttribute(159, 1);
        p.setAttribute(158, 1);
        // e.attack(p) has p strike e, as the hp checks in CombatTest show.
        e.attack(p);
        QuickSlotTest.frames(40);
        assertTrue(distance(e, p) > 1);
        assertEquals(512, e.getAttribute(29));
    }

    @Test
    void theAllyFollowsThePlayer() {
        StartTest.at(e, 8, 8);
        e.setMode2(0);
        // Each press of key index 5 steps the player once, moving it in x from 2 to 6 over four
        // presses.
        for (int i = 0; i < 4; i++) {
            Device.press(5);
        }
        QuickSlotTest.frames(10);
        assertEquals(6, p.x);
        assertTrue(distance(Game.ally, p) <= 2, "ally at " + Game.ally.x + "," + Game.ally.y);
    }

}
