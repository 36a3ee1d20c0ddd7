/*
 * Two values kept together, such as a path and its CacheKey in the fill plan.
 */
package unnamed;

public final class ValuePair<A, B> {
    public final A first;
    public final B second;

    public ValuePair(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
