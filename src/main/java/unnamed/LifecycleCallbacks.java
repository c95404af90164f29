package unnamed;

/** What a lifecycle observer hears as its host activity passes through each state. */
public interface LifecycleCallbacks {
    void onCreate(LifecycleHost owner);

    void onStart(LifecycleHost owner);

    void onResume(LifecycleHost owner);

    void onPause(LifecycleHost owner);

    void onStop(LifecycleHost owner);

    void onDestroy(LifecycleHost owner);
}
