/*
 * STANDARD_ALPHABET is set once, at class initialization, to the bytes field of what
 * Base64Encoder's of returns for the standard 64-character alphabet.
 */
package unnamed;

public final class Base64Tables {
    public static final byte[] STANDARD_ALPHABET;

    static {
        STANDARD_ALPHABET = Base64Coder.Base64Encoder
                .of("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/")
                .bytes;
        Base64Coder.Base64Encoder
                .of("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_");
    }
}
