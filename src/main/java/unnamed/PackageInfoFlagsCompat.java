/*
 * Supplies PackageInfoFlags with no flags set; that class exists from API 33.
 */
package unnamed;

import android.content.pm.PackageManager;

public final class PackageInfoFlagsCompat {
    private PackageInfoFlagsCompat() {
    }

    public static PackageManager.PackageInfoFlags defaultFlags() {
        return PackageManager.PackageInfoFlags.of(0);
    }
}
