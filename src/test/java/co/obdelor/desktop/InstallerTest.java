/*
 * Robolectric tests of SetupInstaller driven through KyberHoldService, started with a mode extra,
 * whose install runs on a thread named kyber-setup that the tests join. A local TestServer serves
 * each model under its remote path, can fail, stall or cut a path, and logs each request as
 * method, path and Range header. ShadowStatFs block counts set free space and the ActivityManager
 * shadow sets RAM, so the plan can be steered; a saved models/install.plan overrides both.
 */
package co.obdelor.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import unnamed.FileUtils;

// Jobs 10 and 11: the hold service and the model installer, from the bridge and the install screen.
@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
    /**
     * Remote paths of the downloads, matched against the server's request log and the plan's URL.
     */
    private static final String TINY = "/unsloth/Qwen3-0.6B-GGUF/resolve/50968a4468ef4233ed78cd7c3de230dd1d61a56b/Qwen3-0.6B-Q4_K_M.gguf";
    private static final String LITE = "/unsloth/Qwen3-1.7B-GGUF/resolve/d7f544eead698dbd1f15126ef60b45a1e1933222/Qwen3-1.7B-Q4_K_M.gguf";
    private static final String VL = "/ggml-org/SmolVLM2-500M-Video-Instruct-GGUF/resolve/ccd7aae53bcb1997355c2f094959e72b3642ce17/";
    private static final String KOKORO = "/k2-fsa/sherpa-onnx/releases/download/tts-models/kokoro-int8-multi-lang-v1_0.tar.bz2";
    private static final String WHISPER = "/k2-fsa/sherpa-onnx/releases/download/asr-models/sherpa-onnx-whisper-tiny.tar.bz2";
    /**
     * Served as model files: content beginning GGUF passes the installer's check, while NOPE or
     * GGML fail it.
     */
    private static final byte[] GGUF = "GGUF stand-in".getBytes();
    private final SetupInstaller installer = SetupInstaller.INSTANCE;
    private Application app;
    private File files;
    private TestServer server;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        files = app.getFilesDir();
        FileUtils.deleteRecursively(new File(files, "models"));
        FileUtils.deleteRecursively(new File(files, "voice"));
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void holdAndInstallFromTheBridge() throws Exception {
        // A saved plan wins over this device's readings (0 RAM would pick the small LLM).
        write("models/install.plan", "llmBytes=1107409472\nvoice=0\nvision=1\n");
        // With voice off and vision on, the large LLM and the two vision files are all that need
        // serving.
        for (String path : new String[]{LITE, VL + "SmolVLM2-500M-Video-Instruct-Q8_0.gguf", VL + "mmproj-SmolVLM2-500M-Video-Instruct-Q8_0.gguf"}) {
            server.put(path, GGUF);
        }
        // The latch holds the large LLM download open so the screen can be checked mid-install;
        // the wrapper waits up to 10 s, then defers to the original handler.
        CountDownLatch gate = new CountDownLatch(1);
        HttpHandler lite = server.handlers.get(LITE);
        server.handle(LITE, exchange -> {
            try {
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            lite.handle(exchange);
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same bridge object the page calls, found as the KyberNative JavaScript interface on
        // the activity's WebView.
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(MainActivity.findWebView(main.getWindow().getDecorView())).getJavascriptInterface("KyberNative");
        String token = MainActivity.SESSION_TOKEN;

        bridge.hold(token, "Pensando");
        // hold starts the service in the foreground with no mode extra; its notice carries the
        // title passed to hold and the app's small icon.
        Notification notice = shadowOf(startNext(null)).getLastForegroundNotification();
        assertEquals("Pensando", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.drawable.ic_stat_kyber, notice.getSmallIcon().getResId());

        bridge.setupBegin(token);
        // setupBegin posts its work; idling the main looper lets the install screen be started
        // with kyber_setup set.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("kyber_setup", false));
        InstallActivity screen = Robolectric.buildActivity(InstallActivity.class, open).setup().get();
        assertEquals("A voz neural fica de fora até haver espaço livre. A voz do sistema continua disponível.", screen.note.getText().toString());
        // No StatFs stats are registered, so free space reads as none and a block reason is shown;
        // the button still starts the install.
        assertTrue(screen.block.getText().toString().startsWith("Faltam "));
        assertEquals("Instalar", screen.button.getText().toString());
        screen.button.performClick();
        startNext("fresh");
        // The hold stays while the installer runs.
        bridge.releaseHold(token);
        assertNull(shadowOf(app).getNextStoppedService());
        // Half a second on the main looper lets the screen refresh while the download waits at the
        // latch, so the button is disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(screen.button.isEnabled());
        gate.countDown();
        awaitInstall();

        assertTrue(new File(files, "models/install.ok").isFile());
        assertTrue(bridge.setupInstalled(token));
        JSONObject status = new JSONObject(bridge.setupStatus(token));
        assertEquals("done", status.getString("phase"));
        JSONArray items = status.getJSONArray("items");
        // Voice is off in the saved plan, so only two groups are reported, each done.
        assertEquals(2, items.length());
        for (int i = 0; i < items.length(); i++) assertEquals("done", items.getJSONObject(i).getString("stage"));
        bridge.releaseHold(token);
        assertEquals(KyberHoldService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("A Kyber está instalada.", screen.status.getText().toString());
        screen.button.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // setupRepair fetches again only the part that went missing.
        new File(files, "models/vision.mmproj").delete();
        assertTrue(installer.needsRepair(app));
        ShadowStatFs.registerStats(files, 100000, 100000, 100000);
        // Only requests logged after this count are compared; the trailing null is the absent
        // Range header.
        int before = server.requests.size();
        bridge.setupRepair(token);
        startNext("repair");
        awaitInstall();
        assertEquals(List.of("GET " + VL + "mmproj-SmolVLM2-500M-Video-Instruct-Q8_0.gguf null"), server.requests.subList(before, server.requests.size()));
        assertFalse(installer.needsRepair(app));
    }

    @Test
    public void failuresStopOnTheirGroupAndResume() throws Exception {
        // 2 GiB of RAM selects the small LLM; with 4096-byte blocks, 250000 blocks is
        // 1,024,000,000 bytes.
        ram(2L << 30);
        ShadowStatFs.registerStats(files, 250000, 250000, 250000);
        server.fail(TINY, 500);
        install("repair");
        // Low RAM and about 1 GB free: the small LLM with voice, saved before the first download.
        String plan = new String(Files.readAllBytes(new File(files, "models/install.plan").toPath()));
        assertTrue(plan, plan.contains("llmBytes=396705472\nvoice=1\nvision=0\n"));
        assertError(0, "Não consegui baixar \"Kyber LLM\": HTTP 500. Toque em Tentar novamente.");
        // NOPE downloads but fails the check, and no finished model file is left.
        server.put(TINY, "NOPE".getBytes());
        install("repair");
        assertError(0, "O arquivo \"Kyber LLM\" não passou na verificação. Toque em Tentar novamente.");
        assertFalse(new File(files, "models/kyber-lite-v4.gguf").exists());

        // Half a Kokoro pack: the LLM is done, the voice group fails and keeps its .part.
        server.put(TINY, GGUF);
        // The 206 reply claims bytes 0 to half-1 of the full length and sends exactly those, so
        // the pack ends half-written.
        byte[] kokoro = TestServer.pack("kokoro-int8-multi-lang-v1_0", ModelFetch.modelFiles, GGUF);
        int half = kokoro.length / 2;
        server.handle(KOKORO, exchange -> {
            exchange.getResponseHeaders().add("Content-Range", "bytes 0-" + (half - 1) + "/" + kokoro.length);
            exchange.sendResponseHeaders(206, half);
            exchange.getResponseBody().write(kokoro, 0, half);
            exchange.close();
        });
        install("repair");
        assertError(1, "A conexão caiu durante o download de \"Voz\". O trecho já baixado foi mantido.");
        assertTrue(installer.hasPartial(app));

        // The next run resumes Kokoro; a corrupt Whisper pack is deleted.
        server.put(KOKORO, kokoro);
        // BZh9 is the bzip2 signature, so this pack gets past the first look, fails to unpack, and
        // is deleted.
        server.put(WHISPER, "BZh9-not-bzip2".getBytes());
        install("repair");
        // The resumed request asks for bytes from half onward, so the kept half is not fetched
        // again.
        assertTrue(server.requests.contains("GET " + KOKORO + " bytes=" + half + "-"));
        assertError(1, "O pacote \"Voz\" chegou corrompido e foi apagado. Toque em Tentar novamente.");
        assertFalse(new File(files, "voice/sherpa-onnx-whisper-tiny.tar.bz2").exists());
        // A pack without the bzip2 signature, or one missing model files, fails the group too.
        server.put(WHISPER, "NOPE".getBytes());
        install("repair");
        assertError(1, "O pacote \"Voz\" chegou corrompido. Toque em Tentar novamente.");
        // A pack holding only tiny-tokens.txt unpacks but lacks the model files, so extraction
        // fails its check.
        server.put(WHISPER, TestServer.pack("sherpa-onnx-whisper-tiny", List.of("tiny-tokens.txt"), GGUF));
        install("repair");
        assertError(1, "A extração de \"Voz\" não conferiu os arquivos. Toque em Tentar novamente.");
        // While any group has failed, installed stays false and a new install screen offers a
        // retry.
        assertFalse(installer.installed(app));
        assertEquals("Tentar de novo", Robolectric.buildActivity(InstallActivity.class).setup().get().button.getText().toString());

        // With the full file list extraction passes; the whole run ends done and the voice files
        // are unpacked.
        server.put(WHISPER, TestServer.pack("sherpa-onnx-whisper-tiny", ModelFetch.tinyModelFiles, GGUF));
        install("repair");
        assertEquals("done", new JSONObject(installer.snapshotJson()).getString("phase"));
        assertTrue(new File(files, "voice/kokoro-int8-multi-lang-v1_0/voices.bin").isFile());
        assertTrue(installer.installed(app));
    }

    @Test
    public void freshRunBlamesTheGroupThatFailed() throws Exception {
        // The fresh run skips the voice group; a failed vision download is vision's error.
        write("models/install.plan", "llmBytes=1107409472\nvoice=1\nvision=1\n");
        server.put(LITE, GGUF);
        server.fail(VL + "SmolVLM2-500M-Video-Instruct-Q8_0.gguf", 500);
        install("fresh");
        // Vision is item 2 even though voice was skipped; assertError also requires item 0, the
        // LLM, to be done.
        assertError(2, "Não consegui baixar \"Visão\": HTTP 500. Toque em Tentar novamente.");
    }

    @Test
    public void planStepsDownVisionThenVoiceThenTheLlm() throws Exception {
        // With 4 GiB of RAM the large LLM is allowed, so free space alone decides what is dropped.
        ram(4L << 30);
        // 529785 blocks of 4096 bytes, 2,169,999,360 bytes, fit the LLM, voice and vision; one
        // block fewer drops vision.
        assertEquals("1107409472 voz visão", plan(529785));
        JSONObject json = new JSONObject(installer.modelPlanJson(app));
        assertEquals("https://huggingface.co" + LITE, json.getString("url"));
        assertEquals("lite", json.getString("tier"));
        assertEquals(4L << 30, json.getLong("ram"));
        assertEquals("", installer.note(app));
        assertEquals("1107409472 voz", plan(529784));
        assertEquals("1107409472", plan(396582));
        // Too little space for the large LLM: the small one, with voice while it fits.
        assertEquals("396705472 voz", plan(335899));
        ram(2L << 30);
        // At 2 GiB the small LLM is chosen; 223072 blocks fit voice beside it and 223071 do not.
        assertEquals("396705472 voz", plan(223072));
        assertEquals("396705472", plan(223071));
        assertEquals("Este aparelho tem pouca memória. A Kyber instala o modelo menor para não travar na abertura. "
                + "A visão fica de fora neste aparelho para caber na memória e no espaço livre. "
                + "A voz neural fica de fora até haver espaço livre. A voz do sistema continua disponível.", installer.note(app));
        // A saved plan: the URL comes from the size, lines without a key are skipped, voice defaults on, vision off.
        write("models/install.plan", "llmUrl=https://elsewhere/x\nllmBytes=1107409472\nvision\n=1\n");
        // Zero free blocks still give voice here, so the saved plan overrides the space reading.
        assertEquals("1107409472 voz", plan(0));
        assertEquals("https://huggingface.co" + LITE, new JSONObject(installer.modelPlanJson(app)).getString("url"));
        write("models/install.plan", "llmBytes=123\nvoice=1\n");
        // A byte size matching neither LLM gives the same result as the device readings, 2 GiB and
        // no space: the small LLM without voice.
        assertEquals("396705472", plan(0));
    }

    @Test
    public void spaceRepairAndPartialChecks() throws Exception {
        write("models/install.plan", "llmBytes=1107409472\nvoice=0\n");
        // This plan needs 1,120 MB; with no stats registered the device reports 0 MB free.
        assertEquals("Faltam 1.120 MB livres. Esta instalação ainda precisa de 1.120 MB e o aparelho tem 0 MB. "
                + "Libere espaço e toque em Tentar novamente.", installer.blockReason(app));
        assertFalse(installer.hasPartial(app));
        // A 1 MiB .part counts as already downloaded, cutting the shortfall to 1,119 MB.
        write("models/kyber-lite-v4.gguf.part", new String(new byte[1 << 20]));
        assertTrue(installer.hasPartial(app));
        assertTrue(installer.blockReason(app).startsWith("Faltam 1.119 MB livres."));
        // 286535 blocks of 4096 bytes is about 1,119.3 MB, just enough, so nothing blocks.
        ShadowStatFs.registerStats(files, 286535, 286535, 286535);
        assertNull(installer.blockReason(app));
        // Only a finished install can need repair.
        assertFalse(installer.needsRepair(app));
        write("models/install.ok", "ok");
        write("models/kyber-lite-v4.gguf", "GGUF");
        assertFalse(installer.needsRepair(app));
        // With install.ok present, a model file reading GGUF passes, while GGML marks the install
        // for repair.
        write("models/kyber-lite-v4.gguf", "GGML");
        assertTrue(installer.needsRepair(app));
    }

    /**
     * Takes the next recorded service intent, checks it targets KyberHoldService with the expected
     * mode, and runs create and a start command on it.
     */
    private KyberHoldService startNext(String mode) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(KyberHoldService.class.getName(), intent.getComponent().getClassName());
        assertEquals(mode, intent.getStringExtra("mode"));
        return Robolectric.buildService(KyberHoldService.class, intent).create().startCommand(0, 1).get();
    }

    private void install(String mode) throws InterruptedException {
        // Starts the hold service directly with a mode, bypassing the bridge, then waits for the
        // install.
        Robolectric.buildService(KyberHoldService.class, new Intent(app, KyberHoldService.class).putExtra("mode", mode))
                .create().startCommand(0, 1);
        awaitInstall();
    }

    private void awaitInstall() throws InterruptedException {
        // Any thread named kyber-setup is joined for up to 20 s; if the worker has already ended,
        // none matches.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("kyber-setup")) thread.join(20000);
        }
        // A worker still running after the wait fails the test here rather than spilling into the
        // next one.
        assertFalse(installer.isRunning());
    }

    /**
     * The failed item and the top-level status must carry the same message; for a later group,
     * item 0, the LLM, must also be done.
     */
    private void assertError(int index, String message) throws JSONException {
        JSONObject status = new JSONObject(installer.snapshotJson());
        assertEquals("error", status.getString("phase"));
        assertEquals(message, status.getString("message"));
        JSONObject item = status.getJSONArray("items").getJSONObject(index);
        assertEquals("error", item.getString("stage"));
        assertEquals(message, item.getString("error"));
        if (index > 0) assertEquals("done", status.getJSONArray("items").getJSONObject(0).getString("stage"));
    }

    private String plan(int freeBlocks) throws JSONException {
        // The same count is registered as total, free and available blocks; the plan is condensed
        // to its byte size plus voz and visão markers.
        ShadowStatFs.registerStats(files, freeBlocks, freeBlocks, freeBlocks);
        JSONObject plan = new JSONObject(installer.modelPlanJson(app));
        return plan.getLong("bytes") + (plan.getBoolean("voice") ? " voz" : "") + (plan.getBoolean("vision") ? " visão" : "");
    }

    private void ram(long bytes) {
        // Only totalMem is set; modelPlanJson reports it back as ram.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = bytes;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(info);
    }

    private void write(String path, String text) throws IOException {
        File file = new File(files, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

}
