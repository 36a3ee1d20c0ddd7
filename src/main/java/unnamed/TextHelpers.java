/*
 * Text helpers for dialog messages: a blank test and cutting to a number of characters.
 */
package unnamed;

public final class TextHelpers {

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static String truncate(int n, String text) {
        return StringSplitter.clip(n, text);
    }
}
