/*
 * The provider used when the WebView package has no support-library glue: it lists no features and
 * cannot make a boundary object.
 */
package unnamed;

import android.webkit.WebView;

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
}
