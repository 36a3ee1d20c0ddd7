/*
 * Contract exposing an enabled flag and a label string.
 */
package unnamed;

public interface Configurable {

    boolean isEnabled();

    String getLabel();
}
