/*
 * Serves game assets to the local client and pre-fills an encrypted on-disk cache of them.
 * Requests are answered by readFromCache when the indexed etag still matches, by fetchOnce so
 * concurrent misses for one path share one fetch, or by fetchFromOrigin, with buildRangeResponse
 * turning a full body into a 200, 206 or 416. fillCache prunes the index against the origin
 * listing, sweeps stray files, then has two workers fetch the stale files in priority order within
 * a disk budget. The index (etag, content type, size, hits per path) lives in `entries` and is
 * saved encrypted to "dizin", mostly through the debounced scheduleSave. Sealed scripts are opened
 * by unseal with keyring keys and memoized in the keyring's decodedCache.
 */
package com.telrevia.oyun;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionTask;
import unnamed.CacheFetchTask;
import unnamed.HttpMessage;
import unnamed.ListingTask;
import unnamed.NamedThreadFactory;
import unnamed.UpdateRunnable;
import unnamed.WebTask;
import unnamed.WebValueEncoder;

public final class CacheServer {

  public volatile boolean stopped;
  public volatile boolean memoryShort;  // set once memory ran short; the fill stops for the rest of the run
  /**
   * Time of the last progress report; publishProgress compares against it to hold reports to one
   * per 400 ms.
   */
  public volatile long lastReportMillis;
  public volatile HashMap listing;
  /**
   * Only read and replaced inside fillLock by startListing, so at most one listing task runs at a
   * time.
   */
  public volatile FutureTask<Boolean> listTask;
  /**
   * Read once at the start of fillCache to choose "pause" rather than "run" as the initial state.
   */
  public volatile boolean paused;
  public volatile boolean filling;
  public final OkHttpClient http;
  public final String origin;
  public final File cacheDir;
  /**
   * Supplies the auth headers added to every origin request, the keys for sealed scripts and the
   * shared decodedCache used as unseal's memo.
   */
  public final AuthKeyClient keyring;
  public final Logger log;
  /**
   * Receives statusJson() from publishProgress; any exception it throws is swallowed.
   */
  public final WebTask progressSink;
  /** Whether the line allows downloading now: connected, unmetered and not in light mode. */
  public final WebTask downloadAllowed;
  /** Called when the origin says a newer app version is required. */
  public final WebTask newVersionHook;
  /** Rewrites fetched HTML pages. */
  public final WebTask htmlTransform;
  /** Whether the fill may fetch every file, not only the entry files. */
  public final WebTask fullFillAllowed;
  public final byte[] cacheKey;          // null when unencrypted
  /**
   * The constructor loads the index and saveIndex writes it only when this is true.
   */
  public final boolean encrypted;
  /**
   * Supplies a fresh 16-byte IV for every encryption, so the same content never encrypts to the
   * same bytes twice.
   */
  public final SecureRandom random = new SecureRandom();
  /**
   * saveIndex writes "dizin.y" first and renames it over this file, so a crash mid-write leaves
   * the old index readable.
   */
  public final File indexFile;
  /**
   * Path to index record; filled from the index file, pruned by fillCache, hit counts bumped by
   * readFromCache and read by HitCountComparator when ordering the fill.
   */
  public final ConcurrentHashMap<String, CacheEntry> entries = new ConcurrentHashMap<>();
  /**
   * True while a delayed index save is pending; scheduleSave flips it with compareAndSet so only
   * one save is queued at a time.
   */
  public final AtomicBoolean saveScheduled = new AtomicBoolean(false);
  public final ScheduledExecutorService scheduler =
      Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(1));
  /**
   * Guards the check-then-start in startListing so two callers cannot both start a listing thread.
   */
  public final Object fillLock = new Object();
  /**
   * Path to the one running fetch for it; fetchOnce adds and removes entries, and fillCache sweeps
   * cache files only while this is empty.
   */
  public final ConcurrentHashMap<String, FutureTask<CachedBody>> inFlight = new ConcurrentHashMap<>();
  // how requests were answered: cache hit / cache miss / network passthrough
  public final int[] counters = new int[]{0, 0, 0};
  // Headers not forwarded to the origin.
  public final Set<String> SKIP_REQ = SetsKt.setOf(new String[]{
      "accept-encoding", "host", "range", "if-none-match", "if-modified-since", "if-range", "cookie"});
  // Origin headers not passed back.
  public final Set<String> SKIP_RES = SetsKt.setOf(new String[]{
      "content-length", "content-encoding", "transfer-encoding", "connection", "keep-alive",
      "set-cookie", "content-type"});
  public volatile String state = "off";    // off | run | pause | done
  /**
   * reportMemoryShort calls notifyAll on this monitor so threads waiting on it see the shortage at
   * once.
   */
  public final Object notifyLock = new Object();
  /**
   * fillCache resets all five before the workers start, then compares done against total to choose
   * "done" or "pause".
   */
  public final long[] stats = new long[]{0, 0, 0, 0, 0};  // done, total, bytes, totalBytes, failed

  /**
   * One index record: etag is compared with the listing's etag for freshness, size is the
   * plaintext length, so the file on disk must be size + 16 bytes (the IV), and hits is bumped
   * without locking.
   */
  public static final class CacheEntry {
    public final String etag;
    public final String contentType;
    public final int size;
    public int hits;
    public CacheEntry(String etag, String contentType, int size, int hits) {
      this.etag = etag; this.contentType = contentType; this.size = size; this.hits = hits;
    }
  }

  /** Size and etag of one file. */
  public static final class CacheKey {
    /**
     * One listing row from the origin: fillCache skips files over 2,000,000 bytes and budgets disk
     * space by size, and a cached file counts as current only when its stored etag equals this
     * etag.
     */
    public final int size; public final String etag;
    public CacheKey(int s, String e) { size = s; etag = e; }
  }

  /** A response body and its content type. */
  public static final class CachedBody {
    public final byte[] body; public final String contentType;
    public CachedBody(byte[] b, String c) { body = b; contentType = c; }
  }

  /**
   * Only with a cache key is the index read; a missing, undecryptable or malformed index file, or
   * one whose "v" is not 2, leaves entries empty, so the next fill refetches everything.
   */
  public CacheServer(OkHttpClient http, String origin, File cacheDir, AuthKeyClient keyring,
              byte[] cacheKey, Logger log, WebTask progressSink,
              WebTask downloadAllowed, WebTask newVersionHook,
              WebTask htmlTransform, WebTask fullFillAllowed) {
    this.http = http; this.origin = origin;
    this.cacheDir = cacheDir; this.keyring = keyring;
    this.log = log; this.progressSink = progressSink; this.downloadAllowed = downloadAllowed;
    this.newVersionHook = newVersionHook;
    this.htmlTransform = htmlTransform; this.fullFillAllowed = fullFillAllowed;
    this.cacheKey = cacheKey; this.encrypted = cacheKey != null;
    this.indexFile = new File(cacheDir, "dizin");
    // Created before the index read and before any cache file is written; an existing directory is
    // left as is.
    cacheDir.mkdirs();
    if (encrypted) {
      try {
        JSONObject root = new JSONObject(new String(decryptBytes(FilesKt.readBytes(indexFile)), Charsets.UTF_8));
        if (root.optInt("v") == 2) {
          JSONObject f = root.getJSONObject("f");
          Iterator<String> it = f.keys();
          while (it.hasNext()) {
            String key = it.next();
            JSONObject e = f.getJSONObject(key);
            // Records are keyed by path with t = etag, c = content type, n = size and u = hits; a
            // missing "u" reads as 0 hits through optInt.
            entries.put(key, new CacheEntry(e.getString("t"), e.getString("c"),
                e.getInt("n"), e.optInt("u")));
          }
        }
      } catch (Exception ignored) {}
    }
  }

  /** Empty 503 that must not be cached. */
  public static HttpMessage serviceUnavailable() {
    return new HttpMessage(503, "Service Unavailable", "text/plain",
        MapsKt.mapOf(new Pair<>("Cache-Control", "no-store")), new byte[0]);
  }

  /** Index of the first path pattern that matches; lower loads first. */
  public static int priorityOf(String path) {
    // Patterns are tried in order and the first match's index is returned; the "^" anchor makes
    // each a prefix test. Example: "css/a.css" gives 1, "assets/hero3d/x.glb" gives 4 and
    // "data.json" falls to "." at 11. An empty path matches nothing and gets list.size(), 12.
    // fillCache without the aggressive mode takes only 0 to 3 (js, css, fonts/vendor,
    // assets/giris).
    List list = CollectionsKt.listOf(new String[]{
        "^js/", "^css/", "^(fonts|vendor)/",
        "^assets/giris/", "^assets/hero3d/", "^assets/mob3d/", "^assets/prop3d", "^assets/(ui|pencere|icons|onur|arazi|onb)/",
        "^assets/v3/", "^assets/audio/sfx", "^assets/audio/", "."});
    Iterator iterator = list.iterator();
    int index = 0;
    while (true) {
      if (!iterator.hasNext()) {
        index = -1;
        break;
      }
      Pattern pattern = Pattern.compile((String) iterator.next());
      if (pattern.matcher(path).find()) {
        break;
      }
      index++;
    }
    if (index < 0) {
      return list.size();
    }
    return index;
  }

  /** SHA-256 + hex prefix: stable disk filename for an asset path. */
  public static String cacheFileName(String path) throws IOException, NoSuchAlgorithmException {
    // The path is prefixed with "sf2:" before hashing and the first 40 characters of the encoded
    // digest are kept, so the same path always maps to the same file; fillCache rebuilds its keep
    // set the same way.
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    byte[] h = md.digest(("sf2:" + path).getBytes(Charsets.UTF_8));
    return ArraysKt.joinToString(h, "", "", "", -1, "...", new WebValueEncoder(12)).substring(0, 40);
  }

  /**
   * Build the response for a vanilla-origin reply obtained out of the cache (hit or fresh
   * fetch): full 200, single-range 206 with cache-control/accept-ranges headers, or 416
   * for an unsatisfiable range.
   */
  public static HttpMessage buildRangeResponse(Map reqHeaders, CachedBody cached, Map hdr) {
    // Only a single "bytes=start-end" range is honoured; other units, lists of ranges or a missing
    // header give the full 200. With a 1000-byte body: "bytes=100-" gives 100-999, "bytes=-200"
    // gives 800-999, "bytes=900-5000" clamps end to 999, while "bytes=1000-" or "bytes=-0" (start
    // 1000, end 999) give 416. Digits too long for an int throw NumberFormatException. The 416
    // carries only Content-Range and drops hdr.
    byte[] body = cached.body; int len = body.length;
    // A copy, so the caller's header map is never altered by the added headers.
    Map h = new LinkedHashMap(hdr);
    h.put("Cache-Control", "no-cache");
    h.put("Accept-Ranges", "bytes");
    Map.Entry rangeHeader = null;
    for (Iterator it = reqHeaders.entrySet().iterator(); it.hasNext();) {
      Map.Entry me = (Map.Entry) it.next();
      if (StringsKt.equals((String) me.getKey(), "range", true)) {
        rangeHeader = me;
        break;
      }
    }
    String range;
    if (rangeHeader == null || (range = (String) rangeHeader.getValue()) == null) {
      range = "";
    }
    String trimmed = StringsKt.trim(range).toString();
    MatchResult r = new Regex("^bytes=(\\d*)-(\\d*)$").matchEntire(trimmed);
    // "bytes=-" matches the pattern but has both groups empty, so it falls through to the full
    // 200.
    if (r != null && (r.getGroupValues().get(1).length() > 0 || r.getGroupValues().get(2).length() > 0)) {
      int start, end;
      if (r.getGroupValues().get(1).length() > 0) {
        start = Integer.parseInt(r.getGroupValues().get(1));
        end = r.getGroupValues().get(2).length() > 0 ? Math.min(Integer.parseInt(r.getGroupValues().get(2)), len - 1) : len - 1;
      } else {
        // Suffix form: the last N bytes, starting at 0 when N exceeds the length; for an empty
        // body this gives start 0 and end -1, hence 416.
        start = Math.max(0, len - Integer.parseInt(r.getGroupValues().get(2)));
        end = len - 1;
      }
      if (start > end || start >= len) return new HttpMessage(416, "Range Not Satisfiable", cached.contentType,
          MapsKt.mapOf(new Pair<>("Content-Range", "bytes */" + len)), new byte[0]);
      h.put("Content-Range", "bytes " + start + "-" + end + "/" + len);
      return new HttpMessage(206, "Partial Content", cached.contentType, h, ArraysKt.copyOfRange(body, start, end + 1));
    }
    return new HttpMessage(200, "OK", cached.contentType, h, body);
  }

  /** Reports fill progress, at most every 400 ms unless forced. */
  public final void publishProgress(boolean force) {
    long now = System.currentTimeMillis();
    // A forced report always goes out and restarts the 400 ms window; the timestamp is set before
    // the sink runs, so a failing sink does not cause retries.
    if (!force && now - lastReportMillis < 400) return;
    lastReportMillis = now;
    try { progressSink.invoke(statusJson()); } catch (Exception ignored) {}
  }

  /** Concurrent requests for the same path share one fetch. */
  public final CachedBody fetchOnce(String path, CacheKey info) {
    // putIfAbsent decides ownership: the caller whose task went in runs it on its own thread and
    // removes the map entry in finally, while every other caller blocks on the owner's task and
    // shares its result or failure, with its own info unused. The ExecutionException is unwrapped
    // so callers see the fetch's own exception, rethrown unchecked. A caller arriving after the
    // removal starts a new fetch.
    try {
      FutureTask own = new FutureTask<>(new CacheFetchTask(this, path, info));
      FutureTask shared = inFlight.putIfAbsent(path, own);
      if (shared == null) shared = own;
      if (shared == own) {
        try { own.run(); } finally { inFlight.remove(path); }
      }
      try { return (CachedBody) shared.get(); }
      catch (ExecutionException e) {
        Throwable cause = e.getCause();
        throw cause != null ? cause : e;
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Blocks the calling thread for the whole fill: prune, sweep, select, order, budget, then run
   * two workers and save the index. pairs maps each path in the origin listing to its size and
   * etag.
   */
  public final void fillCache(Map<String, CacheKey> pairs) {
    try {
      // Entries absent from the listing lose both their cache file and their index record; the key
      // set is copied first so removal does not disturb the loop.
      for (String old : CollectionsKt.toList(entries.keySet())) {
        if (!pairs.containsKey(old)) {
          new File(cacheDir, cacheFileName(old)).delete();
          entries.remove(old);
        }
      }
      scheduleSave();
      // keep only known-good cache files; remove anything else in the cache dir
      ArrayList<String> names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(entries.keySet(), 10));
      for (String k : entries.keySet()) {
        names.add(cacheFileName(k));
      }
      HashSet<String> keep = new HashSet<>(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(names, 12)));
      CollectionsKt.toCollection(names, keep);
      // The index file and "anahtar" are kept as well; every other name not derived from an
      // indexed path is deleted by the sweep below.
      keep.add("dizin"); keep.add("anahtar");
      // sweep only while no fetch is in flight
      if (inFlight.isEmpty()) {
        // listFiles returns null when the directory cannot be read, in which case nothing is
        // swept.
        File[] present = cacheDir.listFiles();
        if (present != null) for (File f : present) {
          if (!keep.contains(f.getName())) f.delete();
        }
      }
      // If the probe fails or throws, the fill stays in the narrower entry-files mode.
      boolean aggressive = false; try { aggressive = (Boolean) fullFillAllowed.invoke(); } catch (Throwable ignored) {}
      // Files whose cached copy is missing or stale, small enough, and allowed by the fill mode.
      Ref.ObjectRef todo = new Ref.ObjectRef();
      ArrayList selected = new ArrayList<>();
      for (Map.Entry<String, CacheKey> me : pairs.entrySet()) {
        String path = me.getKey(); CacheKey info = me.getValue();
        CacheEntry old = entries.get(path);
        // A path with no index record compares a null etag against the listing's. Example:
        // "assets/v3/a.png" with a changed etag and 500 KB is taken only in the aggressive mode,
        // since its priority is 8.
        if (!Intrinsics.areEqual(old != null ? old.etag : null, info.etag) && info.size <= 2_000_000
            && (aggressive || priorityOf(path) <= 3)) {
          selected.add(me);
        }
      }
      // Rows are repacked as Pair(path, CacheKey) because all three comparators cast their
      // arguments to that shape.
      ArrayList plan = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(selected, 10));
      for (int i = 0; i < selected.size(); i++) {
        Map.Entry me = (Map.Entry) selected.get(i);
        plan.add(new Pair(me.getKey(), me.getValue()));
      }
      todo.element = plan;
      // Lower path priority first, then more hits, then smaller files.
      PathPriorityComparator byPath = new PathPriorityComparator<>(this);
      HitCountComparator byHits = new HitCountComparator<>(byPath, this);
      PriorityThenSizeComparator order = new PriorityThenSizeComparator<>(byHits);
      List sorted;
      if (plan.size() <= 1) {
        sorted = CollectionsKt.toList(plan);
      } else {
        Object[] arr = plan.toArray(new Object[0]);
        if (arr.length > 1) {
          Arrays.sort(arr, order);
        }
        sorted = ArraysKt.asList(arr);
      }
      todo.element = sorted;
      // Leave 1.5 GB of the disk free.
      long free = cacheDir.getUsableSpace();
      // Greedy over the sorted list: a file that would overshoot is skipped but later smaller ones
      // may still fit. With a budget of 3,000,000 bytes and sizes 2,000,000, 1,500,000 and
      // 900,000, the first and third are taken (2,900,000). Below 1.5 GB free the budget is
      // negative and nothing is fetched.
      long spent = 0; ArrayList capped = new ArrayList<>();
      for (Object o : (Iterable) todo.element) {
        int size = ((CacheKey) ((Pair) o).getSecond()).size;
        if (size + spent <= free - 1_500_000_000L) { spent += size; capped.add(o); }
      }
      todo.element = capped;
      // total and totalBytes describe the capped plan, so progress is measured against what will
      // be fetched, not the whole listing.
      stats[0] = 0; stats[1] = capped.size(); stats[2] = 0; stats[3] = spent; stats[4] = 0;
      log.info("onbellek fill" + (aggressive ? "" : " (entry files alone)") + ": " + ((List) todo.element).size()
          + " of " + pairs.size() + " to fetch, " + spent / (1024 * 1024) + " MB, " + free / (1024 * 1024) + " MB free");
      // An empty plan finishes at once as "done"; the forced report tells the sink the fill has
      // started.
      state = ((List) todo.element).isEmpty() ? "done" : (paused ? "pause" : "run"); publishProgress(true);

      AtomicInteger cursor = new AtomicInteger(0);
      ExecutorService pool = Executors.newFixedThreadPool(2, new NamedThreadFactory(2));
      for (int i = 0; i < 2; i++) {
        pool.execute(new UpdateRunnable(this, cursor, todo, 2));
      }
      pool.shutdown();
      // shutdown lets queued workers finish; the caller waits here for both, at most six hours.
      pool.awaitTermination(6, TimeUnit.HOURS);

      // "done" only once every planned file was counted as done; anything less ends as "pause".
      state = stats[0] >= stats[1] ? "done" : "pause";
      publishProgress(true);
      // Written directly rather than through scheduleSave so the final index is on disk when the
      // fill returns.
      saveIndex();
      log.info("onbellek: " + (stats[0] - stats[4]) + " files kept, " + stats[4] + " failed, " + (stats[2] / (1024 * 1024)) + " MB");
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /** Serve from cache only (a previous fill put the file on disk); null on miss or wrong-version file. */
  public final CachedBody readFromCache(String path, CacheKey info) {
    // A hit needs the indexed etag to equal the listing's and the file to be exactly size + 16
    // bytes (IV plus ciphertext); a short or longer file, a read error or a decryption error all
    // yield null so the caller fetches instead.
    CacheEntry meta = entries.get(path);
    if (meta != null && meta.etag.equals(info.etag)) {
      try {
        byte[] enc = FilesKt.readBytes(new File(cacheDir, cacheFileName(path)));
        if (enc.length == meta.size + 16) {                      // else truncated / corrupt file, just ignore
          // The hit count feeds the fill order; the save is debounced, so a burst of hits causes
          // one index write.
          meta.hits++; scheduleSave();                           // debounced
          return new CachedBody(decryptBytes(enc), meta.contentType);
        }
      } catch (Exception ignored) {}
    }
    return null;
  }

  /** Starts the background file listing unless one is still running. */
  public final FutureTask<Boolean> startListing() {
    // An unfinished listing task is returned rather than starting a second; the new thread is a
    // daemon so it never keeps the process alive.
    FutureTask<Boolean> current;
    synchronized (fillLock) {
      current = listTask;
      if (current == null || current.isDone()) {
        FutureTask task = new FutureTask<>(new ListingTask(this));
        listTask = task;
        Thread thread = new Thread(task, "sf-onb-list");
        thread.setDaemon(true);
        thread.start();
        return task;
      }
    }
    return current;
  }

  /**
   * Logs only on the first shortage but wakes notifyLock waiters on every call; the flag is never
   * cleared here.
   */
  public final void reportMemoryShort(String where) {
    if (!memoryShort) {
      log.info("onbellek: memory short at " + where + ", the fill stopped for this run");
    }
    memoryShort = true;
    synchronized (notifyLock) {
      notifyLock.notifyAll();
    }
  }

  /**
   * Fetches one file from the origin. For a top-level request redirects are not followed and
   * a "new version required" answer fires the version hook.
   */
  public final HttpMessage fetchFromOrigin(String url, String method, Map<String, String> headers, String path,
                                           String version, boolean topLevel) {
    try {
      // Request headers are filtered case-insensitively against SKIP_REQ, and any name or value
      // the validator rejects is dropped silently instead of failing the request.
      Headers.Builder forwarded = new Headers.Builder();
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        String key = entry.getKey();
        String value = entry.getValue();
        if (!SKIP_REQ.contains(key.toLowerCase(Locale.ROOT))) {
          try {
            forwarded.add(key, value);
          } catch (Exception ignored) {}
        }
      }
      // Applied after the forwarded headers, so a client-sent header with the same name is
      // replaced by the keyring's value.
      for (Map.Entry<String, String> entry : keyring.authHeaders().entrySet()) {
        forwarded.set(entry.getKey(), entry.getValue());
      }
      Request.Builder requestBuilder = new Request.Builder();
      requestBuilder.url(url);
      requestBuilder.headers(forwarded.build());
      // No request body is attached, so only bodyless methods such as GET and HEAD fit here.
      requestBuilder.method(method, null);
      Request request = requestBuilder.build();
      OkHttpClient client = http;
      // For a top-level request a client copy with redirects off is used, so a 3xx reaches the
      // check below instead of being followed.
      if (topLevel) {
        client = client.newBuilder().followRedirects(false).followSslRedirects(false).build();
      }
      Response response = client.newCall(request).execute();
      HttpMessage result;
      try {
        int code = response.code();
        Map<String, String> noHeaders = MapsKt.emptyMap();
        // Any top-level 3xx is answered with a fixed 200 page saying a newer version is needed,
        // whatever the target; the version hook fires only when the location contains the download
        // address. The log shows at most 60 characters of the location.
        if (300 <= code && code < 400 && topLevel) {
          String location = response.header("location");
          if (location == null) {
            location = "";
          }
          log.info("net " + path + ": " + code + " to " + StringsKt.take(location, 60));
          if (StringsKt.contains(location, "questhaven.example/indir", false)) {
            newVersionHook.invoke();
          }
          byte[] page = "<!doctype html><html lang=\"tr\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>Questhaven</title><style>body{margin:0;height:100vh;display:grid;place-items:center;background:#0d0a07;color:#e9dcc0;font:16px system-ui,sans-serif;text-align:center}</style></head><body><p>Questhaven'in yeni s\u00fcr\u00fcm\u00fc gerekli.<br>questhaven.example/indir</p></body></html>"
              .getBytes(Charsets.UTF_8);
          result = new HttpMessage(200, "OK", "text/html; charset=utf-8", noHeaders, page);
        } else {
          // Without a content-type header the type is guessed from the path: ".js" gives
          // text/javascript, anything else application/octet-stream.
          String contentType = response.header("content-type");
          if (contentType == null) {
            contentType = StringsKt.endsWith(path, ".js", false) ? "text/javascript" : "application/octet-stream";
          }
          Map<String, String> outHeaders = new LinkedHashMap<>();
          Iterator<Pair<String, String>> iterator = response.headers().iterator();
          while (iterator.hasNext()) {
            Pair<String, String> pair = iterator.next();
            String name = pair.getFirst();
            String value = pair.getSecond();
            // Content-type is left out of outHeaders because HttpMessage carries it as its own
            // argument; the other SKIP_RES names are framing or cookie headers.
            if (!SKIP_RES.contains(name.toLowerCase(Locale.ROOT))) {
              outHeaders.put(name, value);
            }
          }
          byte[] body;
          // A HEAD answer never reads the response body.
          if (method.equals("HEAD")) {
            body = new byte[0];
          } else {
            ResponseBody responseBody = response.body();
            body = responseBody.bytes();
          }
          // Small top-level pages are also scanned for the version-required text; the hook fires
          // but the page is still returned normally.
          if (topLevel && code == 200 && body.length < 4000) {
            if (StringsKt.contains(new String(body, Charsets.UTF_8), "yeni s\u00fcr\u00fcm\u00fc gerekli", false)) {
              newVersionHook.invoke();
            }
          }
          // Top-level HTML from a GET goes through htmlTransform; if the transform throws, the
          // original body is served.
          if (topLevel && code == 200 && method.equals("GET") && StringsKt.startsWith(contentType, "text/html", false)) {
            try {
              body = ((String) htmlTransform.invoke(new String(body, Charsets.UTF_8))).getBytes(Charsets.UTF_8);
            } catch (Exception ignored) {}
            result = buildRangeResponse(headers, new CachedBody(body, contentType), outHeaders);
          } else if (method.equals("GET") && code == 200 && StringsKt.endsWith(path, ".js", false)) {
            // Scripts are unsealed and served with no origin headers; unseal also sets the script
            // content type.
            result = buildRangeResponse(headers, unseal(path, version, new CachedBody(body, contentType)), noHeaders);
          } else if (code == 200) {
            result = buildRangeResponse(headers, new CachedBody(body, contentType), outHeaders);
          } else {
            // A 3xx that still arrives here becomes 502; other non-200 codes pass through with the
            // origin's body, with "Error" standing in for an empty status message.
            int status = 300 <= code && code < 400 ? 502 : code;
            String reason = response.message().length() == 0 ? "Error" : response.message();
            result = new HttpMessage(status, reason, contentType, outHeaders, body);
          }
        }
      } catch (Throwable t) {
        try {
          throw t;
        } finally {
          // The response is closed with the pending exception before it propagates; the success
          // path closes it below.
          CloseableKt.closeFinally(response, t);
        }
      }
      response.close();
      return result;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /** Opens a sealed script with the keyring's key; other bodies pass through unchanged. */
  public final CachedBody unseal(String name, String version, CachedBody cached) {
    try {
      // Bodies without the seal mark are returned untouched, content type included.
      if (!AuthKeyClient.Companion.isSealed(cached.body)) {
        return cached;
      }
      byte[] data = cached.body;
      AuthKeyClient.SealHeader header;
      if (AuthKeyClient.Companion.isSealed(data)) {
        // Header layout: byte 4 kind, byte 5 flags, bytes 6 to 9 a little-endian token offset,
        // byte 10 the key-id length, then the ASCII key id. With a 5-byte id the header is 16
        // bytes, the IV 16 to 27, the tag 28 to 43 and ciphertext from 44, which is why at least
        // idLength + 39 bytes are needed.
        char kind = (char) (data[4] & 0xff);
        int flags = data[5] & 0xff;
        int low = data[6] & 0xff;
        int tokenOffset = (data[7] & 0xff) << 8 | low | (data[8] & 0xff) << 16 | (data[9] & 0xff) << 24;
        int idLength = data[10] & 0xff;
        int headerLength = idLength + 11;
        // A malformed header or an unknown kind leaves header null, and the body is returned as it
        // came, only with the script content type for ".js" names.
        if (data.length >= idLength + 39 && (kind == 'k' || kind == 'v')) {
          String keyId = new String(data, 11, idLength, Charsets.US_ASCII);
          header = new AuthKeyClient.SealHeader(kind, flags, tokenOffset, keyId, headerLength);
        } else {
          header = null;
        }
      } else {
        header = null;
      }
      if (header != null) {
        // The memo key joins name, version and sealed length, so a memo hit skips key lookup,
        // decryption and the version check.
        String memoKey = name + "?" + version + "#" + data.length;
        byte[] memo;
        synchronized (keyring.decodedCache) {
          memo = keyring.decodedCache.get(memoKey);
        }
        if (memo != null) {
          data = memo;
        } else {
          // Only 'k' seals can be opened here; a 'v' seal fails this request.
          if (header.kind != 'k') {
            throw new IllegalStateException(name.concat(": no key of this kind yet"));
          }
          AuthKeyClient.SessionKey key = keyring.sessionFor(header.keyId);
          // layout: header, 12-byte IV, 16-byte tag, ciphertext
          Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
          // The 12 bytes after the header are the GCM IV and the whole header is authenticated
          // data, so changing any header byte makes the tag check fail.
          cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getKey(), "AES"),
              new GCMParameterSpec(128, data, header.headerLength, 12));
          cipher.updateAAD(data, 0, header.headerLength);
          int tagAt = header.headerLength + 12;
          ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3);
          // The tag sits before the ciphertext, but GCM expects it last, so the ciphertext is fed
          // first through update and the tag through doFinal.
          byte[] part = cipher.update(data, header.headerLength + 28, data.length - tagAt - 16);
          if (part != null) {
            out.write(part);
          }
          // doFinal checks the tag; a mismatch throws and nothing is memoized.
          out.write(cipher.doFinal(data, tagAt, 16));
          data = out.toByteArray();
          if (header.flags != 0) {
            // A non-zero flags byte means raw deflate data (no zlib header). The loop stops when
            // inflation finishes, or when it stalls needing input or a dictionary, in which case
            // the bytes inflated so far are kept.
            Inflater inflater = new Inflater(true);
            inflater.setInput(data);
            ByteArrayOutputStream inflated = new ByteArrayOutputStream(data.length * 4);
            byte[] buf = new byte[65536];
            try {
              while (!inflater.finished()) {
                int count = inflater.inflate(buf);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                  break;
                }
                inflated.write(buf, 0, count);
              }
            } finally {
              inflater.end();
            }
            data = inflated.toByteArray();
          }
          Pattern pattern = Pattern.compile("^[0-9a-f]{10}$");
          // Only a 10-character lowercase hex version is checked, against the first 10 hex
          // characters of the plaintext hash; other version strings skip the check.
          if (pattern.matcher(version).matches()) {
            String digest = AuthKeyClient.Companion.hashHex(data).substring(0, 10);
            if (!digest.equals(version)) {
              throw new IllegalStateException(name.concat(": not the version asked for"));
            }
          }
          // The key's 32-character token is written over the plaintext at tokenOffset when the
          // offset is positive and the token fits; the patched bytes are what is memoized.
          if (header.tokenOffset > 0 && key.getTicket().length() == 32 && header.tokenOffset + 32 <= data.length) {
            byte[] bytes = key.getTicket().getBytes(Charsets.US_ASCII);
            System.arraycopy(bytes, 0, data, header.tokenOffset, 32);
          }
          synchronized (keyring.decodedCache) {
            // Cleared when it already holds more than 6 entries, then the new one is added, so the
            // memo never holds more than 7.
            if (keyring.decodedCache.size() > 6) {
              keyring.decodedCache.clear();
            }
            keyring.decodedCache.put(memoKey, data);
          }
        }
      }
      // ".js" names always get a UTF-8 JavaScript type; others keep the origin's type.
      String contentType = name.endsWith(".js") ? "text/javascript; charset=utf-8" : cached.contentType;
      return new CachedBody(data, contentType);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /** Coalesced index write, 2 s after the first change. */
  public final void scheduleSave() {
    // Only the call that flips the flag from false queues the task, two seconds out; later calls
    // while it is set do nothing, so many changes produce one delayed task.
    if (saveScheduled.compareAndSet(false, true))
      scheduler.schedule(new ActionTask(13, this), 2, TimeUnit.SECONDS);
  }

  public final byte[] encryptBytes(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    // AES-CTR with a random 16-byte IV put in front of the ciphertext; CTR keeps the length, so
    // output is exactly data + 16 bytes, the size rule readFromCache checks. decryptBytes reads
    // this format.
    byte[] iv = new byte[16]; random.nextBytes(iv);
    Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cacheKey, "AES"), new IvParameterSpec(iv));
    byte[] enc = c.doFinal(data);
    return ArraysKt.plus(iv, enc);
  }

  /**
   * Writes the same IV-plus-ciphertext format as encryptBytes but streams it in 64 KiB chunks; the
   * buffer has 32 spare bytes beyond the chunk so update always has room for its output. On
   * failure the stream is closed with the exception and it propagates.
   */
  public final void writeEncryptedFile(File target, byte[] data) throws IOException, InvalidAlgorithmParameterException,
      InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
      NoSuchPaddingException, ShortBufferException {
    byte[] iv = new byte[16]; random.nextBytes(iv);
    Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cacheKey, "AES"), new IvParameterSpec(iv));
    FileOutputStream out = new FileOutputStream(target);
    try {
      out.write(iv);
      byte[] buf = new byte[65568];
      int len;
      for (int off = 0; off < data.length; off += len) {
        len = Math.min(65536, data.length - off);
        out.write(buf, 0, c.update(data, off, len, buf, 0));
      }
      int fin = c.doFinal(buf, 0);
      if (fin > 0) out.write(buf, 0, fin);
    } catch (Throwable t) {
      try {
        throw t;
      } finally {
        CloseableKt.closeFinally(out, t);
      }
    }
    out.close();
  }

  /**
   * Snapshot for the progress sink: fill state, file and byte progress, and the request counters;
   * the failed count is not included.
   */
  public final JSONObject statusJson() throws JSONException {
    return new JSONObject()
      .put("state", state).put("done", stats[0]).put("total", stats[1])
      .put("bytes", stats[2]).put("totalBytes", stats[3])
      .put("hit", counters[0]).put("miss", counters[1]).put("net", counters[2]);
  }

  /**
   * The first 16 stored bytes are the IV and the rest is ciphertext; a shorter input throws.
   */
  public final byte[] decryptBytes(byte[] stored) throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cacheKey, "AES"), new IvParameterSpec(stored, 0, 16));
    return c.doFinal(stored, 16, stored.length - 16);
  }

  /**
   * Writes {"v":2,"f":{path:{t,c,n,u}}}, the format the constructor reads. If the rename over the
   * old index fails, the old file is deleted and the rename tried once more; any error is
   * swallowed and the previous index stays in place. Synchronized, as the debounced save and the
   * fill's direct save share "dizin.y".
   */
  public final synchronized void saveIndex() {
    if (!encrypted) return;
    try {
      JSONObject root = new JSONObject();
      for (Map.Entry<String, CacheEntry> e : entries.entrySet())
        root.put(e.getKey(), new JSONObject().put("t", e.getValue().etag)
            .put("c", e.getValue().contentType).put("n", e.getValue().size).put("u", e.getValue().hits));
      File tmp = new File(cacheDir, "dizin.y");
      FilesKt.writeBytes(tmp, encryptBytes(new JSONObject().put("v", 2).put("f", root).toString().getBytes(Charsets.UTF_8)));
      if (!tmp.renameTo(indexFile)) { indexFile.delete(); tmp.renameTo(indexFile); }
    } catch (Exception ignored) {}
  }

  /** Throws any throwable without declaring it. */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Erasure makes the cast unchecked, so checked exceptions escape undeclared; callers write
    // "throw sneakyThrow(e)" so the compiler treats the call as ending the method, since it never
    // returns.
    throw (T) thrown;
  }
}
