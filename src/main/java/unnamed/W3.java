/*
 * WebView features asked of the support-library provider by name; a() is true when the provider
 * lists the feature.
 */
package unnamed;

import java.util.Arrays;

public enum W3 {
    WEB_MESSAGE_LISTENER;

    public final boolean a() {
        return Arrays.asList(WebViewProviderLoader.ProviderHolder.provider.getSupportedFeatures()).contains(name());
    }
}
