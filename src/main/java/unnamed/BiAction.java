/*
 * A step that takes two arguments and returns a result.
 */
package unnamed;

public interface BiAction {
    Object invoke(Object a, Object b);
}
