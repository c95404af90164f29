/*
 * Runs neural voice preparation off the calling thread: start hands a PrepareTask built on the
 * application context to BackgroundRunner. prepareVoice reaches NeuralVoice's INSTANCE and
 * prepare(Context) by reflection.
 */
package co.obdelor.desktop;

import android.content.Context;
import android.util.Log;

import unnamed.BackgroundRunner;
import unnamed.PrepareTask;
import unnamed.Unit;

// prepares the neural voice on a background thread; failures are only logged
public final class VoiceScheduler {
    public static final VoiceScheduler INSTANCE = new VoiceScheduler();

    private VoiceScheduler() {
    }

    public static Unit prepareVoice(Context context) {
        return runPrepare(context);
    }

    private static final Unit runPrepare(Context context) {
        try {
            // Because the lookup is reflective, a missing field or method only shows up at run
            // time, and the catch below turns it into a log line.
            Object instance = NeuralVoice.class.getField("INSTANCE").get(null);
            NeuralVoice.class.getMethod("prepare", Context.class).invoke(instance, context);
        } catch (Throwable e) {
            Log.e("KyberVoice", "n\u00e3o foi poss\u00edvel iniciar a voz", e);
        }
        return Unit.INSTANCE;
    }

    public final void start(Context context) {
        // Using the application context keeps the background task from holding an activity.
        Context applicationContext = context.getApplicationContext();
        BackgroundRunner.launch(true, "kyber-voice-boot", new PrepareTask(applicationContext, 1), 20);
    }
}
