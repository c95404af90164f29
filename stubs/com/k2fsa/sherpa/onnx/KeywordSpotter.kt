// Stand-in for the sherpa-onnx native speech engine (its Android package is not served here; native code can't load in the JVM host).
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File

class OnlineTransducerModelConfig(val encoder: String, val decoder: String, val joiner: String)

class OnlineModelConfig(val transducer: OnlineTransducerModelConfig, val tokens: String)

class KeywordSpotterConfig(val modelConfig: OnlineModelConfig, val keywordsFile: String)

class KeywordSpotterResult(val keyword: String)

class OnlineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = ToneCode.RATE
    internal var fresh = false
    internal val heard = StringBuilder()
    internal var keyword = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
        fresh = true
    }

    fun release() {
        samples = FloatArray(0)
    }
}

/**
 * Listens for the keywords of the keywords file: each line's phrase after '@' (its tokens before
 * it are the real engine's business). A keyword counts once the tone code spells it.
 */
class KeywordSpotter(assetManager: AssetManager? = null, config: KeywordSpotterConfig) {
    private val keywords: List<String>

    init {
        val model = config.modelConfig
        ToneCode.open(model.transducer.encoder, model.transducer.decoder, model.transducer.joiner,
            model.tokens, config.keywordsFile)
        keywords = File(config.keywordsFile).readLines().map { it.substringAfter('@', "").trim() }
            .filter { it.isNotEmpty() }
    }

    fun createStream(): OnlineStream = OnlineStream()

    fun isReady(stream: OnlineStream): Boolean = stream.fresh

    fun decode(stream: OnlineStream) {
        stream.fresh = false
        val used = ToneCode.decode(stream.samples, stream.samples.size, stream.sampleRate, false, stream.heard)
        stream.samples = stream.samples.copyOfRange(used, stream.samples.size)
        // Only the recent letters matter; older ones can't start a keyword any more.
        if (stream.heard.length > 64) stream.heard.delete(0, stream.heard.length - 64)
        stream.keyword = keywords.firstOrNull { stream.heard.contains(it, ignoreCase = true) } ?: ""
    }

    fun getResult(stream: OnlineStream): KeywordSpotterResult = KeywordSpotterResult(stream.keyword)

    fun reset(stream: OnlineStream) {
        stream.heard.setLength(0)
        stream.keyword = ""
    }

    fun release() {
    }
}
