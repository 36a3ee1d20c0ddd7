/*
 * Drives MainActivity's update flow under Robolectric. Each test serves a temp copy of the stub
 * game files through GameServer, optionally with a minimal aapt-built APK described in surum.json,
 * and builds the activity against that origin. The tests then idle the main looper until the
 * expected dialog or log line appears. They cover the offer, the download with its sha256 and size
 * checks, the install session and its status receiver, the screen shown when the page asks for a
 * newer version, version ordering, archive validation and the once-per-version offer.
 */
package com.telrevia.oyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.GameServer;
import stubserver.WebViewHost;
import unnamed.UpdateDialogClickListener;
import unnamed.UpdateRunnable;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

  /**
   * A fresh folder per test holds the built APKs and the served copy of the game files, so a test
   * may rewrite them.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Two distinct signatures: start gives ours to the installed app, and theirs marks an archive
   * from another signer.
   */
  final Signature ours = new Signature("0a0b0c"), theirs = new Signature("0d0e0f");
  final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
  GameServer server;
  MainActivity a;
  Path root;

  @After
  public void stop() {
    if (server != null) server.stop();
  }

  /**
   * Builds a manifest-only APK with aapt against the host's framework resources, so the archive
   * carries just this package name and versionCode. It needs aapt on the PATH, and a non-zero exit
   * fails the test.
   */
  File apk(String pkg, int code) throws Exception {
    File d = tmp.newFolder(), m = new File(d, "AndroidManifest.xml"), f = new File(d, "a.apk");
    Files.writeString(m.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
        + pkg + "\" android:versionCode=\"" + code + "\"/>");
    assertEquals(0, new ProcessBuilder("aapt", "package", "-M", m.getPath(), "-I",
        "/usr/share/android-framework-res/framework-res.apk", "-F", f.getPath()).inheritIO().start().waitFor());
    return f;
  }

  // Robolectric reads the file's package and version but collects no certificates (JDK access): the signer is given.
  void signedBy(File apk, File at, Signature s) {
    // Package and version are read from apk, but the result is registered for the path at, which
    // may differ. The first test registers it where the download will be saved, so the fetched
    // file is seen with this signer.
    PackageInfo p = pm.getPackageArchiveInfo(apk.getPath(), 0);
    p.signingInfo = signers(s);
    shadowOf(pm).setPackageArchiveInfo(at.getPath(), p);
  }

  static SigningInfo signers(Signature s) {
    SigningInfo i = new SigningInfo();
    shadowOf(i).setSignatures(new Signature[] {s});
    return i;
  }

  void start(File apk) throws Exception {
    // Serving a temp copy lets a test change files, as the required-version test does with
    // index.html, without touching stubs/oyun.
    root = tmp.newFolder("oyun").toPath();
    try (Stream<Path> s = Files.walk(Path.of("stubs/oyun"))) {
      for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
        Path t = root.resolve(Path.of("stubs/oyun").relativize(p));
        Files.createDirectories(t.getParent());
        Files.copy(p, t);
      }
    }
    if (apk != null) {
      byte[] b = Files.readAllBytes(apk.toPath());
      Files.createDirectories(root.resolve("indir"));
      Files.write(root.resolve("indir/oyun.apk"), b);
      // Describes the APK as version 1.0.16 at /indir/oyun.apk, with its real sha256 and byte
      // count, so a download of it passes both checks.
      Files.writeString(root.resolve("surum.json"), "{\"version\": \"1.0.16\", \"url\": \"/indir/oyun.apk\", \"sha256\": \""
          + sha(b) + "\", \"size\": " + b.length + ", \"notes\": \"Yeni harita\"}");
    }
    // With port 0 the port is known only once the server exists, so the origin property is set
    // after this.
    server = new GameServer(root.toFile(), 0);
    System.setProperty("oyun.origin", server.origin());
    shadowOf(pm).getInternalMutablePackageInfo("com.telrevia.oyun").signingInfo = signers(ours);
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static String sha(byte[] b) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
  }

  /**
   * Polls for up to 20 seconds, idling the main looper between 20 ms sleeps so that work posted
   * from other threads gets to run. Past the deadline, the assertTrue fails the test.
   */
  void await(BooleanSupplier done) throws Exception {
    long end = System.currentTimeMillis() + 20_000;
    while (!done.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  static AlertDialog dialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static String text(AlertDialog d) {
    // Returns an empty string for no dialog, so await can poll before any dialog has been shown.
    return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
  }

  static boolean logged(String s) {
    return ShadowLog.getLogsForTag("TelreVia").stream().anyMatch(l -> l.msg.contains(s));
  }

  static void click(AlertDialog d) {
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void newerLineIsOfferedDownloadedCheckedAndOfferedForInstall() throws Exception {
    File apk = apk("com.telrevia.oyun", 10016);
    start(apk);
    // Registered before the download, at the path under updateDir where the fetched APK is
    // expected to land; versionCode 10016 pairs with the 1.0.16 in surum.json.
    signedBy(apk, new File(a.updateManager.updateDir, "TelreVia-1.0.16.apk"), ours);
    await(() -> text(dialog()).contains("Yeni bir s\u00fcr\u00fcm var (1.0.16)"));
    assertEquals("1.0.16", a.getSharedPreferences("sf", 0).getString("soruldu", ""));
    click(dialog());
    await(() -> text(dialog()).contains("1.0.16 indirildi"));
    // The offer is the first dialog shown and the download progress the second. Once the final
    // dialog becomes the latest, the progress dialog can only be reached by position.
    AlertDialog progress = (AlertDialog) ShadowAlertDialog.getShownDialogs().get(1);
    ProgressBar bar = (ProgressBar) shadowOf(progress).getView();
    assertFalse(progress.isShowing());
    assertEquals(100, bar.getProgress());
    assertEquals("\u0130ndiriliyor\u2026 %100", text(progress));
    assertTrue(text(dialog()).endsWith("\n\nYeni harita"));
    assertEquals("Kur", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
    assertTrue(server.requests.contains("GET /indir/oyun.apk"));
    assertTrue(logged("update: 1.0.16 downloaded and checked"));
  }

  @Test
  public void installCommitsASessionAndTheReceiverReportsTheInstallersStatus() throws Exception {
    start(null);
    // Skips the offer and the download, handing an unsigned aapt build straight to the install
    // step.
    new UpdateDialogClickListener(a, apk("com.telrevia.oyun", 10016), 1).onClick(null, 0);
    await(() -> logged("update: handed to the installer"));
    PackageInstaller.SessionInfo s = pm.getPackageInstaller().getAllSessions().get(0);
    assertEquals("com.telrevia.oyun", s.getAppPackageName());
    // FLAG_NO_CREATE returns only an existing PendingIntent matching this request code (the
    // session id), component and action, so report is the one left by the install step and sending
    // it reaches GuncelleAlici.
    PendingIntent report = PendingIntent.getBroadcast(a, s.getSessionId(), new Intent(a, GuncelleAlici.class)
        .setAction("com.telrevia.oyun.GUNCELLEME"), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    report.send(a, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirm));
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(confirm.getAction(), started.getAction());
    // STATUS_FAILURE_CONFLICT is 5, the number the log line below reports next to the installer's
    // message.
    report.send(a, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("G\u00fcncelleme kurulamad\u0131.\n\nINSTALL_FAILED_UPDATE_INCOMPATIBLE", text(dialog()));
    assertTrue(logged("update: installer status 5 (INSTALL_FAILED_UPDATE_INCOMPATIBLE)"));
  }

  @Test
  public void originAskingForANewerVersionShowsTheRequiredScreen() throws Exception {
    File apk = apk("com.telrevia.oyun", 10016);
    start(apk);
    // Written after the server started; the server reads each file on every request, so the next
    // page load gets this text.
    Files.writeString(root.resolve("index.html"), "<p>Oyunun yeni s\u00fcr\u00fcm\u00fc gerekli.</p>");
    WebViewHost.loadPage(a);
    String url = server.origin() + "/indir/oyun.apk";
    await(() -> text(dialog()).contains("gerekli"));
    assertEquals("Oyunun yeni s\u00fcr\u00fcm\u00fc gerekli.\n" + url + "\n\nYeni harita", text(dialog()));
    assertTrue(a.gameOver);
    click(dialog());
    assertEquals(url, shadowOf(a).getNextStartedActivity().getDataString());
  }

  @Test
  public void versionsCompareNumberByNumber() {
    // Versions compare as numbers per dot-separated part. 10 beats 9 even though "1.0.10" sorts
    // before "1.0.9" as text, and for 1.0.15 against 1.1 the second parts, 0 against 1, decide.
    assertTrue(AuthKeyClient.versionComparator.compare("1.0.10", "1.0.9") > 0);
    assertTrue(AuthKeyClient.versionComparator.compare("1.0.15", "1.1") < 0);
    assertEquals(0, AuthKeyClient.versionComparator.compare("1.0.15", "1.0.15"));
  }

  @Test
  public void downloadKeepsNoFileOnAWrongShaOrSizeOrAFailedRequest() throws Exception {
    start(null);
    byte[] js = Files.readAllBytes(root.resolve("js/oyun.js"));
    String url = server.origin() + "/js/oyun.js", sha = sha(js);
    // Each row holds a URL, a sha256, a declared size and the log phrase that must follow. For a
    // 1000-byte file, the second row declares 999 and the third declares 1001, which is logged as
    // "1000 bytes, the line says".
    String[][] refused = {{url, "0".repeat(64), "" + js.length, "sha256 is not the line's"},
        {url, sha, "" + (js.length - 1), "longer than the line says"},
        {url, sha, "" + (js.length + 1), js.length + " bytes, the line says"},
        {server.origin() + "/yok.apk", sha, "0", "download 404"}};
    for (String[] r : refused) {
      assertNull(a.updateManager.download(new UpdateManager.UpdateInfo("1.0.16", "", r[0], r[1], Long.parseLong(r[2]), ""),
          p -> null));
      assertTrue(r[3], logged("update: " + r[3]));
      // After every refusal, updateDir must hold no file, partial or rejected.
      assertEquals(0, a.updateManager.updateDir.list().length);
    }
  }

  @Test
  public void isValidRefusesNonAppsOtherPackagesOlderCodesAndOtherSigners() throws Exception {
    start(null);
    // Each file fails a different check: a JS file that is no app, another package, the older
    // versionCode 10015, and a different signer.
    File notApp = root.resolve("js/oyun.js").toFile(), other = apk("com.example.baska", 10016),
        old = apk("com.telrevia.oyun", 10015), foreign = apk("com.telrevia.oyun", 10016);
    signedBy(other, other, ours);
    signedBy(old, old, ours);
    signedBy(foreign, foreign, theirs);
    String[] why = {"the file is not an app", "another package (com.example.baska)", "10015 is not newer", "another signer"};
    File[] files = {notApp, other, old, foreign};
    for (int i = 0; i < files.length; i++) {
      assertFalse(why[i], a.updateManager.isValid(files[i]));
      assertTrue(why[i], logged("update: " + why[i]));
    }
  }

  @Test
  public void aNewerVersionIsOfferedOncePerVersion() throws Exception {
    start(null);
    UpdateManager.UpdateInfo line = new UpdateManager.UpdateInfo("1.0.16", "", null, "", 0, "");
    new UpdateRunnable(a, null, line, 0).run();
    dialog().dismiss();
    new UpdateRunnable(a, null, line, 0).run();
    // The second run, with the same version after the first dialog was dismissed, shows nothing,
    // so only one dialog was ever shown.
    assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
  }
}
