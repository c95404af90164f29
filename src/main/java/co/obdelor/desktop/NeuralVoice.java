/*
 * Keeps one process-wide pair of local speech engines, run through sherpa-onnx: a Kokoro
 * text-to-speech model and a Whisper tiny recognizer, each installed from a package archive under
 * the app's files/voice folder. prepare starts a single background thread that makes sure both
 * packages are complete, opens both engines, and reports progress, success or failure as
 * notifications. The engines, their ready flags and the current MediaPlayer are static fields
 * shared by speak, synthWav, listen and transcribeWav, and every engine call synchronizes on the
 * engine object. Speech can be cancelled through playToken: stop advances it, and pending
 * synthesis then quits before playback.
 */
package co.obdelor.desktop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.OfflineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineStream;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsKokoroModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.functions.Function1;

import unnamed.BackgroundRunner;
import unnamed.NotificationBuilders;
import unnamed.CompletionCallback;
import unnamed.ProgressState;
import unnamed.FailureResult;
import unnamed.NumberUtils;
import unnamed.UserMessages;
import unnamed.TaskResult;
import unnamed.KeywordMatcher;
import unnamed.SupportChannels;
import unnamed.Unit;
import unnamed.FileUtils;

/**
 * Voz neural local: sherpa-onnx com Kokoro para falar e Whisper tiny para escutar.
 * Os modelos são baixados e guardados neste aparelho.
 */
public final class NeuralVoice {
	/**
	 * prepareBody waits until 8 seconds have passed since it started before it opens Kokoro. It
	 * sleeps only for whatever part of that time the package check did not use.
	 */
	private static final long NATIVE_DELAY_MS = 8000L;
	/**
	 * Progress posts replace each other under id 77 and are removed by cancelProgress. The ready
	 * and failure notices share id 78, so the later one replaces the earlier.
	 */
	private static final int PROGRESS_ID = 77;
	private static final int RESULT_ID = 78;

	/**
	 * This is the only instance. The static helpers reach the instance methods through it.
	 */
	public static final NeuralVoice INSTANCE = new NeuralVoice();

	/** Uma preparação por vez. */
	private static final AtomicBoolean running = new AtomicBoolean(false);

	/**
	 * The Kokoro engine is set by openTts and set back to null by loadTts when opening fails.
	 */
	private static OfflineTts tts;
	/**
	 * The Whisper recognizer is set by loadAsr and set back to null there when opening fails.
	 */
	private static OfflineRecognizer asr;
	/**
	 * Each flag turns true only after its engine opens. speak and listen check it together with
	 * the engine reference, and the public setters change it without touching the engine.
	 */
	private static volatile boolean speakReady;
	private static volatile boolean hearReady;
	/**
	 * This is the player for the current speak result, or null. It is cleared by releasePlayer and
	 * by the player's own completion and error listeners.
	 */
	private static volatile MediaPlayer player;
	/**
	 * Id da fala em curso: stop() avança este número e descarta a síntese que ainda não tocou.
	 * A rotina confere o id depois de sintetizar e antes de abrir o player.
	 */
	private static final AtomicInteger playToken = new AtomicInteger(0);

	/** Um modelo: de onde baixar, o tamanho do pacote, a pasta e os arquivos esperados. */
	public static final class Pack {
		public final String url;
		/**
		 * This is the expected archive size. It is used only as the divisor when download's
		 * progress percentage is computed.
		 */
		public final long archiveBytes;
		/**
		 * This is the folder name under files/voice. It is also the base of the archive name,
		 * "<dirName>.tar.bz2".
		 */
		public final String dirName;
		/**
		 * These are the entries ModelFetch.isPackageReady checks to decide whether the package is
		 * complete.
		 */
		public final List files;
		public final String title;

		public Pack(String url, long archiveBytes, String dirName,
			    List files, String title) {
			this.url = url;
			this.archiveBytes = archiveBytes;
			this.dirName = dirName;
			this.files = files;
			this.title = title;
		}

