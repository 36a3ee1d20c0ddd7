/*
 * One changeable value shared by reference, such as the fill plan CacheServer hands its workers.
 */
package unnamed;

public final class ConfigHolder {
    public Object value;
}
