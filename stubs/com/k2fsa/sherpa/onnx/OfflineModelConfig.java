// Stand-in for the sherpa-onnx native speech engine (its Android package is not served here; native code can't load in the JVM host).
package com.k2fsa.sherpa.onnx;

public final class OfflineModelConfig {
    final OfflineWhisperModelConfig whisper;
    final String tokens;

    /**
     * Only Whisper and the tokens are read; m4 to m18 are the other model kinds, passed as null.
     * Trailing pair: the Kotlin defaults mask of the call.
     */
    public OfflineModelConfig(Object transducer, Object paraformer, OfflineWhisperModelConfig whisper,
            Object m4, Object m5, Object m6, Object m7, Object m8, Object m9, Object m10, Object m11,
            Object m12, Object m13, Object m14, Object m15, Object m16, Object m17, Object m18,
            int numThreads, boolean debug, String provider, String modelType, String tokens,
            String modelingUnit, String bpeVocab, int defaults, Object marker) {
        this.whisper = whisper;
        this.tokens = tokens;
    }
}
