/*
 * An array seen as a fixed-size list.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ArrayUtils {

    public static <T> List<T> listOf(T[] elements) {
        return Arrays.asList(elements);
    }
}
