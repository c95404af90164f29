// Stand-in for the sherpa-onnx native speech engine (its Android package is not served here; native code can't load in the JVM host).
package com.k2fsa.sherpa.onnx;

public final class OfflineRecognizerResult {
    private final String text;

    OfflineRecognizerResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
