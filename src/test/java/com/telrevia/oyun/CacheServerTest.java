/*
 * Robolectric tests of CacheServer, the store that answers the WebView's requests for the game
 * origin from disk or from the network. Requests go through WebViewHost.request, and the servers
 * log every path they are asked for. The tests check status codes, bodies and range headers, and
 * the counters. They also cover the fill of listed files into a cache directory and its encrypted
 * index, pausing and resuming the fill through bridge messages, and concurrent, redirected and
 * missing origin answers.
 */
package com.telrevia.oyun;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.GameServer;
import stubserver.WebViewHost;
import unnamed.HttpMessage;
import unnamed.WebTask;

@RunWith(RobolectricTestRunner.class)
public class CacheServerTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  GameServer server;
  String origin;

  @After
  public void stop() {
    if (server != null) server.stop();
  }

  void serve(File root) {
    server = new GameServer(root, 0);
    origin = server.origin();
  }

  MainActivity start() {
    System.setProperty("oyun.origin", origin);
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * A connected Wi-Fi network is faked before start so the app fills the cache. The helper returns
   * once the store reports "done" and is no longer filling.
   */
  MainActivity filled() {
    ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    MainActivity a = start();
    until(() -> "done".equals(a.offline.state) && !a.offline.filling);
    return a;
  }

  static void until(BooleanSupplier c) {
    for (long end = System.currentTimeMillis() + 20_000; !c.getAsBoolean() && System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
    // One more drain after the loop lets main-thread work posted by the last step run before the
    // assert.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(c.getAsBoolean());
  }

  WebResourceResponse get(MainActivity a, String path, String range) {
    return WebViewHost.request(a, origin + "/" + path, !path.contains("."),
        range == null ? Map.of() : Map.of("Range", range));
  }

  static String text(WebResourceResponse r) throws Exception {
    return new String(r.getData().readAllBytes(), "UTF-8");
  }

  long asked(String path) {
    return server.requests.stream().filter(("GET /" + path)::equals).count();
  }

  /**
   * This builds a second store over the activity's client, auth client and logger, but with its
   * own directory.
   */
  CacheServer store(MainActivity a, File dir) {
    return new CacheServer(a.http, origin, dir, a.authKeyClient, new byte[32], a.logger, new WebTask(2, a),
        new WebTask(3, a), new WebTask(4, a), new WebTask(5, a), new WebTask(6, a));
  }

  @Test
  public void servesHitMissNetRangesAndLeavesOtherHosts() throws Exception {
    serve(new File("stubs/oyun"));
    MainActivity a = start();
    until(() -> a.offline.listing != null);
    String css = Files.readString(Path.of("stubs/oyun/css/oyun.css"));
    // The first request fetches the file. The range request after it is cut from the stored copy,
    // so the server is asked once and the entry has one hit.
    assertEquals(css, text(get(a, "css/oyun.css", null)));
    WebResourceResponse r = get(a, "css/oyun.css", "bytes=0-9");
    assertEquals(206, r.getStatusCode());
    assertEquals(css.substring(0, 10), text(r));
    assertEquals("bytes 0-9/" + css.length(), r.getResponseHeaders().get("Content-Range"));
    // A start beyond the end of js/oyun.js is refused with 416.
    assertEquals(416, get(a, "js/oyun.js", "bytes=5000-").getStatusCode());
    assertTrue(text(get(a, "?utm_source=android", null)).contains("initial-scale="));
    // Requests for other hosts get null, so the WebView loads them itself.
    assertNull(WebViewHost.request(a, "https://example.org/x.js", false, Map.of()));
    assertEquals(1, asked("css/oyun.css"));
    assertEquals(1, a.offline.entries.get("css/oyun.css").hits);
    // With no fill started the state is "off" with zero totals, while hit, miss and net reflect
    // the requests above.
    assertEquals("{\"state\":\"off\",\"done\":0,\"total\":0,\"bytes\":0,\"totalBytes\":0,\"hit\":1,\"miss\":2,\"net\":1}",
        a.offline.statusJson().toString());
  }

  @Test
  public void fillsEntryFilesAndASecondStartServesThemFromDisk() throws Exception {
    serve(new File("stubs/oyun"));
    MainActivity a = filled();
    assertEquals(Set.of("css/oyun.css", "js/oyun.js"), a.offline.entries.keySet());
    assertTrue(shadowOf(a.web).getLastEvaluatedJavascript().contains("\\\"state\\\":\\\"done\\\""));
    server.requests.clear();
    // A second activity starts from the saved index. Both files are served from disk, counters[0]
    // counts the two, and only liste.json is requested again.
    MainActivity b = filled();
    assertEquals(200, get(b, "css/oyun.css", null).getStatusCode());
    assertEquals(200, get(b, "js/oyun.js", null).getStatusCode());
    assertEquals(2, b.offline.counters[0]);
    assertEquals(0, asked("css/oyun.css") + asked("js/oyun.js"));
    assertTrue(server.requests.contains("GET /liste.json"));
  }

  @Test
  public void rangeForms() {
    String all = "0123456789";
    // Each case is {Range, status, body, Content-Range span}, run against ten bytes. "bytes=-3"
    // gives the last three bytes, 7-9, and "bytes=8-99" clamps the end to 9. "bytes=-99" covers
    // the whole body but still gives 206. A start at 10, a reversed range or "-0" gives 416 with
    // "*". An empty span, several ranges or another unit are ignored and give 200.
    String[][] cases = {{null, "200", all, null}, {"bytes=2-4", "206", "234", "2-4"}, {"bytes=-3", "206", "789", "7-9"},
        {"bytes=7-", "206", "789", "7-9"}, {"bytes=8-99", "206", "89", "8-9"}, {"bytes=-99", "206", all, "0-9"},
        {"bytes=10-", "416", "", "*"}, {"bytes=5-2", "416", "", "*"}, {"bytes=-0", "416", "", "*"},
        {"bytes=-", "200", all, null}, {"bytes=1-2,4-5", "200", all, null}, {"items=1-2", "200", all, null}};
    for (String[] c : cases) {
      // The header name is upper case here, so the lookup must match it in any case.
      HttpMessage m = CacheServer.buildRangeResponse(c[0] == null ? Map.of() : Map.of("RANGE", c[0]),
          new CacheServer.CachedBody(all.getBytes(), "text/plain"), Map.of("X", "y"));
      assertEquals(c[0], c[1], String.valueOf(m.status));
      assertEquals(c[0], c[2], new String(m.body));
      assertEquals(c[0], c[3] == null ? null : "bytes " + c[3] + "/10", m.headers.get("Content-Range"));
      // The caller's extra headers are copied onto 200 and 206 answers only, never onto a 416.
      assertEquals(c[0], "*".equals(c[3]) ? null : "y", m.headers.get("X"));
    }
  }

  @Test
  public void fillOrdersByPriorityHitsSizeWithinBudget() {
    serve(new File("stubs/oyun"));
    MainActivity a = filled();
    // A fixed usable space makes the fill's byte budget the same on every run.
    CacheServer c = store(a, new File(tmp.getRoot(), "c") {
      @Override public long getUsableSpace() { return 1_502_600_000L; }
    });
    c.entries.put("css/q.css", new CacheServer.CacheEntry("old", "text/css", 1, 9));
    c.fillCache(Map.of("js/p.js", new CacheServer.CacheKey(2_000_000, "p"),
        "css/q.css", new CacheServer.CacheKey(500_000, "q"), "css/r.css", new CacheServer.CacheKey(100_000, "r"),
        "css/s.css", new CacheServer.CacheKey(80_000, "s"), "fonts/t", new CacheServer.CacheKey(10_000, "t"),
        "assets/v3/u.png", new CacheServer.CacheKey(5_000, "u")));
    // Only p, q, s and t are taken: 2,000,000 + 500,000 + 80,000 + 10,000 = 2,590,000, the byte
    // figures in stats. r.css and u.png are never requested.
    assertArrayEquals(new long[]{4, 4, 2_590_000, 2_590_000, 4}, c.stats);
    assertEquals(0, asked("css/r.css") + asked("assets/v3/u.png"));
  }

  @Test
  public void staleRefetchedStrayAndUnlistedRemovedIndexReadBack() throws Exception {
    Path root = tmp.newFolder("o").toPath();
    Files.createDirectories(root.resolve("js"));
    Files.createDirectories(root.resolve("css"));
    Files.writeString(root.resolve("js/a.js"), "a1");
    Files.writeString(root.resolve("css/b.css"), "b1");
    serve(root.toFile());
    MainActivity a = filled();
    File dir = tmp.newFolder("c"), stray = new File(dir, "stray"), b = new File(dir, CacheServer.cacheFileName("css/b.css"));
    CacheServer c = store(a, dir);
    c.startListing().get();
    c.fillCache(c.listing);
    c.entries.get("js/a.js").hits = 3;
    // Changing a.js and deleting b.css on the server makes a stale in the next listing and drops b
    // from it.
    Files.writeString(root.resolve("js/a.js"), "a2");
    Files.delete(root.resolve("css/b.css"));
    assertTrue(stray.createNewFile() && b.exists());
    server.requests.clear();
    c.startListing().get();
    CacheServer.CacheKey k = (CacheServer.CacheKey) c.listing.get("js/a.js");
    // The stored body no longer matches the new key, so readFromCache returns null rather than the
    // old content.
    assertNull(c.readFromCache("js/a.js", k));
    c.fillCache(c.listing);
    // Only the changed file is fetched again. The fill removes b's file, its entry and the file
    // that no entry owns.
    assertEquals(1, asked("js/a.js"));
    assertFalse(b.exists() || stray.exists() || c.entries.containsKey("css/b.css"));
    for (int i = 0; i < 200; i++) {                // a debounced save beside the fill's own save
      Future<?> queued = c.scheduler.submit(c::saveIndex);
      c.saveIndex();
      queued.get();
      // Each round, the index must decrypt to JSON whose "f" still lists js/a.js, whichever save
      // wrote last.
      assertTrue(new JSONObject(new String(c.decryptBytes(Files.readAllBytes(c.indexFile.toPath())), "UTF-8"))
          .getJSONObject("f").has("js/a.js"));
    }
    // A new store reads the index back, with one entry, its three hits and the new content.
    CacheServer d = store(a, dir);
    assertEquals(Set.of("js/a.js"), d.entries.keySet());
    assertEquals(3, d.entries.get("js/a.js").hits);
    assertEquals("a2", new String(d.readFromCache("js/a.js", k).body));
  }

  @Test
  public void pausedFillWaitsUntilResumed() throws Exception {
    serve(new File("stubs/oyun"));
    MainActivity a = filled();
    CacheServer c = store(a, tmp.newFolder("c"));
    c.startListing().get();
    // The bridge handler acts on a.offline, so this store is put there to receive the pause and
    // the resume.
    a.offline = c;
    a.handleBridgeMessage("{\"t\":\"duraklat\"}", null);
    server.requests.clear();
    Thread t = new Thread(() -> c.fillCache(c.listing));
    t.start();
    until(() -> "pause".equals(c.state));
    // Waiting 300 ms in "pause" shows that a paused fill makes no requests.
    Thread.sleep(300);
    assertEquals(0, asked("css/oyun.css") + asked("js/oyun.js"));
    a.handleBridgeMessage("{\"t\":\"surdur\"}", null);
    t.join(4000);
    assertEquals("done", c.state);
    assertEquals(2, asked("css/oyun.css") + asked("js/oyun.js"));
  }

  @Test
  public void originAnswers() throws Exception {
    List<String> seen = Collections.synchronizedList(new ArrayList<>());
    CountDownLatch gate = new CountDownLatch(1);
    HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    origin = "http://127.0.0.1:" + h.getAddress().getPort();
    h.createContext("/", ex -> {
      String p = ex.getRequestURI().getPath();
      seen.add(p);
      // Holding /s.js until the gate opens keeps the first fetch in flight while the second
      // request arrives.
      if (p.equals("/s.js")) try { gate.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) {}
      byte[] b = (p.equals("/liste.json") ? "{\"f\":{\"s.js\":{\"t\":\"e\",\"n\":3}}}" : "yok").getBytes();
      // The root redirects to an outside download page, and every other redirect points back into
      // the origin.
      ex.getResponseHeaders().set("Location", p.equals("/") ? "https://questhaven.example/indir/x" : origin + "/b");
      ex.sendResponseHeaders(p.equals("/") || p.equals("/a") ? 302 : p.equals("/yok.txt") ? 404 : 200, b.length);
      ex.getResponseBody().write(b);
      ex.close();
    });
    h.start();
    try {
      MainActivity a = start();
      until(() -> seen.contains("/surum.json") && a.offline.listing != null);
      Thread[] t = {new Thread(() -> get(a, "s.js", null)), new Thread(() -> get(a, "s.js", null))};
      for (Thread x : t) x.start();
      // Both requests are counted before the gate opens, so they overlap. The server still logs
      // /s.js once, which shows they were joined into one fetch.
      until(() -> a.offline.counters[1] == 2);
      Thread.sleep(200);
      gate.countDown();
      for (Thread x : t) x.join();
      assertEquals(1, Collections.frequency(seen, "/s.js"));
      // The answer to the /a redirect contains the outside download link, but unlike the root
      // redirect it does not end the game.
      assertTrue(text(get(a, "a", null)).contains("questhaven.example/indir"));
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(a.gameOver);
      WebResourceResponse r = get(a, "", null);
      assertEquals(200, r.getStatusCode());
      assertTrue(text(r).contains("questhaven.example/indir"));
      // The root redirect is answered with 200 and the link. It then ends the game and triggers
      // one more update check.
      until(() -> a.gameOver && Collections.frequency(seen, "/surum.json") == 2);
      r = get(a, "yok.txt", null);
      // A 404 from the origin is passed through with its body.
      assertEquals(404, r.getStatusCode());
      assertEquals("yok", text(r));
      assertEquals(3, a.offline.counters[2]);
    } finally {
      h.stop(0);
    }
  }
}
