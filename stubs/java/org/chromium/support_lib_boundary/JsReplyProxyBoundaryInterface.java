// Stands in for the WebView support library boundary interface of that name: the registry serves
// that library only as an AAR, which Maven puts on no class path.
package org.chromium.support_lib_boundary;

public interface JsReplyProxyBoundaryInterface {
    void postMessage(String message);
}
