/*
 * Request body that writes a fixed byte array into a ByteSink and reports byteCount, not the
 * array's length, as its content length.
 */
package unnamed;

import java.io.IOException;

import okhttp3.MediaType;
import okio.BufferedSink;

public final class ByteArrayRequestBody extends RequestBody {
    public ByteArrayRequestBody(byte[] content, MediaType mediaType, int byteCount) {
        this.content = content;
        this.mediaType = mediaType;
        this.byteCount = byteCount;
    }

    public final byte[] content;
    public final MediaType mediaType;
    public final int byteCount;

    @Override
    public final long contentLength() {
        return this.byteCount;
    }

    @Override
    public final MediaType contentType() {
        return this.mediaType;
    }

    @Override
    public final void writeTo(BufferedSink sink) throws IOException {
        if (!sink.isOpen()) {
            throw new IllegalStateException("closed");
        }
        // Only the first byteCount bytes are written, then emit() pushes them on. A closed sink is
        // rejected above.
        sink.getBuffer().write(this.content, 0, this.byteCount);
        sink.emit();
    }
}
