/*
 * Fetches the update APK named by an UpdateInfo, checks it and hands it to the system package
 * installer. download streams the body into a .part file while hashing it, then compares length
 * and SHA-256 with the line. It renames the file to its final name and runs isValid, which parses
 * the archive and checks package name, a fixed minimum version code and a shared signer. install
 * copies an APK into a new installer session and commits it; the outcome arrives later through
 * GuncelleAlici, so its true only means the session was committed. updateDir under the app cache
 * holds files across calls.
 */
package com.telrevia.oyun;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import unnamed.SessionConfigurator;
import unnamed.Signers;
import unnamed.WebValueEncoder;

/**
 * Güncelleme APK'sini indirir, doğrular ve sistemin paket kurucusuna verir.
 * <p>
 * İndirilen dosyanın SHA-256 toplamı satırdakine uymalıdır; paket adı aynı, sürüm kodu daha
 * yeni olmalı ve imzalarından biri kurulu uygulamanınkiyle ortak olmalıdır.
 */
public final class UpdateManager {

    public final MainActivity activity;
    public final OkHttpClient http;
    public final Logger logger;
    /**
     * Cache subfolder holding finished .apk files and in-progress .part files; download creates it
     * when needed.
     */
    public final File updateDir;

    /** Güncelleme satırından okunan, kurulmaya aday bir giriş. */
    public static final class UpdateInfo {
        public final String version;
        public final String name;
        public final String url;
        /** APK içeriğinin SHA-256'sı (küçük harfli hex). */
        public final String sha256;
        /** Satırda ilan edilen boyut (bayt); sıfırdan büyükse indirme tam bu kadar olmalıdır. */
        public final long sizeBayt;
        public final String notes;

        public UpdateInfo(final String version, final String name, final String url,
                          final String sha256, final long sizeBayt, final String notes) {
            this.version = version;
            this.name = name;
            this.url = url;
            this.sha256 = sha256;
            this.sizeBayt = sizeBayt;
            this.notes = notes;
        }
    }


    public UpdateManager(final MainActivity activity, final OkHttpClient http, final Logger logger) {
        this.activity = activity;
        this.http = http;
        this.logger = logger;
        updateDir = new File(activity.getCacheDir(), "guncel");
    }


