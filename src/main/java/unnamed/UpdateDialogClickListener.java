/*
 * Buttons of the update dialogs. Kind 1 ("Kur", arg the downloaded File) points GuncelleAlici at
 * this activity and hands the file to the installer on the executor. Kind 2 ("İndir", arg the
 * offered UpdateInfo) shows a progress dialog and runs the download (UpdateRunnable kind 1) on the
 * executor.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ProgressBar;

import com.telrevia.oyun.GuncelleAlici;
import com.telrevia.oyun.MainActivity;

import java.io.File;

public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final Object arg;
    public final int kind;

    public UpdateDialogClickListener(MainActivity activity, Object arg, int kind) {
        this.activity = activity;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        if (kind == 1) {
            File file = (File) arg;
            GuncelleAlici.statusListener = new WebTask(1, activity);
            activity.executor.execute(() -> activity.updateManager.install(file));
        } else {
            // The bar carries the progress id so DownloadProgressListener can find it in the
            // dialog.
            ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            bar.setId(android.R.id.progress);
            bar.setMax(100);
            AlertDialog dialog = new AlertDialog.Builder(activity, activity.dialogTheme)
                    .setTitle("TelreVia")
                    .setMessage("\u0130ndiriliyor\u2026")
                    .setView(bar)
                    .setCancelable(false)
                    .show();
            activity.executor.execute(new UpdateRunnable(activity, dialog, bar, 1));
        }
    }
}
