// Stand-in for the sherpa-onnx native speech engine (its Android package is not served here; native code can't load in the JVM host).
package com.k2fsa.sherpa.onnx;

public final class OfflineTtsKokoroModelConfig {
    final String model;
    final String voices;
    final String tokens;
    final String dataDir;

    /** The trailing int and marker are the Kotlin defaults mask of the call; the rest is unused. */
    public OfflineTtsKokoroModelConfig(String model, String voices, String tokens, String dataDir,
            String lexicon, String lang, String dictDir, float lengthScale, int defaults, Object marker) {
        this.model = model;
        this.voices = voices;
        this.tokens = tokens;
        this.dataDir = dataDir;
    }
}
