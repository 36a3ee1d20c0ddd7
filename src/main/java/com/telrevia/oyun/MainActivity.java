/*
 * The program's start and the hub every part reads: one full-screen WebView playing the game from
 * its origin, the OkHttp client, the key client, the update manager and the encrypted offline
 * store (offline). The WebViewClient answers the origin's requests through CacheServer; JsBridge
 * and, where the WebView lists it, a web message listener carry the page's messages to
 * handleBridgeMessage. The origin is baseUrl, read from the "oyun.origin" system
 * property so that runs and tests can point it at the stand-in server.
 */
package com.telrevia.oyun;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.json.JSONObject;

import unnamed.ActionRunnable;
import unnamed.ActionTask;
import unnamed.HttpMessage;
import unnamed.JsBridge;
import unnamed.JsReplyProxy;
import unnamed.KeyboardLayoutListener;
import unnamed.ReflectionProxy;
import unnamed.UpdateRunnable;
import unnamed.WebTask;
import unnamed.WebViewFeature;
import unnamed.WebViewProviderLoader;

/**
 * onCreate wires its parts in a fixed order: versions and prefs first, then the WebView and
 * keyboard hooks, then the clients. CacheServer needs authKeyClient and the cache key, so it comes
 * after them. The WebView's client and bridges are attached before the first page load is posted.
 */
public final class MainActivity extends Activity {

    /**
     * Both are filled once in onCreate from the package info and stay "" if that lookup throws;
     * clientVersion is the long version code written as text.
     */
    public static String appVersion = "";
    public static String clientVersion = "";

