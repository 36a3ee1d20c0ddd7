/*
 * Base64 alphabets as bytes; Base64Tables reads them through Base64Encoder.of.
 */
package unnamed;

import kotlin.text.Charsets;

public final class Base64Coder {
    public static final class Base64Encoder {
        public final byte[] bytes;

        public Base64Encoder(byte[] bytes) {
            this.bytes = bytes;
        }

        public static Base64Encoder of(String alphabet) {
            return new Base64Encoder(alphabet.getBytes(Charsets.US_ASCII));
        }
    }
}
