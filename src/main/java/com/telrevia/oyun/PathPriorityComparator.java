/*
 * Orders fill plan rows, each a Pair of path and CacheKey, by CacheServer.priorityOf of the
 * path, lower values first; HitCountComparator uses it as its first stage.
 */
package com.telrevia.oyun;

import java.util.Comparator;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

public final class PathPriorityComparator<T> implements Comparator {
    public final CacheServer server;

    public PathPriorityComparator(CacheServer server) {
        this.server = server;
    }

    @Override
    public final int compare(Object a, Object b) {
        String path = (String) ((Pair) a).getFirst();
        return ComparisonsKt.compareValues(CacheServer.priorityOf(path),
                CacheServer.priorityOf((String) ((Pair) b).getFirst()));
    }
}