    public WebView web;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs the blocking work off the main thread, such as the listing fetch in onCreate and the
     * ticket request from JsBridge.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final Logger logger = new Logger();
    public OkHttpClient http;
    public AuthKeyClient authKeyClient;
    public UpdateManager updateManager;
    public CacheServer offline;
    /** The game's origin; the one setting that points runs and tests at another server. */
    public final String baseUrl = System.getProperty("oyun.origin", "https://questhaven.example");
    public boolean lightMode;
    public final int dialogTheme = android.R.style.Theme_DeviceDefault_Dialog_Alert;
    /**
     * Set by cleanup; keyboardPoll checks it on every run and stops once it is true.
     */
    public volatile boolean gameOver;
    public volatile boolean pageReady;
    public String currentPage = "";
    public String lastExitInfo = "";
    /**
     * Milliseconds of the server's Date minus the local clock, set by fetchVersionInfo; for
     * example, a server Date 5 s ahead of the device gives 5000.
     */
    public volatile long serverTimeOffset;
    public boolean imeAnimating;
    /**
     * Written through setImeHeight; keyboardPoll runs only while it is above zero.
     */
    public int imeHeight;
    /** Bottom of the page's focused element as a share of the page height; -1 when none. */
    public volatile double keyboardBottom = -1;
    /**
     * The script gives -1 when nothing or only the body has focus; otherwise it gives a ratio, so
     * an element ending at 600 px in an 800 px window gives 0.75, and a value above 1 means the
     * element lies below the visible area.
     */
    public final String KEYBOARD_SCRIPT = "(()=>{const e=document.activeElement;"
            + "if(!e||e===document.body)return -1;return e.getBoundingClientRect().bottom/window.innerHeight})()";
    /** Keeps keyboardBottom current while the keyboard stays open. */
    public final Runnable keyboardPoll = new Runnable() {
        @Override
        public void run() {
            // The poll stops itself when the keyboard is closed or the game has ended, and it must
            // be posted again to restart.
            if (imeHeight <= 0 || gameOver) return;
            web.evaluateJavascript(KEYBOARD_SCRIPT, MainActivity.this::signalKeyboard);
            // It re-posts itself every 500 ms only on the path that reached the script call.
            handler.postDelayed(this, 500);
        }
    };
    public boolean updateDialogShown;
    public Dialog updateDialog;
    public String pendingText;
    /**
     * Written on the executor by fetchVersionInfo and read elsewhere, hence volatile.
     */
    public volatile UpdateManager.UpdateInfo latestVersion;

    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);
        try {
            final PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = p.versionName;
            clientVersion = String.valueOf(p.getLongVersionCode());
        } catch (final Exception e) {
            log("version: " + e);
        }
        // The same "sf" prefs hold lightMode, the renderer-death records and the reported exit
        // that other helpers read and clear.
        final SharedPreferences sp = getSharedPreferences("sf", MODE_PRIVATE);
        lightMode = sp.getBoolean("lightMode", false);
        // getHistoricalProcessExitReasons exists only from API 30, so older devices keep
        // lastExitInfo empty.
        if (Build.VERSION.SDK_INT >= 30) lastExitInfo = lastExit(sp);

        final FrameLayout root = new FrameLayout(this);
        web = new WebView(this);
        root.addView(web);
        setContentView(root);
        web.getSettings().setJavaScriptEnabled(true);
        // The user-agent string is whatever WebTask kind 0 returns, cast to String.
        web.getSettings().setUserAgentString((String) new WebTask(0, this).invoke());
        root.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardLayoutListener(root, this));
        // setWindowInsetsAnimationCallback also needs API 30; below that only the global-layout
        // listener follows the keyboard.
        if (Build.VERSION.SDK_INT >= 30)
            root.setWindowInsetsAnimationCallback(new ImeAnimationCallback(root, this));

        http = new OkHttpClient();
        // ANDROID_ID may be null, and it is passed on as "" in that case.
        final String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The client and server keys are the app's hidden resources: none is handed on here.
        authKeyClient = new AuthKeyClient(http, baseUrl, baseUrl, appVersion, deviceId == null ? "" : deviceId,
                new byte[0], new byte[0], () -> serverTimeOffset, m -> {
                    log(m);
                    return Unit.INSTANCE;
                });
        updateManager = new UpdateManager(this, http, logger);
        // The "onbellek" folder holds both the cache key file and the store that CacheServer is
        // given.
        final File dir = new File(getFilesDir(), "onbellek");
        offline = new CacheServer(http, baseUrl, dir, authKeyClient, cacheKey(dir), logger, new WebTask(2, this),
                new WebTask(3, this), new WebTask(4, this), new WebTask(5, this), new WebTask(6, this));

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView v, final WebResourceRequest r) {
                return serve(r);
            }

            @Override
            public boolean onRenderProcessGone(final WebView v, final RenderProcessGoneDetail d) {
                // olumN counts renderer deaths not yet reported to the page. It is written with
                // commit, not apply, so the count is on disk before the activity is rebuilt. The
                // first death gives n=1 and a plain recreate; a second one before the page takes
                // the report gives n=2 and the memory dialog.
                final int n = sp.getInt("olumN", 0) + 1;
                sp.edit().putString("olumBekle", (d.didCrash() ? "crash" : "killed") + " p"
                        + d.rendererPriorityAtExit()).putInt("olumN", n).commit();
                log("renderer gone (" + n + ")");
                // The dead renderer's WebView cannot be used again: the activity is made anew.
                handler.post(new ActionTask(n >= 2 ? ActionTask.MEMERR : ActionTask.RECREATE, MainActivity.this));
                // Returning true tells the WebView the app has handled the dead renderer, so the
                // app process is not killed with it.
                return true;
            }

            @Override
            public void onPageFinished(final WebView v, final String url) {
                // Each finished page load queues the metrics send, so records kept after a refused
                // batch are offered again on the next page.
                handler.post(new ActionTask(ActionTask.DIED_SEND, MainActivity.this));
            }
        });
        web.addJavascriptInterface(new JsBridge(this), "sfKopru");
        if (WebViewFeature.WEB_MESSAGE_LISTENER.isSupported()) {
            // The listener is registered only for baseUrl's origin; the isAppUrl check below
            // repeats that test on every message.
            WebViewProviderLoader.ProviderHolder.provider.createWebView(web).addWebMessageListener("sfMesaj",
                    new String[]{baseUrl}, ReflectionProxy.handlerFor(new WebMessageListenerBoundaryInterface() {
                        @Override
                        public void onPostMessage(final WebView view, final InvocationHandler message,
                                                  final Uri origin, final boolean mainFrame,
                                                  final InvocationHandler reply) {
                            final String data = ReflectionProxy.createProxy(WebMessageBoundaryInterface.class,
                                    message).getData();
                            final JsReplyProxy proxy = new JsReplyProxy(ReflectionProxy.createProxy(
                                    JsReplyProxyBoundaryInterface.class, reply));
                            // The message data and reply proxy are unwrapped at once, and the
                            // handling is then posted to the main handler.
                            if (isAppUrl(MainActivity.this, origin))
                                handler.post(() -> handleBridgeMessage(data, new WebTask(7, proxy)));
                        }
                    }));
        }

        // The offline page reload is queued first. The listing is fetched on the executor, and
        // FILL_QUEUE is posted only when startListing reports success; the soft update check is
        // queued after the reload.
        handler.post(new ActionTask(ActionTask.RELOAD_OFF, this));
        executor.execute(() -> {
            try {
                // get() blocks only the executor thread until the listing task ends.
                if (offline.startListing().get())
                    handler.post(new ActionTask(ActionTask.FILL_QUEUE, this));
            } catch (final Exception e) {
                log("onbellek listing: " + e);
            }
        });
        handler.post(new ActionTask(ActionTask.CHECK_SOFT_QUEUE, this));
    }

    /** Answers an app-origin request through CacheServer; other hosts are left to the WebView. */
    public WebResourceResponse serve(final WebResourceRequest r) {
        final Uri u = r.getUrl();
        // Returning null lets the WebView load foreign hosts itself.
        if (!isAppUrl(this, u)) return null;
        final String path = u.getPath() == null ? "" : u.getPath().replaceFirst("^/", "");
        final String v = u.getQueryParameter("v");
        final String version = v == null ? "" : v;
        // The listing reference is read once, so one request sees a single map even if a new
        // listing replaces it meanwhile.
        final HashMap<String, CacheServer.CacheKey> listing = offline.listing;
        final CacheServer.CacheKey info = listing == null ? null : listing.get(path);
        HttpMessage m;
        try {
            // Only GETs of listed paths use the store: counters[0] counts cache hits, counters[1]
            // misses fetched through fetchOnce, and counters[2] requests sent straight to the
            // origin.
            if (info != null && "GET".equals(r.getMethod())) {
                CacheServer.CachedBody body = offline.readFromCache(path, info);
                if (body != null) {
                    offline.counters[0]++;
                } else {
                    offline.counters[1]++;
                    body = offline.fetchOnce(path, info);
                }
                // The range is cut from the unsealed body using the page's own request headers.
                m = CacheServer.buildRangeResponse(r.getRequestHeaders(), offline.unseal(path, version, body),
                        MapsKt.emptyMap());
            } else {
                offline.counters[2]++;
                m = offline.fetchFromOrigin(u.toString(), r.getMethod(), r.getRequestHeaders(), path, version,
                        r.isForMainFrame());
            }
        } catch (final Exception e) {
            log("net " + path + ": " + e);
            // Any failure becomes a service-unavailable answer instead of escaping to the WebView.
            m = CacheServer.serviceUnavailable();
        }
        // "text/html; charset=utf-8" splits into MIME "text/html" and encoding "utf-8"; without a
        // charset the encoding is null.
        final String[] type = m.type.split(";\\s*charset=", 2);
        return new WebResourceResponse(type[0], type.length > 1 ? type[1] : null, m.status, m.message, m.headers,
                new ByteArrayInputStream(m.body));
    }

    /** The cache key kept in the folder's "anahtar" file, made once at random. */
    private static byte[] cacheKey(final File dir) {
        // The stored key is reused only when the file is exactly 32 bytes long; any other length,
        // including a missing file, makes a new random key that overwrites it. Any exception
        // returns null.
        final File f = new File(dir, "anahtar");
        try {
            if (f.length() == 32) return FilesKt.readBytes(f);
            final byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            dir.mkdirs();
            FilesKt.writeBytes(f, key);
            return key;
        } catch (final Exception e) {
            return null;
        }
    }

    /** The last abnormal exit, unless it was already reported ("cikis"). */
    private String lastExit(final SharedPreferences sp) {
        final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // With pid 0 and a limit of 1, only the most recent exit of any process is read.
        final List<ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(null, 0, 1);
        if (exits.isEmpty()) return "";
        final ApplicationExitInfo e = exits.get(0);
        final int reason = e.getReason();
        // Only crashes, ANRs, low-memory kills and signals count; every other reason gives "".
        if (reason != ApplicationExitInfo.REASON_CRASH && reason != ApplicationExitInfo.REASON_CRASH_NATIVE
                && reason != ApplicationExitInfo.REASON_ANR && reason != ApplicationExitInfo.REASON_LOW_MEMORY
                && reason != ApplicationExitInfo.REASON_SIGNALED) return "";
        // The timestamp makes the text unique to one exit, so it matches "cikis" exactly once
        // EvaluateCallback has stored it.
        final String text = e.getTimestamp() + " r" + reason + " " + e.getDescription();
        return text.equals(sp.getString("cikis", "")) ? "" : text;
    }

    public static boolean isAppUrl(final MainActivity a, final Uri u) {
        final Uri base = Uri.parse(a.baseUrl);
        // Scheme and authority, which includes the port, must both match, and the path is ignored;
        // a null Uri gives false.
        return u != null && Intrinsics.areEqual(base.getScheme(), u.getScheme())
                && Intrinsics.areEqual(base.getAuthority(), u.getAuthority());
    }

    public static String formatGb(final long bytes) {
        // Divides by 2^30, so 3221225472 bytes gives "3.0". Locale.ROOT keeps the decimal point a
        // dot.
        return String.format(Locale.ROOT, "%.1f", bytes / 1073741824.0);
    }

    public static String deviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** Runs on the executor: a newer line is offered, or shown as required when forced. */
    public void checkUpdate(final boolean force) {
        final UpdateManager.UpdateInfo info = fetchVersionInfo();
        // Nothing happens when the fetch failed or the installed version is not older by
        // versionComparator.
        if (info == null || AuthKeyClient.versionComparator.compare(appVersion, info.version) >= 0) return;
        log("update: " + info.version + " is out" + (force ? ", required" : ""));
        // A forced update goes to ActionRunnable kind 0; otherwise UpdateRunnable offers it, both
        // on the main handler.
        handler.post(force ? new ActionRunnable(this, info, 0) : new UpdateRunnable(this, null, info, 0));
    }

    /** GET /surum.json: the update line, and the server time offset from the reply's Date. */
    public UpdateManager.UpdateInfo fetchVersionInfo() {
        // no-store keeps any HTTP cache from answering, so both the version and the Date header
        // are fresh.
        final Request request = new Request.Builder().url(baseUrl + "/surum.json")
                .headers(Headers.of(authKeyClient.authHeaders())).header("cache-control", "no-store").build();
        try (Response r = http.newCall(request).execute()) {
            final Date date = r.headers().getDate("Date");
            // The offset is updated from any reply that carries Date, even an unsuccessful one.
            if (date != null) serverTimeOffset = date.getTime() - System.currentTimeMillis();
            if (!r.isSuccessful()) {
                log("update: surum " + r.code());
                return null;
            }
            final JSONObject j = new JSONObject(r.body().string());
            final String url = j.optString("url");
            // A relative url is resolved against baseUrl, and an empty one becomes null; missing
            // fields fall back to "" and a size of 0.
            latestVersion = new UpdateManager.UpdateInfo(j.optString("version"), j.optString("name"),
                    url.isEmpty() ? null : new URL(new URL(baseUrl), url).toString(), j.optString("sha256"),
                    j.optLong("size"), j.optString("notes"));
            return latestVersion;
        } catch (final Exception e) {
            log("update: surum " + e);
            return null;
        }
    }

    public void showUpdateRequired(final String url, final String notes) {
        // No dialog is built for an activity that is already finishing.
        if (isFinishing()) return;
        updateDialogShown = true;
        final AlertDialog.Builder b = new AlertDialog.Builder(this, dialogTheme).setTitle("TelreVia")
                .setMessage("Oyunun yeni s\u00fcr\u00fcm\u00fc gerekli." + (url == null ? "" : "\n" + url)
                        + (StringsKt.isBlank(notes) ? "" : "\n\n" + notes))
                .setCancelable(false)
                .setNegativeButton("Kapat", (d, w) -> finish());
        if (url != null)
            b.setPositiveButton("\u0130ndir", (d, w) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
        updateDialog = b.show();
    }

    public void reload(final boolean net) {
        // net=true bypasses the WebView's HTTP cache for this load, and false restores the default
        // mode.
        web.getSettings().setCacheMode(net ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
        new ActionTask(ActionTask.RELOAD_OFF, this).run();
    }

    /** Ends the game (the origin asks for a newer version) and queues the forced update check. */
    public void cleanup(final String reason, final Throwable cause) {
        // The flag is set before the check is queued, so the keyboard poll stops at its next run.
        gameOver = true;
        log("game over" + (reason == null ? "" : ": " + reason) + (cause == null ? "" : " (" + cause + ")"));
        handler.post(new ActionTask(ActionTask.CHECK_FORCE_QUEUE, this));
    }

    /** A page message {"t": ...}; replies go back through reply. */
    public void handleBridgeMessage(final String msg, final WebTask reply) {
        try {
            // A message without "t" gives "", which falls to the default branch and is only
            // logged.
            final String t = new JSONObject(msg).optString("t");
            switch (t) {
                case "durum":
                    reply.invoke(offline.statusJson().toString());
                    break;
                case "duraklat":
                case "surdur":
                    // notifyAll wakes any thread waiting on notifyLock so it can read the new
                    // paused value.
                    offline.paused = t.equals("duraklat");
                    synchronized (offline.notifyLock) {
                        offline.notifyLock.notifyAll();
                    }
                    break;
                case "guncelle":
                    // guncelle queues the soft update check, the same one onCreate starts with.
                    handler.post(new ActionTask(ActionTask.CHECK_SOFT_QUEUE, this));
                    break;
                default:
                    log("kopru: " + t + "?");
            }
        } catch (final Exception e) {
            log("kopru: " + e);
        }
    }

    public ActivityManager.MemoryInfo memoryInfo() {
        final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    /** KEYBOARD_SCRIPT's answer. */
    public void signalKeyboard(final String value) {
        try {
            // evaluateJavascript returns the result as JSON text, such as "0.75" or "-1"; "null"
            // or anything else that fails to parse is stored as -1.
            keyboardBottom = Double.parseDouble(value);
        } catch (final Exception e) {
            keyboardBottom = -1;
        }
    }

    public void setImeHeight(final int h) {
        imeHeight = h;
    }

    public void log(final String msg) {
        // Every log line goes to Logger.info and so to Android's log.
        logger.info(msg);
    }
}