    /**
     * APK indirme işlemini yapar.
     * <p>
     * 1. Önceki indirme satırdaki karmayla birebir uyuyorsa ve paket denetiminden geçiyorsa
     * dosya yeniden indirilmeden kullanılır.
     * <p>
     * 2. Aktarımın zaman aşımları uzun bir indirmeye göre ayarlanır.
     * <p>
     * 3. Gövde anlık karma ile akar; karma tutmuyorsa ya da boyut tutarsızsa dosya silinir.
     */
    public final File download(final UpdateInfo info,
                               final Function1<? super Integer, Unit> onProgress) {
        final String sha = info.sha256, url = info.url;
        final long expected = info.sizeBayt;
        if (url == null) {
            logger.log("update: no address in the line");
            return null;
        }
        // The computed hash is compared as a string, so sha must already be 64 lowercase hex
        // digits; uppercase input could never match and is rejected here.
        if (!Pattern.compile("^[0-9a-f]{64}$").matcher(sha).matches()) {
            logger.log("update: no sha256 in the line");
            return null;
        }
        updateDir.mkdirs();
        // Everything but digits and dots is stripped from the version, so "v1.2-beta" becomes
        // TelreVia-1.2.apk, and versions differing only in other characters share one file name.
        final File target = new File(updateDir,
                "TelreVia-" + info.version.replaceAll("[^0-9.]", "") + ".apk");
        // A cached file is reused only if its hash equals the line's and isValid accepts it;
        // otherwise it stays until a successful download replaces it.
        if (target.exists() && target.length() > 0) {
            final var md = hashHex(target);
            if (md.equals(sha)) {
                if (isValid(target)) {
                    logger.log("update: " + info.version + " already here");
                    return target;
                }
            }
        }
        // Bytes go to a .part file first, so an interrupted or rejected download never appears
        // under the target name; the finally block deletes it on every path.
        final File part = new File(updateDir, target.getName() + ".part");
        try {
            // Uzun indirme için zaman aşımları.
            final OkHttpClient.Builder builder = http.newBuilder();
            // The whole call may take up to ten minutes, while a single read may wait 60 seconds.
            builder.callTimeout(10L, TimeUnit.MINUTES);
            builder.readTimeout(60L, TimeUnit.SECONDS);
            final OkHttpClient client = builder.build();
            final Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.header("cache-control", "no-store");
            final Response response = client.newCall(requestBuilder.build()).execute();
            // Try-with-resources closes the response on every return below, including the early
            // null results.
            try (response) {
                if (!response.isSuccessful()) {
                    logger.log("update: download " + response.code());
                    return null;
                }
                final var body = response.body();
                if (body == null)
                    return null;
                // The declared size wins over the server's content length; if neither is positive,
                // total is not above zero and no progress is reported.
                final long total = expected > 0 ? expected : body.contentLength();
                long done = 0;
                int lastPct = -1;
                final var digest = MessageDigest.getInstance("SHA-256");
                try (final InputStream src = body.source().inputStream();
                     final var out = new FileOutputStream(part)) {
                    final byte[] b = new byte[1 << 16];
                    // Each chunk is written and hashed in the same pass, so the file is never
                    // reread to verify it.
                    for (int n; (n = src.read(b)) >= 0; ) {
                        out.write(b, 0, n);
                        digest.update(b, 0, n);
                        done += n;
                        // Stops as soon as the stream passes the declared size instead of reading
                        // a body of unknown length to its end.
                        if (expected > 0 && done > expected) {
                            logger.log("update: longer than the line says");
                            return null;
                        }
                        if (total > 0) {
                            // With total 2,000,000 and a first 65,536-byte chunk, 6,553,600 /
                            // 2,000,000 gives 3; the callback fires only when this integer
                            // percentage changes.
                            final int pct = (int) (done * 100 / total);
                            if (pct != lastPct) {
                                onProgress.invoke(pct);
                                lastPct = pct;
                            }
                        }
                    }
                }
                // A short body is caught here, since the loop only rejects bodies that run past
                // the size.
                if (expected > 0 && done != expected) {
                    logger.log("update: " + done + " bytes, the line says " + expected);
                    return null;
                }
                // The finished digest is turned into text and compared with the line's lowercase
                // hex.
                final var got = ArraysKt.joinToString(digest.digest(), "", "", "", -1, "...", new WebValueEncoder(2));
                if (!got.equals(sha)) {
                    logger.log("update: sha256 is not the line's");
                    return null;
                }
            }
            // Yalnız tam ve karması tutan indirme hedef dosyanın yerine geçer.
            target.delete();
            // Any old file at the target name was removed first so the rename can take its place;
            // if the rename still fails, nothing is left under that name.
            if (!part.renameTo(target)) {
                logger.log("update: not kept");
                return null;
            }
        } catch (final Exception e) {
            // Network, digest and file errors all end here; the exception's own text stands in
            // when it has no message, and it is cut to 80 characters before logging.
            final String message = e.getMessage();
            logger.log("update: download failed ("
                    + StringsKt.take(message == null ? e.toString() : message, 80) + ')');
            return null;
        } finally {
            // Also runs after a successful rename, when the .part file no longer exists, so it
            // only removes leftovers.
            part.delete();
        }
        // Paketin kendisi de denetlenir; geçmezse dosya silinir.
        if (!isValid(target)) {
            target.delete();
            return null;
        }
        logger.log("update: " + info.version + " downloaded and checked");
        return target;
    }


