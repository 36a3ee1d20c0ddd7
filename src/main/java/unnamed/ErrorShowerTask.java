/*
 * Runs on the activity handler with the package installer's result for an update. Success
 * (PackageInstaller.STATUS_SUCCESS) is only logged; any other status is logged and shown to
 * the user in a dialog with the installer's message.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.pm.PackageInstaller;

import com.telrevia.oyun.MainActivity;

public final class ErrorShowerTask implements Runnable {

    public final MainActivity activity;
    public final int status;
    public final String message;

    public ErrorShowerTask(MainActivity activity, int status, String message) {
        this.activity = activity;
        this.status = status;
        this.message = message;
    }

    @Override
    public final void run() {
        activity.log("update: installer status " + status + (message == null ? "" : " (" + message + ")"));
        if (status == PackageInstaller.STATUS_SUCCESS || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity, activity.dialogTheme)
                .setTitle("TelreVia")
                .setMessage("G\u00fcncelleme kurulamad\u0131." + (message == null ? "" : "\n\n" + message))
                .setPositiveButton("Tamam", null)
                .show();
    }
}
