/*
 * Exercises MainActivity's startup under Robolectric: the cover dialog and its removal on paint,
 * the report shown when no WebView exists, and a single software-render relaunch after a renderer
 * hang. It also covers notification taps, the KyberNative bridge with its token checks, WebView
 * version lookup and PluginManager's activity tracking. Static helpers launch an activity and
 * drain the main looper, find its WebView, fetch the bridge object registered under KyberNative,
 * and search a view tree for a view of a given class. Bridge calls pass
 * MainActivity.SESSION_TOKEN; bridgeRefusesWrongTokenAndSharesText shows the answer each method
 * gives for any other token.
 */
package co.obdelor.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewRenderProcessClient;
import android.widget.Button;
import android.widget.TextView;

import app.tauri.plugin.PluginManager;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class LaunchTest {
    static final String TOKEN = MainActivity.SESSION_TOKEN;

    /** Keeps the render-process client that Robolectric's WebView drops. */
    @Implements(WebView.class)
    public static class RenderShadow extends ShadowWebView {
        /**
         * Static so a test can reach the client after the activity installs it; it holds the last
         * one set, so after a relaunch it belongs to the newest activity.
         */
        static WebViewRenderProcessClient client;

        @Implementation
        protected void setWebViewRenderProcessClient(WebViewRenderProcessClient renderClient) {
            client = renderClient;
        }
    }

    /**
     * setup() leaves posted main-thread work queued; idling runs it, so the cover, the page load
     * and the paint probe are in place before assertions.
     */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static WebView web(MainActivity activity) {
        return MainActivity.findWebView(activity.getWindow().getDecorView());
    }

    static MainActivity.Bridge bridge(MainActivity activity) {
        return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("KyberNative");
    }

    /**
     * Depth-first, pre-order: the view itself is checked, then children left to right, so the
     * first match in layout order wins; returns null when no view matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void launchShowsCoverLoadsPageAndPaintCloses() {
        MainActivity activity = launch();
        // The latest dialog shown is the cover, checked for the face view and the title text.
        Dialog cover = ShadowDialog.getLatestDialog();
        assertTrue(cover.isShowing());
        assertNotNull(find(cover.getWindow().getDecorView(), KyberFaceView.class));
        assertEquals("Kyber", find(cover.getWindow().getDecorView(), TextView.class).getText().toString());
        assertEquals("https://tauri.localhost/", shadowOf(web(activity)).getLastLoadedUrl());
        // The main-frame origin is the loaded URL without its trailing slash: scheme and host
        // only.
        assertEquals("https://tauri.localhost", ((RustWebView) web(activity)).getMainFrameOrigin());
        // A paint report with the right token closes the cover.
        bridge(activity).painted(TOKEN);
        assertFalse(cover.isShowing());

        // A page that only sets window.__kyberPainted closes the cover through the probe.
        MainActivity probed = launch();
        Dialog probedCover = ShadowDialog.getLatestDialog();
        // The probe's callback gets a JSON-quoted string; "0" leaves the cover up. After 250 ms of
        // looper time the latest evaluated script still reads __kyberPainted, and answering that
        // callback with "1" closes the cover.
        shadowOf(web(probed)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(probedCover.isShowing());
        assertTrue(shadowOf(web(probed)).getLastEvaluatedJavascript().contains("__kyberPainted"));
        shadowOf(web(probed)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertFalse(probedCover.isShowing());
    }

    @Test
    public void noWebViewShowsReportWithPageErrorsAndShares() {
        // Only create() runs, so the WebView can be detached before start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        WebView webView = web(activity);
        MainActivity.Bridge bridge = bridge(activity);
        ((ViewGroup) webView.getParent()).removeView(webView);
        // Worked example: "TypeError: x" is 12 characters, so with 800 e's appended the report
        // keeps 12 + 688 = 700 characters, followed by a newline.
        char[] longError = new char[800];
        Arrays.fill(longError, 'e');
        // Reported before the activity is visible, so the error is kept and shown later in the
        // report.
        bridge.reportError(TOKEN, "TypeError: x" + new String(longError));
        controller.start().resume().visible();
        // Three seconds of main-looper time is enough for the missing-WebView check to run and
        // show the report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Dialog report = ShadowDialog.getLatestDialog();
        assertTrue(report.isShowing());
        String text = find(report.getWindow().getDecorView(), TextView.class).getText().toString();
        assertTrue(text, text.contains("O WebView não foi criado."));
        assertTrue(text.contains("TypeError: x" + new String(longError, 0, 688) + "\n"));
        assertTrue(text.contains("url (sem WebView)"));
        Button button = find(report.getWindow().getDecorView(), Button.class);
        assertEquals("Relatório de erro", button.getText().toString());
        // The button shares the report text through a chooser wrapping an intent that carries it
        // in EXTRA_TEXT.
        button.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("O WebView não foi criado."));

        // A paint that arrives late still closes the report dialog.
        bridge.painted(TOKEN);
        assertFalse(report.isShowing());
    }

    @Test
    @Config(shadows = RenderShadow.class)
    public void hangBeforePaintRelaunchesInSoftwareOnce() {
        MainActivity activity = launch();
        // First launch leaves the WebView on the default layer type.
        assertEquals(View.LAYER_TYPE_NONE, web(activity).getLayerType());
        // A renderer hang before any paint: the software flag is set, the process is killed and a
        // new task is started.
        RenderShadow.client.onRenderProcessUnresponsive(web(activity), null);
        assertTrue(activity.isSoftwareRenderSet());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // The relaunched activity reads the software setting and puts its WebView on
        // LAYER_TYPE_SOFTWARE.
        MainActivity again = launch();
        assertEquals(View.LAYER_TYPE_SOFTWARE, web(again).getLayerType());
        // With software rendering already on, a second hang starts no new activity and is only
        // written to debugLog.
        RenderShadow.client.onRenderProcessUnresponsive(web(again), null);
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.debugLog.toString().contains("renderer unresponsive"));
    }

    @Test
    public void notificationTapReachesPageOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // newIntent on a running activity pushes a __kyberNotifyClick call into the page.
        controller.newIntent(new Intent().putExtra("kyber_notif", "42"));
        assertTrue(shadowOf(web(activity)).getLastEvaluatedJavascript().contains("__kyberNotifyClick"));
        // The notification id is handed out once; the next call returns an empty string.
        assertEquals("42", bridge(activity).takeLaunchNotification(TOKEN));
        assertEquals("", bridge(activity).takeLaunchNotification(TOKEN));
    }

    @Test
    public void bridgeRefusesWrongTokenAndSharesText() throws Exception {
        MainActivity activity = launch();
        MainActivity.Bridge bridge = bridge(activity);
        // The intent carries a notification, so the wrong-token call below must return "" instead
        // of 7.
        activity.setIntent(new Intent().putExtra("kyber_notif", "7"));
        assertEquals("", bridge.takeLaunchNotification("wrong"));
        // A null token is treated like a wrong one.
        assertEquals("", bridge.modelPlan(null));
        assertFalse(bridge.setupInstalled("wrong"));
        assertEquals("denied", bridge.notifyPermission("wrong"));
        assertEquals("Só a tela principal da Kyber pode fazer isso.", bridge.saveToDownloads("wrong", "a.txt", "text/plain", "YQ=="));
        bridge.share("wrong", "x");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // 100005 characters are cut to 100000 in EXTRA_TEXT.
        bridge.share(TOKEN, "x".repeat(100005));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(100000, share.getStringExtra(Intent.EXTRA_TEXT).length());
    }

    @Test
    public void webViewVersionFromPackageThenFallbacks() throws Exception {
        MainActivity activity = launch();
        // With a current WebView package set, the version name comes back unchanged and major is
        // its leading number, 120.
        PackageInfo current = new PackageInfo();
        current.packageName = "com.google.android.webview";
        current.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(current);
        assertEquals("120.0.6099.43", WebViewGuard.INSTANCE.versionName(activity));
        assertEquals(120, WebViewGuard.INSTANCE.major(activity));

        // No current package and no Chrome installed: both fall back to an empty name and major 0.
        ShadowWebView.setCurrentWebViewPackage(null);
        assertEquals("", WebViewGuard.INSTANCE.versionName(activity));
        assertEquals(0, WebViewGuard.INSTANCE.major(activity));
        // An installed Chrome package is the next source for the name; "beta" has no leading
        // number, so major stays 0.
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.versionName = "beta";
        shadowOf(activity.getPackageManager()).installPackage(chrome);
        assertEquals("beta", WebViewGuard.INSTANCE.versionName(activity));
        assertEquals(0, WebViewGuard.INSTANCE.major(activity));

        // The store link points at the WebView package through the market scheme.
        WebViewGuard.INSTANCE.openStore(activity);
        assertEquals("market://details?id=com.google.android.webview",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void pluginManagerTracksActivitiesAndBootHooksRunOnce() {
        // activities is static and outlives each test, so it is emptied before counting.
        PluginManager.activities.clear();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        // The most recently created activity is current, and both are tracked.
        assertSame(second.get(), PluginManager.currentActivity);
        assertEquals(2, PluginManager.activities.size());
        second.destroy();
        // Destroying the current activity falls back to the one still alive, and null once none
        // remain.
        assertSame(first.get(), PluginManager.currentActivity);
        first.destroy();
        assertNull(PluginManager.currentActivity);
        // Two activities were created, yet each boot hook appears once, in this order.
        assertEquals(Arrays.asList("onFirstActivityCreate", "onFirstActivityCreateWry"), Rust.hooksRun);
    }
}
