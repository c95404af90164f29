// Stand-in for the sherpa-onnx native speech engine (its Android package is not served here; native code can't load in the JVM host).
package com.k2fsa.sherpa.onnx;

public final class OfflineRecognizerConfig {
    final OfflineModelConfig modelConfig;

    /** Trailing pair: the Kotlin defaults mask of the call. */
    public OfflineRecognizerConfig(Object featConfig, OfflineModelConfig modelConfig, Object lmConfig,
            String decodingMethod, int maxActivePaths, String hotwordsFile, float hotwordsScore,
            String ruleFsts, String ruleFars, float blankPenalty, int defaults, Object marker) {
        this.modelConfig = modelConfig;
    }
}