		/**
		 * Two Packs are equal when all five fields are equal, compared in declaration order.
		 */
		@Override
		public final boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof Pack)) {
				return false;
			}
			Pack value = (Pack) other;
			if (!url.equals(value.url)) {
				return false;
			}
			if (!(archiveBytes == value.archiveBytes)) {
				return false;
			}
			if (!dirName.equals(value.dirName)) {
				return false;
			}
			if (!files.equals(value.files)) {
				return false;
			}
			if (!title.equals(value.title)) {
				return false;
			}
			return true;
		}

		/**
		 * The same five fields are combined with multiplier 31, so equal Packs get equal hashes.
		 */
		@Override
		public final int hashCode() {
			int result = url.hashCode();
			result = 31 * result + Long.hashCode(archiveBytes);
			result = 31 * result + dirName.hashCode();
			result = 31 * result + files.hashCode();
			result = 31 * result + title.hashCode();
			return result;
		}

		@Override
		public final String toString() {
			return "Pack(" + "url=" + url + ", " + "archiveBytes=" + archiveBytes + ", " + "dirName=" + dirName + ", " + "files=" + files + ", " + "title=" + title + ")";
		}
	}

	/**
	 * This is the speaking model. installedTts and prepareBody look for its folder under
	 * files/voice.
	 */
	private static final Pack kokoro = new Pack(
		"https://github.com/k2-fsa/sherpa-onnx/releases/download/tts-models/kokoro-int8-multi-lang-v1_0.tar.bz2",
		132353410L,
		"kokoro-int8-multi-lang-v1_0", ModelFetch.modelFiles, "Voz");

	/**
	 * This is the listening model, opened by loadAsr and installedAsr.
	 */
	private static final Pack whisper = new Pack(
	"https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/sherpa-onnx-whisper-tiny.tar.bz2",
	116204861L,
	"sherpa-onnx-whisper-tiny", ModelFetch.tinyModelFiles, "Escuta");

	private NeuralVoice() {
	}

	/**
	 * Posts or updates the ongoing download bar on the low-importance channel. The percent is
	 * capped at 100, and setOnlyAlertOnce keeps repeated updates silent.
	 */
	private void progress(Context context, String title, int percent, String sub) {
		NotificationManager nm = context.getSystemService(NotificationManager.class);
		// Without a NotificationManager, progress is simply not shown and the work goes on.
		if (nm == null) return;
		channels(nm);
		Notification.Builder n = notification(context, "kyber-voice-progress")
				.setContentTitle(title).setContentText(sub).setSmallIcon(R.drawable.small_icon)
				.setOngoing(true).setOnlyAlertOnce(true)
				.setProgress(100, NumberUtils.coerceAtMost(percent, 100), false);
		nm.notify(PROGRESS_ID, n.build());
	}

	private void cancelProgress(Context context) {
		NotificationManager nm = context.getSystemService(NotificationManager.class);
		if (nm != null) nm.cancel(PROGRESS_ID);
	}

	/**
	 * On Android O and later, creates each of the two channels only when it is missing. Older
	 * versions need no channels.
	 */
	private void channels(NotificationManager nm) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (nm.getNotificationChannel("kyber-voice-progress") == null) {
				SupportChannels.ensureLoaded();
				nm.createNotificationChannel(new NotificationChannel("kyber-voice-progress",
						"Download da voz", NotificationManager.IMPORTANCE_LOW));
			}
			if (nm.getNotificationChannel("kyber-voice") == null) {
				SupportChannels.ensureLoaded();
				nm.createNotificationChannel(new NotificationChannel("kyber-voice", "Voz",
						NotificationManager.IMPORTANCE_DEFAULT));
			}
		}
	}

	/**
	 * From Android O on, the builder is bound to the given channel. Older versions build without a
	 * channel.
	 */
	private Notification.Builder notification(Context context, String channel) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? NotificationBuilders.create(context, channel)
				: new Notification.Builder(context);
	}

	/** Abre o Kokoro; se falhar, apaga o modelo, baixa de novo e tenta abrir mais uma vez. */
	private void loadTts(Context context, File dir, File modelDir) {
		try {
			openTts(modelDir);
			return;
		} catch (Throwable t) {
			// Engine state is cleared first, so speak and installedTts never see a half-open
			// engine while the model is fetched again.
			Log.e("KyberVoice", "OfflineTts falhou em " + modelDir.getAbsolutePath(), t);
			speakReady = false;
			tts = null;
			Log.w("KyberVoice", "modelo apagado. Baixando de novo.");
			try {
				// The delete, download and completeness check run while holding the object
				// ModelFetch.lockFor returns for the Kokoro archive path, which is the same call
				// ensure makes.
				synchronized (ModelFetch.lockFor(new File(dir, kokoro.dirName + ".tar.bz2"))) {
					FileUtils.deleteRecursively(modelDir);
					download(context, dir, kokoro, "Baixando a voz");
					if (!ready(modelDir, kokoro))
						throw new IllegalStateException("O segundo download da voz também veio incompleto.");
				}
				// The second open runs outside the lock. If it fails, control reaches the final
				// catch.
				openTts(modelDir);
				return;
			} catch (Throwable t2) {
				Log.e("KyberVoice", "segunda tentativa", t2);
				speakReady = false;
				tts = null;
				// After the second failure the folder is deleted, so the next prepare downloads it
				// fresh. The error goes to UserMessages.fail rather than being rethrown here.
				FileUtils.deleteRecursively(modelDir);
				UserMessages.fail("O modelo Kokoro não abriu neste aparelho. A voz do sistema continua disponível.");
			}
		}
	}

	/**
	 * Builds the Kokoro config from four paths inside dir: model.int8.onnx, voices.bin, tokens.txt
	 * and the espeak-ng-data folder, with language "pt-br" on the "cpu" provider.
	 */
	private void openTts(File dir) {
		File model = new File(dir, "model.int8.onnx");
		File voices = new File(dir, "voices.bin");
		File tokens = new File(dir, "tokens.txt");
		File espeak = new File(dir, "espeak-ng-data");
		Log.i("KyberVoice", "abrindo model=" + model.getAbsolutePath()
				+ " voices=" + voices.getAbsolutePath() + " tokens=" + tokens.getAbsolutePath()
				+ " espeak=" + espeak.getAbsolutePath());
		OfflineTtsConfig cfg = new OfflineTtsConfig(
				new OfflineTtsModelConfig(
						null, null,
						new OfflineTtsKokoroModelConfig(
								Objects.requireNonNull(model.getAbsolutePath()),
								Objects.requireNonNull(voices.getAbsolutePath()),
								Objects.requireNonNull(tokens.getAbsolutePath()),
								Objects.requireNonNull(espeak.getAbsolutePath()),
								null, "pt-br", null, 0.0f, 208, null),
						null, null, null, null, 4, false, "cpu", 123, null),
			null, null, 0, 0.0f, 30, null);
		tts = new OfflineTts(null, cfg);
		// speakReady is set only after the engine constructor returns. If the constructor throws,
		// both fields keep their earlier values.
		speakReady = true;
	}

	/** Abre o Whisper tiny em português. */
	private void loadAsr(File dir) {
		// Opens Whisper from tiny-encoder.int8.onnx, tiny-decoder.int8.onnx and tiny-tokens.txt,
		// with language "pt", task "transcribe" and the "cpu" provider.
		try {
			OfflineModelConfig mc = new OfflineModelConfig(
					null,
					null,
					new OfflineWhisperModelConfig(
							Objects.requireNonNull(new File(dir, "tiny-encoder.int8.onnx").getAbsolutePath()),
							Objects.requireNonNull(new File(dir, "tiny-decoder.int8.onnx").getAbsolutePath()),
							"pt", "transcribe", 0, false, false, 112, null),
					null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, 2,
					false, "cpu", null, new File(dir, "tiny-tokens.txt").getAbsolutePath(), null, null, 28049403, null);
			asr = new OfflineRecognizer(null, new OfflineRecognizerConfig(null, mc, null, null, 0, null, 0.0f, null, null, 0.0f, 1021, null), 1, null);
			hearReady = true;
		} catch (Throwable t) {
			// O modelo que não abriu é apagado.
			Log.e("KyberVoice", "escuta neural", t);
			// Failure is not propagated. Deleting the folder makes the next ready check fail, so a
			// later prepare downloads the package again.
			hearReady = false;
			asr = null;
			FileUtils.deleteRecursively(dir);
		}
	}

	/**
	 * stop and release sit in separate try blocks, so a stop that throws (for example on a player
	 * that never started) still lets release run. The field is cleared either way.
	 */
	private void releasePlayer() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Throwable ignored) {
		}
		try {
			if (player != null) {
				player.release();
			}
		} catch (Throwable ignored) {
		}
		player = null;
	}

	/** Avisa que a voz neural não carregou, com um botão para tentar de novo. */
	private void showFailure(Context context, String message) {
		cancelProgress(context);
		NotificationManager nm = context.getSystemService(NotificationManager.class);
		if (nm == null) return;
		channels(nm);
		// The retry action broadcasts to VoiceRetryReceiver. Request code 1 with
		// FLAG_UPDATE_CURRENT reuses one PendingIntent for every failure notice.
		PendingIntent retry = PendingIntent.getBroadcast(context, 1,
				new Intent(context, VoiceRetryReceiver.class),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		// Only the first 280 characters of a longer message are shown.
		String text = message.length() <= 280 ? message : message.substring(0, 280);
		Notification.Builder n = notification(context, "kyber-voice")
				.setContentTitle("A voz neural não carregou").setContentText(text)
				.setStyle(new Notification.BigTextStyle().bigText(
						text + "\nA voz do sistema continua disponível."))
				.setSmallIcon(R.drawable.small_icon)
				.setOngoing(false).setAutoCancel(true)
				.addAction(android.R.drawable.stat_notify_sync, "Tentar de novo", retry);
		nm.notify(RESULT_ID, n.build());
	}

	/** Mensagem curta para o usuário a partir do erro. */
	private String clean(Throwable t) {
		// A null message becomes empty, and an empty or blank message is replaced by the generic
		// text.
		String m = t.getMessage() == null ? "" : KeywordMatcher.trim(t.getMessage()).toString();
		if (KeywordMatcher.isBlank(m)) {
			m = "A voz neural falhou.";
		}
		// Messages naming model-loading calls, such as any text containing "OfflineTts", are
		// replaced by a plain note that the model file is incomplete or won't open.
		if (KeywordMatcher.contains(m, "Load model") || KeywordMatcher.contains(m, "newFromFile") || KeywordMatcher.contains(m, "OfflineTts")) {
			m = "O arquivo do modelo de voz está incompleto ou não abre neste aparelho.";
		}
		// The result passes through KeywordMatcher.take with 280, the same limit showFailure
		// applies.
		return KeywordMatcher.take(280, m);
	}

	/**
	 * Posted only when the voice engine opened at the end of prepareBody.
	 */
	private void showReady(Context context) {
		NotificationManager nm = context.getSystemService(NotificationManager.class);
		if (nm == null) return;
		channels(nm);
		Notification.Builder n = notification(context, "kyber-voice")
				.setContentTitle("Voz neural pronta").setContentText("A fala deste aparelho já pode responder sem a rede.")
				.setSmallIcon(R.drawable.small_icon)
				.setOngoing(false).setAutoCancel(true);
		nm.notify(RESULT_ID, n.build());
	}

	/**
	 * Checks the package in modelDir's parent, the voice folder. If modelDir has no parent,
	 * modelDir itself is used.
	 */
	private boolean ready(File modelDir, Pack pack) {
		File parent = modelDir.getParentFile();
		return ModelFetch.isPackageReady(parent == null ? modelDir : parent, pack.dirName, pack.files);
	}

	/** Devolve a pasta do modelo, baixando e instalando o pacote se ainda não estiver completo. */
	private File ensure(Context context, File dir, Pack pack, String status) throws IOException {
		// A package that is already complete is returned at once, with no download and no progress
		// notice.
		File target = new File(dir, pack.dirName);
		File temporary = new File(dir, pack.dirName + ".tar.bz2");
		// The check, the download and the recheck all run while holding the lock object for this
		// archive path, which loadTts also takes.
		synchronized (ModelFetch.lockFor(temporary)) {
			if (ready(target, pack)) {
				return target;
			}
			download(context, dir, pack, status);
			if (!ready(target, pack)) {
				// An incomplete result is deleted before the error is thrown, so the next call
				// starts from an empty folder.
				FileUtils.deleteRecursively(target);
				throw new IllegalStateException("O pacote de voz chegou incompleto e foi apagado.");
			}
			return target;
		}
	}

	/**
	 * Fetches the archive when needed, then installs it. Progress shows 0 to 90 percent for the
	 * download, 92 before installing and 98 after.
	 */
	private void download(Context context, File dir, Pack pack, String status) throws IOException {
		File archive = new File(dir, pack.dirName + ".tar.bz2");
		// An archive already passing the "BZh" content check counts as downloaded, and the fetch
		// is skipped.
		boolean archiveReady = ModelFetch.fileContentEquals(archive, "BZh");
		// This is computed before fetching. It is true when there is no usable archive but a
		// non-empty ".part" file remains from an earlier interrupted download.
		boolean partialArchive = !archiveReady && new File(dir, archive.getName() + ".part").length() > 0;
		if (!archiveReady) {
			ProgressState p = new ProgressState();
			ModelFetch.downloadFile(pack.url, archive, pack.title,
					got -> {
						long bytes = (Long) got;
						// Updates the notification at most once per 2 MB: after an update at 10
						// MB, the next one waits for 12 MB.
						if (bytes >= p.nextBytes) {
							// For example, 66,176,705 of Kokoro's 132,353,410 bytes gives 45,
							// shown as "45% · 63 MB". The cap keeps the bar at 90 even if more
							// bytes than archiveBytes arrive.
							int percent = NumberUtils.coerceAtMost((int) (bytes * 90 / pack.archiveBytes), 90);
							progress(context, status, percent,
									percent + "% · " + bytes / (1024 * 1024) + " MB");
							p.nextBytes = bytes + 2 * 1024 * 1024;
						}
						return Unit.INSTANCE;
					});
		}
		progress(context, status, 92, "92%");
		try {
			ModelFetch.installPackage(archive, dir, pack.dirName, pack.title);
		} catch (Throwable failure) {
			// Havia uma parte baixada antes: baixa o pacote de novo em vez de desistir.
			if (!partialArchive) {
				throw failure;
			}
			download(context, dir, pack, status);
			return;
		}
		progress(context, status, 98, "98%");
	}

	/**
	 * Prepara em segundo plano sem travar a UI: baixa o que faltar, abre os dois motores e,
	 * se a voz ficou pronta, mostra a notificação.
	 */
	public void prepare(Context context) {
		// The application context is used so the background thread holds no reference to the
		// calling activity.
		Context app = context.getApplicationContext();
		// Only one prepare runs at a time. Later calls return at once rather than queue, until
		// prepareBody clears the flag in its finally block.
		if (!running.compareAndSet(false, true)){
			return;
		}
		BackgroundRunner.startThread(true, "kyber-voice", () -> prepareBody(app), 20);
	}

	/** Transcreve um WAV PCM de 16 bits a 16 kHz, pulando o cabeçalho de 44 bytes. */
	public String transcribeWav(Context context, byte[] wav) {
		// The recognizer is opened lazily when the package is complete. Otherwise the user is told
		// and null is returned.
		OfflineRecognizer engine = installedAsr(context);
		if (engine == null){
			UserMessages.fail("A escuta neural ainda não está neste aparelho. Instale os modelos locais para falar com a Kyber.");
			return null;
		}
		// A trailing odd byte is ignored. For example, 32,044 bytes give 16,000 samples, one
		// second at 16 kHz. A buffer of 44 bytes or fewer returns an empty string.
		int samples = (wav.length - 44) / 2;
		if (samples <= 0) {
			return "";
		}
		// Samples are little-endian 16-bit values, scaled by 32768, so -32768 becomes -1.0 and
		// 32767 stays just under 1.0.
		ByteBuffer buffer = ByteBuffer.wrap(wav, 44, samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		float[] pcm = new float[samples];
		for (int i = 0; i < samples; i++) {
			pcm[i] = buffer.getShort() / 32768.0f;
		}
		// Um uso do motor por vez.
		synchronized (engine) {
			// Each call uses a fresh stream, released in finally even when decode throws.
			OfflineStream stream = engine.createStream();
			try {
				stream.acceptWaveform(pcm, 16000);
				engine.decode(stream);
				return KeywordMatcher.trim(engine.getResult(stream).getText()).toString();
			} finally {
				stream.release();
			}
		}
	}

	/**
	 * Advancing the token makes any speak thread that is still synthesizing, or still waiting for
	 * the UI thread, return without playing. Then the current playback stops.
	 */
	public void stop() {
		playToken.incrementAndGet();
		releasePlayer();
	}

	public boolean getHearReady() {
		return hearReady;
	}

	public boolean getSpeakReady() {
		return speakReady;
	}

	/**
	 * Synchronized on INSTANCE. It opens the recognizer on first use if the package is complete
	 * and returns null otherwise. A failed load deletes the folder and also returns null.
	 */
	private synchronized OfflineRecognizer installedAsr(Context context) {
		if (asr == null){
			File dir = new File(new File(context.getFilesDir(), "voice"), whisper.dirName);
			if (ready(dir, whisper)){
				loadAsr(dir);
			}
		}
		return asr;
	}

	/**
	 * Unlike prepare, this opens the model through openTts with no retry, so an open failure
	 * propagates to synthWav's caller.
	 */
	private synchronized OfflineTts installedTts(Context context) {
		if (tts == null){
			File dir = new File(new File(context.getFilesDir(), "voice"), kokoro.dirName);
			if (ready(dir, kokoro)){
				openTts(dir);
			}
		}
		return tts;
	}

	// --- Escuta: grava do microfone e transcreve tudo local. ---

	/** Escuta o microfone numa thread própria e entrega o texto, ou a falha, na UI. */
	public void listen(MainActivity activity, Function1 onResult) {
		// asr is read once into a local variable. Unlike transcribeWav this does not load lazily,
		// so prepare must have opened the engine. The not-ready failure is delivered on the
		// caller's thread.
		OfflineRecognizer engine = asr;
		if (engine == null || !hearReady){
			onResult.invoke(new TaskResult(new FailureResult(new IllegalStateException("A escuta neural ainda não está pronta."))));
			return;
		}
		BackgroundRunner.startThread(true, "kyber-hear", () -> listenBody(activity, engine, onResult), 20);
	}

	/**
	 * Only the flag changes; the engine stays open.
	 */
	public void setHearReady(boolean value) {
		hearReady = value;
	}

	public void setSpeakReady(boolean value) {
		speakReady = value;
	}

	/**
	 * Synthesizes on a background thread into the cache file kyber-voice.wav, then plays it on the
	 * UI thread. Each attempt ends in onDone or onFailed unless it is superseded by stop or by a
	 * newer speak.
	 */
	public void speak(MainActivity activity, String text, CompletionCallback onDone, Function1 onFailed) {
		OfflineTts engine = tts;
		if (engine == null || !speakReady) {
			onFailed.invoke("A voz neural ainda não está pronta.");
			return;
		}
		// Cada fala ganha um id: stop() incrementa isto e descarta a síntese que ainda não tocou.
		final int token = playToken.incrementAndGet();
		BackgroundRunner.startThread(true, "kyber-speak", () -> {
			try {
				File file = new File(activity.getCacheDir(), "kyber-voice.wav");
				GeneratedAudio audio;
				synchronized (engine) { // um uso do motor por vez
					// Text is passed through KeywordMatcher.take with 500, then generated with
					// speaker id 42 at speed 1.0.
					audio = engine.generate(
						KeywordMatcher.take(500, text), 42, 1.0f
					);
				}
				// Drops a finished synthesis when stop or a newer speak has advanced the token
				// meanwhile, before the shared cache file is overwritten.
				if (token != playToken.get()) {
					return Unit.INSTANCE;
				}
				audio.save(file.getAbsolutePath());

				activity.runOnUiThread(() -> {
					// The token is checked again here, because stop may run between posting this
					// block and its execution.
					if (token != playToken.get()) {
						return;
					}
					try {
						releasePlayer();
						MediaPlayer mediaPlayer = new MediaPlayer();
						player = mediaPlayer;

						// Clears the field only if it still holds this player, so a newer player
						// started meanwhile is left alone.
						mediaPlayer.setOnCompletionListener(p -> {
							mediaPlayer.release();
							if (player == mediaPlayer) {
								player = null;
							}
							onDone.complete();
						});
						mediaPlayer.setOnErrorListener((p, what, extra) -> {
							mediaPlayer.release();
							if (player == mediaPlayer) {
								player = null;
							}
							onFailed.invoke("A voz neural não tocou. A voz do sistema continua disponível.");
							// Returning true marks the error as handled, so MediaPlayer does not
							// also call the completion listener.
							return true;
						});
						mediaPlayer.setDataSource(file.getAbsolutePath());
						// prepare runs synchronously on the UI thread. Failures in setDataSource,
						// prepare or start reach the catch and are reported with their own
						// message.
						mediaPlayer.prepare();
						mediaPlayer.start();
					} catch (Throwable t) {
						String msg = t.getMessage();
						onFailed.invoke(msg == null ? "A voz neural não tocou." : msg);
					}
				});
				return Unit.INSTANCE;
			} catch (Throwable t) {
				// Synthesis or file errors are reported on the UI thread through clean.
				Log.e("KyberVoice", "speak", t);
				activity.runOnUiThread(() -> speakErrorBody(onFailed, t));
				return Unit.INSTANCE;
			}
		}, 20);
	}

	/**
	 * Synchronous synthesis that returns the WAV bytes. It relies on installedTts, not on
	 * speakReady, and always deletes its temp file.
	 */
	public byte[] synthWav(Context context, String text) throws IOException,
			IllegalAccessException,
			InvocationTargetException {
		OfflineTts engine = installedTts(context);
		if (engine == null){
			UserMessages.fail("A voz neural ainda não está neste aparelho. Instale os modelos locais para ouvir as respostas.");
			return null;
		}
		GeneratedAudio audio;
		synchronized (engine) { // um uso do motor por vez
			audio = engine.generate(
				KeywordMatcher.take(500, text),
				42, 1.0f
			);
		}
		File file = File.createTempFile("kyber-synth", ".wav", context.getCacheDir());
		try {
			// When save returns false, the result is turned into an exception instead of reading
			// an empty file.
			if (!audio.save(file.getAbsolutePath())) {
				throw new IllegalStateException("A voz neural não gravou o áudio.");
			}
			return FileUtils.readBytes(file);
		} finally {
			file.delete();
		}
	}

	/**
	 * Grava até 15 s do microfone, para depois de 1 s de silêncio após a fala, e transcreve.
	 */
	private static final Unit listenBody(MainActivity activity, OfflineRecognizer recognizer, Function1 onResult) {
		AudioRecord record = null;
		try {
			// The buffer holds at least 16,000 bytes, half a second of 16-bit mono at 16 kHz, even
			// when the reported minimum is smaller.
			int minBufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, minBufferSize < 16000 ? 16000 : minBufferSize);
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new IllegalStateException("O microfone não abriu. Confira a permissão do microfone ou se outro app está usando.");
			}
			// Each read takes up to 3,200 samples, 0.2 seconds. The list's starting capacity of
			// 240,000 fits 15 seconds.
			short[] chunk = new short[3200];
			ArrayList<Float> samples = new ArrayList<>(240000);
			record.startRecording();
			long start = System.currentTimeMillis();
			boolean heard = false;
			int silence = 0;
			while (System.currentTimeMillis() - start < 15000L) {
				int read = record.read(chunk, 0, 3200);
				if (read > 0) {
					double energy = 0.0;
					for (int i = 0; i < read; i++) {
						float sample = chunk[i] / 32768.0f;
						samples.add(sample);
						energy += sample * sample;
					}
					// A chunk counts as speech when its RMS is above 0.02 of full scale, roughly a
					// steady amplitude of 655. A loud chunk resets the silence count.
					if (Math.sqrt(energy / read) > 0.02) {
						heard = true;
						silence = 0;
						continue;
					}
					// Silence counts only after speech has been heard. With 0.2-second chunks,
					// five quiet chunks reach exactly 16,000 samples, and the sixth (19,200) stops
					// the loop.
					if (heard) {
						silence += read;
						if (silence > 16000) {
							break;
						}
					}
				}
			}
			// A recording with no speech reports "Não escutei" without running the decoder.
			if (heard && !samples.isEmpty()) {
				String text;
				synchronized (recognizer) { // um uso do motor por vez
					OfflineStream stream = recognizer.createStream();
					float[] pcm = new float[samples.size()];
					for (int i = 0; i < pcm.length; i++) {
						pcm[i] = samples.get(i);
					}
					stream.acceptWaveform(pcm, 16000);
					recognizer.decode(stream);
					text = KeywordMatcher.trim(recognizer.getResult(stream).getText()).toString();
					stream.release();
				}
				activity.runOnUiThread(() -> deliverHeardBody(text, onResult));
			} else {
				activity.runOnUiThread(() -> notHeardBody(onResult));
			}
		} catch (Throwable t) {
			Log.e("KyberVoice", "listen", t);
			activity.runOnUiThread(() -> listenErrorBody(onResult, t));
		} finally {
			// stop has its own try because it throws when recording never started, for example
			// after an initialization failure. release still runs.
			if (record != null) {
				try {
					record.stop();
				} catch (Throwable ignored) {
				}
				try {
					record.release();
				} catch (Throwable ignored) {
				}
			}
		}
		return Unit.INSTANCE;
	}

	private static final void notHeardBody(Function1 onResult) {
		onResult.invoke(new TaskResult(new FailureResult(new IllegalStateException("Não escutei. Tenta de novo ou digite."))));
	}

	/**
	 * A blank transcript gets the same "Não escutei" failure as a silent recording.
	 */
	private static final void deliverHeardBody(String text, Function1 onResult) {
		if (KeywordMatcher.isBlank(text)) {
			onResult.invoke(new TaskResult(new FailureResult(new IllegalStateException("Não escutei. Tenta de novo ou digite."))));
			return;
		}
		onResult.invoke(new TaskResult(text));
	}

	/**
	 * Wraps any recording or decoding error as a failed TaskResult.
	 */
	private static final void listenErrorBody(Function1 onResult, Throwable t) {
		onResult.invoke(new TaskResult(new FailureResult(t)));
	}

	/**
	 * Runs in this order: clear old progress, ensure and open Kokoro, ensure and open Whisper,
	 * then report. A Kokoro error is held back until Whisper has been tried, so voice trouble does
	 * not block listening setup.
	 */
	private static final Unit prepareBody(Context app) {
		long t0 = SystemClock.elapsedRealtime();
		try {
			Throwable error = null;
			INSTANCE.cancelProgress(app);
			File dir = new File(app.getFilesDir(),"voice");
			dir.mkdirs();
			File ttsDir;
			try {
				ttsDir = INSTANCE.ensure(app, dir, kokoro, "Baixando a voz");
				// Só abre o Kokoro depois de NATIVE_DELAY_MS contados do início.
				long remaining = NATIVE_DELAY_MS - (SystemClock.elapsedRealtime() - t0);
				// For example, if ensure took 3 seconds it sleeps 5 more; if it took 10 seconds it
				// doesn't sleep.
				if (remaining > 0) Thread.sleep(remaining);
				if (ttsDir != null) {
					INSTANCE.loadTts(app, dir, ttsDir);
				}
			} catch (Throwable t) {
				error = t;
				Log.e("KyberVoice", "voz", t);
			}
			File asrDir = null;
			try {
				asrDir = INSTANCE.ensure(app, dir, whisper, "Baixando a escuta");
			} catch (Throwable t) {
				// A listening failure is only logged and never reaches the failure notification.
				Log.e("KyberVoice", "escuta", t);
			}
			if (asrDir != null) {
				INSTANCE.loadAsr(asrDir);
			}
			INSTANCE.cancelProgress(app);
			if (error != null) {
				throw error;
			}
			// loadTts can return normally with speakReady still false, and then no ready notice is
			// shown.
			if (speakReady) {
				INSTANCE.showReady(app);
			}
			return Unit.INSTANCE;
		} catch (Throwable t) {
			Log.e("KyberVoice", "prepare", t);
			// Any error, including the held-back Kokoro error, becomes the failure notification
			// with a retry button.
			INSTANCE.showFailure(app, INSTANCE.clean(t));
			return Unit.INSTANCE;
		} finally {
			INSTANCE.cancelProgress(app);
			// The flag is cleared last, so a prepare call during cleanup is ignored. Once the flag
			// is clear, a new prepare can start.
			running.set(false);
		}
	}

	/**
	 * Speak failures are turned into the same short user message as preparation failures.
	 */
	private static final void speakErrorBody(Function1 onFailed, Throwable t) {
		onFailed.invoke(INSTANCE.clean(t));
	}

}
