/*
 * Tests combat on a game seeded with 7. The setup stops the enemy's own moves with setMode2(0),
 * parks the ally at 7,7 and puts the player at 5,5 and the enemy at 6,6, which are diagonal
 * neighbours. Strikes come from button taps or from direct attack calls, where a.attack(b) has b
 * hit a, as the hp asserts show. Hp is attribute 29 in 8.8 fixed point, so the enemy's 2560 is ten
 * whole points.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CombatTest {
    Unit p, e;

    @BeforeEach
    void start() throws Exception {
        StartTest.newGame(7);
        p = Game.player;
        e = Game.enemy;
        e.setMode2(0);
        StartTest.at(Game.ally, 7, 7);
        StartTest.at(p, 5, 5);
        StartTest.at(e, 6, 6);
    }

    // Seeds the rolls so that the first roll out of 25601 lands above (or at most) the given chance.
    static void firstRoll(boolean above, int chance) {
        // The search tries seeds 0, 1, 2 and so on, until a fresh java.util.Random's first
        // nextInt(25601) falls on the wanted side of the chance. It only matches the game's roll
        // when Bits.rng draws its first roll the same way. For example, firstRoll(true, 7680)
        // stops at the first seed whose draw exceeds 7680.
        long s = 0;
        while (new Random(s).nextInt(25601) > chance != above) {
            s++;
        }
        Bits.rng.setSeed(s);
    }

    @Test
    void theMeleeButtonStrikesTheNeighbourForTheRolledDamage() {
        p.setAttribute(159, 1);
        Device.tap(24, 296);
        // The enemy's lost hp must lie between 768 and 1280, which is three to five whole points.
        int lost = 2560 - e.getAttribute(29);
        assertTrue(lost >= 768 && lost <= 1280, "damage " + lost);
    }

    // The next cell of a walk-up is taken for a frame: the walk ends on its cell beside the foe,
    // and the strike follows from there.
    @Test
    void aBlockedWalkUpEndsBesideTheFoeAndStrikes() {
        Game.ally.setMode2(0);
        StartTest.at(p, 2, 2);
        StartTest.at(e, 2, 5);
        p.setAttribute(159, 1);
        // The touch is set by hand instead of through Device.tap, so that the ally can be moved
        // between frames before the walk settles.
        Bits.touchX = 24;
        Bits.touchY = 296;
        Bits.touchPressed = true;
        Game.frame();
        Bits.touchPressed = false;
        Game.frame();
        StartTest.at(Game.ally, 2, 4);
        StartTest.at(Game.ally, 7, 7);
        Device.settle();
        assertEquals(4, p.y);
        assertTrue(e.getAttribute(29) < 2560);
    }

    @Test
    void aShotFliesToItsTargetAndHitsIt() {
        StartTest.at(p, 3, 5);
        p.setAttribute(159, 1);
        Device.tap(120, 296);
        QuickSlotTest.frames(20);
        assertTrue(e.getAttribute(29) < 2560);
    }

    @Test
    void aKillPaysTheHelperAndLevelsItUp() {
        e.setAttribute(29, 256);
        p.setAttribute(159, 1);
        Device.tap(24, 296);
        Device.settle();
        assertEquals(8, e.kind);
        assertEquals(2 << 8, p.getAttribute(23));
        assertEquals(7680 - 2560, p.getAttribute(25));
        assertEquals(5120 + 1024, p.getAttribute(32));
    }

    @Test
    void thePlayersDeathKeeps90PercentOfTheGold() {
        // The player is at level 5 with 1000 xp, 256 hp and 500 gold. Dying leaves 450 gold and
        // 744 xp (1000 − 256), and after 60 frames the game is lost and the player is disabled.
        p.setAttribute(23, 5 << 8);
        p.setAttribute(25, 1000);
        p.setAttribute(29, 256);
        Unit.swapGold(500);
        e.setAttribute(159, 1);
        e.setAttribute(158, 1);
        p.attack(e);
        assertEquals(450, Unit.getGold());
        assertEquals(1000 - 256, p.getAttribute(25));
        assertTrue(p.isDead());
        QuickSlotTest.frames(60);
        assertTrue(Bits.lost);
        assertFalse(p.enabled);
    }

    @Test
    void aMissDealsNothing() {
        // A roll above 7680 against this stat misses. The next test uses the same roll, but with
        // 159 and 158 set the strike lands for the 256 floor.
        p.setAttribute(168, -100000);
        firstRoll(true, 7680);
        e.attack(p);
        assertEquals(2560, e.getAttribute(29));
    }

    @Test
    void aForcedHitWithFixedDamageDealsTheFloor() {
        p.setAttribute(168, -100000);
        p.setAttribute(159, 1);
        p.setAttribute(158, 1);
        firstRoll(true, 7680);
        e.attack(p);
        assertEquals(2560 - 256, e.getAttribute(29));
    }

    @Test
    void aCriticalDealsNothingUnlessTheAttackerBlocksIt() {
        p.setAttribute(159, 1);
        // nextInt(25601) never exceeds 25600, so a chance of 25600 covers every roll. The first
        // strike deals nothing, and once 160 is set on the player, damage lands.
        e.setAttribute(37, 25600);
        e.attack(p);
        assertEquals(2560, e.getAttribute(29));
        p.setAttribute(160, 1);
        e.attack(p);
        assertTrue(e.getAttribute(29) < 2560);
    }

    @Test
    void drainsHealTheAttackerUpToItsMax() {
        // Hp starts 10 below its max and mp at 0. After one strike, hp is capped at the max and mp
        // reads 100.
        p.setAttribute(159, 1);
        p.setAttribute(158, 1);
        p.setAttribute(103, 10000);
        p.setAttribute(104, 10000);
        p.setAttribute(29, p.getAttribute(32) - 10);
        p.setAttribute(33, 0);
        e.attack(p);
        assertEquals(p.getAttribute(32), p.getAttribute(29));
        assertEquals(100, p.getAttribute(33));
    }

    @Test
    void theEnemysPoisonTicksUntilItsTimeRunsOut() {
        e.setAttribute(159, 1);
        p.attack(e);
        int hp = p.getAttribute(29);
        // Over 80 frames the poison takes 768, three whole hp, and attributes 84 and 81 are back
        // at 0 afterwards.
        QuickSlotTest.frames(80);
        assertEquals(hp - 768, p.getAttribute(29));
        assertEquals(0, p.getAttribute(84));
        assertEquals(0, p.getAttribute(81));
    }

    @Test
    void aKnockBackStatusPushesTheUnitAway() {
        // 2097152 is 1 << 21. The enemy must leave 6,6 and end in state 14.
        e.addStatus(2097152);
        QuickSlotTest.frames(30);
        assertTrue(e.x != 6 || e.y != 6);
        assertEquals(14, e.kind);
    }
}
