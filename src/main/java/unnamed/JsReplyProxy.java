/*
 * Holds the page's reply proxy from a web message, so WebTask can answer through it.
 */
package unnamed;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

public final class JsReplyProxy {
    public final JsReplyProxyBoundaryInterface boundary;

    public JsReplyProxy(JsReplyProxyBoundaryInterface boundary) {
        this.boundary = boundary;
    }
}
