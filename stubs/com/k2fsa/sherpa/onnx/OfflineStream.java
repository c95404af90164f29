// Stand-in for the sherpa-onnx native speech engine (its Android package is not served here; native code can't load in the JVM host).
package com.k2fsa.sherpa.onnx;

import java.util.Arrays;

public final class OfflineStream {
    float[] samples = new float[0];
    int sampleRate = ToneCode.RATE;
    String text = "";

    public void acceptWaveform(float[] more, int rate) {
        int size = samples.length;
        samples = Arrays.copyOf(samples, size + more.length);
        System.arraycopy(more, 0, samples, size, more.length);
        sampleRate = rate;
    }

    public void release() {
        samples = new float[0];
    }
}
