/*
 * Middle stage of the fill order: path priority from PathPriorityComparator decides first, and
 * ties go to the path with more hits in the server's index, so frequently served files are fetched
 * earlier.
 */
package com.telrevia.oyun;

import java.util.Comparator;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

public final class HitCountComparator<T> implements Comparator {
    public final PathPriorityComparator pathComparator;
    public final CacheServer server;

    public HitCountComparator(PathPriorityComparator pathComparator, CacheServer server) {
        this.pathComparator = pathComparator;
        this.server = server;
    }

    @Override
    public final int compare(Object a, Object b) {
        Integer zero = 0;
        int result = this.pathComparator.compare(a, b);
        if (result != 0) {
            return result;
        }
        // more hits first
        Pair second = (Pair) b;
        CacheServer.CacheEntry secondEntry = server.entries.get(second.getFirst());
        Integer secondHits = secondEntry != null ? Integer.valueOf(secondEntry.hits) : zero;
        Pair first = (Pair) a;
        CacheServer.CacheEntry firstEntry = server.entries.get(first.getFirst());
        // The arguments are swapped so higher counts sort first: with a at 5 hits and b at 2,
        // comparing 2 with 5 is negative and a comes first. A path with no index record counts as
        // 0 hits.
        return ComparisonsKt.compareValues(secondHits, firstEntry != null ? Integer.valueOf(firstEntry.hits) : zero);
    }
}
