// Stands in for the WebView support library boundary interface of that name: the registry serves
// that library only as an AAR, which Maven puts on no class path.
package org.chromium.support_lib_boundary;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;

public interface WebViewProviderFactoryBoundaryInterface {
    InvocationHandler createWebView(WebView webView);

    String[] getSupportedFeatures();
}
