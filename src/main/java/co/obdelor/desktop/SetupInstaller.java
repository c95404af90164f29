/*
 * Plans, downloads, unpacks and checks the on-device model files for the app's setup, and reports
 * progress as a foreground-service notification and as JSON snapshots. A Plan is read back from a
 * key=value file in the app's files directory, or chosen from total RAM and free storage.
 * buildCatalog turns the plan into groups of parts, and each group gets an Item row holding its
 * stage and byte counts. ensure starts run on a background runner, and the running flag allows at
 * most one run at a time; run saves the plan, seeds progress from files already on disk, then
 * downloads, checks or unpacks each part that is not ready. Phase, message, error, speed, items
 * and catalog are static and updated under one lock, and any failure ends in fail, which marks the
 * first unfinished row.
 */
package co.obdelor.desktop;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BackgroundRunner;
import unnamed.CollectionUtils;
import unnamed.DirectoryWalk;
import unnamed.EmptyWalk;
import unnamed.FileTreeIterator;
import unnamed.FileTreeSequence;
import unnamed.FileUtils;
import unnamed.FileWalk;
import unnamed.ForegroundNotifier;
import unnamed.KeyValue;
import unnamed.KeywordMatcher;
import unnamed.ArrayUtils;
import unnamed.ListUtils;
import unnamed.MapUtils;
import unnamed.MaxDepth;
import unnamed.NumberParser;
import unnamed.NumberUtils;
import unnamed.ProgressState;
import unnamed.SingletonLists;
import unnamed.StringUtils;
import unnamed.SupportChannels;
import unnamed.Unit;
import unnamed.UserMessages;
import unnamed.WalkOrder;

public final class SetupInstaller {
    /**
     * The same id is used for the foreground and the plain notification, so each publish replaces
     * the last one and ensure can cancel it on success.
     */
    private static final int NOTE_ID = 41;

    /**
     * Expected byte sizes of the two vision parts; requiredBytes adds both whenever vision is
     * planned.
     */
    private static final long VISION_BYTES = 436808704L;
    private static final long MMPROJ_BYTES = 108785184L;
    /**
     * Plans on devices with less total RAM than this (3 GiB) use the small model and no vision.
     */
    private static final long LOW_RAM_BYTES = 3221225472L;
    /**
     * 256 MiB that requiredBytes adds to every space estimate as headroom.
     */
    private static final long MARGIN_BYTES = 268435456L;
    private static final String LLM_LITE_URL = "https://huggingface.co/unsloth/Qwen3-1.7B-GGUF/resolve/d7f544eead698dbd1f15126ef60b45a1e1933222/Qwen3-1.7B-Q4_K_M.gguf";
    /**
     * readPlan accepts a saved plan only when its llmBytes equals this size or LLM_TINY_BYTES.
     */
    private static final long LLM_LITE_BYTES = 1107409472L;
    private static final String LLM_TINY_URL = "https://huggingface.co/unsloth/Qwen3-0.6B-GGUF/resolve/50968a4468ef4233ed78cd7c3de230dd1d61a56b/Qwen3-0.6B-Q4_K_M.gguf";
    private static final long LLM_TINY_BYTES = 396705472L;

    /**
     * One downloadable file: its source, expected byte size, path relative to the app files
     * directory, and a kind that decides the check. "gguf" files are checked by header, while
     * "kokoro" and "whisper" archives are unpacked and their package directory checked.
     */
    public static final class Part {
        public final String url;
        public final long bytes;
        public final String path;
        public final String kind;

        public Part(String url, long bytes, String path, String kind) {
            this.url = url;
            this.bytes = bytes;
            this.path = path;
            this.kind = kind;
        }
    }

    /**
     * A named set of parts shown as one progress row; the key "voz" marks the voice group that a
     * fresh run skips.
     */
    public static final class Group {
        public final String key;
        public final String title;
        public final List<Part> parts;

        public Group(String key, String title, List<Part> parts) {
            this.key = key;
            this.title = title;
            this.parts = parts;
        }
    }

    /**
     * Progress row for one group, kept at the same index in items as its group in catalog. stage
     * goes through pending, download, extract, verify and done, or error, and markGroup and
     * seedProgress keep loaded at or below total.
     */
    public static final class Item {
        public final String key;
        public final String title;
        public String stage;
        public long loaded;
        public final long total;
        public String error;

        public Item(long total, String key, String title) {
            this.key = key;
            this.title = title;
            stage = "pending";
            loaded = 0L;
            this.total = total;
            error = "";
        }
    }

    /**
     * Install choice: which model (source and size), whether voice and vision are included, and
     * the RAM and free space seen when it was chosen. savePlan and readPlan store it as key=value
     * lines.
     */
    public static final class Plan {
        public final String url;
        public final long llmBytes;
        public final boolean voice;
        public final boolean vision;
        public final long ramBytes;
        public final long freeBytes;

        public Plan(String url, long llmBytes, boolean voice, boolean vision, long ramBytes, long freeBytes) {
            this.url = url;
            this.llmBytes = llmBytes;
            this.voice = voice;
            this.vision = vision;
            this.ramBytes = ramBytes;
            this.freeBytes = freeBytes;
        }

