// Stand-in for the sherpa-onnx native speech engine (its Android package is not served here; native code can't load in the JVM host).
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

public final class OfflineRecognizer {

    /** Opens only when Whisper's encoder, decoder and tokens are there and not empty. Trailing pair: defaults mask. */
    public OfflineRecognizer(AssetManager assetManager, OfflineRecognizerConfig config, int defaults, Object marker) {
        OfflineModelConfig model = config.modelConfig;
        ToneCode.open(model.whisper.encoder, model.whisper.decoder, model.tokens);
    }

    public OfflineStream createStream() {
        return new OfflineStream();
    }

    /** Reads the whole stream back into text; silence gives "". */
    public void decode(OfflineStream stream) {
        StringBuilder text = new StringBuilder();
        ToneCode.decode(stream.samples, stream.samples.length, stream.sampleRate, true, text);
        stream.text = text.toString();
    }

    public OfflineRecognizerResult getResult(OfflineStream stream) {
        return new OfflineRecognizerResult(stream.text);
    }
}
