/*
 * Array helpers: bytes joined into text through an encoder, joining and cutting byte arrays, and
 * an array seen as a list.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ByteArrays {

    public static String join(byte[] bytes, WebValueEncoder encoder) {
        return joinToString(bytes, encoder);
    }

    public static String joinToString(byte[] bytes, WebValueEncoder encoder) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(encoder.invoke(b));
        }
        return sb.toString();
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    public static byte[] copyRange(byte[] bytes, int from, int to) {
        return Arrays.copyOfRange(bytes, from, to);
    }

    public static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}
