/*
 * Base of CollectionHelpers; holds nothing of its own.
 */
package unnamed;

public class CollectionsBase {
}
