/*
 * Runs KyberWake as Android starts a service and checks what its worker does with the microphone
 * and notices. setUp serves the keyword pack, with a real tokens.txt, and grants the microphone
 * permission; start creates and starts the service, and tearDown destroys it and joins the threads
 * named "kyber-wake" so none outlives its test. Speech comes from VoiceTest.mic and VoiceTest.say,
 * and BusyMic replaces AudioRecord's native start when a test needs a held microphone. Notice 51
 * carries status and errors, notice 52 a heard keyword.
 */
package co.obdelor.desktop;

import static android.Manifest.permission.RECORD_AUDIO;
import static co.obdelor.desktop.VoiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

// The wake word: KyberWake started as Android starts a service, WakeWorker on the engine stand-in.
@RunWith(RobolectricTestRunner.class)
public class WakeTest {
    private static final String PACK = "sherpa-onnx-kws-zipformer-gigaspeech-3.3M-2024-01-01";
    private static final String PACK_URL = "/k2-fsa/sherpa-onnx/releases/download/kws-models/" + PACK + ".tar.bz2";
    private TestServer server;
    private Application app;
    private ServiceController<KyberWake> service;
    private ShadowNotificationManager notices;

    /** A microphone that another app holds: it won't start while busy. */
    @Implements(AudioRecord.class)
    public static class BusyMic {
        /**
         * Static fields, since the shadow instance belongs to Robolectric; the test resets starts
         * before use.
         */
        static final AtomicInteger starts = new AtomicInteger();
        static volatile boolean busy;

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            starts.incrementAndGet();
            // A negative result makes the recorder's start fail, as when another app holds the
            // microphone.
            return busy ? -1 : 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notices = shadowOf(app.getSystemService(NotificationManager.class));
        server = TestServer.start();
        Map<String, byte[]> files = new LinkedHashMap<>();
        // Every model file gets one byte; tokens.txt is put afterwards so its real content
        // replaces any entry of the same name.
        for (String name : KyberWake.modelFiles) files.put(PACK + "/" + name, "x".getBytes());
        // Each line is a token and its id; the keyword is split against these tokens.
        files.put(PACK + "/tokens.txt", "<blk> 0\n\u2581KY 1\nB 2\nER 3\nE 4\n".getBytes(StandardCharsets.UTF_8));
        server.put(PACK_URL, TestServer.tarBz2(files));
        shadowOf(app).grantPermissions(RECORD_AUDIO);
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        // Joining each worker for up to 5 s keeps one from a finished test reading the next test's
        // microphone or posting its notices.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("kyber-wake")) thread.join(5000);
        }
        server.stop();
    }

    private KyberWake start() {
        // Create, then a start command with flags 0 and start id 1, as the system would.
        service = Robolectric.buildService(KyberWake.class).create().startCommand(0, 1);
        return service.get();
    }

    private static long workers() {
        // Workers are counted by thread name across the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("kyber-wake")).count();
    }

    private String notice(int id) {
        return notices.getNotification(id).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void keywordPostsNotice52ThatReachesThePageAndListensAgainAfterThePause() throws Exception {
        // The mic plays the voice's own "Kyber", so the detector hears the keyword.
        List<AudioRecord> mics = VoiceTest.mic(VoiceTest.say(app, "Kyber"));
        start();
        waitFor(() -> notices.getNotification(52) != null);
        // The keyword as the model's tokens, split greedily by tokens.txt.
        assertEquals(List.of("\u2581KY B ER @KYBER"), Files.readAllLines(new File(app.getFilesDir(), "voice/kyber-keywords.txt").toPath()));
        assertTrue(KyberWake.paused);
        assertFalse(KyberWake.listening);
        // After the keyword the first recorder is released and the worker stays paused.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, mics.get(0).getState());
        // The tap opens the app, which hands "wake" to the page once.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Delivers the notice's tap intent to the running activity.
        main.newIntent(shadowOf(notices.getNotification(52).contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = MainActivity.findWebView(main.get().getWindow().getDecorView());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("KyberNative.takeLaunchNotification()"));
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(webView).getJavascriptInterface("KyberNative");
        assertEquals("wake", bridge.takeLaunchNotification(MainActivity.SESSION_TOKEN));
        // The launch notification is taken once; a second call gets "".
        assertEquals("", bridge.takeLaunchNotification(MainActivity.SESSION_TOKEN));
        // Three minutes on, the notice goes and the microphone opens again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        // After the pause the worker opens a second recorder.
        waitFor(() -> KyberWake.listening && mics.size() == 2);
        assertNull(notices.getNotification(52));
        assertFalse(KyberWake.paused);
    }

    @Test
    @Config(shadows = BusyMic.class)
    public void busyMicSaysMicBusyAndRetriesUntilItOpens() throws Exception {
        BusyMic.busy = true;
        BusyMic.starts.set(0);
        start();
        // Two or more starts show the worker retried rather than stopping.
        waitFor(() -> BusyMic.starts.get() >= 2);
        // error holds a short code while notice 51 shows the sentence.
        assertEquals("mic_busy", KyberWake.error);
        assertEquals("O microfone está ocupado. Tentando de novo…", notice(51));
        BusyMic.busy = false;
        // Once the microphone is free, a later retry opens it and error is cleared.
        waitFor(() -> KyberWake.listening);
        assertNull(KyberWake.error);
    }

    @Test
    public void aSecondStartEndsTheFirstWorkerAndStopEndsTheLast() throws Exception {
        List<AudioRecord> mics = VoiceTest.mic(new short[0]);
        start();
        waitFor(() -> mics.size() == 1);
        // Start id 2 on the same service.
        service.startCommand(0, 2);
        // The second start releases the first recorder and leaves one worker, with the second
        // recorder recording.
        waitFor(() -> mics.size() == 2 && mics.get(0).getState() == AudioRecord.STATE_UNINITIALIZED && workers() == 1);
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, mics.get(1).getRecordingState());
        // Stopping the service ends the current one too.
        service.destroy();
        waitFor(() -> workers() == 0 && mics.get(1).getState() == AudioRecord.STATE_UNINITIALIZED);
    }

    @Test
    public void noMicPermissionOrNoModelEndsWithTheReasonShown() throws Exception {
        shadowOf(app).denyPermissions(RECORD_AUDIO);
        KyberWake wake = start();
        // The service stops itself rather than waiting to be destroyed.
        waitFor(() -> shadowOf(wake).isStoppedBySelf());
        assertTrue(KyberWake.error.startsWith("Sem permissão do microfone."));
        assertEquals(KyberWake.error, notice(51));
        // No request at all: without permission nothing is downloaded.
        assertTrue(server.requests.isEmpty());
        service.destroy();
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        server.fail(PACK_URL, 500);
        KyberWake again = start();
        waitFor(() -> shadowOf(again).isStoppedBySelf());
        // A failed download is stored as the code "wake_download" while the notice gives the
        // sentence; the permission case above stores the sentence itself.
        assertEquals("wake_download", KyberWake.error);
        assertEquals("Não consegui baixar o modelo da palavra de ativação.", notice(51));
    }
}
