/*
 * Runs the app's main screen on top of the Tauri activity. onCreate shows a full-screen native
 * cover, then attachWebView finds the WebView, installs the page error hooks and the bridge, and
 * starts pollPainted, which asks the page until onFirstPaint closes the cover. If the WebView
 * never appears or loading fails, onLoadFailed hides the WebView, and showErrorReport turns the
 * cover into a shareable log built by logLine. The Bridge object is reached from JavaScript as
 * KyberNative. A document-start script gives the per-process SESSION_TOKEN to the main frame, and
 * each bridge method checks that token through isFromMainFrame before any voice, setup, file or
 * notification work.
 */
package co.obdelor.desktop;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewRenderProcess;
import android.webkit.WebViewRenderProcessClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import androidx.webkit.internal.WebViewFeatureInternal;
import androidx.webkit.internal.WebViewGlueCommunicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.KyberActionsListener;
import unnamed.ListUtils;
import unnamed.StringUtils;
import unnamed.Unit;

/**
 * Activity principal: mostra uma capa nativa até a primeira pintura da página, troca a capa por um relatório
 * copiável quando a tela não abre e expõe a ponte KyberNative ao frame principal.
 */
public final class MainActivity extends TauriActivity {
    private static final String TAG = "KyberUi";
    private static final String WEB_TAG = "KyberWeb";
    /**
     * Preferences file and key that hold the software-render marker, which must survive the
     * process restart done by restartWithSoftwareRender.
     */
    private static final String PREFS = "kyber-ui";
    private static final String KEY_SOFTWARE = "software_render";

    /**
     * Set when the instance is constructed, so every timing logged below counts from object
     * creation, before onCreate runs.
     */
    public final long startTime = SystemClock.elapsedRealtime();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * In-memory log that the error report shows and shares; logLine limits how far it grows.
     */
    public final StringBuilder debugLog = new StringBuilder();
    /**
     * Set once by onFirstPaint. It stops polling, blocks the error report and prevents the
     * software-render restart.
     */
    public boolean painted;
    /**
     * Set once by onLoadFailed. It tells onFirstPaint that the WebView was hidden and has to be
     * made visible again.
     */
    public boolean loadFailed;
    public boolean errorShown;
    /**
     * Both attachWebView and onWebViewReady call attachBridge, so this flag lets the first call
     * win and keeps the interface and listeners from being added twice.
     */
    public boolean bridgeAttached;
    /**
     * Retry counter shared by every branch of pollPainted. 80 tries at 100 to 200 ms each limit
     * polling to roughly 16 seconds.
     */
    public int loadAttempts;
    /**
     * Retry counter for attachWebView: 40 tries 50 ms apart give the WebView about 2 seconds to
     * appear.
     */
    public int viewAttempts;
    /**
     * The cover dialog, which showErrorReport reuses for the report. It stays null if building the
     * cover threw.
     */
    public Dialog splashDialog;

    /**
     * Builds the cover before the page exists and posts attachWebView to the decor view, so the
     * search for the WebView runs after super.onCreate has returned. A failure while building the
     * cover is only logged, and loading goes on without a cover.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Two timestamps bracket super.onCreate, so the log shows how long the base activity takes
        // to prepare the window.
        long beforeSuper = SystemClock.elapsedRealtime();
        Log.i(TAG, "onCreate enter " + (beforeSuper - startTime) + "ms");
        super.onCreate(savedInstanceState);
        Log.i(TAG, "window ready " + (SystemClock.elapsedRealtime() - startTime) + "ms");
        // Depuração dos webviews só quando o app é depurável; nos builds de usuário fica desligada.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        try {
            // Not cancelable, so Back cannot dismiss the cover before the page paints or the
            // report replaces it.
            Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setCancelable(false);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER);
            root.setBackgroundColor(Color.BLACK);
            KyberFaceView face = new KyberFaceView(this);
            root.addView(face, new LinearLayout.LayoutParams(dp(96), dp(96)));
            TextView title = new TextView(this);
            title.setText("Kyber");
            title.setTextColor(Color.WHITE);
            title.setTextSize(32f);
            title.setGravity(Gravity.CENTER);
            root.addView(title);
            dialog.setContentView(root);
            dialog.show();
            face.startMotion();
            // Assigned last, so a throw anywhere above leaves splashDialog null and later dismiss
            // calls skip it.
            splashDialog = dialog;
        } catch (Throwable failure) {
            Log.e(TAG, "capa", failure);
        }
        getWindow().getDecorView().post(this::attachWebView);
    }

    /**
     * Drops every callback queued on mainHandler, such as the delayed showErrorReport, then
     * dismisses the cover; a failure while dismissing is ignored.
     */
    @Override
    public final void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        try {
            if (splashDialog != null) splashDialog.dismiss();
        } catch (Throwable ignored) {
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Toque num aviso com a Activity já aberta: entrega o aviso ao JS da página.
        if (intent.getStringExtra("kyber_notif") == null) return;
        // setIntent makes takeLaunchNotification read this new intent instead of the one that
        // first launched the activity.
        setIntent(intent);
        // Because of the && short-circuit, takeLaunchNotification is not called when the page has
        // no window.__kyberNotifyClick yet, so the id stays on the intent for a later read. The
        // wrapped KyberNative adds the token itself.
        String consume = "(function(){var f=window.__kyberNotifyClick,k=f&&KyberNative.takeLaunchNotification();"
                + "if(k)f(k)})()";
        // evaluateJavascript has to be called on the UI thread, and the WebView is looked up again
        // at that point.
        runOnUiThread(() -> {
            WebView webView = findWebView(getWindow().getDecorView());
            if (webView != null) webView.evaluateJavascript(consume, null);
        });
    }

