// Stand-in for the sherpa-onnx native speech engine (its Android package is not served here; native code can't load in the JVM host).
package com.k2fsa.sherpa.onnx;

public final class OfflineWhisperModelConfig {
    final String encoder;
    final String decoder;

    /** Trailing pair: the Kotlin defaults mask of the call. */
    public OfflineWhisperModelConfig(String encoder, String decoder, String language, String task,
            int tailPaddings, boolean enableTokenTimestamps, boolean enableSegmentTimestamps,
            int defaults, Object marker) {
        this.encoder = encoder;
        this.decoder = decoder;
    }
}
