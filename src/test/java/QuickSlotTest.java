/*
 * Tests the quick-slot buttons on a game seeded with 3 by tapping the bottom row at y 296: x 72 is
 * the item button and x 216 the spell button in layout 2. The setup keeps the enemy still, puts
 * the player at 4,5 and the enemy at 6,6, and sets stat 159 on the player. frames is also used by
 * the other test classes to run the game loop.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class QuickSlotTest {
    Unit p, e;

    @BeforeEach
    void start() throws Exception {
        StartTest.newGame(3);
        p = Game.player;
        e = Game.enemy;
        e.setMode2(0);
        StartTest.at(Game.ally, 7, 1);
        StartTest.at(p, 4, 5);
        StartTest.at(e, 6, 6);
        p.setAttribute(159, 1);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Game.frame();
        }
    }

    @Test
    void aSpellCostsManaAndHurtsTheEnemy() {
        Device.tap(216, 296);
        frames(20);
        // The spell costs 1280 mp, five whole points, out of 2560.
        assertEquals(2560 - 1280, p.getAttribute(33));
        assertTrue(e.getAttribute(29) < 2560);
        assertEquals(1, Unit.getTableValue(0, 1));
    }

    @Test
    void anItemRestoresHealthAndIsUsedUp() {
        p.setAttribute(29, 2560);
        Device.tap(72, 296);
        // The potion restores 1408, 5.5 points, and uses up the only inventory entry, so nothing
        // is left selected.
        assertEquals(2560 + 1408, p.getAttribute(29));
        assertEquals(-1, Bits.selectedItem());
        assertEquals(0, Bits.inventories[0].length);
    }

    @Test
    void aSpellThatIsNotReadyDoesNothing() {
        Unit.setFlagValue(0, 1, 2);
        Device.tap(216, 296);
        frames(20);
        assertEquals(2560, p.getAttribute(33));
        assertEquals(2560, e.getAttribute(29));
    }

    @Test
    void aSpellTheUnitCannotPayForIsUsedUpAllTheSame() {
        p.setAttribute(33, 0);
        Device.tap(216, 296);
        frames(20);
        assertEquals(2560, e.getAttribute(29));
        assertEquals(2, Unit.getTableValue(0, 1));
    }

    @Test
    void inButtonLayoutOneTheSecondButtonUsesTheItem() {
        p.setAttribute(29, 2560);
        // defaultMode is static, so it is put back to 2 right after the tap for the tests that
        // follow.
        Unit.defaultMode = 1;
        Device.tap(216, 296);
        Unit.defaultMode = 2;
        assertEquals(2560 + 1408, p.getAttribute(29));
    }

    @Test
    void anItemDoesNothingWhenHealthAndManaAreFull() {
        Device.tap(72, 296);
        // With hp and mp both full, the potion is not used, and its count stays at 1.
        assertEquals(0, Bits.selectedItem());
        assertEquals(1, Bits.inventories[0][0][1]);
    }

    @Test
    void theAreaSpellStrikesNoMoreUnitsThanItsCap() {
        // A second enemy stands at 5,6. The XOR holds only when exactly one of the two keeps full
        // hp; resetQueue clears the first cast before the second.
        Unit second = Game.place(1, 1, 5, 5, 6);
        p.setAttribute(149, 1);
        Device.tap(216, 296);
        assertTrue(e.getAttribute(29) == 2560 ^ second.getAttribute(29) == 2560);
        Unit.resetQueue();
        p.setAttribute(152, 2);
        Device.tap(216, 296);
        assertTrue(e.getAttribute(29) < 2560 && second.getAttribute(29) < 2560);
    }
}
