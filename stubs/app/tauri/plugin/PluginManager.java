// Stand-in for Tauri's Android plugin library (app.tauri.plugin), which no registry here serves.
package app.tauri.plugin;

import java.util.LinkedHashMap;

import unnamed.BaseActivity;

public final class PluginManager {
    public static final PluginManager INSTANCE = new PluginManager();
    /** The registered activities, in the order they were created. */
    public static final LinkedHashMap<BaseActivity, String> activities = new LinkedHashMap<>();
    /** The current activity. */
    public static BaseActivity currentActivity;
    /** The loaded plugins by name. */
    public static final LinkedHashMap<String, PluginHandle> plugins = new LinkedHashMap<>();

    public static void addActivity(BaseActivity activity) {
        activities.put(activity, activity.getClass().getName());
        currentActivity = activity;
    }
}
