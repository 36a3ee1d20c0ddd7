/*
 * Provider seam that creates the boundary object for a given WebView and lists supported feature
 * names.
 */
package unnamed;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public interface WebViewProviderBoundary {
    WebViewProviderBoundaryInterface createWebView(WebView webView);

    String[] getSupportedFeatures();
}
