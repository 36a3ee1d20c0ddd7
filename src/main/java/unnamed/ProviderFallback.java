/*
 * The provider used when the WebView package has no support-library glue: it lists no features and
 * cannot make a boundary object. Also holds the small static helpers for ordering, sets, files,
 * streams and clamping that the app shares.
 */
package unnamed;

import android.webkit.WebView;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public final class ProviderFallback implements WebViewProviderBoundary {
    public final int kind;

    public ProviderFallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final WebViewProviderBoundaryInterface createWebView(WebView webView) {
        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
    }

    @Override
    public final String[] getSupportedFeatures() {
        return new String[0];
    }

    /** Orders two values with null first. */
    public static int compareValues(Comparable a, Comparable b) {
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        return a.compareTo(b);
    }

    public static <T> Set<T> setOf(T[] elements) {
        return new LinkedHashSet<>(Arrays.asList(elements));
    }

    public static byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static void writeBytes(File file, byte[] bytes) throws IOException {
        Files.write(file.toPath(), bytes);
    }

    /** Closes after a failure; a failure of the close itself is kept as suppressed by the first. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }

    /** value kept within 0 to max. */
    public static double bound(double value, double max) {
        return value < 0 ? 0 : Math.min(value, max);
    }

    /** Copies the rest of in to out; returns the number of bytes copied. */
    public static long copyTo(InputStream in, OutputStream out, int bufSize) throws IOException {
        byte[] buf = new byte[bufSize];
        long copied = 0;
        for (int n; (n = in.read(buf)) >= 0; ) {
            out.write(buf, 0, n);
            copied += n;
        }
        return copied;
    }
}
