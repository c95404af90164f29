// Stand-in for the sherpa-onnx native speech engine (its Android package is not served here; native code can't load in the JVM host).
package com.k2fsa.sherpa.onnx;

import java.io.File;

/**
 * The stand-ins' speech: one 50 ms tone per character (100 Hz + 25 Hz per code point above the
 * space), each followed by 25 ms of silence. The recognizers read it back with decode.
 */
final class ToneCode {
    static final int RATE = 16000;
    private static final int TONE = 800;
    private static final int GAP = 400;
    /** A run of this many quiet samples closes a tone. */
    private static final int QUIET = 80;
    private static final float LOUD = 0.01f;

    private ToneCode() {
    }

    /** Refuses, like the native loader, a model file that is missing or empty. */
    static void open(String... files) {
        for (String path : files) {
            File file = path == null ? null : new File(path);
            if (file == null || !file.isFile() || file.length() == 0) {
                throw new IllegalStateException("Load model from " + path + " failed: newFromFile");
            }
        }
    }

    static float[] encode(String text) {
        float[] out = new float[text.length() * (TONE + GAP)];
        for (int c = 0; c < text.length(); c++) {
            int code = text.charAt(c);
            // Outside Latin-1 (and control characters) the tone says '?'.
            if (code < 32 || code > 255) code = '?';
            double hz = 100 + 25.0 * (code - 32);
            for (int i = 0; i < TONE; i++) {
                out[c * (TONE + GAP) + i] = (float) (0.5 * Math.sin(2 * Math.PI * hz * i / RATE));
            }
        }
        return out;
    }

    /**
     * Appends the characters of the tones in samples[0, count) that silence has closed (every tone
     * when flush) and returns how many samples were used up.
     */
    static int decode(float[] samples, int count, int rate, boolean flush, StringBuilder out) {
        int used = 0;
        int i = 0;
        while (i < count) {
            while (i < count && Math.abs(samples[i]) < LOUD) i++;
            if (i == count) return count;
            int start = i;
            int end = i;
            int quiet = 0;
            while (i < count && quiet < QUIET) {
                if (Math.abs(samples[i]) < LOUD) {
                    quiet++;
                } else {
                    quiet = 0;
                    end = i + 1;
                }
                i++;
            }
            if (quiet < QUIET && !flush) return used;
            out.append(letter(samples, start, end, rate));
            used = i;
        }
        return used;
    }

    /** The frequency comes from the first and last zero crossing, interpolated. */
    private static char letter(float[] s, int from, int to, int rate) {
        double first = 0;
        double last = 0;
        int crossings = 0;
        for (int i = from + 1; i < to; i++) {
            if ((s[i - 1] < 0) != (s[i] < 0)) {
                last = i - 1 + s[i - 1] / (s[i - 1] - s[i]);
                if (crossings++ == 0) first = last;
            }
        }
        if (crossings < 2) return '?';
        double hz = (crossings - 1) * rate / (2 * (last - first));
        long code = Math.round((hz - 100) / 25) + 32;
        return code >= 32 && code <= 255 ? (char) code : '?';
    }
}
