/** Marker for things the renderer draws; Unit is the only one. */
public interface Drawable {
}
