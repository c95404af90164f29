package unnamed;

import kotlin.jvm.functions.Function0;

// Starts a named thread that runs the block; the trailing int is a defaults mask.
public final class BackgroundRunner {
    private BackgroundRunner() {
    }

    public static Thread start(boolean daemon, String name, Function0 block, int defaultsMask) {
        Thread thread = new Thread(block::invoke, name);
        thread.setDaemon(daemon);
        thread.start();
        return thread;
    }

    public static Thread startThread(boolean daemon, String name, Function0 block, int defaultsMask) {
        return start(daemon, name, block, defaultsMask);
    }

    public static Thread launch(boolean daemon, String name, Function0 block, int defaultsMask) {
        return start(daemon, name, block, defaultsMask);
    }
}
