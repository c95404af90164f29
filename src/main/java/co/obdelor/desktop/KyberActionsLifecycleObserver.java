/*
 * Lifecycle observer tied to one MainActivity. Only onDestroy acts; the other callbacks do
 * nothing.
 */
package co.obdelor.desktop;

import unnamed.LifecycleCallbacks;
import unnamed.LifecycleHost;

// The observer attachBridge registers: on destroy it clears KyberActions.activityRef while it still points here.
public final class KyberActionsLifecycleObserver implements LifecycleCallbacks {
    private final MainActivity activity;

    public KyberActionsLifecycleObserver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDestroy(LifecycleHost owner) {
        // Compares identity so that when a newer activity has already registered, destroying the
        // older one leaves the live reference in place.
        if (KyberActions.activityRef.get() == activity) KyberActions.activityRef.clear();
    }

    @Override
    public void onCreate(LifecycleHost owner) {
    }

    @Override
    public void onStart(LifecycleHost owner) {
    }

    @Override
    public void onResume(LifecycleHost owner) {
    }

    @Override
    public void onPause(LifecycleHost owner) {
    }

    @Override
    public void onStop(LifecycleHost owner) {
    }
}
