/*
 * Text helpers: trimming, a substring test and cutting to a number of characters.
 */
package unnamed;

public final class StringSplitter {

    public static CharSequence trim(CharSequence text) {
        return text.toString().trim();
    }

    public static boolean contains(String text, String part) {
        return text.contains(part);
    }

    /** The first n characters, or all of a shorter text. */
    public static String clip(int n, String text) {
        return text.length() <= n ? text : text.substring(0, n);
    }

    public static String limit(int n, String text) {
        return clip(n, text);
    }
}
