/*
 * The one empty, read-only header map, for answers that carry no headers.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

public final class EmptyMap extends AbstractMap<String, String> {
    public static final EmptyMap INSTANCE = new EmptyMap();

    @Override
    public final Set<Entry<String, String>> entrySet() {
        return Collections.emptySet();
    }
}
