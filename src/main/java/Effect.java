/** A short-lived effect animator: a range of frames, a draw layer and the unit it is credited to. */
public class Effect extends Animator {
    int rangeFrom, rangeTo;
    Unit credited;

    /**
     * Stored as given; from and to are not checked or reordered.
     */
    void setRange(int from, int to) {
        rangeFrom = from;
        rangeTo = to;
    }

    void setOwner(Unit u) {
        credited = u;
    }
}
