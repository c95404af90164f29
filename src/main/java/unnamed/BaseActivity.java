/*
 * Activity base that owns a LifecycleRegistry and forwards each framework callback to it through
 * dispatch. On the way up (create, start, resume), super runs before the observers. On the way
 * down (pause, stop, destroy), observers run first, while the activity is still in its earlier
 * state.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

/** An activity that tells its lifecycle observers of each state it passes through. */
public abstract class BaseActivity extends Activity implements LifecycleHost {
    /**
     * One registry per activity instance, returned by getLifecycle for observers to register on.
     */
    private final LifecycleRegistry lifecycle = new LifecycleRegistry();

    @Override
    public LifecycleRegistry getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.dispatch(observer -> observer.onCreate(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.dispatch(observer -> observer.onStart(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.dispatch(observer -> observer.onResume(this));
    }

    @Override
    protected void onPause() {
        // Observers run before super, so they see the activity still resumed.
        lifecycle.dispatch(observer -> observer.onPause(this));
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.dispatch(observer -> observer.onStop(this));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.dispatch(observer -> observer.onDestroy(this));
        super.onDestroy();
    }
}
