/*
 * Map helpers: a map from pairs, and the hash capacity for an expected number of entries.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {

    @SafeVarargs
    public static <K, V> Map<K, V> mapOf(ValuePair<K, V>... pairs) {
        LinkedHashMap<K, V> map = new LinkedHashMap<>(capacityFor(pairs.length));
        for (ValuePair<K, V> pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }

    /** A capacity that holds expected entries without rehashing at the 0.75 load factor. */
    public static int capacityFor(int expected) {
        if (expected < 3) return expected + 1;
        if (expected < (1 << 30)) return (int) (expected / 0.75f + 1.0f);
        return Integer.MAX_VALUE;
    }
}
