/*
 * Receives the page's answer to the DIED_SEND script. "1" means window.sft took the batch, so the
 * stored records that went with it are cleared: the render-process death (olumBekle, olumN) and
 * the device line (cihazV is set to the client version), and the exit info is kept as "cikis" so
 * lastExit does not report it again. Any other answer keeps everything for the next page.
 */
package unnamed;

import android.content.SharedPreferences;
import android.webkit.ValueCallback;

import com.telrevia.oyun.MainActivity;

import java.util.List;

public final class EvaluateCallback implements ValueCallback<String> {

    public final String exitInfo;
    public final MainActivity activity;
    public final SharedPreferences prefs;
    public final List<MetricEntry> batch;

    public EvaluateCallback(String exitInfo, MainActivity activity, SharedPreferences prefs, List<MetricEntry> batch) {
        this.exitInfo = exitInfo;
        this.activity = activity;
        this.prefs = prefs;
        this.batch = batch;
    }

    @Override
    public final void onReceiveValue(String value) {
        if (!"1".equals(value)) {
            activity.log("metrics: page not ready, " + batch.size() + " kept");
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (MetricEntry entry : batch) {
            if (entry.name.equals("android_olum")) {
                editor.remove("olumBekle").remove("olumN");
            } else if (entry.name.equals("android_cihaz")) {
                editor.putString("cihazV", MainActivity.clientVersion);
            } else if (entry.name.equals("android_cikis")) {
                editor.putString("cikis", exitInfo);
                activity.lastExitInfo = "";
            }
        }
        editor.apply();
        activity.log("metrics: " + batch.size() + " sent" + (exitInfo.isEmpty() ? "" : " (exit: " + exitInfo + ")"));
    }
}
