/*
 * Runs one of three jobs picked by kind. Kind 0 offers an update: an install prompt for a
 * downloaded file, or a download prompt remembered in shared preferences. Kind 1 picks the version
 * to fetch, downloads it with progress shown in a dialog and posts an UpdateDialogRunnable through
 * the activity handler. Any other kind is one cache-fill worker that claims list items through a
 * shared AtomicInteger and refreshes entries whose etag changed.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.telrevia.oyun.AuthKeyClient;
import com.telrevia.oyun.CacheServer;
import com.telrevia.oyun.MainActivity;
import com.telrevia.oyun.UpdateManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/** Türüne (kind) göre güncelleme ve önbellek işlerini yürüten Runnable. */
public final class UpdateRunnable implements Runnable {

    public UpdateRunnable(Object receiver, Object first, Object second, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.first = first;
        this.second = second;
    }

    public final int kind;
    public final Object receiver;
    public final Object first;
    public final Object second;

    @Override
    public final void run() {
        File file;
        Object obj = this.second;
        Object obj2 = this.first;
        Object obj3 = this.receiver;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) obj3;
                File file2 = (File) obj2;
                UpdateManager.UpdateInfo updateInfo = (UpdateManager.UpdateInfo) obj;
                String str = updateInfo.version;
                if (mainActivity.isFinishing() || mainActivity.updateDialogShown) {
                    break;
                }
                int i2 = mainActivity.dialogTheme;
                if (file2 != null) {
                    // pendingText records the version last prompted for, so the install dialog for
                    // that version is not raised again. A dialog that is still showing also blocks
                    // a new one.
                    if (!Intrinsics.areEqual(mainActivity.pendingText, str)) {
                        Dialog dialog = mainActivity.updateDialog;
                        if (dialog == null || !dialog.isShowing()) {
                            mainActivity.pendingText = str;
                            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, i2);
                            builder.setTitle("G\u00fcncelleme haz\u0131r");
                            StringBuilder sb = new StringBuilder("TelreVia ");
                            sb.append(str);
                            sb.append(" indirildi. \u015eimdi kural\u0131m m\u0131? Kurarken oyun bir an kapan\u0131r; hesab\u0131n ve ayarlar\u0131n korunur.");
                            String str3 = updateInfo.notes;
                            // Non-blank release notes are appended after a blank line, passed
                            // cut to 400 characters.
                            sb.append(StringsKt.isBlank(str3) ? "" : "\n\n".concat(StringsKt.take(str3, 400)));
                            builder.setMessage(sb.toString());
                            builder.setPositiveButton("Kur", new UpdateDialogClickListener(mainActivity, file2, 1));
                            builder.setNegativeButton("Sonra", null);
                            mainActivity.updateDialog = builder.show();
                            break;
                        }
                    }
                } else {
                    SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("sf", Context.MODE_PRIVATE);
                    // With no file yet, the offered version is stored under this key before the
                    // dialog appears. Each version is therefore offered at most once, across
                    // restarts too, whatever the user answers.
                    if (!Intrinsics.areEqual(sharedPreferences.getString("soruldu", ""), str)) {
                        sharedPreferences.edit().putString("soruldu", str).apply();
                        new AlertDialog.Builder(mainActivity, i2).setTitle("TelreVia").setMessage("Yeni bir s\u00fcr\u00fcm var (" + str + "). \u0130stersen \u015fimdi indirip kurabilirsin; hesab\u0131n ve ayarlar\u0131n korunur.").setPositiveButton("\u0130ndir", new UpdateDialogClickListener(mainActivity, updateInfo, 2)).setNegativeButton("Sonra", null).show();
                        break;
                    }
                }
                break;
            case 1:
                MainActivity mainActivity2 = (MainActivity) obj3;
                AlertDialog alertDialog = (AlertDialog) obj2;
                View view2 = (View) obj;
                UpdateManager.UpdateInfo updateInfo2 = mainActivity2.latestVersion;
                UpdateManager.UpdateInfo updateInfo3;
                // A missing or empty cached version also falls back to fetchVersionInfo.
                if (updateInfo2 != null && updateInfo2.version.length() > 0) {
                    // Bilinen sürüm kurulu olandan yeni değilse sunucuya yeniden sorulur
                    updateInfo3 = AuthKeyClient.versionComparator.compare(MainActivity.appVersion, updateInfo2.version) >= 0 ? mainActivity2.fetchVersionInfo() : updateInfo2;
                } else {
                    updateInfo3 = mainActivity2.fetchVersionInfo();
                }
                // A download starts only when compare(appVersion, target) is negative. A null
                // target, an empty version, or an equal or older version leaves file null.
                if (updateInfo3 != null && updateInfo3.version.length() > 0 && AuthKeyClient.versionComparator.compare(MainActivity.appVersion, updateInfo3.version) < 0) {
                    UpdateManager updateManager = mainActivity2.updateManager;
                    if (updateManager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("updateManager");
                        throw null;
                    }
                    file = updateManager.download(updateInfo3, new DownloadProgressListener(alertDialog, mainActivity2));
                } else {
                    file = null;
                }
                // The result, null when nothing was downloaded, goes back through the activity
                // handler together with the same dialog the progress listener used, and the view.
                mainActivity2.handler.post(new UpdateDialogRunnable(file, alertDialog, mainActivity2, view2));
                break;
            default:
                CacheServer cacheServer = (CacheServer) obj3;
                AtomicInteger atomicInteger = (AtomicInteger) obj2;
                Ref.ObjectRef holder = (Ref.ObjectRef) obj;
                // Several workers can share one AtomicInteger and list. getAndIncrement hands each
                // index to exactly one worker, and the loop ends once the index reaches the list
                // size.
                while (true) {
                    synchronized (cacheServer.notifyLock) {
                        // Waits while paused unless memory is short. The 5-second timeout
                        // re-checks both flags even if no notify arrives.
                        while (cacheServer.paused && !cacheServer.memoryShort) {
                            try {
                                cacheServer.notifyLock.wait(5000L);
                            } catch (InterruptedException e) {
                                // An interrupt is rethrown unchanged and ends this worker.
                                throw sneakyThrow(e);
                            }
                        }
                    }
                    // The worker stops when memory is short or downloadAllowed returns false.
                    if (!cacheServer.memoryShort && (Boolean) cacheServer.downloadAllowed.invoke()) {
                        int andIncrement = atomicInteger.getAndIncrement();
                        if (andIncrement >= ((List) holder.element).size()) {
                            break;
                        }
                        Pair pair = (Pair) ((List) holder.element).get(andIncrement);
                        String str5 = (String) pair.getFirst();
                        CacheServer.CacheKey cacheKey = (CacheServer.CacheKey) pair.getSecond();
                        try {
                            CacheServer.CacheEntry cacheEntry = cacheServer.entries.get(str5);
                            // A missing entry counts as a null etag, so a key with any non-null
                            // etag is fetched. Matching etags skip the fetch but are still counted
                            // below.
                            if (!Intrinsics.areEqual(cacheEntry != null ? cacheEntry.etag : null, cacheKey.etag)) {
                                cacheServer.fetchOnce(str5, cacheKey);
                            }
                        } catch (OutOfMemoryError unused) {
                            cacheServer.reportMemoryShort("fill " + str5);
                            // Running out of memory ends the worker at once, without counting this
                            // item.
                            return;
                        } catch (Throwable th) {
                            synchronized (cacheServer.stats) {
                                // stats[4] counts failed items, and a failed item is still counted
                                // as done below.
                                cacheServer.stats[4]++;
                            }
                            cacheServer.log.write("onbellek fill " + str5 + ": " + th);
                        }
                        // Every item that did not run out of memory adds one to stats[0] and its
                        // key size to stats[2], under the stats array's own lock. For example, a
                        // 2048-byte key raises stats[2] by 2048.
                        synchronized (cacheServer.stats) {
                            cacheServer.stats[0]++;
                            cacheServer.stats[2] += cacheKey.size;
                        }
                        cacheServer.publishProgress(false);
                    } else {
                        return;
                    }
                }
                break;
        }
    }

    /** Denetlenen istisnayı sarmadan olduğu gibi yeniden fırlatır. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original checked exception is thrown as
        // is, and callers need no throws clause.
        throw (T) thrown;
    }
}
