/*
 * Runs one of several small jobs against a MainActivity or a CacheServer, chosen by the integer
 * kind given at construction. Most kinds call one activity method directly. The *_QUEUE kinds
 * instead submit a new ActionTask of a follow-up kind to the activity's executor, so the real work
 * runs there. MEMERR shows a modal dialog, DIED_SEND sends stored records to the page in one
 * JavaScript call, and FILL may start a background thread on the activity's offline store. Any
 * kind outside the constants treats target as a CacheServer and saves its index.
 */
package unnamed

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.os.Build

import com.telrevia.oyun.CacheServer
import com.telrevia.oyun.MainActivity

/**
 * kind must match target's type: every named constant casts target to MainActivity and every other
 * value casts it to CacheServer, so a mismatch throws ClassCastException inside run.
 */
class ActionTask(
    val kind: Int,
    val target: Any
) : Runnable {

    // One runnable for several small jobs, picked by kind
    override fun run() {
        when (kind) {
            CHECK_FORCE -> (target as MainActivity).checkUpdate(true)
            // Hops onto the executor, where CHECK_SOFT then runs checkUpdate(false).
            CHECK_SOFT_QUEUE -> (target as MainActivity).executor.execute(ActionTask(CHECK_SOFT, target))
            RELOAD_NET -> (target as MainActivity).reload(true)
            CHECK_SOFT -> (target as MainActivity).checkUpdate(false)
            // Runs as CHECK_FORCE_QUEUED, which does the same work as CHECK_FORCE but only after
            // passing through the executor.
            CHECK_FORCE_QUEUE -> (target as MainActivity).executor.execute(ActionTask(CHECK_FORCE_QUEUED, target))
            RECREATE -> (target as MainActivity).recreate()
            MEMERR -> {
                val a = target as MainActivity
                // A finishing activity gets no dialog, so none is shown on a window that is going
                // away.
                if (!a.isFinishing) {
                    // up and the later lightMode test choose the text and the buttons as a pair:
                    // outside light mode the buttons use listener codes 3 and 4, in light mode
                    // they use 5 and 6, and the negative button always uses 7.
                    val up = !a.lightMode
                    val msg = if (up)
                        "Oyun bu telefonda belleğe sığmadı ve iki kez kapandı. Hafif modda görüntü daha düşük çözünürlükte çizilir, daha az bellek kullanılır. Ayarlar'dan sonra değiştirebilirsin."
                    else
                        "Oyun bu telefonda Hafif modda da kapandı. Arkada açık uygulamaları kapatıp yeniden deneyebilirsin."
                    val b = AlertDialog.Builder(a, a.dialogTheme)
                        .setTitle("TelreVia")
                        .setMessage(msg)
                        .setCancelable(false)
                    if (!a.lightMode) {
                        b.setPositiveButton("Hafif modda aç", DialogClickListener(a, 3))
                        b.setNeutralButton("Yeniden dene", DialogClickListener(a, 4))
                    } else {
                        b.setPositiveButton("Yeniden dene", DialogClickListener(a, 5))
                        b.setNeutralButton("Normal modda aç", DialogClickListener(a, 6))
                    }
                    b.setNegativeButton("Kapat", DialogClickListener(a, 7))
                    b.show()
                }
            }
            CLEANUP -> (target as MainActivity).cleanup(null, null)
            CHECK_FORCE_QUEUED -> (target as MainActivity).checkUpdate(true)
            RELOAD_OFF -> {
                val a = target as MainActivity
                // Once gameOver is set, this reload is skipped and the current page stays loaded.
                if (!a.gameOver) {
                    a.pageReady = true
                    a.currentPage = ""
                    a.web.loadUrl(a.baseUrl + "/?utm_source=android&utm_medium=client")
                }
            }
            FILL_QUEUE -> (target as MainActivity).executor.execute(ActionTask(FILL, target))
            DIED_SEND -> {
                val a = target as MainActivity
                if (!a.gameOver && !a.isFinishing) {
                    // An entry is added only when its source has data: a non-empty lastExitInfo, a
                    // stored olumBekle string with its count olumN (default 1), and a device line
                    // only when cihazV differs from clientVersion.
                    val sp = a.getSharedPreferences("sf", Context.MODE_PRIVATE)
                    val batch = ArrayList<MetricEntry>()
                    val exitInfo = a.lastExitInfo
                    if (exitInfo.length > 0) {
                        batch += MetricEntry("android_cikis", 0L, exitInfo)
                    }
                    val diedThread = sp.getString("olumBekle", null)
                    if (diedThread != null) {
                        batch += MetricEntry(
                            "android_olum",
                            sp.getInt("olumN", 1).toLong(),
                            diedThread
                        )
                    }
                    val device = sp.getString("cihazV", "")
                    if (device != MainActivity.clientVersion) {
                        // Any exception while reading memory or device details drops only the
                        // device entry, and the rest of the batch is still sent.
                        try {
                            val m = a.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                            val mem = a.memoryInfo().totalMem
                            batch += MetricEntry(
                                "android_cihaz",
                                Build.VERSION.SDK_INT.toLong(),
                                "t${MainActivity.formatGb(mem)}" +
                                    " lr${if (m.isLowRamDevice) 1 else 0}" +
                                    " mc${m.largeMemoryClass}" +
                                    " v${Build.VERSION.RELEASE}" +
                                    " h${if (a.lightMode) 1 else 0}" +
                                    " ${MainActivity.deviceModel()}"
                            )
                        } catch (_: Exception) {
                        }
                    }
                    if (batch.isNotEmpty()) {
                        // The joined entries become statements inside the script. The wrapper
                        // returns 0 without running them when window.sft is not a function, and
                        // EvaluateCallback gets that result along with the batch and the
                        // preferences.
                        val arg = batch.joinToString(";", transform = WebValueEncoder(11))
                        a.web.evaluateJavascript(
                            "(()=>{if(typeof window.sft!=='function')return 0;$arg;return 1})()",
                            EvaluateCallback(exitInfo, a, sp, batch)
                        )
                    }
                }
            }
            FILL -> {
                val ca = (target as MainActivity).offline
                val index = ca.listing
                // A fill starts only when the store is encrypted, an index exists, no fill is
                // already running and memory is not short.
                if (ca.encrypted && index != null && !ca.filling && !ca.memoryShort) {
                    // downloadAllowed's value is read as a Boolean flag; false only writes a log line
                    // and starts nothing.
                    val canDownload = ca.downloadAllowed() as Boolean
                    if (!canDownload) {
                        ca.log.info(
                            "onbellek: no fill on a metered line, the page's own files kept as asked"
                        )
                    } else {
                        // filling is set before the thread starts, so a second FILL arriving in
                        // the meantime sees it and does nothing.
                        ca.filling = true
                        val fr = ActionRunnable(ca, index, 4)
                        val ft = Thread(fr, "sf-onb-fill")
                        ft.isDaemon = true
                        // The thread is a daemon at the lowest priority, so it does not keep
                        // the process alive or compete with UI work.
                        ft.priority = Thread.MIN_PRIORITY
                        ft.start()
                    }
                }
            }
            else -> {
                val c = target as CacheServer
                // saveScheduled is cleared before saveIndex, so a new save can be scheduled while
                // this one runs and changes made during the save are not lost.
                c.saveScheduled.set(false)
                c.saveIndex()
            }
        }
    }

    companion object {
        const val CHECK_FORCE = 0
        const val CHECK_SOFT_QUEUE = 1
        const val RELOAD_NET = 2
        const val CHECK_SOFT = 3
        const val CHECK_FORCE_QUEUE = 4
        const val RECREATE = 5
        const val MEMERR = 6
        const val CLEANUP = 7
        const val CHECK_FORCE_QUEUED = 8
        const val RELOAD_OFF = 9
        const val FILL_QUEUE = 10
        const val DIED_SEND = 11
        const val FILL = 12
    }
}
