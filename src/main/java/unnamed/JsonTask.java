/*
 * Runs on the activity handler and sends a JSON object to the page through window.__sfR (WebTask
 * kind 9). Kind 0, the only one, carries the cache fill status.
 */
package unnamed;

import com.telrevia.oyun.MainActivity;

import org.json.JSONObject;

public final class JsonTask implements Runnable {

    public final MainActivity activity;
    public final JSONObject json;
    public final int kind;

    public JsonTask(MainActivity activity, JSONObject json, int kind) {
        this.activity = activity;
        this.json = json;
        this.kind = kind;
    }

    @Override
    public final void run() {
        new WebTask(9, activity).invoke(json.toString());
    }
}
