/*
 * Signer certificate hashes for the update check: the flags to read a package's signers with
 * (GET_SIGNING_CERTIFICATES from API 28, GET_SIGNATURES before), and the lowercase SHA-256 hex of
 * each signer of an archive or of the installed app; null when none can be read.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.telrevia.oyun.MainActivity;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.ArraysKt;

public final class Signers {

    public static final int flags = Build.VERSION.SDK_INT >= 28
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;

    public static List<String> ofArchive(PackageInfo p) {
        try {
            Signature[] signers = Build.VERSION.SDK_INT >= 28 && p.signingInfo != null
                    ? p.signingInfo.getApkContentsSigners() : p.signatures;
            if (signers == null || signers.length == 0) {
                return null;
            }
            ArrayList<String> hashes = new ArrayList<>();
            for (Signature s : signers) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.toByteArray());
                hashes.add(ArraysKt.joinToString(digest, "", "", "", -1, "...", new WebValueEncoder(2)));
            }
            return hashes;
        } catch (Exception e) {
            return null;
        }
    }

    public static List<String> ofApp(MainActivity a) {
        try {
            return ofArchive(a.getPackageManager().getPackageInfo(a.getPackageName(), flags));
        } catch (Exception e) {
            return null;
        }
    }
}
