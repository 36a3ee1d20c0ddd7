/*
 * Orders fill plan rows, each a ValuePair of path and CacheKey, by CacheServer.priorityOf of the
 * path, lower values first; HitCountComparator uses it as its first stage.
 */
package com.telrevia.oyun;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import unnamed.ValuePair;

public final class PathPriorityComparator<T> implements Comparator {
    public final CacheServer server;

    public PathPriorityComparator(CacheServer server) {
        this.server = server;
    }

    @Override
    public final int compare(Object a, Object b) {
        String path = (String) ((ValuePair) a).first;
        return ComparisonsKt.compareValues(CacheServer.priorityOf(path),
                CacheServer.priorityOf((String) ((ValuePair) b).first));
    }
}
