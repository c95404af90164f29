// Stand-in for the sherpa-onnx native speech engine (its Android package is not served here; native code can't load in the JVM host).
package com.k2fsa.sherpa.onnx;

public final class OfflineTtsModelConfig {
    final OfflineTtsKokoroModelConfig kokoro;

    /** Only Kokoro is read; the other model kinds come as null. Trailing pair: defaults mask. */
    public OfflineTtsModelConfig(Object vits, Object matcha, OfflineTtsKokoroModelConfig kokoro,
            Object zipvoice, Object kitten, Object pocket, Object supertonic, int numThreads,
            boolean debug, String provider, int defaults, Object marker) {
        this.kokoro = kokoro;
    }
}
