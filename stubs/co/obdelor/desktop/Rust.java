// Stand-in for the app's native Rust core (the .so that real builds load): plain boot hooks that record that they ran.
package co.obdelor.desktop;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Rust {
    public static final List<String> hooksRun = new CopyOnWriteArrayList<>();

    public static void onFirstActivityCreate() {
        hooksRun.add("onFirstActivityCreate");
    }

    public static void onFirstActivityCreateWry() {
        hooksRun.add("onFirstActivityCreateWry");
    }
}
