/*
 * List helpers: copying an Iterable into a list or a collection, and joining items into text.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ListJoiner {

    public static <T> List<T> toList(Iterable<? extends T> items) {
        ArrayList<T> list = new ArrayList<>();
        for (T item : items) {
            list.add(item);
        }
        return list;
    }

    public static <T, C extends Collection<? super T>> C copyInto(Iterable<? extends T> items, C target) {
        for (T item : items) {
            target.add(item);
        }
        return target;
    }

    /**
     * Each item through the encoder, separated by sep. defaultsMask marks the arguments of the Kotlin
     * form left at their defaults (no prefix, postfix or limit); the ones taken here are given.
     */
    public static String join(List<?> items, String sep, WebValueEncoder encoder, int defaultsMask) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(sep);
            sb.append(encoder.invoke(items.get(i)));
        }
        return sb.toString();
    }
}
