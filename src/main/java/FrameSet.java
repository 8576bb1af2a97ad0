/** Frames of the animation an animator plays; the count times motion over a step. */
public record FrameSet(int frameCount) {
}
