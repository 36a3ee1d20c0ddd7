/*
 * The page's JavaScript interface ("sfKopru"). postMessage hands a page message to the activity
 * handler (ActionRunnable kind 3, app pages only), ticket asks for the auth ticket on the executor
 * (ActionRunnable kind 1), and sendTicket gives it back to the page as {"t":"bilet","v":ticket}.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import com.telrevia.oyun.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsBridge {

    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void postMessage(String msg) {
        activity.handler.post(new ActionRunnable(activity, msg, 3));
    }

    @JavascriptInterface
    public final void ticket() {
        activity.executor.execute(new ActionRunnable(activity, this, 1));
    }

    public final void sendTicket(String ticket) {
        try {
            new WebTask(9, activity).invoke(new JSONObject().put("t", "bilet").put("v", ticket).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
