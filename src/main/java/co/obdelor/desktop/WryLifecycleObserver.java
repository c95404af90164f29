/*
 * A single shared observer whose onCreate calls the two Rust hooks, the general one before the Wry
 * one, each time it is invoked. Every other lifecycle callback is an empty override, so pause,
 * resume, start, stop and destroy events cause no native calls.
 */
package co.obdelor.desktop;

import unnamed.LifecycleCallbacks;
import unnamed.LifecycleHost;

// runs the native boot hooks when the first activity is created
public final class WryLifecycleObserver implements LifecycleCallbacks {
    public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

    @Override
    public final void onCreate(LifecycleHost owner) {
        Rust.onFirstActivityCreate();
        Rust.onFirstActivityCreateWry();
    }

    @Override
    public final void onDestroy(LifecycleHost owner) {
    }

    @Override
    public final void onPause(LifecycleHost owner) {
    }

    @Override
    public final void onResume(LifecycleHost owner) {
    }

    @Override
    public final void onStart(LifecycleHost owner) {
    }

    @Override
    public final void onStop(LifecycleHost owner) {
    }
}
