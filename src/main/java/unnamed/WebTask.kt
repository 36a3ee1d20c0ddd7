/*
 * Dispatches on kind to one of several tasks, each working on target. invoke() answers queries
 * such as the user agent, time offset, network suitability and memory size, or queues work. invoke
 * with one argument handles commands, rewrites page HTML, calls page script or posts a message.
 * invoke with two arguments ignores kind. Work on the activity is posted to its handler rather
 * than run inline.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.webkit.WebSettings
import com.telrevia.oyun.MainActivity
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONObject

class WebTask(
    val kind: Int,
    val target: Any?,
) : () -> Any?, (Any?) -> Any?, (Any?, Any?) -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val a = target as MainActivity
            // This fallback is kept when getDefaultUserAgent throws, so the suffix is always
            // appended to some base string.
            var sysUa = "Mozilla/5.0 (Linux; Android)"
            try {
                sysUa = WebSettings.getDefaultUserAgent(a)
            } catch (e: Exception) {
            }
            "$sysUa ExampleApp/${MainActivity.appVersion} Android"
        }
        1 -> (target as MainActivity).serverTimeOffset
        3 -> {
            val a = target as MainActivity
            try {
                val service = a.getSystemService(Context.CONNECTIVITY_SERVICE)
                val cm = service as ConnectivityManager
                val info = cm.activeNetworkInfo
                // The result is true only on a connected, unmetered network with lightMode off.
                // Any exception gives false.
                if (info == null || !info.isConnected) false
                else {
                    !cm.isActiveNetworkMetered && !a.lightMode
                }
            } catch (e: Exception) {
                false
            }
        }
        4 -> {
            val a = target as MainActivity
            // Returns Unit at once, and the queued task runs later through the handler.
            a.handler.post(ActionTask(ActionTask.CLEANUP, a))
            Unit
        }
        else -> {
            val a = target as MainActivity
            val totalGb = try {
                // totalMem is in bytes, so three divisions by 1024 give GiB. A value of 5 or more
                // returns true, and a failure counts as 0.
                a.memoryInfo().totalMem / 1024.0 / 1024 / 1024
            } catch (e: Exception) {
                0.0
            }
            totalGb >= 5
        }
    }
    /**
     * Runs for every kind. v0 must be an Int and v1 a String or null, or a cast throws before
     * anything is posted.
     */
    override fun invoke(v0: Any?, v1: Any?): Any? = (target as MainActivity).handler.post(
        ErrorShowerTask(
        target,
        v0 as Int,
        v1 as String?
    )).let { Unit }
    override fun invoke(p0: Any?): Any? = when (kind) {
        2 -> {
            val a = target as MainActivity
            val cmd = p0 as JSONObject
            a.handler.post(JsonTask(a, cmd, 0))
            Unit
        }
        5 -> {
            val a = target as MainActivity
            val html = p0 as String
            val dm = a.resources.displayMetrics
            // Falls back to the display metrics while the view has no size yet.
            val texturePx = maxOf(a.web.width, a.web.height).takeIf { it > 0 }
                ?: maxOf(dm.widthPixels, dm.heightPixels)
            val screenPx = minOf(a.web.width, a.web.height).takeIf { it > 0 }
                ?: minOf(dm.widthPixels, dm.heightPixels)
            // Logical width: 576px by default; when the shorter side exceeds 1200px
            // it is that side / 1.6, kept within 576..1080px.
            var logicalWidth = if (screenPx > 1200) {
                val target = screenPx / 1.6f
                when {
                    target < 576f -> 576f
                    target > 1080f -> 1080f
                    else -> target
                }
            } else {
                576f
            }
            // Example: a 1080px shorter side at density 2.75 gives logicalWidth 576 and scale ≈
            // 0.6818. With a 2340px longer side, devW = round(2340/2.75/0.6818) = 1248.
            val scale = screenPx / dm.density / logicalWidth
            if (scale >= 0.999f) html else {
                val devW = Math.round(texturePx / dm.density / scale)
                val sStr = String.format(Locale.ROOT, "%.4f", scale)
                val spec = "width=${devW}, initial-scale=${sStr}, minimum-scale=${sStr}, maximum-scale=${sStr}, user-scalable=no, viewport-fit=cover"
                // Matches only a tag written exactly in this form. Any other form gets a new tag
                // prepended.
                val regex = Pattern.compile("<meta name=\"viewport\" content=\"[^\"]*\">")
                a.log("page laid out ${devW}x${Math.round(logicalWidth)} at $sStr (screen ${texturePx}x${screenPx}, density ${dm.density})")
                if (regex.matcher(html).find()) regex.matcher(html).replaceFirst("<meta name=\"viewport\" content=\"$spec\">")
                else "<meta name=\"viewport\" content=\"$spec\">\n$html"
            }
        }
        9 -> {
            val a = target as MainActivity
            val js = p0 as String
            // quote makes the text a JavaScript string literal. The guard skips the call if the
            // page lacks the function.
            a.web.evaluateJavascript("window.__sfR&&window.__sfR(${JSONObject.quote(js)})", null)
            Unit
        }
        else -> {
            val proxy = target as JsReplyProxy
            val msg = p0 as String
            // Replies to the page only when the WebView supports web message listeners.
            if (!WebViewFeature.WEB_MESSAGE_LISTENER.isSupported()) {
                throw UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK")
            }
            proxy.boundary.postMessage(msg)
            Unit
        }
    }
}
