/*
 * Builds the API 33 PackageInfoFlags value for GET_PERMISSIONS.
 */
package unnamed;

import android.content.pm.PackageManager;

public final class Api33Helpers {
    private Api33Helpers() {
    }

    public static PackageManager.PackageInfoFlags requestedPermissionsFlags() {
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS);
    }
}
