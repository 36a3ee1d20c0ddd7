/*
 * Appends every element of an Iterable to an ArrayList. It uses the list's bulk addAll when the
 * source is a Collection and adds elements one by one otherwise; both arguments are null-checked
 * first.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;

import kotlin.jvm.internal.Intrinsics;

/** java.util koleksiyon yardımcı sınıfı. */
public class CollectionHelpers extends CollectionsBase {
    public static void addAll(ArrayList arrayList, Iterable iterable) {
        Intrinsics.checkNotNullParameter(arrayList, "<this>");
        Intrinsics.checkNotNullParameter(iterable, "elements");
        if (iterable instanceof Collection) {
            Collection collection = (Collection) iterable;
            arrayList.addAll(collection);
            return;
        }
        for (Object element : iterable) {
            arrayList.add(element);
        }
    }
}