    /**
     * Links the page opens are handled like blob downloads but in open mode, so blobFile shows
     * them in a viewer instead of saving them.
     */
    @Override
    public final void onOpenUrl(WebView view, String url) {
        openBlob(view, url, "open");
    }

    /** Baixa pela página um blob da própria origem e entrega o conteúdo à ponte. */
    public static void openBlob(WebView view, String url, String mode) {
        // The origin falls back to the default local origin when the view is not a RustWebView or
        // has no main-frame origin yet. Only a URL starting with "blob:" plus that origin plus "/"
        // is fetched; any other URL is ignored without notice.
        RustWebView rustView = view instanceof RustWebView ? (RustWebView) view : null;
        String origin;
        if (rustView == null || (origin = rustView.getMainFrameOrigin()) == null) {
            origin = "https://tauri.localhost";
        }
        if (url.startsWith("blob:" + origin + "/")) {
            view.evaluateJavascript(blobScript(url, mode), null);
        }
    }

    /** Pergunta à página se ela já pintou; tenta de novo enquanto o WebView não responde. */
    public final void pollPainted() {
        // Stops once painted, whichever path set the flag first.
        if (painted) return;
        WebView webView = findWebView(getWindow().getDecorView());
        if (webView != null) {
            try {
                // evaluateJavascript returns the JSON encoding of the result, so the string 1
                // arrives with its quotes as "\"1\"". Anything else, including null, means the
                // page has not painted yet.
                webView.evaluateJavascript("(function(){return window.__kyberPainted===1?'1':'0'})()", value -> {
                    if ("\"1\"".equals(value)) {
                        onFirstPaint("sonda");
                    } else if (loadAttempts++ < 80) {
                        getWindow().getDecorView().postDelayed(this::pollPainted, 200L);
                    }
                });
            } catch (Throwable failure) {
                // evaluateJavascript can throw while the WebView is not ready. The failure goes
                // into the report log, and polling continues on the same budget.
                logLine("página " + failure.getMessage());
                if (loadAttempts++ < 80) {
                    getWindow().getDecorView().postDelayed(this::pollPainted, 200L);
                }
            }
            return;
        }
        // No WebView yet, so this retries sooner, at 100 ms, from the same counter.
        if (loadAttempts++ < 80) {
            getWindow().getDecorView().postDelayed(this::pollPainted, 100L);
        }
    }

