/** Stand-in for the message box the game posts to; it keeps the last post for the status line. */
public final class Dialog {
    int lastId = -1, lastValue;

    /**
     * Only the latest post is kept; each post overwrites the previous one.
     */
    void post(int id, int value) {
        lastId = id;
        lastValue = value;
    }
}
