/** The frame clock and the small maths that Unit takes from the graphics side. */
public final class Gfx {

    /** Milliseconds since the last frame, and frames run so far. */
    static int elapsed, frameCount;

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    /** lo..hi-1, drawn from Bits' seedable source so that tests replay. */
    static int randomRange(int lo, int hi) {
        // randomRange(3, 6) gives 3, 4 or 5.
        return lo + Bits.random(hi - lo);
    }
}
