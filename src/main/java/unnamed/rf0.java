package unnamed;

import androidx.webkit.internal.WebViewFeatureInternal;

// WebView feature checks as attachBridge spells them; c is the WEB_MESSAGE_LISTENER feature.
public final class rf0 {
    public static final rf0 c = new rf0();

    private rf0() {
    }

    public static boolean a(String feature) {
        return WebFeatureCheck.isSupported(feature);
    }

    // whether the WebView APK itself supports WEB_MESSAGE_LISTENER
    public boolean b() {
        return WebViewFeatureInternal.WEB_MESSAGE_LISTENER.isSupportedByWebView();
    }
}