        /**
         * Compares all six fields one by one.
         */
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof Plan) {
                    Plan plan = (Plan) other;
                    if (url.equals(plan.url) && llmBytes == plan.llmBytes && voice == plan.voice && vision == plan.vision && ramBytes == plan.ramBytes && freeBytes == plan.freeBytes) return true;
                }
                return false;
            }
            return true;
        }

        public int hashCode() {
            // Folds the same six fields that equals compares, multiplying by 31 at each step.
            int hash = url.hashCode() * 31;
            int step1 = (Long.hashCode(llmBytes) + hash) * 31;
            int step2 = (Boolean.hashCode(voice) + step1) * 31;
            int step3 = (Boolean.hashCode(vision) + step2) * 31;
            int step4 = (Long.hashCode(ramBytes) + step3) * 31;
            return Long.hashCode(freeBytes) + step4;
        }

        public String toString() {
            return "Plan(llmUrl=" + url + ", llmBytes=" + llmBytes + ", voice=" + voice + ", vision=" + vision + ", ramBytes=" + ramBytes + ", freeBytes=" + freeBytes + ")";
        }
    }

    public static final class Quad {
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other instanceof Quad) {
                throw null;
            }
            return false;
        }

        public int hashCode() {
            throw null;
        }

        public String toString() {
            return "Quad(title=" + null + ", body=" + null + ", percent=" + 0 + ", ongoing=" + false + ')';
        }
    }

    /**
     * ensure sets this with compareAndSet, so a second call while a run is active returns at once;
     * ensure's finally block clears it.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Every write to the shared install state happens under this lock, and publish and
     * snapshotJson read under it, so the percent and the rows come from one consistent state.
     */
    private static final Object lock = new Object();

    /**
     * "brief" before any run, then download, extract and verify, ending in done or error; publish
     * and ensure read it to decide the notification style and how to stop the foreground service.
     */
    private static String phase = "brief";

    private static String message = "Aguardando a instalação";

    private static String error = "";

    /**
     * One Item per catalog group; resetItems rebuilds it whenever catalog is replaced.
     */
    private static final List<Item> items = new ArrayList<>();

    private static List<Group> catalog;

    public static final SetupInstaller INSTANCE = new SetupInstaller();

    private SetupInstaller() {}

    static {
        // Until a plan is loaded, the catalog assumes the larger model with voice and vision, so
        // snapshotJson has rows to show before prepare or run.
        catalog = INSTANCE.buildCatalog(LLM_LITE_URL, LLM_LITE_BYTES, true, true);
        INSTANCE.resetItems();
    }

    /**
     * Public entry that delegates to walkOf.
     */
    public static final FileWalk walkTree(File file) {
        return walkOf(file);
    }

    /**
     * Groups come in fixed order: the model first, then the two voice archives if asked for, then
     * the vision model and its projector if asked for. The model part lands at the same relative
     * path whichever model the plan picked, so partReady and remainingBytes need no plan-specific
     * path.
     */
    private final List<Group> buildCatalog(String llmUrl, long llmBytes, boolean voice, boolean vision) {
        List<Group> out = new ArrayList<>();
        out.add(new Group("llm", "Kyber LLM", SingletonLists.of(new Part(llmUrl, llmBytes, "models/kyber-lite-v4.gguf", "gguf"))));
        if (voice) out.add(new Group("voz", "Voz", ArrayUtils.asList(new Part[]{new Part("https://github.com/k2-fsa/sherpa-onnx/releases/download/tts-models/kokoro-int8-multi-lang-v1_0.tar.bz2", 132353410L, "voice/kokoro-int8-multi-lang-v1_0.tar.bz2", "kokoro"), new Part("https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/sherpa-onnx-whisper-tiny.tar.bz2", 116204861L, "voice/sherpa-onnx-whisper-tiny.tar.bz2", "whisper")})));
        if (vision) out.add(new Group("visao", "Visão", ArrayUtils.asList(new Part[]{new Part("https://huggingface.co/ggml-org/SmolVLM2-500M-Video-Instruct-GGUF/resolve/ccd7aae53bcb1997355c2f094959e72b3642ce17/SmolVLM2-500M-Video-Instruct-Q8_0.gguf", VISION_BYTES, "models/vision.gguf", "gguf"), new Part("https://huggingface.co/ggml-org/SmolVLM2-500M-Video-Instruct-GGUF/resolve/ccd7aae53bcb1997355c2f094959e72b3642ce17/mmproj-SmolVLM2-500M-Video-Instruct-Q8_0.gguf", MMPROJ_BYTES, "models/vision.mmproj", "gguf")})));
        return out;
    }

    /**
     * Streams the part into its path under the files directory through ModelFetch.downloadFile;
     * the callback gets the bytes of the current file so far. done holds bytes already finished in
     * this group and all the bytes across the run, so the row and the speed estimate both see
     * running totals.
     */
    private final void download(Context context, Service service, int groupIndex, String title, Part part, long done, long all) {
        ProgressState state = new ProgressState();
        ModelFetch.downloadFile(part.url, new File(context.getFilesDir(), part.path), title, bytes -> {
            long fileBytes = (Long) bytes;
            long speedValue = noteSpeed(all + fileBytes);
            markGroup(groupIndex, "download", done + fileBytes);
            synchronized (lock) {
                phase = "download";
                message = "Baixando " + title;
                speed = speedValue;
            }
            long now = SystemClock.elapsedRealtime();
            // Notification updates are limited to one per 400 ms, while the row and the speed
            // still change on every callback.
            if (now - state.lastPublishAt > 400L) {
                state.lastPublishAt = now;
                publish(service, true);
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Unpacks a voice archive into files/voice and checks the result. A file that fails the "BZh"
     * check is deleted before unpacking; after unpacking, partReady decides, and on failure the
     * unpacked directory is removed. Each failure shows a user message and returns without
     * throwing.
     */
    private final void extractAndVerify(Context context, Service service, int groupIndex, Group group, Part part, long done, long groupBytes) {
        markGroup(groupIndex, "extract", done + part.bytes);
        synchronized (lock) {
            phase = "extract";
            message = "Extraindo " + group.title;
            speed = 0L;
        }
        publish(service, true);
        File archive = new File(context.getFilesDir(), part.path);
        if (!ModelFetch.fileContentEquals(archive, "BZh")) {
            archive.delete();
            UserMessages.show(StringUtils.appendAndString(new StringBuilder("O pacote \""), group.title, "\" chegou corrompido. Toque em Tentar novamente."));
            return;
        }
        File voiceDir = new File(context.getFilesDir(), "voice");
        voiceDir.mkdirs();
        String packageName = archive.getName();
        packageName.getClass();
        // Strips the archive suffix, e.g. "kokoro-int8-multi-lang-v1_0.tar.bz2" becomes
        // "kokoro-int8-multi-lang-v1_0", the directory name that partReady checks.
        if (packageName.endsWith(".tar.bz2")) packageName = packageName.substring(0, packageName.length() - ".tar.bz2".length());
        ModelFetch.installPackage(archive, voiceDir, packageName, group.title);
        markGroup(groupIndex, "verify", done + part.bytes);
        synchronized (lock) {
            phase = "verify";
            message = "Verificando " + group.title;
        }
        publish(service, true);
        if (!partReady(context, part)) {
            FileUtils.deleteRecursively(new File(voiceDir, packageName));
            UserMessages.show(StringUtils.appendAndString(new StringBuilder("A extração de \""), group.title, "\" não conferiu os arquivos. Toque em Tentar novamente."));
            return;
        }
        // Once a kokoro package passes, the sibling directory "kokoro-int8-multi-lang-v1_1" under
        // files/voice is deleted.
        if (part.kind.equals("kokoro")) FileUtils.deleteRecursively(new File(voiceDir, "kokoro-int8-multi-lang-v1_1"));
        Log.i("KyberSetup", "verificado " + part.path + " grupo=" + groupBytes);
    }

    /**
     * Puts the installer in the error state and marks the first group that is not yet "done", other
     * than the voice group a fresh run skips, as the one that failed. Groups after it keep their stage.
     */
    private final void fail(Service service, String text, boolean fresh) {
        synchronized (lock) {
            phase = "error";
            SetupInstaller.error = text;
            message = text;
            speed = 0L;
            Iterator<Item> it = items.iterator();
            Item item = null;
            while (true) {
                if (!it.hasNext()) break;
                Item next = it.next();
                // On a fresh run the voz row is skipped, because run never touches that group, so
                // the error lands on a group the run did try.
                if (!NumberUtils.sameText(next.stage, "done") && !(fresh && next.key.equals("voz"))) {
                    item = next;
                    break;
                }
            }
            if (item != null) {
                item.stage = "error";
                text.getClass();
                item.error = text;
            }
        }
        Log.w("KyberSetup", text);
        // Passing false makes the notification non-ongoing, so it is posted with notify and can be
        // dismissed.
        publish(service, false);
    }

    /**
     * Available bytes on the volume of the files directory. Any failure or negative value gives 0,
     * and then blockReason reports a shortfall for every plan, because remainingBytes is at least
     * 64 MiB.
     */
    private final long freeBytes(Context context) {
        long raw;
        try {
            StatFs stats = new StatFs(context.getFilesDir().getAbsolutePath());
            raw = stats.getAvailableBytes();
        } catch (Throwable ignored) {
            return 0L;
        }
        if (raw < 0L) return 0L;
        return raw;
    }

    /**
     * A directory yields a top-down walk, and anything else, including a missing path, yields the
     * empty walk.
     */
    private static final FileWalk walkOf(File receiver) {
        receiver.getClass();
        if (receiver.isDirectory()) return new DirectoryWalk(receiver, WalkOrder.TOP_DOWN);
        return EmptyWalk.INSTANCE;
    }

    /**
     * A saved plan always wins, so later calls return the same choice even if RAM or free space
     * has changed since. Otherwise, below 3 GiB of RAM the small model is picked without vision,
     * and then vision and voice are dropped in turn while the space estimate does not fit.
     */
    private final Plan loadOrChoose(Context context) {
        Plan saved = readPlan(context);
        if (saved != null) return saved;
        long ram = ramBytes(context);
        long space = freeBytes(context);
        boolean lowRam = ram < LOW_RAM_BYTES;
        boolean vision = !lowRam;
        boolean voice = true;
        // E.g. with 4 GiB of RAM and 2.0e9 bytes free: the full set needs 2169997087, so vision is
        // dropped, and the set without it needs 1624403199, so voice stays.
        if (space < requiredBytes(lowRam, true, vision) && !lowRam) vision = false;
        // Voice goes when even the set without vision does not fit; on low RAM that set is the
        // small model with voice.
        if (space < requiredBytes(lowRam, true, vision)) voice = false;
        // Only reached on devices that started on the large LLM. E.g. 1.0e9 bytes free is below
        // 1375844928, so the plan falls back to the small LLM with voice (913699199) and no vision.
        if (space < requiredBytes(lowRam, voice, vision) && !lowRam) {
            // Picks between the small model alone and the small model with voice, whichever the
            // free space covers.
            if (space < requiredBytes(true, true, false)) {
                voice = false;
                vision = false;
            } else {
                voice = true;
                vision = false;
            }
            // Not enough space for the larger model: fall back to the small one.
            lowRam = true;
        }
        // The source and the size both come from the lowRam flag, so a plan always pairs a known
        // source with its own size, as readPlan expects.
        return new Plan(lowRam ? LLM_TINY_URL : LLM_LITE_URL, lowRam ? LLM_TINY_BYTES : LLM_LITE_BYTES, voice, vision, ram, space);
    }

    /**
     * Model size, plus 248558271 for voice (the two archive sizes, 132353410 + 116204861), plus
     * both vision sizes, plus MARGIN_BYTES. E.g. the larger model with everything needs 2169997087
     * bytes.
     */
    private static final long requiredBytes(boolean tiny, boolean voice, boolean vision) {
        long required = (tiny ? LLM_TINY_BYTES : LLM_LITE_BYTES) + (voice ? 248558271L : 0L);
        return (vision ? required + VISION_BYTES + MMPROJ_BYTES : required) + MARGIN_BYTES;
    }

    /**
     * An index outside items is ignored. Any stage other than "error" clears the row's error text.
     */
    private final void markGroup(int groupIndex, String stage, long loaded) {
        synchronized (lock) {
            Item item = ListUtils.getOrNull(items, groupIndex);
            if (item != null) {
                stage.getClass();
                item.stage = stage;
                long total = item.total;
                item.loaded = loaded > total ? total : loaded;
                if (!stage.equals("error")) item.error = "";
            }
        }
    }

    /**
     * run writes this marker at the very end, and installed reports true only while it exists.
     */
    private final File marker(Context context) {
        return new File(context.getFilesDir(), "models/install.ok");
    }

    /**
     * Shows whole mebibytes with Brazilian Portuguese grouping, and negative values as 0. E.g.
     * 1572864000 bytes gives "1.500 MB".
     */
    private final String mb(long bytes) {
        long shown = bytes < 0 ? 0L : bytes;
        Locale locale = new Locale("pt", "BR");
        return String.format(locale, "%,.0f MB", shown / 1024.0d / 1024.0d);
    }

    /**
     * Time and running byte total of the last speed sample; 0 means noteSpeed has not taken its
     * first sample yet.
     */
    private static long paceAt;

    private static long paceBytes;

    private static long speed;

    /**
     * The first call only records a sample and returns the current speed. Later calls recompute
     * bytes per second once at least 800 ms have passed, and return the previous value before
     * that. E.g. 4000000 new bytes over 800 ms give 1000 * 4000000 / 800 = 5000000. A total
     * smaller than the sample, as when a new run starts counting from 0, counts as zero bytes.
     */
    private final long noteSpeed(long totalNow) {
        long now = SystemClock.elapsedRealtime();
        if (paceAt == 0) {
            paceAt = now;
            paceBytes = totalNow;
            return speed;
        }
        long span = now - paceAt;
        if (span >= 800) {
            long delta = totalNow - paceBytes;
            if (delta < 0) delta = 0L;
            speed = 1000 * delta / span;
            paceAt = now;
            paceBytes = totalNow;
        }
        return speed;
    }

    /**
     * Callers hold lock. The sum includes every row, so a voice row skipped by a fresh run still
     * counts toward the percent.
     */
    private final long overallLoaded() {
        long total = 0L;
        for (Item item : items) total += item.loaded;
        return total;
    }

    private final long overallTotal() {
        long total = 0L;
        for (Item item : items) total += item.total;
        return total;
    }

    /**
     * Voice parts are ready when ModelFetch.isPackageReady accepts their unpacked directory under
     * files/voice with the listed file set. Every other part is checked as a file against "GGUF"
     * with ModelFetch.fileContentEquals.
     */
    private final boolean partReady(Context context, Part part) {
        File voiceDir = new File(context.getFilesDir(), "voice");
        if (part.kind.equals("kokoro")) return ModelFetch.isPackageReady(voiceDir, "kokoro-int8-multi-lang-v1_0", ModelFetch.modelFiles);
        if (part.kind.equals("whisper")) return ModelFetch.isPackageReady(voiceDir, "sherpa-onnx-whisper-tiny", ModelFetch.tinyModelFiles);
        return ModelFetch.fileContentEquals(new File(context.getFilesDir(), part.path), "GGUF");
    }

    private final File planFile(Context context) {
        return new File(context.getFilesDir(), "models/install.plan");
    }

    /**
     * Builds and posts the progress notification from the shared state. When running is false, or
     * the phase is done or error, the notification is non-ongoing and posted with notify and
     * auto-cancel. Otherwise it goes through startForeground, using ForegroundNotifier from API 29
     * on. If that throws, it falls back to a plain notify.
     */
    private final void publish(Service service, boolean running) {
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // On API 26 and later the channel is created once, at low importance, before any
        // notification uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("kyber-work") == null) {
            SupportChannels.ensureRegistered();
            manager.createNotificationChannel(new NotificationChannel("kyber-work", "Instalação", NotificationManager.IMPORTANCE_LOW));
        }
        int percent;
        String title;
        String detail;
        boolean ongoing;
        synchronized (lock) {
            long total = overallTotal();
            long loaded = overallLoaded();
            if (total <= 0) {
                percent = 0;
            } else {
                // E.g. 500 MB loaded of 2000 MB gives 25; the value is capped at 100 and is 0 when
                // the total is 0 or less.
                percent = NumberUtils.minOf((int) (100 * loaded / total), 100);
            }
            title = NumberUtils.sameText(phase, "error") ? "A instalação parou" : "Instalando a Kyber";
            detail = percent + "% · " + message;
            ongoing = running && !NumberUtils.sameText(phase, "error") && !NumberUtils.sameText(phase, "done");
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StringUtils.touch();
            builder = new Notification.Builder(service, "kyber-work");
        } else {
            builder = new Notification.Builder(service);
        }
        builder.setContentTitle(title).setContentText(detail).setSmallIcon(R.drawable.ic_stat_kyber).setOnlyAlertOnce(true).setOngoing(ongoing).setAutoCancel(!ongoing).setProgress(100, percent, false);
        Notification notice = builder.build();
        notice.getClass();
        try {
            if (!ongoing) {
                manager.notify(NOTE_ID, notice);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                service.startForeground(NOTE_ID, notice);
            } else {
                ForegroundNotifier.startForegroundCompat(service, notice);
            }
        } catch (Throwable moved) {
            Log.w("KyberSetup", "notificação", moved);
            manager.notify(NOTE_ID, notice);
        }
    }

    private final long ramBytes(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // "activity" is the ActivityManager service; a null result fails at getClass with
        // NullPointerException.
        Object service = context.getSystemService("activity");
        service.getClass();
        ((ActivityManager) service).getMemoryInfo(info);
        long total = info.totalMem;
        if (total < 0) return 0L;
        return total;
    }

    /**
     * Parses the key=value lines that savePlan writes; lines without "=" or with it in the first
     * place are skipped. It returns null, so loadOrChoose chooses again, when llmBytes is missing,
     * not a number, or neither model size. The source is rebuilt from the size, so the stored
     * llmUrl line is never read. A missing voice key means voice on, a missing vision key means
     * vision off, and missing RAM or free values become 0.
     */
    private final Plan readPlan(Context context) {
        File file = planFile(context);
        if (!file.isFile()) return null;
        List raw = FileUtils.readLines(file);
        List pairs = new ArrayList();
        for (Object value : raw) {
            String line = (String) value;
            int index = KeywordMatcher.indexOfChar(line, '=');
            Object pair = index <= 0 ? null : new KeyValue(line.substring(0, index), line.substring(index + 1));
            if (pair != null) pairs.add(pair);
        }
        Map map = MapUtils.toMap(pairs);
        String llmValue = (String) map.get("llmBytes");
        if (llmValue == null) return null;
        Long parsedLlm = NumberParser.parseLong(llmValue);
        if (parsedLlm == null) return null;
        long llm = parsedLlm;
        if (llm != LLM_LITE_BYTES && llm != LLM_TINY_BYTES) return null;
        String url = llm == LLM_TINY_BYTES ? LLM_TINY_URL : LLM_LITE_URL;
        boolean voice = !NumberUtils.sameText(map.get("voice"), "0");
        boolean vision = NumberUtils.sameText(map.get("vision"), "1");
        String ramBytesValue = (String) map.get("ramBytes");
        Long ram = ramBytesValue != null ? NumberParser.parseLong(ramBytesValue) : null;
        long ramBytes = ram != null ? ram : 0L;
        String freeBytesValue = (String) map.get("freeBytes");
        Long free = freeBytesValue != null ? NumberParser.parseLong(freeBytesValue) : null;
        return new Plan(url, llm, voice, vision, ramBytes, free != null ? free : 0L);
    }

    /**
     * For each part that is not ready, adds its size minus what is already on disk (the .part file
     * if there is one, else the finished file), each capped at the part size. Archives add a fifth
     * of their size again, and 64 MiB is added to the sum. E.g. an untouched whisper archive adds
     * 116204861 + 23240972.
     */
    private final long remainingBytes(Context context, Plan plan) {
        List<Part> parts = new ArrayList<>();
        for (Group group : buildCatalog(plan.url, plan.llmBytes, plan.voice, plan.vision)) {
            CollectionUtils.addAll(group.parts, parts);
        }
        int index = 0;
        int count = parts.size();
        long total = 0L;
        while (index < count) {
            Part part = parts.get(index++);
            if (!partReady(context, part)) {
                File finalFile = new File(context.getFilesDir(), part.path);
                long temp;
                File tempFile = new File(finalFile.getParentFile(), finalFile.getName() + ".part");
                if (tempFile.isFile()) {
                    temp = tempFile.length();
                    if (temp > part.bytes) temp = part.bytes;
                } else if (!finalFile.isFile()) {
                    temp = 0L;
                } else {
                    temp = finalFile.length();
                    if (temp > part.bytes) temp = part.bytes;
                }
                long missing = part.bytes - temp;
                if (missing < 0) missing = 0L;
                total += missing;
                if (!part.kind.equals("gguf")) total += part.bytes / 5;
            }
        }
        return total + 67108864L;
    }

    /**
     * Each row's total is the sum of its parts' sizes. The phase returns to brief and loaded
     * restarts at 0 until seedProgress runs.
     */
    private final void resetItems() {
        synchronized (lock) {
            items.clear();
            for (Group group : catalog) {
                long total = 0L;
                for (Part part : group.parts) total += part.bytes;
                items.add(new Item(total, group.key, group.title));
            }
            phase = "brief";
            message = "Aguardando a instalação";
            error = "";
            speed = 0L;
        }
    }

    /**
     * The order of steps matters. The plan is saved before any work, so later loadOrChoose calls
     * keep it. The catalog and rows are then rebuilt from it and seeded from disk, so resumed
     * bytes show at once. A fresh run skips the space check and the voice group. Each part is
     * handled under ModelFetch.lockFor on its final file. Any exception escapes to ensure, which
     * calls fail.
     */
    private final void run(Service service, boolean fresh) throws IOException, IllegalAccessException,
            InvocationTargetException {
        Context context = service.getApplicationContext();
        context.getClass();
        Plan plan = loadOrChoose(context);
        String reason = blockReason(context);
        // Only a non-fresh run stops early when free space is short, and then the plan is not
        // saved.
        if (!fresh && reason != null) {
            fail(service, reason, fresh);
            return;
        }
        savePlan(context, plan);
        synchronized (lock) {
            catalog = buildCatalog(plan.url, plan.llmBytes, plan.voice, plan.vision);
        }
        resetItems();
        seedProgress(context);
        synchronized (lock) {
            phase = "download";
            message = "Baixando a Kyber LLM";
            error = "";
            speed = 0L;
        }
        publish(service, true);
        int groupIndex = 0;
        long all = 0L;
        for (Group group : catalog) {
            // groupIndex advances before the voz skip, so each row index still matches its catalog
            // position.
            int index = groupIndex;
            if (index < 0) throw new ArithmeticException("Index overflow has happened.");
            groupIndex = index + 1;
            if (fresh && group.key.equals("voz")) continue;
            long groupBytes = 0L;
            for (Part part : group.parts) groupBytes += part.bytes;
            long done = 0L;
            int partIndex = 0;
            for (Part part : group.parts) {
                int i = partIndex;
                if (i < 0) throw new ArithmeticException("Index overflow has happened.");
                partIndex = i + 1;
                // last decides whether the row ends as done, or stays in download while the group
                // still has parts left.
                boolean last = i == group.parts.size() - 1;
                File finalFile = new File(context.getFilesDir(), part.path);
                Object fileLock = ModelFetch.lockFor(finalFile);
                synchronized (fileLock) {
                    boolean ready = partReady(context, part);
                    if (ready) {
                        done += part.bytes;
                        all += part.bytes;
                        markGroup(index, last ? "done" : "download", done);
                        publish(service, true);
                        continue;
                    }
                    boolean isPackage = !part.kind.equals("gguf");
                    // A voice archive left whole by an earlier run passes the BZh check and is
                    // unpacked without being downloaded again.
                    boolean packageLeftOver = isPackage && ModelFetch.fileContentEquals(finalFile, "BZh");
                    if (packageLeftOver) {
                        extractAndVerify(context, service, index, group, part, done, groupBytes);
                    } else {
                        // A model file that failed partReady is deleted so the download starts
                        // clean; any .part file is left for the download to resume.
                        if (part.kind.equals("gguf") && finalFile.isFile()) finalFile.delete();
                        File temp = new File(finalFile.getParentFile(), finalFile.getName() + ".part");
                        // Records whether the download resumes from an existing .part file; only
                        // in that case does an unpacking failure lead to one full download from
                        // scratch.
                        boolean reuse = temp.length() > 0L;
                        markGroup(index, "download", done);
                        download(context, service, index, group.title, part, done, all);
                        if (part.kind.equals("gguf")) {
                            markGroup(index, "verify", done + part.bytes);
                            synchronized (lock) {
                                phase = "verify";
                                message = "Verificando " + group.title;
                            }
                            publish(service, true);
                            // A model that fails the GGUF check is deleted, and the thrown message
                            // becomes the user-facing error through ensure and fail.
                            if (!ModelFetch.fileContentEquals(finalFile, "GGUF")) {
                                finalFile.delete();
                                throw new IllegalStateException("O arquivo \"" + group.title + "\" não passou na verificação. Toque em Tentar novamente.");
                            }
                        } else {
                            try {
                                extractAndVerify(context, service, index, group, part, done, groupBytes);
                            } catch (Throwable retry) {
                                if (!reuse) throw retry;
                                Log.w("KyberSetup", "pacote retomado refeito do zero: " + part.path, retry);
                                finalFile.delete();
                                download(context, service, index, group.title, part, done, all);
                                extractAndVerify(context, service, index, group, part, done, groupBytes);
                            }
                        }
                    }
                }
                // Parts handled in this pass are counted as complete here, whatever
                // extractAndVerify reported.
                done += part.bytes;
                all += part.bytes;
                markGroup(index, last ? "done" : "download", done);
                publish(service, true);
            }
        }
        synchronized (lock) {
            phase = "done";
            message = "Kyber LLM pronta";
            error = "";
            speed = 0L;
            // Every row is forced to done with loaded equal to total, except voz on a fresh run,
            // which keeps its stage.
            for (Item item : items) {
                if (fresh && item.key.equals("voz")) continue;
                item.getClass();
                item.stage = "done";
                item.loaded = item.total;
                item.error = "";
            }
        }
        // The marker is written only after the loop has gone through all parts, so installed turns
        // true only after a whole pass.
        File done = new File(context.getFilesDir(), "models/install.ok");
        File parentDir = done.getParentFile();
        if (parentDir != null) parentDir.mkdirs();
        FileUtils.writeText(done, "ok");
        Log.i("KyberSetup", "instalação concluída");
        publish(service, false);
    }

    /**
     * Booleans are written as 1 or 0, in the line form that readPlan parses back.
     */
    private final void savePlan(Context context, Plan plan) throws IOException, IllegalAccessException,
            InvocationTargetException {
        File file = planFile(context);
        File parentDir = file.getParentFile();
        if (parentDir != null) parentDir.mkdirs();
        FileUtils.writeText(file, "llmUrl=" + plan.url + "\nllmBytes=" + plan.llmBytes + "\nvoice=" + (plan.voice ? 1 : 0) + "\nvision=" + (plan.vision ? 1 : 0) + "\nramBytes=" + plan.ramBytes + "\nfreeBytes=" + plan.freeBytes + "\n");
    }

    /**
     * Fills each row's loaded from disk: full size for ready parts, the .part length capped at the
     * part size for partial downloads, and 0 otherwise. Rows that have progress move from pending
     * to download, and all other stages stay as they are.
     */
    private final void seedProgress(Context context) {
        synchronized (lock) {
            int groupIndex = 0;
            for (Group group : catalog) {
                int index = groupIndex;
                if (index < 0) throw new ArithmeticException("Index overflow has happened.");
                groupIndex = index + 1;
                long loadedTotal = 0L;
                for (Part part : group.parts) {
                    File finalFile = new File(context.getFilesDir(), part.path);
                    File partFile = new File(finalFile.getParentFile(), finalFile.getName() + ".part");
                    long bytes;
                    if (partReady(context, part)) {
                        bytes = part.bytes;
                    } else if (!partFile.isFile()) {
                        bytes = 0L;
                    } else {
                        bytes = partFile.length();
                        if (bytes > part.bytes) bytes = part.bytes;
                    }
                    loadedTotal += bytes;
                }
                Item item = ListUtils.getOrNull(items, index);
                if (item != null) {
                    long total = item.total;
                    item.loaded = loadedTotal > total ? total : loadedTotal;
                    if (item.loaded > 0L && NumberUtils.sameText(item.stage, "pending")) item.stage = "download";
                }
            }
        }
    }

    /**
     * Returns null when free space covers remainingBytes for the current plan. Otherwise it
     * returns a user message giving the shortfall, the need and the free amount, each through mb.
     * E.g. 800 MiB needed with 500 MiB free reports a 300 MB shortfall.
     */
    public final String blockReason(Context context) {
        context.getClass();
        Plan plan = loadOrChoose(context);
        long remaining = remainingBytes(context, plan);
        long available = freeBytes(context);
        if (available >= remaining) return null;
        return StringUtils.appendAndString(new StringBuilder("Faltam ").append(mb(remaining - available)).append(" livres. Esta instalação ainda precisa de ").append(mb(remaining)).append(" e o aparelho tem "), mb(available), ". Libere espaço e toque em Tentar novamente.");
    }

    /**
     * Returns at once if a run is already active, so only the first of concurrent calls starts
     * work.
     */
    public final void ensure(Service service, boolean fresh) {
        service.getClass();
        if (!running.compareAndSet(false, true)) return;
        // The task catches everything from run and routes it through fail. Its finally block
        // clears running and then stops the service, so a later ensure can start a new run.
        BackgroundRunner.start(false, "kyber-setup", () -> {
            try {
                run(service, fresh);
            } catch (Throwable failure) {
                Log.e("KyberSetup", "instalação", failure);
                String messageText = failure.getMessage();
                // Used when the exception carries no message.
                if (messageText == null) messageText = "A instalação falhou. O trecho já baixado foi mantido.";
                fail(service, messageText, fresh);
            } finally {
                running.set(false);
                boolean failed;
                synchronized (lock) {
                    failed = NumberUtils.sameText(phase, "error");
                }
                if (failed) {
                    // STOP_FOREGROUND_DETACH keeps the error notification visible. On success
                    // STOP_FOREGROUND_REMOVE removes it, after it has been cancelled.
                    service.stopForeground(Service.STOP_FOREGROUND_DETACH);
                } else {
                    NotificationManager manager = service.getSystemService(NotificationManager.class);
                    if (manager != null) manager.cancel(NOTE_ID);
                    service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                }
                // The service stops itself after both success and failure.
                service.stopSelf();
            }
            return Unit.INSTANCE;
        }, 20);
    }

    /**
     * Walks files/models and files/voice, depth limited by MaxDepth 6, and returns true at the
     * first regular file whose name ends in ".part".
     */
    public final boolean hasPartial(Context context) {
        context.getClass();
        File[] roots = {new File(context.getFilesDir(), "models"), new File(context.getFilesDir(), "voice")};
        FileTreeSequence rootSequence = new FileTreeSequence(0, roots);
        MaxDepth depth = new MaxDepth(6);
        FileTreeSequence sequence = new FileTreeSequence(rootSequence, depth);
        FileTreeIterator iterator = new FileTreeIterator(sequence);
        while (iterator.hasNext()) {
            File file = iterator.next();
            if (file.isFile()) {
                String name = file.getName();
                name.getClass();
                if (name.endsWith(".part")) return true;
            }
        }
        return false;
    }

    public final boolean installed(Context context) {
        context.getClass();
        return marker(context).isFile();
    }

    public final boolean isRunning() {
        return running.get();
    }

    /**
     * tier is "tiny" for the small model and "lite" otherwise; the plan may be chosen fresh here
     * without being saved.
     */
    public final String modelPlanJson(Context context) throws JSONException {
        context.getClass();
        Plan plan = loadOrChoose(context);
        JSONObject json = new JSONObject().put("bytes", plan.llmBytes).put("url", plan.url).put("tier", plan.llmBytes == LLM_TINY_BYTES ? "tiny" : "lite").put("ram", plan.ramBytes).put("vision", plan.vision).put("voice", plan.voice);
        String text = json.toString();
        text.getClass();
        return text;
    }

    /**
     * True only when the install marker exists and some part of the current plan is not ready,
     * e.g. a model file deleted after a finished install.
     */
    public final boolean needsRepair(Context context) {
        context.getClass();
        if (!installed(context)) return false;
        Plan plan = loadOrChoose(context);
        List<Group> catalogList = buildCatalog(plan.url, plan.llmBytes, plan.voice, plan.vision);
        if (catalogList != null && catalogList.isEmpty()) return false;
        for (Group group : catalogList) {
            if (group.parts.isEmpty()) continue;
            for (Part part : group.parts) {
                if (!partReady(context, part)) return true;
            }
        }
        return false;
    }

    /**
     * Collects one user-facing sentence for the small model and one for each extra left out of the
     * plan, joined with spaces.
     */
    public final String note(Context context) {
        context.getClass();
        Plan plan = loadOrChoose(context);
        List parts = new ArrayList();
        if (plan.llmBytes == LLM_TINY_BYTES) parts.add("Este aparelho tem pouca memória. A Kyber instala o modelo menor para não travar na abertura.");
        if (!plan.vision) parts.add("A visão fica de fora neste aparelho para caber na memória e no espaço livre.");
        if (!plan.voice) parts.add("A voz neural fica de fora até haver espaço livre. A voz do sistema continua disponível.");
        return ListUtils.joinToString(parts, " ", null, null, null, 62);
    }

    /**
     * Does nothing while a run is active. Otherwise it rebuilds the catalog from the current plan,
     * and rebuilds the rows only in the brief phase or when there are none, so a done or error
     * state stays visible.
     */
    public final void prepare(Context context) {
        context.getClass();
        if (running.get()) return;
        synchronized (lock) {
            Plan plan = loadOrChoose(context);
            catalog = buildCatalog(plan.url, plan.llmBytes, plan.voice, plan.vision);
            if (NumberUtils.sameText(phase, "brief") || items.isEmpty()) resetItems();
        }
    }

    /**
     * Builds the whole progress state as one JSON string under lock, so the totals and the rows
     * agree. ok is false only in the error phase. Any exception is rethrown unchecked through
     * sneakyThrow.
     */
    public final String snapshotJson() {
        try {
            synchronized (lock) {
                JSONObject json = new JSONObject();
                json.put("phase", phase);
                json.put("message", message);
                json.put("loaded", overallLoaded());
                json.put("total", overallTotal());
                json.put("speed", speed);
                json.put("ok", !NumberUtils.sameText(phase, "error"));
                json.put("error", error);
                JSONArray arr = new JSONArray();
                for (Item item : items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("id", item.key);
                    itemJson.put("title", item.title);
                    itemJson.put("stage", item.stage);
                    itemJson.put("loaded", item.loaded);
                    itemJson.put("total", item.total);
                    itemJson.put("error", item.error);
                    arr.put(itemJson);
                }
                json.put("items", arr);
                String text = json.toString();
                text.getClass();
                return text;
            }
        } catch (Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
