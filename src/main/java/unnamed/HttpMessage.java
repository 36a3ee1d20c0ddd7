/*
 * Immutable holder for an HTTP-style message with status, message text, type, headers and body
 * bytes. The constructor checks only type for null.
 */
package unnamed;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class HttpMessage {

    public final int status;
    public final String message;
    public final String type;
    public final Map<String, String> headers;
    public final byte[] body;

    public HttpMessage(int status, String message, String type, Map<String, String> headers, byte[] body) {
        Intrinsics.checkNotNullParameter(type, "type");
        this.status = status;
        this.message = message;
        this.type = type;
        this.headers = headers;
        this.body = body;
    }
}
