// Stand-in for the sherpa-onnx native speech engine (its Android package is not served here; native code can't load in the JVM host).
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;

public final class OfflineTts {

    /** Opens only when Kokoro's model, voices and tokens are there and not empty. */
    public OfflineTts(AssetManager assetManager, OfflineTtsConfig config) {
        OfflineTtsKokoroModelConfig kokoro = config.model.kokoro;
        ToneCode.open(kokoro.model, kokoro.voices, kokoro.tokens);
        if (!new File(kokoro.dataDir).isDirectory()) {
            throw new IllegalStateException("Load model from " + kokoro.dataDir + " failed: newFromFile");
        }
    }

    /** Speaks the text in the tone code at 16 kHz; speaker and speed don't change it. */
    public GeneratedAudio generate(String text, int sid, float speed) {
        return new GeneratedAudio(ToneCode.encode(text), ToneCode.RATE);
    }
}
