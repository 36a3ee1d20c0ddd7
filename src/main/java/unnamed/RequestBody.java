/*
 * Base for request bodies: each one reports its length and media type and writes its bytes to a
 * ByteSink.
 */
package unnamed;

import java.io.IOException;

import okhttp3.MediaType;
import okio.BufferedSink;

public abstract class RequestBody {
    public static final Companion Companion = new Companion();

    public abstract long contentLength();

    public abstract MediaType contentType();

    public abstract void writeTo(BufferedSink sink) throws IOException;

    public static final class Companion {
    }
}
