/*
 * Tests the calls the game makes into Unit: scripted walks and queued inputs, saved modes, flag
 * masks, the stat script with equipment and modifiers, gold limits, defaults taken from stored
 * stats or a save record, name slots in the record store, the HUD selection and the slot queries.
 * Each test starts from seed 5 with the enemy idle at 8,8. The AfterEach hook resets the static
 * scripted flag, the player slot and the first selection, since these statics would otherwise
 * carry into the next test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GameCallsTest {
    Unit p, e;

    @BeforeEach
    void start() throws Exception {
        StartTest.newGame(5);
        p = Game.player;
        e = Game.enemy;
        e.setMode2(0);
        StartTest.at(e, 8, 8);
    }

    @AfterEach
    void end() {
        Bits.scripted = false;
        Bits.playerSlot = 0;
        Bits.selection[0] = -1;
    }

    /**
     * Stopping after 300 frames turns a condition that never clears into a failed assert rather
     * than a hang.
     */
    static void framesWhile(java.util.function.BooleanSupplier c) {
        for (int i = 0; i < 300 && c.getAsBoolean(); i++) {
            Game.frame();
        }
    }

    @Test
    void aScriptedWalkReachesItsPointAndLeavesTheActiveList() {
        p.setMode(2, true);
        // walkTo takes pixel coordinates, built from tile 6,3 with the same +16 y offset that
        // Game.place uses.
        p.walkTo(Bits.toPixelX(6, 3), Bits.toPixelY(6, 3) + 16);
        assertTrue(Unit.hasActive());
        framesWhile(Unit::hasActive);
        assertEquals(6, p.x);
        assertEquals(3, p.y);
    }

    @Test
    void queuedInputsReplayOneAfterTheOther() {
        p.setMode(2, true);
        p.pushHistory(16);
        p.pushHistory(16);
        // The loop runs while a unit is active or the player has not yet returned to state 14. The
        // two queued 16 inputs take the player from x 2 to x 4.
        framesWhile(() -> Unit.hasActive() || p.kind != 14);
        assertEquals(4, p.x);
        assertEquals(2, p.y);
    }

    @Test
    void savedModesComeBack() {
        // After the save, the enemy's mode is 2. Restoring gives back the modes from buildLevel:
        // 1, 3 and 4.
        Unit.saveAllModes(2);
        assertEquals(2, e.mode);
        Unit.restoreAllModes();
        assertEquals(1, p.mode);
        assertEquals(3, e.mode);
        assertEquals(4, Game.ally.mode);
    }

    @Test
    void extraFlagsMaskAUnitsInput() {
        // Unit id 1 is the player, as Game.place gives it. While flag 4 is set, the press leaves
        // it at x 2; once the flag is removed, the press steps it to x 3.
        Unit.addFlagTo(1, 4);
        Device.press(5);
        assertEquals(2, p.x);
        Unit.removeFlagFrom(1, 4);
        Device.press(5);
        assertEquals(3, p.x);
    }

    @Test
    void scriptedPlayPlacesASelectedUnitAtItsTarget() {
        Bits.scripted = true;
        // In scripted play, a selected unit lands on its target within one frame, and nothing
        // stays on the active list.
        p.walkTo(Bits.toPixelX(2, 6), Bits.toPixelY(2, 6) + 16);
        p.setSelected(true);
        Game.frame();
        assertEquals(2, p.x);
        assertEquals(6, p.y);
        assertFalse(Unit.hasActive());
    }

    @Test
    void theEquipmentAddsToTheDamageRollThroughTheStatScript() {
        // Damage stat 55 is 512 plus the sword's modifier entry {1, 256}. Emptying weapon slot 2
        // and rerunning the script leaves 512.
        assertEquals(512 + 256, p.getAttribute(55));
        Bits.equippedItems[2] = -1;
        p.runPendingScript();
        assertEquals(512, p.getAttribute(55));
    }

    @Test
    void modifiersApplyAndUndoWithAFloor() {
        // Entries are pairs of type and amount. Type 5 adds 512 to hp, taking 1000 to 1512. Type 6
        // would take mp from 600 to 88, but a floor holds it at 256. Undoing gives back 1000 hp.
        Bits.modifierEntries = new int[][]{{5, 512, 6, -512}};
        p.setAttribute(29, 1000);
        p.setAttribute(33, 600);
        p.applyModifiers(0, true);
        assertEquals(1512, p.getAttribute(29));
        assertEquals(256, p.getAttribute(33));
        p.applyModifiers(0, false);
        assertEquals(1000, p.getAttribute(29));
    }

    @Test
    void statHelpersReadTheirStats() {
        p.setAttribute(109, 2560);
        for (int i = 114; i <= 117; i++) {
            p.setAttribute(i, 512);
        }
        assertEquals(2, p.getBalance());
        p.setAttribute(179, 0b1010);
        // The same 0b1010 mask gives 152 for index 0, 30 for index 1 and -1 for index 2.
        assertEquals(152, p.findFlagIndex(0));
        assertEquals(30, p.findFlagIndex(1));
        assertEquals(-1, p.findFlagIndex(2));
        assertFalse(p.isHighPriority());
        p.setAttribute(130, 128);
        // With the stat at 128, scaling 512 gives 256.
        assertEquals(256, p.scaleBy(512));
    }

    @Test
    void opcodes11And12EndTheScript() {
        int[] t = LoadersTest.template();
        // Stat 149 is 0 here, and the table's stat script is script 0 with six rows.
        t[149] = 0;
        LoadersTest.loadUnits(t, new int[][]{
            {10, 11, 0, 1, 0},     // spell 0 is the unit's and its flag has bit 1: go on
            {11, 10, 5, 0, 0},
            {12, 12, 0, 0, -1},    // item 0's flags (0) match: go on
            {13, 10, 5, 0, 0},
            {14, 12, 0, 4, -1},    // they do not match 4: the script ends here
            {15, 10, 5, 0, 0}});
        Unit u = new Unit();
        u.load(new short[]{0, 0}, 9, 0, 0);
        Bits.player = u;
        u.runScript(0);
        assertEquals(5, u.getAttribute(11));
        assertEquals(5, u.getAttribute(13));
        assertEquals(0, u.getAttribute(15));
        // Setting bit 8 in item 0's flags makes row 12's check fail on the second run, so row 13
        // no longer writes 5.
        Bits.items[0][0] |= 8;
        u.setAttribute(13, 0);
        u.runScript(0);
        assertEquals(0, u.getAttribute(13));
    }

    @Test
    void goldIsCappedAndFloored() {
        // 99990 + 50 is capped at 99999, and spending 50 from 30 floors at 0.
        Unit.swapGold(99990);
        assertEquals(99999, Unit.addGold(50));
        Unit.swapGold(30);
        assertEquals(0, Unit.spendGold(50));
    }

    @Test
    void applyDefaultsTakesTheStoredStatsFirst() {
        // Stored stats take priority: slot 0 gives the level and slot 9 gives the xp.
        Unit.prices[0] = 3 << 8;
        Unit.prices[9] = 777;
        Unit.applyDefaults(p);
        assertEquals(3 << 8, p.getAttribute(23));
        assertEquals(777, p.getAttribute(25));
    }

    @Test
    void applyDefaultsLoadsASaveWhenNothingIsStored() {
        // The save record is 40 bytes, and its first int is level 4 << 8. Once resetPrices has
        // cleared the stored stats, applyDefaults reads the save and also stores the level in
        // prices[0].
        ByteBuffer save = ByteBuffer.allocate(40);
        save.putInt(4 << 8);
        RecordStore.put("save0", save.array());
        Unit.resetPrices();
        Unit.applyDefaults(p);
        assertEquals(4 << 8, p.getAttribute(23));
        assertEquals(4 << 8, Unit.prices[0]);
    }

    @Test
    void applyDefaultsOtherwiseKeepsTheUnitsStatsAndGivesTheStartKit() {
        Unit.resetPrices();
        // With no stored stats and no save, the level stays at 256 (level 1), it is stored, and
        // the start kit's potion is the last text on the grid.
        p.setAttribute(170, 1);
        Unit.applyDefaults(p);
        assertEquals(256, p.getAttribute(23));
        assertEquals(256, Unit.prices[0]);
        assertEquals("potion", Bits.grid.texts.get(Bits.grid.texts.size() - 1));
    }

    @Test
    void nameSlotsComeFromTheRecordStore() {
        RecordStore.put("name1", "Aria".getBytes());
        Unit.initNames();
        assertNull(Unit.getName(0));
        Bits.playerSlot = 1;
        assertTrue(Unit.getPlayerName().startsWith("Aria"));
        Unit.clearName(1);
        assertNull(Unit.getName(1));
        // Clearing slot 1 writes -1 into the first byte of its record.
        assertEquals(-1, RecordStore.get("name1")[0]);
    }

    @Test
    void theSelectionFillsTheHudList() {
        Bits.selection[0] = 1;
        Unit.refreshSelection(0, 0);
        assertEquals(0, Animator.entries[0][1]);
        // Panels value 6 means bits 1 and 2 are both set after the refresh.
        assertEquals(6, Bits.panels & 6);
    }

    @Test
    void theSlotQueriesReadTheEquipment() {
        // At the start only slot 2 is filled, holding item 0. Putting item 1 there flips both slot
        // answers.
        assertTrue(Unit.canUseSlot(0));
        assertFalse(Unit.canUseAny());
        assertFalse(p.isReady(0));
        assertTrue(e.isReady(0));
        Bits.equippedItems[2] = 1;
        assertTrue(Unit.canUseAny());
        assertFalse(Unit.canUseSlot(0));
        assertEquals(2560, Unit.getFrame(0, 26));
        assertEquals(13, Unit.getSpriteAt(1, 5));
    }
}
