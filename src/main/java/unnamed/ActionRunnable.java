/*
 * Runs one of several small jobs chosen by kind, and casts receiver and argument to the types that
 * kind expects. Kind 0 shows the required-update screen. Kind 1 reads the auth ticket and hands it
 * to kind 2 through the activity handler. Kind 3 forwards a bridge message only for app pages, and
 * any other kind fills the cache server. If kind and objects don't match, run() fails with
 * ClassCastException.
 */
package unnamed;

import android.net.Uri;
import android.webkit.WebView;

import com.telrevia.oyun.AuthKeyClient;
import com.telrevia.oyun.CacheServer;
import com.telrevia.oyun.MainActivity;
import com.telrevia.oyun.UpdateManager;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/** Türüne (kind) göre farklı bir iş yürüten Runnable. */
public final class ActionRunnable implements Runnable {

    public ActionRunnable(Object receiver, Object argument, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    /**
     * Selects the branch in run(). Every value other than 0 to 3 goes to the cache-fill branch.
     */
    public final int kind;
    public final Object receiver;
    public final Object argument;

    @Override
    public final void run() {
        Object obj = this.argument;
        Object obj2 = this.receiver;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) obj2;
                UpdateManager.UpdateInfo call = (UpdateManager.UpdateInfo) obj;
                mainActivity.showUpdateRequired(call.url, call.notes);
                break;
            case 1:
                MainActivity mainActivity2 = (MainActivity) obj2;
                JsBridge bridge = (JsBridge) obj;
                String str3 = "";
                // Any Exception while reading the ticket, including one raised when the client is
                // unset, leaves str3 empty, so kind 2 still runs and sends an empty string.
                try {
                    AuthKeyClient authKeyClient = mainActivity2.authKeyClient;
                    if (authKeyClient == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("authKeyClient");
                        throw null;
                    }
                    str3 = authKeyClient.currentTicket();
                } catch (Exception unused) {
                }
                // Posting through the activity handler runs sendTicket on that handler's thread,
                // with the JsBridge as receiver and the ticket as argument.
                mainActivity2.handler.post(new ActionRunnable(bridge, str3, 2));
                break;
            case 2:
                JsBridge jsBridge = (JsBridge) obj2;
                String str4 = (String) obj;
                jsBridge.sendTicket(str4);
                break;
            case 3:
                MainActivity mainActivity3 = (MainActivity) obj2;
                String str6 = (String) obj;
                WebView webView = mainActivity3.web;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("web");
                    throw null;
                }
                String url = webView.getUrl();
                // A page with no URL is treated as the empty string, so Uri.parse never receives
                // null.
                if (url == null) {
                    url = "";
                }
                if (MainActivity.isAppUrl(mainActivity3, Uri.parse(url))) {
                    mainActivity3.handleBridgeMessage(str6, new WebTask(9, mainActivity3));
                }
                break;
            default:
                CacheServer cacheServer = (CacheServer) obj2;
                Map map = (Map) obj;
                try {
                    cacheServer.fillCache(map);
                } catch (OutOfMemoryError unused2) {
                    cacheServer.reportMemoryShort("fill");
                } catch (Throwable th) {
                    cacheServer.log.write("onbellek fill: " + th);
                } finally {
                    // Cleared whether the fill succeeded, ran out of memory or failed, so the
                    // filling flag never stays set after this runnable ends.
                    cacheServer.filling = false;
                }
                break;
        }
    }
}
