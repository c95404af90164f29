package unnamed;

import android.app.Service;
import android.util.Log;

import co.obdelor.desktop.KyberWake;

/**
 * Posted when a wake worker ends by Stop (kind 0) or by failure (kind 1). If its generation is still
 * the current one, the notice keeps KyberWake.error after the service stops.
 */
public final class WakeResultRunnable implements Runnable {
    private final int generation;
    private final KyberWake wake;
    private final int kind;

    public WakeResultRunnable(int generation, KyberWake wake, int kind) {
        this.generation = generation;
        this.wake = wake;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (KyberWake.generation.get() != generation) return;
        Log.w("KyberWake", (kind == 0 ? "parou: " : "falhou: ") + KyberWake.error);
        KyberWake.refreshNotification(wake);
        // Detached, the notice with the reason stays after the service is gone.
        wake.stopForeground(Service.STOP_FOREGROUND_DETACH);
        wake.stopSelf();
    }
}
