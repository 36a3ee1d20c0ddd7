/*
 * Sets the user-action requirement on the PackageInstaller session parameters the caller passes
 * in, and changes nothing else.
 */
package unnamed;

import android.content.pm.PackageInstaller;

public final class SessionConfigurator {

    /** Kurulum oturumunda kullanıcı onayının gerekmediğini bildirir. */
    public static void configure(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
