/*
 * Receives the download percentage from UpdateManager.download on the executor and posts it to the
 * activity handler, where the progress dialog's message and bar show it.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.ProgressBar;

import com.telrevia.oyun.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DownloadProgressListener implements Function1<Integer, Unit> {

    public final AlertDialog dialog;
    public final MainActivity activity;

    public DownloadProgressListener(AlertDialog dialog, MainActivity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final Unit invoke(Integer pct) {
        activity.handler.post(() -> {
            dialog.setMessage("\u0130ndiriliyor\u2026 %" + pct);
            ProgressBar bar = dialog.findViewById(android.R.id.progress);
            if (bar != null) {
                bar.setProgress(pct);
            }
        });
        return Unit.INSTANCE;
    }
}
