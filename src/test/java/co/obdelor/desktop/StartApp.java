/*
 * Launches MainActivity through Robolectric's full lifecycle, runs the main looper until idle,
 * then prints what is on screen: the latest dialog as the cover, with its face view and title, the
 * WebView's last loaded URL, and whether a "KyberNative" JavaScript interface is attached to it.
 * Nothing is asserted, so the printed lines are the result.
 */
package co.obdelor.desktop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The README's start command: Android's launch of MainActivity in Robolectric, and what the screen shows. No test of a job. */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Work the activity posts to the main thread during setup, such as showing the cover
        // dialog, runs only once the looper is idled, so the dialog and URL are read after this.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog cover = ShadowDialog.getLatestDialog();
        WebView webView = MainActivity.findWebView(activity.getWindow().getDecorView());
        System.out.println("== Kyber started");
        System.out.println("cover showing: " + (cover != null && cover.isShowing())
                + " (" + LaunchTest.find(cover.getWindow().getDecorView(), KyberFaceView.class).getClass().getSimpleName()
                + ", title \"" + LaunchTest.find(cover.getWindow().getDecorView(), android.widget.TextView.class).getText() + "\")");
        System.out.println("WebView: " + webView.getClass().getSimpleName() + " loading " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("KyberNative bridge on it: " + (shadowOf(webView).getJavascriptInterface("KyberNative") != null));
    }
}
