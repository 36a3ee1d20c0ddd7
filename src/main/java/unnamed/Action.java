/*
 * A step that takes one argument and returns a result.
 */
package unnamed;

public interface Action<P, R> {
    R invoke(P p);
}
