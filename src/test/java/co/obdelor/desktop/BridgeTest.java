/*
 * Each test starts from a fully set-up MainActivity, fetches its WebView and bridge through
 * LaunchTest, calls bridge methods with the session token, and checks what Robolectric's shadows
 * recorded: notices, channels, started or stopped components, toasts, MediaStore inserts and
 * evaluated JavaScript.
 */
package co.obdelor.desktop;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

// The KyberNative bridge's notice and file jobs, called as the page calls them.
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private static final String T = MainActivity.SESSION_TOKEN;
    /**
     * The data URL decodes to the four bytes %PDF, which the blob tests expect to find in whatever
     * gets written.
     */
    private static final String DATA = "data:application/octet-stream;base64,"
            + Base64.encodeToString("%PDF".getBytes(), Base64.NO_WRAP);
    private MainActivity activity;
    private Application app;
    private WebView webView;
    private MainActivity.Bridge bridge;
    private ShadowNotificationManager notices;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the WebView and bridge
        // exist for each test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = activity.getApplication();
        webView = LaunchTest.web(activity);
        bridge = LaunchTest.bridge(activity);
        notices = shadowOf(activity.getSystemService(NotificationManager.class));
    }

    private static String title(Notification notice) {
        return notice.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void postsReplacesAndCancelsNotices() {
        // A blank second argument still yields the title asserted below, on the kyber-ready
        // channel, and the call also stops KyberHoldService.
        bridge.notify(T, " ", "pronto");
        Notification ready = notices.getAllNotifications().get(0);
        assertEquals("kyber-ready", ready.getChannelId());
        assertEquals("Kyber", title(ready));
        assertEquals(KyberHoldService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Notices are keyed by tag with id 7: the second t1 call replaces A with B, so ready, t1
        // and t2 make three; a last argument of "1" sends B to the quiet channel, "0" to alerts.
        bridge.notifyShow(T, "A", "um", "t1", "n1", "0");
        bridge.notifyShow(T, "B", "dois", "t1", "n2", "1");
        bridge.notifyShow(T, "C", "três", "t2", "n3", "0");
        assertEquals(3, notices.size());
        Notification quiet = notices.getNotification("t1", 7);
        assertEquals("B", title(quiet));
        assertEquals("kyber-quiet", quiet.getChannelId());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The quiet channel is created with IMPORTANCE_LOW, so its notices make no sound.
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("kyber-quiet").getImportance());
        assertEquals("kyber-alerts", notices.getNotification("t2", 7).getChannelId());
        // Cancelling by tag removes only t1; the ready notice and t2 remain.
        bridge.notifyCancel(T, "t1");
        assertNull(notices.getNotification("t1", 7));
        assertEquals(2, notices.size());
    }

    @Test
    public void notifyPermissionStatesAndRequest() {
        // Robolectric starts with notifications enabled, so the state is granted; disabled before
        // any request, it reads default.
        assertEquals("granted", bridge.notifyPermission(T));
        notices.setNotificationsEnabled(false);
        assertEquals("default", bridge.notifyPermission(T));
        bridge.requestNotifyPermission(T);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, request.requestedPermissions);
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        // Result code 0 is a grant, yet notifications stay disabled in the shadow, so the page is
        // told denied and later queries answer denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        // The && guard skips the call when the page has not defined the callback.
        assertEquals("window.__kyberNotifyPerm && window.__kyberNotifyPerm('denied')",
                shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("denied", bridge.notifyPermission(T));
    }

    @Test
    public void blobFileOpensAndSaves() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // The name a/b:nota.PDF is stored as a_b_nota.PDF under cache/abrir: slash and colon
        // become underscores, case is kept, and with no MIME type given the uppercase extension
        // still resolves to application/pdf.
        bridge.blobFile(T, "open", "a/b:nota.PDF", "", DATA);
        File file = new File(activity.getCacheDir(), "abrir/a_b_nota.PDF");
        assertEquals("%PDF", new String(Files.readAllBytes(file.toPath())));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("co.obdelor.desktop.fileprovider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The save's insert is expected to get row 1 in Downloads, so that row's output stream is
        // captured here.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved);
        bridge.blobFile(T, "save", "nota.pdf", "application/pdf", DATA);
        assertEquals("%PDF", saved.toString());
        assertEquals("nota.pdf", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("Salvo em Downloads · nota.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installersAreRefusedBeforeWriting() {
        // The uppercase .APK name is refused before any file is written or any viewer started.
        bridge.blobFile(T, "open", "kyber.APK", "", DATA);
        assertEquals("A Kyber não abre instaladores de app.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(activity.getCacheDir(), "abrir/kyber.APK").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With no extension in the name, the installer MIME type alone gets the save refused, and
        // nothing is inserted.
        bridge.blobFile(T, "save", "kyber", "application/vnd.android.package-archive", DATA);
        assertEquals("Não salvei: A Kyber não salva instaladores de app.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }

    @Test
    public void onlyOwnOriginBlobsReachThePage() {
        // The last script evaluated before the three refused URLs; it must be unchanged after
        // them.
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        activity.onOpenUrl(webView, "blob:https://outro.example/1");
        activity.onOpenUrl(webView, "https://tauri.localhost/2");
        // A host that only begins with the page's host is a different origin and is ignored too.
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:https://tauri.localhost.evil/3", "", "", "", 0);
        assertEquals(before, shadowOf(webView).getLastEvaluatedJavascript());
        activity.onOpenUrl(webView, "blob:https://tauri.localhost/4");
        // Accepted URLs reach the page JSON-escaped, with / written as \/; a link uses open and a
        // download uses save.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("localhost\\/4\", 'open');"));
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:https://tauri.localhost/5", "", "", "", 0);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("localhost\\/5\", 'save');"));
    }

    @Test
    public void permissionHelperChecksGrantsAndManifest() {
        // An empty list counts as all granted.
        assertTrue(PermissionHelper.allGranted(app, new String[0]));
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        assertTrue(PermissionHelper.allGranted(app, new String[]{RECORD_AUDIO}));
        // One missing grant, POST_NOTIFICATIONS here, fails the whole set.
        assertFalse(PermissionHelper.allGranted(app, new String[]{RECORD_AUDIO, POST_NOTIFICATIONS}));
        // declaresPermission checks the manifest's declarations, not grants: CAMERA is not
        // declared.
        assertTrue(PermissionHelper.declaresPermission(app, RECORD_AUDIO));
        assertFalse(PermissionHelper.declaresPermission(app, "android.permission.CAMERA"));
    }
}
