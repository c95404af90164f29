package unnamed;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.internal.WebViewGlueCommunicator;

import java.util.Set;

// Reaches a WebView's androidx.webkit provider.
public final class of0 {
    private of0() {
    }

    public static void a(WebView webView, String script, Set<String> origins) {
        WebViewCompat.addDocumentStartJavaScript(webView, script, origins);
    }

    public static tf0 c(WebView webView) {
        return new tf0(WebViewGlueCommunicator.getFactory().createWebView(webView));
    }
}
