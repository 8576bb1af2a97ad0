/*
 * Tests Unit's table loaders by building the binary input by hand: ints written big-endian by
 * ByteBuffer, joined in the order the loader reads them. It then checks lookups through the flag
 * table and the stats that a stat script produces when a unit loads.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import org.junit.jupiter.api.Test;

class LoadersTest {
    /**
     * Each value takes four big-endian bytes.
     */
    static byte[] ints(int... v) {
        ByteBuffer b = ByteBuffer.allocate(v.length * 4);
        for (int i : v) {
            b.putInt(i);
        }
        return b.array();
    }

    static byte[] join(byte[]... parts) {
        ByteBuffer b = ByteBuffer.allocate(java.util.Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] p : parts) {
            b.put(p);
        }
        return b.array();
    }

    // One 180-stat template whose stat script is script 0, then the scripts, arrangements and groups.
    static void loadUnits(int[] template, int[][]... scripts) {
        // The points block is a count of 1 followed by one pair of shorts, -3 and 7: eight bytes.
        ByteBuffer points = ByteBuffer.allocate(8).putInt(1).putShort((short) -3).putShort((short) 7);
        // The scripts part is the script count, then for each script its row count and its rows of
        // five ints.
        byte[] shapes = ints(scripts.length);
        for (int[][] s : scripts) {
            shapes = join(shapes, ints(s.length));
            for (int[] row : s) {
                shapes = join(shapes, ints(row));
            }
        }
        // The template count comes first, then the template, the points, the scripts, and two
        // trailing int lists.
        Unit.loadUnitTables(join(ints(1), ints(template), points.array(), shapes,
                ints(1, 2, 10, 11, 12, 20, 21, 22), ints(1, 2, 10, 14)));
    }

    static int[] template() {
        int[] t = new int[180];
        t[24] = -1;
        return t;
    }

    @Test
    void lookupTablesAreReadThroughTheFlagTable() {
        // Three value lists, each a count and five values, are followed by the flag table: a count
        // of 5 and then five triples. The asserts read one value from each list, plus the -1 and 0
        // cases.
        Unit.loadLookup(join(ints(1, 30, 31, 32, 33, 34), ints(1, 10, 11, 12, 13, 14), ints(1, 20, 21, 22, 23, 24),
                ints(5, 0, 1, 0, 0, 1, 1, 0, 1, 2, -1, 1, 0, 0, 1, 3)));
        assertEquals(13, Unit.readTable(0, 3));
        assertEquals(21, Unit.readTable(1, 1));
        assertEquals(34, Unit.readTable(2, 4));
        assertEquals(-1, Unit.readTable(3, 0));
        assertEquals(0, Unit.readTable(4, 2));
    }

    @Test
    void statScriptOpcodesChangeTheStats() {
        int[] t = template();
        // Worked through, attr 10 is 100 + 5 = 105. Attr 11 is 512 + 256 × 0.5 = 640. Attr 13
        // copies the 105. Attr 14 is 1000 plus 10% (2560 is 10.0 in 8.8), giving 1100. Attr 16
        // gets 7 from script 1, and attr 18 keeps 9 because the script ends first.
        t[24] = 0;
        t[10] = 100;
        t[11] = 512;
        t[12] = 256;
        t[14] = 1000;
        t[15] = 2560;
        t[149] = -1;
        t[18] = 9;
        loadUnits(t, new int[][]{
            {10, 10, 5, 0, 0},        // add a2
            {11, 1, -666, 12, 128},   // base = the stat itself, plus stats[12] * 0.5
            {13, 4, 10, 0, 0},        // add another stat
            {14, 9, 15, 0, 0},        // percentage of an 8.8 stat
            {-1, 0, 1, -1, -1},       // run script 1
            {17, 11, 3, 1, 0},        // mode 3 is not the current one: the script ends here
            {18, 10, 1, 0, 0},
        }, new int[][]{{16, 10, 7, 0, 0}});
        Unit u = new Unit();
        u.load(new short[]{0, 0}, 1, 0, 0);
        assertEquals(105, u.getAttribute(10));
        assertEquals(640, u.getAttribute(11));
        assertEquals(105, u.getAttribute(13));
        assertEquals(1100, u.getAttribute(14));
        assertEquals(7, u.getAttribute(16));
        assertEquals(9, u.getAttribute(18));
    }
}
