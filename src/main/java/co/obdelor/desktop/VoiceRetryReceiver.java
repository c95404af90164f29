package co.obdelor.desktop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// restarts voice preparation when the retry broadcast arrives
public final class VoiceRetryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver's context is only valid during onReceive; start hands the application
        // context on.
        VoiceScheduler.INSTANCE.start(context.getApplicationContext());
    }
}
