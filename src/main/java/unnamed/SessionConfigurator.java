/*
 * Sets the user-action requirement on the PackageInstaller session parameters the caller passes
 * in, and changes nothing else.
 */
package unnamed;

import android.content.pm.PackageInstaller;

public final class SessionConfigurator {

    /** Kurulum oturumunda kullanıcı onayının gerekmediğini bildirir (2 = onay gerekmez). */
    public static void configure(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(2);
    }
}