    /**
     * APK'yi bir kurulum oturumuyla sistemin paket kurucusuna verir; sonuç
     * {@link GuncelleAlici}'ye gelir.
     */
    public final boolean install(final File apk) {
        try {
            final PackageInstaller pi = activity.getPackageManager().getPackageInstaller();
            final var params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Binding the session to this app's package name makes the installer refuse an APK for
            // any other package.
            params.setAppPackageName(activity.getPackageName());
            // The declared size must match the bytes written to base.apk below.
            params.setSize(apk.length());
            if (Build.VERSION.SDK_INT >= 31)
                SessionConfigurator.configure(params);
            final int id = pi.createSession(params);
            try (final var session = pi.openSession(id)) {
                try (final var in = new FileInputStream(apk);
                     final OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                    ByteStreamsKt.copyTo(in, out, 1 << 16);
                    // fsync makes sure the written bytes reach storage before the session is
                    // committed.
                    session.fsync(out);
                }
                final var action = new Intent(activity, GuncelleAlici.class)
                        .setAction("com.telrevia.oyun.GUNCELLEME");
                // The session id is also the PendingIntent request code, so each session gets its
                // own PendingIntent; FLAG_UPDATE_CURRENT refreshes one that already exists with
                // that code.
                session.commit(PendingIntent
                        .getBroadcast(activity, id, action,
                                PendingIntent.FLAG_UPDATE_CURRENT
                                        | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0))
                        .getIntentSender());
            }
            logger.log("update: handed to the installer");
            return true;
        } catch (final Exception e) {
            final String message = e.getMessage();
            logger.log("update: installer refused ("
                    + StringsKt.take(message == null ? e.toString() : message, 80) + ')');
            return false;
        }
    }

    /**
     * Dosyanın SHA-256 karmasını hex metin olarak verir; okunamazsa boş metin döner.
     */
    private static String hashHex(final File f) {
        try {
            final var d = MessageDigest.getInstance("SHA-256");
            try (final var in = new FileInputStream(f)) {
                final byte[] b = new byte[1 << 16];
                // Reads in 64 KiB chunks, so a large APK is hashed without loading it whole.
                for (int n; (n = in.read(b)) >= 0; ) d.update(b, 0, n);
            }
            return ArraysKt.joinToString(d.digest(), "", "", "", -1, "...", new WebValueEncoder(2));
        } catch (final Exception e) {
            return "";
        }
    }


    /** Dosyayı yüklemeden denetler: oyun APK'si mi, daha yeni mi, imzası kurulu uygulamanınkiyle
     *  ortak mı. */
    public final boolean isValid(final File f) {
        PackageInfo p;
        // The archive is parsed with Signers.flags, so the PackageInfo later given to
        // Signers.ofArchive was built with them.
        final int flags = Signers.flags;
        try {
            // A parser exception and a file that does not parse both end as null and are rejected
            // the same way.
            p = activity.getPackageManager().getPackageArchiveInfo(f.getPath(), flags);
        } catch (final Exception e) {
            p = null;
        }
        if (p == null) {
            logger.log("update: the file is not an app");
            return false;
        }
        if (!Intrinsics.areEqual(p.packageName, activity.getPackageName())) {
            logger.log("update: another package (" + p.packageName + ')');
            return false;
        }
        // Sürüm kodu 10015'ten büyük olmalı.
        final long code = Build.VERSION.SDK_INT >= 28 ? p.getLongVersionCode() : p.versionCode;
        // The bar is a fixed literal, not read from the installed app, so a file with code 10016
        // passes whatever build is installed.
        if (code <= 10015L) {
            logger.log("update: " + code + " is not newer");
            return false;
        }
        // İmzalardan biri kurulu uygulamanınkilerle ortak olmalı; imzalar okunamazsa dosya
        // kabul edilmez.
        final var ours = Signers.ofArchive(p);
        final var theirs = Signers.ofApp(activity);
        if (ours == null || theirs == null) {
            logger.log("update: signers not readable");
            return false;
        }
        var matching = false;
        // One shared entry is enough: the loop stops at the first hash of the file that also
        // appears among the installed app's.
        for (final var hash : ours) {
            if (theirs.contains(hash)) {
                matching = true;
                break;
            }
        }
        if (!matching) {
            logger.log("update: another signer");
            return false;
        }
        return true;
    }

}
