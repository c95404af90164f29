/*
 * Finds the device's WebView version name and its leading major number, and helps send the user to
 * a store page. inspect asks the platform for the current WebView package on Android 8.0 and
 * later, then falls back to the provider setting and three known packages in order; parse turns
 * the name into a (name, major) pair. major and versionName each run a full inspect, so calling
 * both repeats the lookup. scoped reports document-start script support.
 */
package co.obdelor.desktop;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.ArrayHelpers;
import unnamed.CollectionHelpers;
import unnamed.KeywordMatcher;
import unnamed.PackageInfoFlagsCompat;
import unnamed.ValuePair;
import unnamed.WebFeatureCheck;

public final class WebViewGuard {
    public static final int MIN_MAJOR = 111;
    public static final WebViewGuard INSTANCE = new WebViewGuard();

    private WebViewGuard() {
    }

    /**
     * Returns (versionName, major); when nothing yields a version, the pair is ("", 0).
     */
    private final ValuePair inspect(Activity activity) {
        String versionName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                PackageInfo currentWebViewPackage = WebView.getCurrentWebViewPackage();
                String currentVersion = currentWebViewPackage != null ? currentWebViewPackage.versionName : null;
                // A null or blank version from the platform falls through to the package lookup
                // instead of returning.
                if (currentVersion != null && !KeywordMatcher.isBlank(currentVersion)) {
                    return parse(currentVersion);
                }
            } catch (Throwable ignored) {
            }
        }
        // The provider setting goes in first, so the device's chosen provider is tried before the
        // fixed defaults.
        ArrayList<String> candidates = new ArrayList<>();
        try {
            String string = Settings.Global.getString(activity.getContentResolver(), "webview_provider");
            if (string != null && !KeywordMatcher.isBlank(string)) {
                candidates.add(string);
            }
        } catch (Throwable ignored) {
        }
        candidates.add("com.google.android.webview");
        candidates.add("com.android.webview");
        candidates.add("com.android.chrome");
        Iterator<String> it = CollectionHelpers.distinct(candidates).iterator();
        while (true) {
            if (it.hasNext()) {
                String packageName = it.next();
                try {
                    // A package that is not installed makes getPackageInfo throw; it is skipped,
                    // and the loop stops at the first package with a non-null versionName.
                    String packageVersion = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? activity.getPackageManager().getPackageInfo(packageName, PackageInfoFlagsCompat.defaultFlags()) : activity.getPackageManager().getPackageInfo(packageName, 0)).versionName;
                    if (packageVersion != null) {
                        versionName = packageVersion;
                        break;
                    }
                } catch (Throwable ignored) {
                }
            } else {
                break;
            }
        }
        if (versionName == null) {
            return new ValuePair("", 0);
        }
        return parse(versionName);
    }

    // reads the leading digits of the version name as the major version
    private final ValuePair parse(String versionName) {
        String digits;
        int length = versionName.length();
        int i = 0;
        // Keeps the leading run of digits: "111.0.5563.116" gives "111", an all-digit name is kept
        // whole, and "beta" gives "" and so major 0.
        while (true) {
            if (i >= length) {
                digits = versionName;
                break;
            } else if (!Character.isDigit(versionName.charAt(i))) {
                digits = versionName.substring(0, i);
                break;
            } else {
                i++;
            }
        }
        Integer major = null;
        int digitsLength = digits.length();
        if (digitsLength != 0) {
            char first = digits.charAt(0);
            int index = 0;
            boolean negative = false;
            int limit = -Integer.MAX_VALUE;
            boolean valid = true;
            if (first < '0') {
                index = 1;
                if (digitsLength == 1) {
                    valid = false;
                } else if (first == '-') {
                    negative = true;
                    limit = Integer.MIN_VALUE;
                } else if (first != '+') {
                    valid = false;
                }
            }
            if (valid) {
                // accumulates negatively so that Integer.MIN_VALUE fits
                int result = 0;
                // The first time result drops below this starting value, it is replaced by limit /
                // 10 and rechecked; a drop below that second value stops parsing.
                int limitBeforeMultiply = -59652323;
                while (true) {
                    if (index >= digitsLength) {
                        // Trace for "111": result goes 0, -1, -11, -111, and negating gives major
                        // 111.
                        major = negative ? result : -result;
                        break;
                    }
                    int digit = Character.digit(digits.charAt(index), 10);
                    if (digit < 0) {
                        break;
                    }
                    if (result < limitBeforeMultiply) {
                        if (limitBeforeMultiply != -59652323) {
                            break;
                        }
                        limitBeforeMultiply = limit / 10;
                        if (result < limitBeforeMultiply) {
                            break;
                        }
                    }
                    int multiplied = result * 10;
                    // If subtracting the digit would pass limit, the value would overflow; parsing
                    // stops with major still null, so "99999999999" ends as major 0.
                    if (multiplied < limit + digit) {
                        break;
                    }
                    result = multiplied - digit;
                    index++;
                }
            }
        }
        // The pair keeps the full version name, not just the digit prefix.
        return new ValuePair(versionName, Integer.valueOf(major != null ? major.intValue() : 0));
    }

    public final int major(Activity activity) {
        return ((Number) inspect(activity).second).intValue();
    }

    public final void openStore(Activity activity) {
        // Tries the store app page for WebView, then Chrome; the first startActivity that does not
        // throw ends the method.
        for (String packageName : ArrayHelpers.asList(new String[]{"com.google.android.webview", "com.android.chrome"})) {
            try {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                return;
            } catch (Throwable ignored) {
            }
        }
        try {
            // Last resort is the web store page for WebView, opened without
            // FLAG_ACTIVITY_NEW_TASK; a failure here is swallowed.
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview")));
        } catch (Throwable ignored) {
        }
    }

    public final boolean scoped() {
        try {
            // Any throwable from the check counts as unsupported.
            return WebFeatureCheck.isSupported("DOCUMENT_START_SCRIPT");
        } catch (Throwable ignored) {
            return false;
        }
    }

    public final String versionName(Activity activity) {
        return (String) inspect(activity).first;
    }
}
