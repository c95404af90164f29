// Stand-in for the sherpa-onnx native speech engine (its Android package is not served here; native code can't load in the JVM host).
package com.k2fsa.sherpa.onnx;

public final class OfflineTtsConfig {
    final OfflineTtsModelConfig model;

    /** Trailing pair: the Kotlin defaults mask of the call. */
    public OfflineTtsConfig(OfflineTtsModelConfig model, String ruleFsts, String ruleFars,
            int maxNumSentences, float silenceScale, int defaults, Object marker) {
        this.model = model;
    }
}
