/*
 * ResponseBody over a fixed SourceBuffer. source() returns that same buffer on every call,
 * contentLength is whatever the constructor received, and contentType is always null.
 */
package unnamed;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

public final class SourceResponseBody extends ResponseBody {

    public final Buffer source;
    public final long contentLength;

    public SourceResponseBody(Buffer source, long contentLength) {
        this.source = source;
        this.contentLength = contentLength;
    }

    @Override
    public final long contentLength() {
        return this.contentLength;
    }

    @Override
    public final MediaType contentType() {
        return null;
    }

    @Override
    public final BufferedSource source() {
        return this.source;
    }
}
