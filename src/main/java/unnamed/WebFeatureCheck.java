package unnamed;

import androidx.webkit.WebViewFeature;

// Asks androidx.webkit whether a WebView feature is supported.
public final class WebFeatureCheck {
    private WebFeatureCheck() {
    }

    public static boolean isSupported(String feature) {
        return WebViewFeature.isFeatureSupported(feature);
    }
}