    /**
     * Entry point posted from onCreate. After 40 misses it gives up and calls onLoadFailed, which
     * leads to the error report.
     */
    public final void attachWebView() {
        WebView webView = findWebView(getWindow().getDecorView());
        if (webView == null) {
            if (viewAttempts++ < 40) {
                getWindow().getDecorView().postDelayed(this::attachWebView, 50);
                return;
            }
            logLine("WebView não apareceu");
            onLoadFailed("O WebView não foi criado.");
            return;
        }
        // Black background, the same color as the cover.
        webView.setBackgroundColor(Color.BLACK);
        // Desenho por software só depois que a marca foi gravada por um travamento anterior.
        if (isSoftwareRenderSet()) webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Se o renderizador travar antes da primeira pintura, reinicia uma vez com desenho por software.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // API 29 and above only. An unresponsive renderer before the first paint restarts the
            // process once in software mode; after that the marker is set, and the check blocks
            // any further restart.
            webView.setWebViewRenderProcessClient(new WebViewRenderProcessClient() {
                @Override public void onRenderProcessUnresponsive(WebView view, WebViewRenderProcess process) {
                    logLine("renderer unresponsive");
                    if (!painted && !isSoftwareRenderSet()) restartWithSoftwareRender();
                }
                @Override public void onRenderProcessResponsive(WebView view, WebViewRenderProcess process) {
                    logLine("renderer responsive");
                }
            });
        }
        // Also called from onWebViewReady; the bridgeAttached flag keeps only the first call.
        attachBridge(webView);
        // Guarda em window.__kyberErrors os erros da página e os repassa à ponte, para entrarem no relatório.
        try {
            // window.__kyberHooked keeps a second run on the same page from adding listeners
            // again. Page errors and console.error lines are kept in window.__kyberErrors for
            // onLoadFailed and also sent through reportError into debugLog.
            webView.evaluateJavascript(
                    "(function(){if(window.__kyberHooked)return;window.__kyberHooked=1;"
                    + "window.__kyberErrors=window.__kyberErrors||[];"
                    + "function push(t){try{window.__kyberErrors.push(String(t));if(window.KyberNative&&KyberNative.reportError)KyberNative.reportError(String(t))}catch(e){}}"
                    + "window.addEventListener('error',function(event){push(event.message||event.error||'erro')});"
                    + "['error'].forEach(function(level){var orig=console[level];"
                    + "console[level]=function(){push(level+': '+Array.prototype.slice.call(arguments).map(String).join(' '));if(orig)orig.apply(console,arguments)}})})();",
                    null);
        } catch (Throwable failure) {
            logLine("gancho " + failure.getMessage());
        }
        pollPainted();
    }

    /** Marca a primeira pintura, mostra de novo o WebView escondido por uma falha e fecha a capa. */
    public final void onFirstPaint(String source) {
        // Idempotent: the bridge signal and the poll can both arrive, and only the first one
        // records the timing.
        if (painted) return;
        painted = true;
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        logLine("primeira pintura (" + source + ") em " + elapsed + "ms");
        Log.i(TAG, "page painted in " + elapsed + "ms");
        // A page that paints after onLoadFailed hid it becomes visible again. Dismissing
        // splashDialog then closes the report too, because the cover and the report share that
        // dialog.
        if (loadFailed) {
            WebView webView = findWebView(getWindow().getDecorView());
            if (webView != null) webView.setVisibility(View.VISIBLE);
        }
        try {
            if (splashDialog != null) splashDialog.dismiss();
        } catch (Throwable ignored) {
        }
    }

    /** O log fica na memória para entrar no relatório. */
    public final void logLine(String line) {
        // A line is appended only while the buffer holds fewer than 12000 chars. The check runs
        // before the append, so one long line can push it past the cap; after that, lines go only
        // to logcat.
        Log.i(WEB_TAG, line);
        if (debugLog.length() < 12000) debugLog.append(line).append('\n');
    }

    /** Substitui a capa por um relatório legível. */
    public final void showErrorReport() {
        // Returns if the page already painted, or if a report is already up on a showing dialog.
        // onLoadFailed can call this twice, from its callback and from the 600 ms fallback, and
        // the second call ends here.
        if (painted || (errorShown && splashDialog != null && splashDialog.isShowing())) return;
        errorShown = true;
        TextView summary = new TextView(this);
        String log = debugLog.toString();
        // An empty or blank log is replaced by a fixed message, so the report is never empty.
        summary.setText(StringUtils.isBlank(log) ? "A tela não abriu e o WebView não deixou um detalhe." : log);
        summary.setTextColor(Color.WHITE);
        summary.setTextSize(14f);
        summary.setPadding(dp(20), dp(24), dp(20), dp(12));
        Button copy = new Button(this);
        copy.setText("Relatório de erro");
        copy.setAllCaps(false);
        copy.setTextColor(Color.BLACK);
        copy.setBackgroundColor(Color.WHITE);
        // debugLog is read when the button is tapped, so lines logged after the report opened are
        // included, up to 100000 chars.
        copy.setOnClickListener(ignored -> {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, StringUtils.take(100000, debugLog.toString()));
            share.putExtra(Intent.EXTRA_SUBJECT, "Relatório de erro Kyber");
            startActivity(Intent.createChooser(share, "Compartilhar relatório"));
        });
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.BLACK);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(summary);
        // Zero height with weight 1 lets the scroll view take all the space above the fixed 52 dp
        // button.
        content.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
        buttonLp.leftMargin = dp(20); buttonLp.rightMargin = dp(20); buttonLp.bottomMargin = dp(20);
        content.addView(copy, buttonLp);
        // Reuses the cover when it exists, so the report replaces the cover's content in place
        // instead of opening a second dialog.
        Dialog dialog = splashDialog != null ? splashDialog : new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        splashDialog = dialog;
        dialog.setCancelable(false);
        dialog.setContentView(content);
        if (!dialog.isShowing()) dialog.show();
    }

    /** Grava a marca de desenho por software e reabre o app num processo limpo. */
    public final void restartWithSoftwareRender() {
        logLine("desenho por software a partir de agora; reabrindo");
        // commit, unlike apply, writes synchronously, so the marker is stored before killProcess
        // ends the process. The value has to equal the one isSoftwareRenderSet checks.
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_SOFTWARE, 1002000).commit();
        // A new task that clears the old one relaunches the activity, and killing this process
        // afterwards makes the relaunch start in a fresh process.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** Registra o motivo e o estado da página, esconde o WebView e mostra o relatório. */
    public final void onLoadFailed(String reason) {
        // Runs once; later failures are ignored, so the log keeps only the first reason.
        if (loadFailed) return;
        loadFailed = true;
        logLine(reason);
        logLine("WebView " + WebViewGuard.INSTANCE.versionName(this) + " major=" + WebViewGuard.INSTANCE.major(this));
        WebView webView = findWebView(getWindow().getDecorView());
        logLine("url " + (webView == null || webView.getUrl() == null ? "(sem WebView)" : webView.getUrl()));
        // Hidden rather than removed, so onFirstPaint can show the WebView again if the page
        // paints late.
        if (webView != null) webView.setVisibility(View.GONE);
        // O que a página capturou em window.__kyberErrors entra no relatório.
        try {
            // The callback logs the page's ready state, address and captured errors as a JSON
            // string (or a fixed note when value is null), then shows the report.
            if (webView != null) webView.evaluateJavascript(
                    "(function(){return JSON.stringify({ready:document.readyState,href:location.href,errors:window.__kyberErrors||[]})})()",
                    value -> {
                        logLine(value == null ? "a tela não respondeu" : value);
                        showErrorReport();
                    });
        } catch (Throwable failure) {
            logLine(failure.getMessage() == null ? "não li a página" : failure.getMessage());
            showErrorReport();
        }
        // Fallback in case the callback never fires; the guard in showErrorReport stops a
        // duplicate report.
        mainHandler.postDelayed(this::showErrorReport, 600);
    }

    /** Indica se o desenho por software já foi imposto. */
    public final boolean isSoftwareRenderSet() {
        // The default of -1 never equals the marker, so without the marker the WebView keeps its
        // default layer type.
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_SOFTWARE, -1) == 1002000;
    }

    /**
     * Converts density-independent pixels to pixels and truncates; for example, 96 dp at density
     * 2.0 gives 192 px.
     */
    public final int dp(int value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null. Callers use it
     * each time instead of keeping a reference.
     */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    // ─────────────────────────  Ponte nativa  ─────────────────────────
    //
    // O JS chama KyberNative.<método>(...) pela ponte JavascriptInterface do Android. Toda chamada exige o
    // token da sessão, que só o frame principal recebe pelo script de início de documento; o que mexe em
    // tela vai para runOnUiThread.
    /** Token por processo, exigido em toda chamada da ponte. */
    public static final String SESSION_TOKEN = createToken();

    /** Liga a ponte no WebView recebido. */
    @Override
    public final void onWebViewReady(RustWebView webView) {
        attachBridge(webView);
    }

    public final void attachBridge(WebView webView) {
        if (bridgeAttached) return;
        bridgeAttached = true;
        // The interface object is exposed to every frame. The token check inside each Bridge
        // method is what limits real use to the main frame.
        webView.addJavascriptInterface(new Bridge(), "KyberNative");
        // A weak reference, so this static field does not keep a destroyed activity alive.
        KyberActions.activityRef = new WeakReference<>(this);
        getLifecycle().addObserver(new KyberActionsLifecycleObserver(this));
        // The KyberActions listener accepts messages only from the default local origin. If the
        // feature flag is on but the internal check reports no support,
        // UnsupportedOperationException leaves attachBridge.
        if (WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
            Set<String> origins = Collections.singleton("https://tauri.localhost");
            if (!WebViewFeatureInternal.WEB_MESSAGE_LISTENER.isSupportedByWebView()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            String[] allowed = origins.toArray(new String[0]);
            WebViewProviderBoundaryInterface provider = WebViewGlueCommunicator.getFactory().createWebView(webView);
            provider.addWebMessageListener("KyberActions", allowed, BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(new KyberActionsListener()));
        }
        // Page downloads go through openBlob in save mode, so only same-origin blob URLs are saved
        // and all others are dropped.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                openBlob(webView, url, "save"));
        // Without this feature the method gives the page no token, and every bridge check fails.
        if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
            String origin = webView instanceof RustWebView ? ((RustWebView) webView).getMainFrameOrigin() : null;
            if (origin == null) origin = "https://tauri.localhost";
            List<String> methods = new ArrayList<>();
            // Method names are collected by reflection from the @JavascriptInterface annotation,
            // so a new bridge method is wrapped automatically. Sorting keeps the list in a stable
            // order.
            for (Method method : Bridge.class.getMethods()) {
                if (method.isAnnotationPresent(JavascriptInterface.class)) methods.add(method.getName());
            }
            WebViewCompat.addDocumentStartJavaScript(webView, keyScript(SESSION_TOKEN, ListUtils.sorted(methods)), Collections.singleton(origin));
        }
    }

    /**
     * Page script that fetches the blob, reads it as a data URL and calls blobFile. The file name
     * comes from an a[download] link with the same href, or else a fixed default. The URL is
     * escaped with JSONObject.quote, but mode is pasted inside single quotes unchanged, so callers
     * pass plain words such as open or save.
     */
    private static String blobScript(String url, String mode) {
        return """
                (function (u, mode) {
                  var n = window.KyberNative;
                  if (!n || !n.blobFile) return;
                  var a = Array.prototype.find.call(document.querySelectorAll('a[download]'), function (x) { return x.href === u; });
                  fetch(u).then(function (r) { return r.blob(); }).then(function (b) {
                    var f = new FileReader();
                    f.onload = function () { n.blobFile(mode, (a && a.getAttribute('download')) || 'kyber', b.type, String(f.result)); };
                    f.readAsDataURL(b);
                  }).catch(function () {});
                })(""" + JSONObject.quote(url) + ", '" + mode + "');";
    }

    /** No frame principal, troca window.KyberNative por um objeto que passa o token em cada chamada. */
    private static String keyScript(String token, List<String> methods) {
        // The placeholders are replaced as plain text. The token is hex, so it fits in the quoted
        // literal, and the JSON method array is also a valid JS array. Each wrapper puts the token
        // first, so a JS call KyberNative.share(text) reaches Java as share(token, text).
        return """
                (function () {
                  if (window.top !== window) return;
                  var raw = window.KyberNative;
                  if (!raw) return;
                  var key = '__TOKEN__', api = {};
                  __METHODS__.forEach(function (name) {
                    api[name] = function () { return raw[name].apply(raw, [key].concat(Array.prototype.slice.call(arguments))); };
                  });
                  window.KyberNative = api;
                })();""".replace("__TOKEN__", token).replace("__METHODS__", new JSONArray(methods).toString());
    }

    private static String createToken() {
        // 16 random bytes, each printed as two hex digits, give a 32-character lowercase token;
        // %02x keeps the leading zero, so byte 0x0a becomes 0a.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        return token.toString();
    }

    /** Compara o token em tempo constante. */
    public static boolean isFromMainFrame(String token) {
        // MessageDigest.isEqual compares the UTF-8 bytes without stopping at the first mismatch. A
        // null token fails, and every refusal is logged.
        if (token != null && MessageDigest.isEqual(
                token.getBytes(StandardCharsets.UTF_8),
                SESSION_TOKEN.getBytes(StandardCharsets.UTF_8))) return true;
        Log.w("KyberNative", "chamada recusada: não veio da tela principal");
        return false;
    }

    /**
     * Exposed to JavaScript as KyberNative. Each method takes the session token first and, when it
     * does not match, returns early or returns an empty or refusal value. JavascriptInterface
     * calls arrive off the UI thread, so screen work is posted with runOnUiThread.
     */
    public final class Bridge {
        @JavascriptInterface
        public final void painted(String token) {
            // The page's own paint signal; it reaches onFirstPaint on the UI thread and races with
            // pollPainted.
            if (!isFromMainFrame(token)) return;
            runOnUiThread(() -> onFirstPaint("ponte"));
        }

        @JavascriptInterface
        public final void repairVoice(String token) {
            if (!isFromMainFrame(token)) return;
            runOnUiThread(() -> {
                try {
                    // A failure to start the voice scheduler is only logged.
                    VoiceScheduler.INSTANCE.start(getApplicationContext());
                } catch (Throwable failure) {
                    Log.e("KyberVoice", "reparo", failure);
                }
            });
        }

        @JavascriptInterface
        public final void reportError(String token, String text) {
            if (!isFromMainFrame(token)) return;
            // Each reported error is cut to 700 chars before it enters the capped log.
            runOnUiThread(() -> logLine(StringUtils.take(700, text)));
        }

        @JavascriptInterface
        public final void share(String token, String text) {
            // Same chooser and subject as the report's share button, but with text from the page,
            // capped at 100000 chars.
            if (!isFromMainFrame(token)) return;
            runOnUiThread(() -> {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, StringUtils.take(100000, text));
                share.putExtra(Intent.EXTRA_SUBJECT, "Relatório de erro Kyber");
                startActivity(Intent.createChooser(share, "Compartilhar relatório"));
            });
        }

        // Transcrição roda numa thread própria; o resultado volta ao JS pela thread de UI.
        @JavascriptInterface
        public final void transcribe(String token, String requestId, String audioBase64) {
            // A new daemon thread per request decodes the audio and transcribes it. Success calls
            // window.__kyberTranscribe and failure calls window.__kyberTranscribeFail, each with
            // the request id so the page can match replies to requests; both arguments pass
            // through escapeJs.
            if (!isFromMainFrame(token)) return;
            Thread worker = new Thread(() -> {
                String script;
                try {
                    byte[] audio = Base64.decode(audioBase64, Base64.DEFAULT);
                    String text = NeuralVoice.INSTANCE.transcribeWav(getApplicationContext(), audio);
                    script = "window.__kyberTranscribe && window.__kyberTranscribe('"
                            + escapeJs(requestId) + "','" + escapeJs(text) + "')";
                } catch (Throwable failure) {
                    Log.e("KyberVoice", "transcribe", failure);
                    String message = failure.getMessage() == null
                            ? "A escuta neural falhou."
                            : failure.getMessage();
                    script = "window.__kyberTranscribeFail && window.__kyberTranscribeFail('"
                            + escapeJs(requestId) + "','" + escapeJs(message) + "')";
                }
                // Copied to an effectively final local so the UI-thread lambda can capture it.
                String result = script;
                runOnUiThread(() -> {
                    WebView webView = findWebView(getWindow().getDecorView());
                    if (webView != null) webView.evaluateJavascript(result, null);
                });
            }, "kyber-transcribe");
            // A daemon thread, so an unfinished job does not keep the JVM from exiting.
            worker.setDaemon(true);
            worker.start();
        }

        // Síntese roda numa thread própria, fora da thread de UI; o resultado volta ao JS.
        @JavascriptInterface
        public final void synth(String token, String requestId, String text) {
            // Same pattern as transcribe. The WAV comes back as Base64 with NO_WRAP, whose
            // characters include no quotes or line breaks, so it goes into the literal without
            // escaping.
            if (!isFromMainFrame(token)) return;
            Thread worker = new Thread(() -> {
                String script;
                try {
                    byte[] wav = NeuralVoice.INSTANCE.synthWav(getApplicationContext(), text);
                    script = "window.__kyberSynth && window.__kyberSynth('"
                            + escapeJs(requestId) + "','"
                            + Base64.encodeToString(wav, Base64.NO_WRAP) + "')";
                } catch (Throwable failure) {
                    Log.e("KyberVoice", "synth", failure);
                    String message = failure.getMessage() == null
                            ? "A voz neural falhou."
                            : failure.getMessage();
                    script = "window.__kyberSynthFail && window.__kyberSynthFail('"
                            + escapeJs(requestId) + "','" + escapeJs(message) + "')";
                }
                String result = script;
                runOnUiThread(() -> {
                    WebView webView = findWebView(getWindow().getDecorView());
                    if (webView != null) webView.evaluateJavascript(result, null);
                });
            }, "kyber-synth");
            worker.setDaemon(true);
            worker.start();
        }

        // Plano de modelos do instalador, em JSON.
        @JavascriptInterface
        public final String modelPlan(String token) throws JSONException {
            // Installer plan as JSON, or an empty string for a caller without the token.
            return isFromMainFrame(token) ? SetupInstaller.INSTANCE.modelPlanJson(MainActivity.this) : "";
        }

        @JavascriptInterface
        public final void releaseHold(String token) {
            // Stops the hold service unless the installer is still running, as stopHold checks.
            if (!isFromMainFrame(token)) return;
            stopHold();
        }

        // Sobe o serviço que segura o processo, com o título dado.
        @JavascriptInterface
        public final void hold(String token, String title) {
            // A blank title falls back to the default. From Android O on, the service is started
            // with startForegroundService.
            if (!isFromMainFrame(token)) return;
            Intent intent = new Intent(MainActivity.this, KyberHoldService.class);
            intent.putExtra("title", StringUtils.isBlank(title) ? "Kyber" : title);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
            else startService(intent);
        }

        // Com o instalador rodando, o serviço continua.
        private void stopHold() {
            // While the installer runs, release requests do nothing, so the service keeps the
            // process up.
            if (SetupInstaller.INSTANCE.isRunning()) return;
            stopService(new Intent(MainActivity.this, KyberHoldService.class));
        }

        @JavascriptInterface
        public final String setupStatus(String token) {
            return isFromMainFrame(token) ? SetupInstaller.INSTANCE.snapshotJson() : "";
        }

        @JavascriptInterface
        public final boolean setupInstalled(String token) {
            // False for a wrong token; installed is not called in that case because of the &&.
            return isFromMainFrame(token) && SetupInstaller.INSTANCE.installed(MainActivity.this);
        }

        @JavascriptInterface
        public final void setupBegin(String token) {
            if (!isFromMainFrame(token)) return;
            runOnUiThread(() -> startActivity(new Intent(MainActivity.this, InstallActivity.class).putExtra("kyber_setup", true)));
        }

        @JavascriptInterface
        public final void setupRepair(String token) {
            if (!isFromMainFrame(token)) return;
            // Repair reuses the hold service, passing a mode extra instead of a title.
            startSetup("repair");
        }

        // Sobe o serviço no modo pedido.
        private void startSetup(String mode) {
            Intent intent = new Intent(MainActivity.this, KyberHoldService.class);
            intent.putExtra("mode", mode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent);
            else startService(intent);
        }

        // Pede a permissão de aviso quando falta e devolve o estado ao JS.
        @JavascriptInterface
        public final void requestNotifyPermission(String token) {
            // On API 33 and above without the permission, it asks first and reports after the
            // answer; otherwise it reports at once. The reported state comes from
            // areNotificationsEnabled, not from the grant result.
            if (!isFromMainFrame(token)) return;
            runOnUiThread(() -> {
                Runnable report = this::notifyPermissionStateAction;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    askPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, granted -> {
                        report.run();
                        return Unit.INSTANCE;
                    });
                    return;
                }
                report.run();
            });
        }

        // Estado real da permissão de aviso; chamada de outro frame recebe "denied".
        @JavascriptInterface
        public final String notifyPermission(String token) {
            // Maps to three states: notifications enabled gives granted; API 33 and above with the
            // permission not yet granted gives default, meaning it can still be requested;
            // anything else, including a wrong token, gives denied.
            if (!isFromMainFrame(token)) return "denied";
            if (getSystemService(NotificationManager.class).areNotificationsEnabled()) return "granted";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) return "default";
            return "denied";
        }

        @JavascriptInterface
        public final String takeLaunchNotification(String token) {
            // Reads the notification id from the current intent and then removes it, so a second
            // call returns an empty string.
            if (!isFromMainFrame(token)) return "";
            Intent intent = getIntent();
            if (intent == null) return "";
            String name = intent.getStringExtra("kyber_notif");
            if (name == null) name = "";
            intent.removeExtra("kyber_notif");
            return name;
        }

        private void notifyPermissionStateAction() {
            // Only two states here, granted or denied, unlike notifyPermission.
            String permission = getSystemService(NotificationManager.class).areNotificationsEnabled()
                    ? "granted"
                    : "denied";
            String script = "window.__kyberNotifyPerm && window.__kyberNotifyPerm('"
                    + permission + "')";
            runOnUiThread(() -> {
                WebView webView = findWebView(getWindow().getDecorView());
                if (webView != null) webView.evaluateJavascript(script, null);
            });
        }

        @JavascriptInterface
        public final void blobFile(String token, String mode, String name, String type, String dataBase64) {
            if (!isFromMainFrame(token)) return;
            // Open mode writes the bytes to a cache folder and hands them to a viewer. Every other
            // mode saves through saveToDownloads and shows the result in a toast.
            if (mode.equals("open")) {
                String fileName = cleanName(name);
                // A missing or generic type is guessed from the extension: report.PDF gives pdf,
                // which maps to application/pdf. An unknown or missing extension stays
                // application/octet-stream.
                String mime = StringUtils.isBlank(type) || type.equals("application/octet-stream") ? null : type;
                if (mime == null) {
                    int dot = fileName.lastIndexOf('.');
                    String extension = (dot == -1 ? "" : fileName.substring(dot + 1)).toLowerCase(Locale.ROOT);
                    mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (mime == null) mime = "application/octet-stream";
                }
                // Installer packages are refused, by name or by type, in both this branch and
                // saveToDownloads.
                if (installer(fileName, mime)) {
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "A Kyber não abre instaladores de app.", Toast.LENGTH_LONG).show());
                    return;
                }
                try {
                    File dir = new File(getCacheDir(), "abrir");
                    dir.mkdirs();
                    // A file with the same name in the cache folder is overwritten.
                    File file = new File(dir, fileName);
                    // FileReader produces a data URL, so everything up to and including "base64,"
                    // is removed before decoding.
                    byte[] bytes = Base64.decode(StringUtils.substringAfter(dataBase64, "base64,"), Base64.DEFAULT);
                    try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes); }
                    Uri uri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".fileprovider", file);
                    // The content URI with a read grant lets the chosen viewer read a file that
                    // sits in the app's private cache.
                    Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    runOnUiThread(() -> startActivity(intent));
                } catch (Throwable failure) {
                    Log.e("KyberSave", "abrir", failure);
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "Não consegui abrir o arquivo.", Toast.LENGTH_LONG).show());
                }
                return;
            }
            // Passes the same token, which saveToDownloads checks again.
            String result = saveToDownloads(token, name, type, dataBase64);
            runOnUiThread(() -> Toast.makeText(MainActivity.this, result.equals("ok") ? "Salvo em Downloads · " + cleanName(name) : "Não salvei: " + result, Toast.LENGTH_LONG).show());
        }

        @JavascriptInterface
        public final String saveToDownloads(String token, String name, String type, String dataBase64) {
            // Returns "ok" or a user-facing message and does not throw: any failure in the body is
            // caught and turned into its message or a fixed fallback.
            if (!isFromMainFrame(token)) return "Só a tela principal da Kyber pode fazer isso.";
            try {
                byte[] bytes = Base64.decode(StringUtils.substringAfter(dataBase64, "base64,"), Base64.DEFAULT);
                String fileName = cleanName(name);
                String mime = StringUtils.isBlank(type) ? "application/octet-stream" : type;
                if (installer(fileName, mime)) return "A Kyber não salva instaladores de app.";
                // Below API 29 the file is written straight to the public Downloads folder, which
                // needs the storage permission. The request is started, and the user has to tap
                // download again.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        runOnUiThread(() -> askPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, granted -> Unit.INSTANCE));
                        return "Permita o acesso ao armazenamento e toque em baixar de novo.";
                    }
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    dir.mkdirs();
                    File file = new File(dir, fileName);
                    // An existing name gets a millisecond timestamp prefix, such as 123-notes.txt,
                    // instead of being overwritten.
                    if (file.exists()) file = new File(dir, System.currentTimeMillis() + "-" + fileName);
                    try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes); }
                    // Scanned so the new file appears in media listings.
                    MediaScannerConnection.scanFile(MainActivity.this, new String[]{file.getAbsolutePath()}, new String[]{mime}, null);
                } else {
                    // API 29 and above: inserts a pending MediaStore entry, writes the bytes, then
                    // clears IS_PENDING to publish the file.
                    ContentResolver resolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Downloads.MIME_TYPE, mime);
                    values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    values.put(MediaStore.Downloads.IS_PENDING, 1);
                    Uri pendingUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    // insert can return null; that case is reported as a message without throwing.
                    if (pendingUri == null) return "O Android não criou o arquivo em Downloads.";
                    try {
                        try (OutputStream output = resolver.openOutputStream(pendingUri)) {
                            if (output == null) throw new IllegalStateException("O Android não abriu o arquivo em Downloads.");
                            output.write(bytes);
                        }
                        ContentValues done = new ContentValues();
                        done.put(MediaStore.Downloads.IS_PENDING, 0);
                        resolver.update(pendingUri, done, null, null);
                    } catch (Throwable failure) {
                        // Um arquivo pela metade não fica em Downloads.
                        resolver.delete(pendingUri, null, null);
                        throw failure;
                    }
                }
                return "ok";
            } catch (Throwable failure) {
                Log.e("KyberSave", "downloads", failure);
                String detail = failure.getMessage();
                return detail == null || StringUtils.isBlank(detail) ? "Não consegui salvar em Downloads." : detail;
            }
        }

        private static String cleanName(String name) {
            // Path separators, reserved characters and control characters become underscores; the
            // result is trimmed, cut to 120 chars, and replaced by a fixed name if blank. For
            // example, a/b:c.txt becomes a_b_c.txt.
            String clean = Pattern.compile("[\\\\/:*?\"<>|\\x00-\\x1f]").matcher(name).replaceAll("_");
            clean = StringUtils.take(120, StringUtils.trim(clean).toString());
            return StringUtils.isBlank(clean) ? "kyber" : clean;
        }

        private static boolean installer(String name, String type) {
            // True for names ending in .apk, .apks, .xapk or .apkm in any letter case, or for a
            // type that contains package-archive.
            return Pattern.compile("\\.(apk|apks|xapk|apkm)$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(name).find() || type.contains("package-archive");
        }

        // Aviso de resposta pronta; antes solta o serviço que segura o processo.
        @JavascriptInterface
        public final void notify(String token, String title, String body) {
            // Used when an answer is ready: the hold service is released first, then the
            // notification is posted on a default-importance channel.
            if (!isFromMainFrame(token)) return;
            MainActivity activity = MainActivity.this;
            runOnUiThread(() -> {
                stopHold();
                NotificationManager manager = activity.getSystemService(NotificationManager.class);
                String channel = "kyber-ready";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel that already exists leaves it as it is, so calling this
                    // every time does no harm.
                    manager.createNotificationChannel(new NotificationChannel(channel, "Respostas", NotificationManager.IMPORTANCE_DEFAULT));
                }
                @SuppressWarnings("deprecation")
                Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? new Notification.Builder(activity, channel)
                        : new Notification.Builder(activity);
                builder.setContentTitle(StringUtils.isBlank(title) ? "Kyber" : title)
                        .setContentText(StringUtils.take(180, body))
                        .setSmallIcon(R.drawable.ic_stat_kyber)
                        .setAutoCancel(true);
                // The id is the current milliseconds mod 100000, so ids repeat every 100 seconds;
                // a clock value of 1234567 gives 34567. A matching id replaces the older
                // notification.
                manager.notify((int) (System.currentTimeMillis() % 100000), builder.build());
            });
        }

        /**
         * Mostra um aviso com etiqueta; o toque reabre a Activity com o conteúdo em "kyber_notif".
         * Com "1" no último argumento o aviso vai para o canal silencioso.
         */
        @JavascriptInterface
        public final void notifyShow(String token, String title, String body, String tag,
                                     String id, String channelKey) {
            if (!isFromMainFrame(token)) return;
            MainActivity activity = MainActivity.this;
            runOnUiThread(() -> {
                // Only the exact string 1 selects the quiet channel; any other value, including
                // null, uses the alerts channel.
                boolean calm = "1".equals(channelKey);
                NotificationManager manager = activity.getSystemService(NotificationManager.class);
                String channel = calm ? "kyber-quiet" : "kyber-alerts";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = calm ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT;
                    manager.createNotificationChannel(new NotificationChannel(channel,
                            calm ? "Avisos silenciosos" : "Avisos", importance));
                }
                // SINGLE_TOP makes a tap on a running activity arrive in onNewIntent, which hands
                // the id to the page.
                Intent open = new Intent(activity, MainActivity.class)
                        .putExtra("kyber_notif", id)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Using the tag's hash as request code keeps one PendingIntent per tag, and
                // UPDATE_CURRENT replaces the id extra when the same tag posts again.
                PendingIntent tap = PendingIntent.getActivity(activity, tag.hashCode(), open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                @SuppressWarnings("deprecation")
                Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? new Notification.Builder(activity, channel)
                        : new Notification.Builder(activity);
                builder.setContentTitle(StringUtils.isBlank(title) ? "Kyber" : title)
                        .setContentText(StringUtils.take(180, body))
                        .setStyle(new Notification.BigTextStyle().bigText(body))
                        .setSmallIcon(R.drawable.ic_stat_kyber)
                        .setLargeIcon(BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_kyber_large))
                        .setContentIntent(tap)
                        .setAutoCancel(true);
                // Sound only on the alerts channel.
                if (!calm) builder.setDefaults(Notification.DEFAULT_SOUND);
                try {
                    // The tag plus the fixed id 7 identifies the notification, so a new one with
                    // the same tag replaces it and notifyCancel can remove it.
                    manager.notify(tag, 7, builder.build());
                } catch (Throwable failure) {
                    // Falha ao avisar só vai para o log.
                    Log.w("KyberNotify", "notificação", failure);
                }
            });
        }

        @JavascriptInterface
        public final void notifyCancel(String token, String tag) {
            if (!isFromMainFrame(token)) return;
            // Has to use the same id 7 as notifyShow.
            getSystemService(NotificationManager.class).cancel(tag, 7);
        }
    }

    /**
     * Prepares text for a single-quoted JS literal. Backslashes are doubled first, so the
     * backslashes added before quotes are not doubled again; CR and LF become spaces because a raw
     * line break would end the literal. For example, it's plus a newline plus ok becomes it\'s ok.
     */
    public static String escapeJs(String text) {
        return text.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", " ")
                .replace("\r", " ");
    }
}
