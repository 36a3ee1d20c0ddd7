/*
 * Holds the page's reply proxy from a web message, so WebTask can answer through it.
 */
package unnamed;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

public final class G1 {
    public final JsReplyProxyBoundaryInterface a;

    public G1(JsReplyProxyBoundaryInterface a) {
        this.a = a;
    }
}
