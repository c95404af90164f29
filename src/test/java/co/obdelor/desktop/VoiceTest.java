/*
 * Exercises NeuralVoice along the ways the app reaches it: calls on MainActivity's KyberNative
 * bridge, JSON operations posted by the page through KyberActionsListener, and direct calls. setUp
 * clears NeuralVoice's static engines and ready flags, starts a TestServer and launches the
 * activity; tearDown waits for any preparation to end before stopping the server. Models come
 * either as packs downloaded from the server or as files written straight into files/voice by
 * install, and microphone input is played from samples by mic. waitFor, say and mic are static so
 * WakeTest reuses them.
 */
package co.obdelor.desktop;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import unnamed.KyberActionsListener;

// Local speech (NeuralVoice over the engine stand-in), reached from the bridge and the page's IPC.
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * Session token passed as the first argument of every bridge call.
     */
    private static final String T = MainActivity.SESSION_TOKEN;
    private static final String KOKORO = "kokoro-int8-multi-lang-v1_0";
    private static final String WHISPER = "sherpa-onnx-whisper-tiny";
    /**
     * The server matches exact paths and the redirect keeps only the path, so these must equal the
     * path part of the URLs the download code requests.
     */
    private static final String KOKORO_URL = "/k2-fsa/sherpa-onnx/releases/download/tts-models/" + KOKORO + ".tar.bz2";
    private static final String WHISPER_URL = "/k2-fsa/sherpa-onnx/releases/download/asr-models/" + WHISPER + ".tar.bz2";
    /**
     * Each postMessage the listener sends back, in arrival order; the list is polled by waitFor
     * while replies may still be added.
     */
    private final List<String> replies = new CopyOnWriteArrayList<>();
    private TestServer server;
    private MainActivity activity;
    private Application app;
    private WebView webView;
    private MainActivity.Bridge bridge;
    private ShadowNotificationManager notices;

    @Before
    public void setUp() throws Exception {
        // The engines live in NeuralVoice's static fields: every test starts without them.
        for (String name : new String[]{"tts", "asr"}) {
            // The fields are private statics, so reflection is needed; null means the next use
            // must open the engine again.
            Field engine = NeuralVoice.class.getDeclaredField(name);
            engine.setAccessible(true);
            engine.set(null, null);
        }
        // Without this, the ready flags from a previous test would still read true.
        NeuralVoice.INSTANCE.setSpeakReady(false);
        NeuralVoice.INSTANCE.setHearReady(false);
        server = TestServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = activity.getApplication();
        webView = LaunchTest.web(activity);
        bridge = LaunchTest.bridge(activity);
        notices = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() throws Exception {
        // A preparation still running would carry into the next test.
        Field running = NeuralVoice.class.getDeclaredField("running");
        running.setAccessible(true);
        AtomicBoolean busy = (AtomicBoolean) running.get(null);
        waitFor(() -> !busy.get());
        server.stop();
    }

    /** Polls for up to 30 s, letting the main looper and its clock run. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 600 rounds of 50 ms real sleep cap the wait near 30 s of wall time, while each round
        // advances the looper's clock 100 ms so delayed main-thread posts fire; the final assert
        // turns a timeout into a failure.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }


    private static void install(Context context, String dir, List<?> names) throws Exception {
        for (Object name : names) {
            // One-byte files under files/voice/<dir>, one per expected name, are enough for the
            // tests below to find the models installed without any download.
            File file = new File(context.getFilesDir(), "voice/" + dir + "/" + name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), "x".getBytes());
        }
    }

    /** The text as the installed voice speaks it, as 16-bit samples (the voice is opened on the way). */
    static short[] say(Context context, String text) throws Exception {
        install(context, KOKORO, ModelFetch.modelFiles);
        byte[] wav = NeuralVoice.INSTANCE.synthWav(context, text);
        // A WAV's first 44 bytes are the header, then 16-bit samples: a 1044-byte result gives
        // (1044 - 44) / 2 = 500 samples.
        short[] samples = new short[(wav.length - 44) / 2];
        ByteBuffer.wrap(wav, 44, samples.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /** The microphone plays the samples once, then silence, at about real speed; returns the recorders read. */
    static List<AudioRecord> mic(short[] samples) {
        List<AudioRecord> opened = new CopyOnWriteArrayList<>();
        AtomicInteger at = new AtomicInteger();
        ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // One counter for every recorder: a later recorder continues where the earlier one
                // stopped, so the samples play once overall and any read past their end gets
                // zeros.
                int from = at.getAndAdd(size);
                for (int i = 0; i < size; i++) buffer[offset + i] = from + i < samples.length ? samples[from + i] : 0;
                try {
                    // size / 16 ms paces 16 samples per millisecond, 16000 per second: a
                    // 1600-sample read takes 100 ms.
                    Thread.sleep(size / 16);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        };
        ShadowAudioRecord.setSourceProvider(record -> {
            // The contains check keeps each recorder once, in the order first seen, so tests can
            // count opened microphones and check the first one's state.
            if (!opened.contains(record)) opened.add(record);
            return source;
        });
        return opened;
    }

    private static String title(Notification notice) {
        return notice.extras.getString(Notification.EXTRA_TITLE);
    }

    private String page(String fragment) throws InterruptedException {
        // Only the last evaluated script is checked, so the fragment must be in the most recent
        // call, and that whole script is returned.
        waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains(fragment));
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private void post(String data) {
        // The two handlers answer by method name: the first returns the JSON message for
        // "getData", the second records the first argument of each "postMessage" into replies;
        // every other call gets null.
        new KyberActionsListener().onPostMessage(webView, (p, m, a) -> m.getName().equals("getData") ? data : null,
                Uri.parse("https://tauri.localhost"), true, (p, m, a) -> {
                    if (m.getName().equals("postMessage")) replies.add((String) a[0]);
                    return null;
                });
    }

    private long fetches(String path) {
        // Counts log lines containing the path, so each request for a pack counts once whatever
        // its Range header.
        return server.requests.stream().filter(r -> r.contains(path)).count();
    }

    @Test
    public void repairVoiceFetchesBothPacksAndSaysReady() throws Exception {
        server.put(KOKORO_URL, TestServer.pack(KOKORO, ModelFetch.modelFiles, "x".getBytes()));
        server.put(WHISPER_URL, TestServer.pack(WHISPER, ModelFetch.tinyModelFiles, "x".getBytes()));
        bridge.repairVoice(T);
        // Notice 77 is the download in progress and 78 the outcome; 77 is gone once 78 says ready.
        waitFor(() -> notices.getNotification(77) != null);
        assertEquals("Baixando a voz", title(notices.getNotification(77)));
        waitFor(() -> notices.getNotification(78) != null);
        assertEquals("Voz neural pronta", title(notices.getNotification(78)));
        assertNull(notices.getNotification(77));
        assertTrue(NeuralVoice.INSTANCE.getSpeakReady() && NeuralVoice.INSTANCE.getHearReady());
    }

    @Test
    public void packThatWontDownloadGivesARetryNoticeWhoseActionPreparesAgain() throws Exception {
        server.fail(KOKORO_URL, 500);
        bridge.repairVoice(T);
        waitFor(() -> notices.getNotification(78) != null);
        Notification failed = notices.getNotification(78);
        assertEquals("A voz neural não carregou", title(failed));
        assertTrue(failed.extras.getString(Notification.EXTRA_TEXT).contains("HTTP 500"));
        assertEquals("Tentar de novo", failed.actions[0].title);
        // Clearing the notices lets the next wait see the notice from the retry rather than the
        // failed one still posted.
        app.getSystemService(NotificationManager.class).cancelAll();
        // The action's broadcast, handed to its receiver as Android would.
        Intent retry = shadowOf(failed.actions[0].actionIntent).getSavedIntent();
        assertEquals(VoiceRetryReceiver.class.getName(), retry.getComponent().getClassName());
        new VoiceRetryReceiver().onReceive(app, retry);
        waitFor(() -> notices.getNotification(78) != null);
        // Two requests: the first preparation and the retried one.
        assertEquals(2, fetches(KOKORO_URL));
    }

    @Test
    public void kokoroThatWontOpenIsDeletedFetchedAgainAndOpened() throws Exception {
        server.put(KOKORO_URL, TestServer.pack(KOKORO, ModelFetch.modelFiles, "x".getBytes()));
        server.put(WHISPER_URL, TestServer.pack(WHISPER, ModelFetch.tinyModelFiles, "x".getBytes()));
        File model = new File(app.getFilesDir(), "voice/" + KOKORO + "/model.int8.onnx");
        NeuralVoice.INSTANCE.prepare(app);
        // The model has content and the downloaded archive is gone, so the pack has been unpacked
        // and checked.
        waitFor(() -> model.length() > 0 && !new File(app.getFilesDir(), "voice/" + KOKORO + ".tar.bz2").exists());
        // Installed and checked; before the engine opens it (NATIVE_DELAY_MS), the model goes empty.
        Thread.sleep(500);
        // Emptying the model after the check makes it fail to open, so the voice is fetched a
        // second time and opened, giving two fetches and a non-empty model.
        Files.write(model.toPath(), new byte[0]);
        waitFor(() -> notices.getNotification(78) != null);
        assertEquals("Voz neural pronta", title(notices.getNotification(78)));
        assertEquals(2, fetches(KOKORO_URL));
        assertTrue(model.length() > 0 && NeuralVoice.INSTANCE.getSpeakReady());
    }

    @Test
    public void synthGivesAWavThatTranscribeTurnsBackIntoTheText() throws Exception {
        install(app, KOKORO, ModelFetch.modelFiles);
        install(app, WHISPER, ModelFetch.tinyModelFiles);
        bridge.synth(T, "s1", "Olá, Kyber");
        // The regex keeps the second quoted argument of the last call ending in ('s1','…'), the
        // base64 WAV.
        String wav = page("('s1','").replaceAll(".*'s1','([^']*)'\\)$", "$1");
        bridge.transcribe(T, "t1", wav);
        assertTrue(page("('t1','").endsWith("('t1','Olá, Kyber')"));
        // A header alone (44 bytes or less) is no audio.
        bridge.transcribe(T, "t2", Base64.encodeToString(new byte[44], Base64.NO_WRAP));
        assertTrue(page("('t2','").endsWith("__kyberTranscribe('t2','')"));
    }

    @Test
    public void synthAndTranscribeBeforeTheModelsAreInstalledSaySo() throws Exception {
        bridge.synth(T, "s1", "oi");
        // With nothing installed, each call reaches the page's fail function with its own
        // sentence.
        assertTrue(page("__kyberSynthFail('s1'").contains("A voz neural ainda não está neste aparelho."));
        bridge.transcribe(T, "t1", "");
        assertTrue(page("__kyberTranscribeFail('t1'").contains("A escuta neural ainda não está neste aparelho."));
    }

    @Test
    public void listenGivesTheSpokenTextAndSaysNotHeardOnSilence() throws Exception {
        shadowOf(app).grantPermissions(RECORD_AUDIO);
        short[] speech = say(app, "abrir agenda");
        install(app, WHISPER, ModelFetch.tinyModelFiles);
        // Opens the recognizer that listen uses; no audio gives "".
        assertEquals("", NeuralVoice.INSTANCE.transcribeWav(app, new byte[0]));
        // The mic is set before the post so the listen reads the spoken samples.
        mic(speech);
        post("{\"id\":\"1\",\"op\":\"listen\"}");
        waitFor(() -> replies.size() == 1);
        assertEquals("{\"id\":\"1\",\"ok\":true,\"result\":\"abrir agenda\"}", replies.get(0));
        // A new mic with no samples starts a new counter, so the second listen hears only zeros
        // and gets ok false with the not-heard error.
        mic(new short[0]);
        post("{\"id\":\"2\",\"op\":\"listen\"}");
        waitFor(() -> replies.size() == 2);
        assertEquals("{\"id\":\"2\",\"ok\":false,\"error\":\"Não escutei. Tenta de novo ou digite.\"}", replies.get(1));
    }

    @Test
    public void speakPlaysAndReportsDoneAndStopDropsASpeechNotYetPlayed() throws Exception {
        say(app, "oi");
        String played = new File(activity.getCacheDir(), "kyber-voice.wav").getAbsolutePath();
        // Robolectric's MediaPlayer needs media info for the file it plays: 300 ms long with no
        // preparation delay, so playback can complete as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played), new ShadowMediaPlayer.MediaInfo(300, 0));
        post("{\"id\":\"1\",\"op\":\"speak\",\"args\":{\"text\":\"bom dia\"}}");
        waitFor(() -> replies.size() == 1);
        assertEquals("{\"id\":\"1\",\"ok\":true,\"result\":null}", replies.get(0));
        post("{\"id\":\"2\",\"op\":\"speak\",\"args\":{\"text\":\"boa noite\"}}");
        // The stop is posted right after the second speak, before its audio plays.
        post("{\"id\":\"3\",\"op\":\"stop\"}");
        Thread.sleep(500);
        // Half a second of real time and 5 s of looper time give the second speech room to finish;
        // the list shows it never replied while stop did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of(replies.get(0), "{\"id\":\"3\",\"ok\":true,\"result\":null}"), replies);
    }

    @Test
    public void cleanTurnsNativeLoadMessagesIntoTheUserSentence() throws Exception {
        // clean is private, so it is reached by reflection; it returns the sentence shown to the
        // user.
        Method clean = NeuralVoice.class.getDeclaredMethod("clean", Throwable.class);
        clean.setAccessible(true);
        // A failed load, "newFromFile" and an "OfflineTts" prefix all map to the same sentence
        // about an incomplete model.
        for (String message : new String[]{"Load model from /x failed", "newFromFile", "OfflineTts: erro"}) {
            assertEquals("O arquivo do modelo de voz está incompleto ou não abre neste aparelho.",
                    clean.invoke(NeuralVoice.INSTANCE, new IllegalStateException(message)));
        }
        // A blank message falls back to the generic failure sentence.
        assertEquals("A voz neural falhou.", clean.invoke(NeuralVoice.INSTANCE, new IllegalStateException(" ")));
        // Longer messages are cut to 280 characters: 300 in, 280 out.
        assertEquals("x".repeat(280), clean.invoke(NeuralVoice.INSTANCE, new IllegalStateException("x".repeat(300))));
    }
}
