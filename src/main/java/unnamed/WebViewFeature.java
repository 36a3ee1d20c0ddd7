/*
 * WebView features asked of the support-library provider by name; isSupported() is true when the
 * provider lists the feature.
 */
package unnamed;

import java.util.Arrays;

public enum WebViewFeature {
    WEB_MESSAGE_LISTENER;

    public final boolean isSupported() {
        return Arrays.asList(WebViewProviderLoader.ProviderHolder.provider.getSupportedFeatures()).contains(name());
    }
}
