/*
 * Runs on the activity handler when the update download ends: closes the progress dialog, then
 * offers the downloaded file for install (UpdateRunnable kind 0), or, with no file, logs it and
 * tells the user the download did not happen.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

import com.telrevia.oyun.MainActivity;

import java.io.File;

public final class UpdateDialogRunnable implements Runnable {

    public final File file;
    public final AlertDialog dialog;
    public final MainActivity activity;
    /** The dialog's progress bar; the dialog is closed with it. */
    public final View view;

    public UpdateDialogRunnable(File file, AlertDialog dialog, MainActivity activity, View view) {
        this.file = file;
        this.dialog = dialog;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void run() {
        dialog.dismiss();
        if (file != null) {
            new UpdateRunnable(activity, file, activity.latestVersion, 0).run();
            return;
        }
        activity.log("update: nothing to install");
        if (!activity.isFinishing()) {
            new AlertDialog.Builder(activity, activity.dialogTheme)
                    .setTitle("TelreVia")
                    .setMessage("\u0130ndirme olmad\u0131.")
                    .setPositiveButton("Tamam", null)
                    .show();
        }
    }
}
