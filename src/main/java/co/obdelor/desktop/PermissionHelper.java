package co.obdelor.desktop;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import unnamed.CompatHelpers;
import unnamed.ListHelpers;
import unnamed.Api33Helpers;

public final class PermissionHelper {

    /** Se todas as permissões pedidas já foram concedidas. */
    public static boolean allGranted(Context context, String[] permissions) {
        for (String s : permissions) {
            // One missing permission returns false, and an empty array returns true.
            if (CompatHelpers.checkSelfPermission(context, s) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** Se o manifesto declara a permissão. */
    public static boolean declaresPermission(Context app, String perm) {
        String[] requested;
        try {
            PackageManager pm = app.getPackageManager();
            // From API 33 the flags overload is used instead.
            PackageInfo info = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? pm.getPackageInfo(app.getPackageName(), Api33Helpers.requestedPermissionsFlags())
                    : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            requested = info != null ? info.requestedPermissions : null;
        } catch (Exception e) {
            requested = null;
        }
        if (requested == null || requested.length == 0) return false;
        return ListHelpers.listOf(requested).contains(perm);
    }
}
