package co.obdelor.desktop;

import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.jvm.functions.Function1;

import unnamed.HostActivity;

/** Puts the page's WebView in the window and loads the app origin into it. */
public abstract class WryActivity extends HostActivity {
    private static final String ORIGIN = "https://tauri.localhost";
    private static final int PERMISSION_REQUEST = 7001;
    private static boolean booted;
    private RustWebView webView;
    private Function1 permissionCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The native boot hooks run once a process, with its first activity.
        if (!booted) {
            booted = true;
            getLifecycle().addObserver(WryLifecycleObserver.INSTANCE);
        }
        super.onCreate(savedInstanceState);
        webView = new RustWebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith(ORIGIN + "/")) return false;
                onOpenUrl(view, url);
                return true;
            }
        });
        setContentView(webView);
        onWebViewReady(webView);
        webView.loadUrl(ORIGIN + "/");
    }

    public void onWebViewReady(RustWebView webView) {
    }

    /** A URL the page opens outside the app origin. */
    public void onOpenUrl(WebView view, String url) {
    }

    /** Whether the back button walks the WebView's history. */
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        if (isEnabled() && webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    /** Asks for the permissions still missing, then calls back with whether all are granted. */
    public void askPermissions(String[] permissions, Function1 callback) {
        if (PermissionHelper.allGranted(this, permissions)) {
            callback.invoke(true);
            return;
        }
        permissionCallback = callback;
        requestPermissions(permissions, PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Function1 callback = permissionCallback;
        if (requestCode != PERMISSION_REQUEST || callback == null) return;
        permissionCallback = null;
        // Empty results mean the request was cancelled.
        callback.invoke(grantResults.length > 0 && PermissionHelper.allGranted(this, permissions));
    }
}
