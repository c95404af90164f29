/*
 * Foreground service hosting the wake-word listener, plus companion helpers for the worker thread.
 * Each onStartCommand clears error and paused, posts the notice with the microphone type, and
 * starts a daemon thread running WakeWorker with a fresh generation number. onDestroy sets
 * destroyed and bumps generation, so the number a running worker was given no longer matches. The
 * companion's volatile status fields choose the notice text. ensureModel fetches and unpacks the
 * model under a lock, buildKeywordsFile tokenizes the keyword, createSpotterConfig wires the
 * files, and openRecorder opens the microphone.
 */
package co.obdelor.desktop

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

/**
 * Palavra de ativação: serviço em primeiro plano que escuta "Kyber" no microfone (WakeWorker).
 * Each start runs a new worker generation; stopping the service (onDestroy) ends the running one.
 */
class KyberWake : Service() {
    /**
     * Volatile because refreshNotification reads it from the worker's thread.
     */
    @Volatile
    private var destroyed = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A new start listens at once, whatever the previous worker left behind.
        error = null
        paused = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the foreground start declares the microphone type.
            startForeground(NOTICE_ID, notice(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTICE_ID, notice(this))
        }
        // The counter is bumped before the thread starts, so the first start hands the worker 1.
        val worker = Thread(WakeWorker(this, generation.incrementAndGet()), "kyber-wake")
        // A daemon thread does not keep the process's JVM alive on its own.
        worker.isDaemon = true
        worker.start()
        // START_STICKY lets the system restart the service with a null intent, which this method
        // never reads.
        return START_STICKY
    }

    override fun onDestroy() {
        destroyed = true
        // Makes the running worker's generation stale.
        generation.incrementAndGet()
        super.onDestroy()
    }

    companion object {
        private const val NOTICE_ID = 51
        /**
         * Names both the archive and the folder it unpacks into under filesDir/voice.
         */
        private const val PACK = "sherpa-onnx-kws-zipformer-gigaspeech-3.3M-2024-01-01"
        private const val KEYWORD = "KYBER"

        /**
         * Bumped on each start and on destroy; a worker's number is current only while it equals
         * this.
         */
        @JvmField
        val generation = AtomicInteger(0)

        @JvmField
        @Volatile
        var paused = false

        @JvmField
        @Volatile
        var listening = false

        /** elapsedRealtime of the last detection. */
        @JvmField
        @Volatile
        var timestamp = 0L

        /**
         * Known codes map to fixed notice texts in notice; any other non-null value is shown as
         * written.
         */
        @JvmField
        @Volatile
        var error: String? = null

        @JvmField
        val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Order matters: createSpotterConfig reads indices 0 to 3 as encoder, decoder, joiner and
         * tokens.
         */
        @JvmField
        val modelFiles = listOf(
            "encoder-epoch-12-avg-2-chunk-16-left-64.onnx",
            "decoder-epoch-12-avg-2-chunk-16-left-64.onnx",
            "joiner-epoch-12-avg-2-chunk-16-left-64.onnx",
            "tokens.txt"
        )

        /** Ends listening for good: the message is the reason shown. */
        class Stop(message: String) : Exception(message)

        /** Devolve a pasta do modelo de palavras-chave, baixando o pacote se faltar. */
        @JvmStatic
        fun ensureModel(wake: KyberWake): File {
            // Checked before any download, so nothing is fetched without microphone access.
            if (wake.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                throw Stop("Sem permissão do microfone. Permita o microfone para a Kyber ouvir seu nome.")
            }
            val dir = File(wake.filesDir, "voice")
            val archive = File(dir, "$PACK.tar.bz2")
            // The readiness check sits inside the lock, so a caller that waited on the same lock
            // sees the earlier install instead of fetching again.
            synchronized(ModelFetch.lockFor(archive)) {
                if (!ModelFetch.isPackageReady(dir, PACK, modelFiles)) {
                    try {
                        // When fileContentEquals accepts the archive against "BZh", the existing
                        // file is installed without downloading.
                        if (!ModelFetch.fileContentEquals(archive, "BZh")) {
                            ModelFetch.downloadFile(
                                "https://github.com/k2-fsa/sherpa-onnx/releases/download/kws-models/$PACK.tar.bz2",
                                archive, "Palavra de ativação"
                            ) { }
                        }
                        ModelFetch.installPackage(archive, dir, PACK, "Palavra de ativação")
                    } catch (e: Exception) {
                        // Any failure to fetch counts as a download problem for WakeWorker.
                        throw if (e is IOException) e else IOException(e.message, e)
                    }
                    // Checked again after unpacking; files still missing raise IOException like a
                    // failed download.
                    if (!ModelFetch.isPackageReady(dir, PACK, modelFiles)) {
                        throw IOException("O pacote da palavra de ativação chegou incompleto.")
                    }
                }
            }
            // The model folder is the package name inside filesDir/voice.
            return File(dir, PACK)
        }

        /**
         * The spotter takes a keyword as the model's BPE tokens, then "@" and the phrase. The word is
         * split greedily into the longest tokens that tokens.txt knows.
         */
        @JvmStatic
        fun buildKeywordsFile(wake: KyberWake, modelDir: File): File {
            // Each tokens.txt line is a token, then a space and more; only the token is kept, and
            // a line without a space stays whole.
            val known = File(modelDir, "tokens.txt").readLines().map { it.substringBefore(' ') }.toSet()
            // U+2581 marks the start of a word in the model's tokens, so the keyword is matched as
            // a whole word.
            val word = "\u2581$KEYWORD"
            val tokens = ArrayList<String>()
            var start = 0
            while (start < word.length) {
                // Tries the longest piece first; e.g. if only ▁KY and BER were known, the result
                // is "▁KY BER @KYBER".
                val end = (word.length downTo start + 1).firstOrNull { known.contains(word.substring(start, it)) }
                    ?: throw IllegalStateException("O modelo não tem os sons de \"Kyber\".")
                tokens.add(word.substring(start, end))
                start = end
            }
            val file = File(File(wake.filesDir, "voice"), "kyber-keywords.txt")
            // Overwrites the file with a single line each call.
            file.writeText(tokens.joinToString(" ") + " @$KEYWORD\n")
            return file
        }

        @JvmStatic
        fun createSpotterConfig(modelDir: File, keywordsFile: File): KeywordSpotterConfig =
            KeywordSpotterConfig(
                modelConfig = OnlineModelConfig(
                    transducer = OnlineTransducerModelConfig(
                        encoder = File(modelDir, modelFiles[0]).absolutePath,
                        decoder = File(modelDir, modelFiles[1]).absolutePath,
                        joiner = File(modelDir, modelFiles[2]).absolutePath
                    ),
                    tokens = File(modelDir, modelFiles[3]).absolutePath
                ),
                keywordsFile = keywordsFile.absolutePath
            )

        /** 16 kHz mono PCM 16-bit, already recording; null when the microphone won't open. */
        @JvmStatic
        fun openRecorder(): AudioRecord? {
            var record: AudioRecord? = null
            try {
                val min = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                // The buffer is at least 32000 bytes, one second of 16 kHz 16-bit mono (16000 ×
                // 2).
                record = AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 32000))
                if (record.state == AudioRecord.STATE_INITIALIZED) {
                    record.startRecording()
                    // Checked after start because startRecording can return without the recorder
                    // actually recording.
                    if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                        return record
                    }
                }
            } catch (ignored: Exception) {
            }
            // Releases a recorder that was built but failed to start; record is still null if
            // construction threw.
            record?.release()
            return null
        }

        @JvmStatic
        fun refreshNotification(wake: KyberWake) {
            // A worker that outlived its service must not bring the notice back.
            if (wake.destroyed) return
            // Notifying with the same id replaces the posted notice in place.
            wake.getSystemService(NotificationManager::class.java)?.notify(NOTICE_ID, notice(wake))
        }

        private fun notice(wake: KyberWake): Notification {
            val nm = wake.getSystemService(NotificationManager::class.java)
            // The channel is created only when missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm?.getNotificationChannel("kyber-wake") == null) {
                nm?.createNotificationChannel(
                    NotificationChannel("kyber-wake", "Palavra de ativação", NotificationManager.IMPORTANCE_LOW)
                )
            }
            // Read once so the text and setOngoing below see the same value.
            val problem = error
            // An error outranks pause, and pause outranks listening; e.g. error null with paused
            // and listening both true shows the pause text.
            val text = when {
                problem == "mic_busy" -> "O microfone está ocupado. Tentando de novo…"
                problem == "wake_download" -> "Não consegui baixar o modelo da palavra de ativação."
                problem == "failed" -> "A palavra de ativação falhou."
                problem != null -> problem
                paused -> "Pausa de três minutos depois de ouvir \"Kyber\"."
                listening -> "Ouvindo \"Kyber\"."
                else -> "Preparando a escuta…"
            }
            @Suppress("DEPRECATION")
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(wake, "kyber-wake") else Notification.Builder(wake)
            // Only an error notice can be swiped away; onlyAlertOnce keeps refreshes silent.
            return builder.setContentTitle("Palavra de ativação").setContentText(text)
                .setSmallIcon(R.drawable.ic_stat_kyber)
                .setOngoing(problem == null).setOnlyAlertOnce(true)
                .build()
        }
    }
}
