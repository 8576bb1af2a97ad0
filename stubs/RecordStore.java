import java.util.HashMap;
import java.util.Map;

/** Stand-in for the phone's record store: named records kept in memory for the run. */
public final class RecordStore {
    static final Map<String, byte[]> records = new HashMap<>();

    static byte[] get(String name) {
        return records.get(name);
    }

    static void put(String name, byte[] data) {
        records.put(name, data.clone());
    }
}
