/*
 * Stands in for the WebView's renderer, which Robolectric does not have: it loads the page that
 * MainActivity asked its WebView for, through the activity's own WebViewClient, as a WebView would:
 * the page itself as the main frame, then each file it names (href/src), then onPageFinished.
 */
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.telrevia.oyun.MainActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebViewHost {

  /** One request through the activity's WebViewClient; null when it leaves it to the WebView. */
  public static WebResourceResponse request(MainActivity a, String url, boolean mainFrame,
                                            Map<String, String> headers) {
    WebViewClient client = shadowOf(a.web).getWebViewClient();
    return client.shouldInterceptRequest(a.web, new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return mainFrame; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return headers; }
    });
  }

  /** Loads the page last asked for, with the files it names; returns the page's text. */
  public static String loadPage(MainActivity a) throws IOException {
    String url = shadowOf(a.web).getLastLoadedUrl();
    WebResourceResponse page = request(a, url, true, Map.of());
    String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
    System.out.println("host: " + url + " -> " + page.getStatusCode());
    Matcher m = Pattern.compile("(?:href|src)=\"([^\"]+)\"").matcher(html);
    while (m.find()) {
      WebResourceResponse r = request(a, Uri.parse(url).buildUpon().path(m.group(1)).clearQuery().build()
          .toString(), false, Map.of());
      System.out.println("host: " + m.group(1) + " -> " + (r == null ? "WebView" : r.getStatusCode()));
    }
    shadowOf(a.web).getWebViewClient().onPageFinished(a.web, url);
    return html;
  }
}
