/*
 * Last stage of the fill order: HitCountComparator decides first, and only on a tie is the
 * CacheKey size compared, smaller first. Example: two equal-priority, equal-hit files of 900 KB
 * and 40 KB put the 40 KB file first.
 */
package com.telrevia.oyun;

import java.util.Comparator;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

public final class PriorityThenSizeComparator<T> implements Comparator {
    public final HitCountComparator hitCountComparator;

    public PriorityThenSizeComparator(HitCountComparator hitCountComparator) {
        this.hitCountComparator = hitCountComparator;
    }

    @Override
    public final int compare(Object a, Object b) {
        int result = this.hitCountComparator.compare(a, b);
        if (result != 0) {
            return result;
        }
        return ComparisonsKt.compareValues(((CacheServer.CacheKey) ((Pair) a).getSecond()).size,
                ((CacheServer.CacheKey) ((Pair) b).getSecond()).size);
    }
}
