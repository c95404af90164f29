/*
 * Runs one microphone listening session that feeds 16 kHz audio to a keyword spotter until the
 * shared generation counter in KyberWake no longer equals this worker's session. State is shared
 * through KyberWake's static fields: generation decides ownership, paused and timestamp hold the
 * post-detection pause, and listening and error feed the notification refresh. Each loop pass
 * handles any pause, reopens the recorder if needed, reads one block, converts it to floats and
 * decodes it. On a detection, the microphone is released and a callback is posted to the main
 * handler. Failures post a WakeResultRunnable, and the finally block releases the recorder, stream
 * and spotter.
 */
package co.obdelor.desktop

import android.app.NotificationManager
import android.media.AudioRecord
import android.os.SystemClock
import android.util.Log
import com.k2fsa.sherpa.onnx.KeywordSpotter
import com.k2fsa.sherpa.onnx.OnlineStream
import java.io.IOException
import unnamed.KeywordMatcher
import unnamed.ListenEmptyCallback
import unnamed.WakeResultRunnable

/**
 * Runs one wake-word generation: loads the model, streams microphone audio into a sherpa-onnx
 * keyword spotter and stops listening once a keyword is detected. Every wait is a short poll,
 * so a newer generation takes over quickly.
 */
class WakeWorker(val kyberWake: KyberWake, val session: Int) : Runnable {
    override fun run() {
        val wake = kyberWake
        val gen = session
        var reason = "failed"
        var record: AudioRecord? = null
        var stream: OnlineStream? = null
        var spotter: KeywordSpotter? = null

        try {
            val file = KyberWake.ensureModel(wake)
            // Model loading can take a while, so check whether a newer generation started
            // meanwhile; returning here still runs finally, where spotter is still null.
            if (KyberWake.generation.get() != gen) {
                return
            } else {
                val keywordsFile = KyberWake.buildKeywordsFile(wake, file)
                spotter = KeywordSpotter(
                    assetManager = null,
                    config = KyberWake.createSpotterConfig(file, keywordsFile)
                )
                stream = null
                // 1600 samples at 16000 Hz is 0.1 s of audio per read.
                val shortArray = ShortArray(1600)
                while (KyberWake.generation.get() == gen) {
                    // after a detection, stay paused for three minutes
                    if (KyberWake.paused) {
                        if (record != null) {
                            try {
                                record.stop()
                            } catch (ignored: Exception) {
                            }
                            record.release()
                            KyberWake.listening = false
                            KyberWake.refreshNotification(wake)
                            record = null
                        }
                        // 180000 ms is three minutes; polling every 100 ms lets a generation
                        // change end this worker within about 0.1 s even while paused.
                        if (SystemClock.elapsedRealtime() - KyberWake.timestamp < 180000L) {
                            Thread.sleep(100L)
                            continue
                        } else {
                            KyberWake.paused = false
                            val nm = wake.getSystemService(NotificationManager::class.java)
                            nm?.cancel(52)
                        }
                    }
                    if (record == null) {
                        val newRecord = KyberWake.openRecorder()
                        if (newRecord == null) {
                            // Only the current generation writes the error, so a superseded worker
                            // cannot overwrite a newer worker's status; it retries once per
                            // second.
                            if (KyberWake.generation.get() == gen) {
                                KyberWake.error = "mic_busy"
                            }
                            KyberWake.refreshNotification(wake)
                            Thread.sleep(1000L)
                            continue
                        } else {
                            // A fresh stream per recorder keeps audio from before a gap from being
                            // joined to new audio; the old stream is released first.
                            stream?.release()
                            stream = spotter.createStream()
                            record = newRecord
                            KyberWake.error = null
                            KyberWake.listening = true
                            KyberWake.refreshNotification(wake)
                        }
                    }
                    val activeStream = stream
                    if (activeStream == null) {
                        return
                    }
                    // A negative result is an error code: the recorder is dropped so the next pass
                    // reopens it.
                    val read = record.read(shortArray, 0, 1600)
                    if (read < 0) {
                        try {
                            record.stop()
                        } catch (ignored: Exception) {
                        }
                        record.release()
                        KyberWake.listening = false
                        record = null
                    } else if (read == 0) {
                        // empty read, loop
                    } else {
                        val samples = FloatArray(read)
                        for (i in 0 until read) {
                            // Scales signed 16-bit PCM into [-1, 1), e.g. -32768 becomes -1.0 and
                            // 16384 becomes 0.5.
                            samples[i] = shortArray[i] / 32768.0f
                        }
                        activeStream.acceptWaveform(samples, 16000)
                        var detected = false
                        // Drains every ready frame; resetting after a hit stops the same keyword
                        // from being reported again by later decode calls, while detected stays
                        // true.
                        while (spotter.isReady(activeStream)) {
                            spotter.decode(activeStream)
                            if (!KeywordMatcher.isBlank(spotter.getResult(activeStream).keyword)) {
                                spotter.reset(activeStream)
                                detected = true
                            }
                        }
                        if (detected) {
                            // This timestamp starts the three-minute pause checked at the top of
                            // the loop, where the recorder is already null.
                            KyberWake.timestamp = SystemClock.elapsedRealtime()
                            KyberWake.paused = true
                            try {
                                record.stop()
                            } catch (ignored: Exception) {
                            }
                            record.release()
                            KyberWake.listening = false
                            KyberWake.refreshNotification(wake)
                            KyberWake.mainHandler.post(ListenEmptyCallback(8, wake))
                            record = null
                        }
                    }
                }
                return
            }
        } catch (stop: KyberWake.Companion.Stop) {
            // A Stop with a message uses it as the reason, otherwise "failed", and posts the
            // result with 0.
            val message = stop.message
            if (message != null) {
                reason = message
            }
            if (KyberWake.generation.get() == gen) {
                KyberWake.error = reason
            }
            KyberWake.mainHandler.post(WakeResultRunnable(gen, wake, 0))
        } catch (t: Throwable) {
            Log.e("KyberWake", "wake", t)
            // Download or other I/O failures are reported as "wake_download"; any other throwable
            // keeps "failed" and posts with 1.
            if (t is IOException) {
                reason = "wake_download"
            }
            if (KyberWake.generation.get() == gen) {
                KyberWake.error = reason
            }
            KyberWake.mainHandler.post(WakeResultRunnable(gen, wake, 1))
        } finally {
            // Also runs on normal return, so a recorder still open when the generation changes is
            // stopped and released; stream and spotter may be null if setup failed early.
            if (record != null) {
                try {
                    record.stop()
                } catch (ignored: Exception) {
                }
                record.release()
            }
            KyberWake.listening = false
            stream?.release()
            spotter?.release()
        }
    }
}
