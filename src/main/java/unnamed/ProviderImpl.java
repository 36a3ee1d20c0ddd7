/*
 * Provider over the WebView package's glue: the factory's features, and per WebView its boundary
 * object behind a proxy.
 */
package unnamed;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public final class ProviderImpl implements WebViewProviderBoundary {
    public WebViewProviderFactoryBoundaryInterface factory;

    @Override
    public final WebViewProviderBoundaryInterface createWebView(WebView webView) {
        return ReflectionProxy.createProxy(WebViewProviderBoundaryInterface.class, factory.createWebView(webView));
    }

    @Override
    public final String[] getSupportedFeatures() {
        return factory.getSupportedFeatures();
    }
}
