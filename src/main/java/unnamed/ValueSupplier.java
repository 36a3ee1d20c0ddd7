/*
 * A value asked for with no argument.
 */
package unnamed;

public interface ValueSupplier {
    Object get();
}
