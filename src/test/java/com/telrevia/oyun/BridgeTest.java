/*
 * Robolectric tests of the bridge between the page and the app, and of the signed headers on
 * origin requests. Each test starts MainActivity against a local GameServer serving stubs/oyun. It
 * then drives the JsBridge registered as "sfKopru" and drains the main looper. Finally it checks
 * the JavaScript last evaluated in the WebView, the offline store's state, the "sf" preferences
 * and the requests the servers logged. Exit reports are staged through ApplicationExitInfo and
 * preferences before start, and the page's answer to the report script decides whether they are
 * cleared.
 */
package com.telrevia.oyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Unit;
import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.GameServer;
import stubserver.WebViewHost;
import unnamed.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

  final GameServer server = new GameServer(new File("stubs/oyun"), 0);
  final SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("sf", 0);

  @After
  public void stop() {
    server.stop();
  }

  /**
   * The system property must be set before the activity is built. The looper is drained before and
   * after the page load so that startup work and the page's first scripts have already run.
   */
  MainActivity start() throws Exception {
    System.setProperty("oyun.origin", server.origin());
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle();
    WebViewHost.loadPage(a);
    idle();
    return a;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  static String js(MainActivity a) {
    return shadowOf(a.web).getLastEvaluatedJavascript();
  }

  static String sfR(String text) {
    return "window.__sfR&&window.__sfR(" + JSONObject.quote(text) + ")";
  }

  static JsBridge bridge(MainActivity a) {
    return (JsBridge) shadowOf(a.web).getJavascriptInterface("sfKopru");
  }

  /**
   * Network and executor work finish on other threads, so this polls for up to 20 seconds,
   * draining the looper every 20 ms; the last assert fails the test if the condition never held.
   */
  static void await(BooleanSupplier c) throws Exception {
    for (long end = System.currentTimeMillis() + 20_000; !c.getAsBoolean() && System.currentTimeMillis() < end; ) {
      idle();
      Thread.sleep(20);
    }
    assertTrue(c.getAsBoolean());
  }

  int surum() {
    return Collections.frequency(server.requests, "GET /surum.json");
  }

  @Test
  public void pageMessagesReachTheApp() throws Exception {
    MainActivity a = start();
    JsBridge b = bridge(a);
    b.postMessage("{\"t\":\"durum\"}");
    idle();
    // "durum" is answered with the store's statusJson, passed to window.__sfR when the page
    // defines it.
    assertEquals(sfR(a.offline.statusJson().toString()), js(a));
    b.postMessage("{\"t\":\"duraklat\"}");
    idle();
    assertTrue(a.offline.paused);
    b.postMessage("{\"t\":\"surdur\"}");
    idle();
    assertFalse(a.offline.paused);
    // Startup makes one update check by itself, and "guncelle" must add exactly one more.
    await(() -> surum() == 1);
    b.postMessage("{\"t\":\"guncelle\"}");
    await(() -> surum() == 2);
  }

  @Test
  public void ticketRequestAnswersThePage() throws Exception {
    MainActivity a = start();
    bridge(a).ticket();
    // The ticket answer arrives asynchronously as a "bilet" message with an empty value.
    await(() -> sfR("{\"t\":\"bilet\",\"v\":\"\"}").equals(js(a)));
  }

  @Test
  public void exitReportsReachSftAndAreClearedWhenTaken() throws Exception {
    // The staged crash record fills lastExitInfo, and the stored "crash p2" with count 1 is the
    // pending death report.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
        .addApplicationExitInfo("com.telrevia.oyun", 0, ApplicationExitInfo.REASON_CRASH, 1);
    sp.edit().putString("olumBekle", "crash p2").putInt("olumN", 1).commit();
    MainActivity a = start();
    assertFalse(a.lastExitInfo.isEmpty());
    // The script returns 0 when window.sft is missing, and otherwise reports the exit info, the
    // pending death with its count and the SDK level. Only this prefix is compared.
    assertTrue(js(a), js(a).startsWith("(()=>{if(typeof window.sft!=='function')return 0;window.sft(\"android_cikis\",0,"
        + JSONObject.quote(a.lastExitInfo) + ");window.sft(\"android_olum\",1,\"crash p2\");window.sft(\"android_cihaz\","
        + Build.VERSION.SDK_INT + ",\"t"));
    // Answering "1" means the page took the reports: both pending keys go and cihazV is written.
    shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
    assertFalse(sp.contains("olumBekle") || sp.contains("olumN"));
    assertEquals("10015", sp.getString("cihazV", ""));
    // A second start has nothing new or pending, so no report script is evaluated.
    MainActivity again = start();
    assertEquals("", again.lastExitInfo);
    assertNull(js(again));
  }

  @Test
  public void otherOriginMessagesDroppedAndUntakenReportsKept() throws Exception {
    sp.edit().putString("olumBekle", "killed p0").putInt("olumN", 2).commit();
    MainActivity a = start();
    String sent = js(a);
    // Answering "0" means the reports were not taken: they stay for a later start, and cihazV is
    // not written.
    shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
    assertEquals("killed p0", sp.getString("olumBekle", ""));
    assertEquals(2, sp.getInt("olumN", 0));
    assertFalse(sp.contains("cihazV"));
    // Neither the https form of the origin nor another host counts as the game's origin. Messages
    // from those pages change nothing and evaluate no new script.
    for (String url : new String[]{server.origin().replace("http:", "https:"), "http://127.0.0.1:1"}) {
      a.web.loadUrl(url + "/");
      bridge(a).postMessage("{\"t\":\"duraklat\"}");
      bridge(a).postMessage("{\"t\":\"durum\"}");
      idle();
      assertFalse(a.offline.paused);
      assertEquals(sent, js(a));
    }
  }

  @Test
  public void originRequestsCarryTheSignedHeaders() throws Exception {
    List<Map<String, List<String>>> got = Collections.synchronizedList(new ArrayList<>());
    HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    hs.createContext("/", ex -> {
      got.add(ex.getRequestHeaders());
      byte[] body = "{\"f\":{}}".getBytes();
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    hs.start();
    try {
      String origin = "http://127.0.0.1:" + hs.getAddress().getPort();
      // This key signs the tokens checked below. The clock supplier passed with it, 60_000, shows
      // up as the offset of each token's timestamp.
      byte[] key = "0123456789abcdef0123456789abcdef".getBytes();
      AuthKeyClient k = new AuthKeyClient(new OkHttpClient(), origin, origin, "1.2.3", "cihaz1", key, new byte[32],
          () -> 60_000L, m -> Unit.INSTANCE);
      CacheServer cs = new CacheServer(new OkHttpClient(), origin, new File(RuntimeEnvironment.getApplication()
          .getFilesDir(), "cs"), k, null, new Logger(), null, null, null, null, null);
      long now = System.currentTimeMillis();
      // The caller passes a forged X-Sf-Kanit, a lowercase x-sf-surum and X-Oyun. Only X-Oyun
      // keeps its value; the two auth headers are replaced.
      cs.fetchFromOrigin(origin + "/a.css", "GET", Map.of("X-Sf-Kanit", "sahte", "x-sf-surum", "0", "X-Oyun", "1"),
          "a.css", "", false);
      cs.fetchOnce("b.css", new CacheServer.CacheKey(7, "e"));
      assertTrue(cs.startListing().get());
      // One request each comes from fetchFromOrigin, fetchOnce and startListing.
      assertEquals(3, got.size());
      assertEquals(List.of("1"), got.get(0).get("X-Oyun"));
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      for (Map<String, List<String>> h : got) {
        String token = h.get("X-sf-kanit").get(0);
        String ts = token.split("\\.")[1];
        assertTrue(Math.abs(Long.parseLong(ts) - now - 60_000) < 10_000);
        String sig = Base64.getUrlEncoder().withoutPadding().encodeToString(
            mac.doFinal(("1|" + ts + "|cihaz1|127.0.0.1").getBytes()));
        assertEquals(List.of("1." + ts + ".cihaz1." + sig.substring(0, 32)), h.get("X-sf-kanit"));
        assertEquals(List.of("1.2.3"), h.get("X-sf-surum"));
      }
    } finally {
      hs.stop(0);
    }
  }
}
