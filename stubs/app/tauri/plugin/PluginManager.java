// Stand-in for Tauri's Android plugin library (app.tauri.plugin), which no registry here serves.
package app.tauri.plugin;

import java.util.LinkedHashMap;

import unnamed.BaseActivity;

public final class PluginManager {
    public static final PluginManager a = new PluginManager();
    /** The registered activities, in the order they were created. */
    public static final LinkedHashMap b = new LinkedHashMap();
    /** The current activity. */
    public static BaseActivity c;
    /** The loaded plugins by name. */
    public static final LinkedHashMap d = new LinkedHashMap();

    public static void b(BaseActivity activity) {
        b.put(activity, activity.getClass().getName());
        c = activity;
    }
}
