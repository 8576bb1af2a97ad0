/** What the frame loop draws once the world has advanced; Unit is the only one. */
public interface Drawable {
    /**
     * Runs once each frame, after the world has advanced.
     */
    void drawFrame();
}
