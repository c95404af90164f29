package co.obdelor.desktop;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.CompatHelpers;
import unnamed.ListHelpers;
import unnamed.Api33Helpers;

public final class PermissionHelper {

    /** Se todas as permissões pedidas já foram concedidas. */
    public static boolean allGranted(Context context, String[] permissions) {
        for (String s : permissions) {
            // 0 is PERMISSION_GRANTED. One missing permission returns false, and an empty array
            // returns true.
            if (CompatHelpers.checkSelfPermission(context, s) != 0) return false;
        }
        return true;
    }

    /** Se o manifesto declara a permissão. */
    public static boolean declaresPermission(Context app, String perm) {
        String[] d;
        try {
            PackageManager pm = app.getPackageManager();
            // 4096 is GET_PERMISSIONS. From API 33 the flags overload is used instead.
            PackageInfo info = Build.VERSION.SDK_INT >= 33
                    ? pm.getPackageInfo(app.getPackageName(), Api33Helpers.requestedPermissionsFlags())
                    : pm.getPackageInfo(app.getPackageName(), 4096);
            d = info != null ? info.requestedPermissions : null;
        } catch (Exception e) {
            d = null;
        }
        if (d == null || d.length == 0) return false;
        List declared = ListHelpers.listOf(Arrays.copyOf(d, d.length));
        ArrayList list = new ArrayList(declared);
        return list.contains(perm);
    }
}
