/** Launch offsets of a sprite frame layout. Placeholder art has none, so callers use their default. */
public final class Layout {
    int indexOf(int ox, int oy) {
        // -1 means no entry, so callers keep their default offsets.
        return -1;
    }

    int[] entry(int idx) {
        return null;
    }
}
