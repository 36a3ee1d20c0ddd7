/*
 * The size of an Iterable when it is a Collection, else a given default.
 */
package unnamed;

import java.util.Collection;

public final class CollectionSizes {

    public static int sizeOrDefault(Iterable<?> items, int fallback) {
        return items instanceof Collection ? ((Collection<?>) items).size() : fallback;
    }
}
