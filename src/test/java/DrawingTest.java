/*
 * Tests drawing and animation state, reading Unit's private fields through reflection: whether a
 * frame draws a unit and with which tint, which animation ids the player's pair of animators takes
 * for each direction, and how the movement trail ring keeps and drops cells.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DrawingTest {
    Unit p;

    @BeforeEach
    void start() throws Exception {
        StartTest.newGame(5);
        p = Game.player;
        Game.enemy.setMode2(0);
    }

    /**
     * The field is looked up by name at run time, so a renamed field in Unit breaks these tests
     * when they run, not when they compile.
     */
    static Object field(Unit u, String name) throws Exception {
        Field f = Unit.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(u);
    }

    @Test
    void theFrameDrawsAShownUnitAtItsTileWithItsTint() {
        p.sprite.drawn = null;
        // With status bit 0x40000 cleared, the frame leaves drawn at null; setting the bit makes
        // the unit drawn.
        p.statusFlags &= ~0x40000;
        Game.frame();
        assertNull(p.sprite.drawn);
        p.statusFlags |= 0x40000;
        p.customPalette = new short[]{7, 8, 9, 10};
        Game.frame();
        // The expected drawn array is tile 2,2, the animation id, 0, and the custom palette's
        // first entry 7. Without a custom palette, the tint comes from palette[0].
        assertArrayEquals(new int[]{2, 2, p.sprite.animId, 0, 7}, p.sprite.drawn);
        p.customPalette = null;
        p.palette[0] = 3;
        Game.frame();
        assertEquals(3, p.sprite.drawn[4]);
    }

    @Test
    void thePlayersAnimationPairFollowsItsDirection() throws Exception {
        Animator[] pair = (Animator[]) field(p, "animators");
        Device.press(3);
        assertEquals(0, pair[0].animId);
        assertEquals(1, pair[1].animId);
        Device.press(5);
        assertEquals(4, pair[0].animId);
        Device.press(1);
        assertEquals(10, pair[0].animId);
        assertEquals(11, pair[1].animId);
        assertEquals(2, ((Animator[]) field(Game.enemy, "animators"))[0].animId);
    }

    @Test
    void theTrailKeepsElevenCellsAndDropsFadedOnes() throws Exception {
        Device.press(5);
        assertEquals(1, (int) field(p, "trailEnd") - (int) field(p, "trailStart"));
        for (int i = 0; i < 13; i++) {
            p.moveTo(2 + i % 2, 2);
        }
        // The ring has 12 slots, so floorMod turns the wrapped difference into a count, which tops
        // out at 11 after 13 alternating moves. Start equal to end is the empty ring, which the
        // last assert expects once 30 frames let the cells fade.
        int count = Math.floorMod((int) field(p, "trailEnd") - (int) field(p, "trailStart"), 12);
        assertEquals(11, count);
        QuickSlotTest.frames(30);
        assertEquals(field(p, "trailStart"), field(p, "trailEnd"));
    }
}
