/** Geometry of the frame an animator shows: its launch-offset layout and the frame origin. */
public record Board(Layout layout, int originX, int originY) {
}
