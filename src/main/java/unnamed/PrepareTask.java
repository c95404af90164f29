/*
 * Wraps VoiceScheduler.prepareVoice as a Kotlin no-argument function over the context kept at
 * construction, returning its Unit.
 */
package unnamed;

import android.content.Context;

import co.obdelor.desktop.VoiceScheduler;
import kotlin.jvm.functions.Function0;

// The block VoiceScheduler.start runs on its thread.
public final class PrepareTask implements Function0<Unit> {
    private final Context context;

    public PrepareTask(Context context, int kind) {
        this.context = context;
    }

    @Override
    public Unit invoke() {
        return VoiceScheduler.prepareVoice(context);
    }
}
