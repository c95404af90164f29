/*
 * Ties each activity to the shared PluginManager: onCreate registers after super runs, and
 * onDestroy unregisters and, if this was PluginManager.currentActivity, promotes the first
 * remaining activity or null. The pause, stop, restart, resume and configuration overrides are
 * final, so subclasses can only extend onCreate, onDestroy and onNewIntent, and must call super
 * there to keep the registration intact.
 */
package co.obdelor.desktop;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.BaseActivity;
import unnamed.NumberUtils;

/**
 * Base activity that passes itself to PluginManager on create and removes itself from
 * PluginManager.activities on destroy.
 */
public abstract class TauriActivity extends WryActivity {

    /**
     * Returns the single shared instance, the same object for every activity.
     */
    public final PluginManager getPluginManager() {
        return PluginManager.INSTANCE;
    }

    /**
     * Fixed at false and final, so no subclass can change it.
     */
    @Override
    public final boolean isEnabled() {
        return false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // super runs first, so the activity is set up before PluginManager sees it.
        super.onCreate(bundle);
        PluginManager.addActivity(this);
    }

    @Override
    public final void onPause() {
        super.onPause();
        for (PluginHandle handle : PluginManager.plugins.values()) {
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        for (PluginHandle handle : PluginManager.plugins.values()) {
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        for (PluginHandle handle : PluginManager.plugins.values()) {
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        for (PluginHandle handle : PluginManager.plugins.values()) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (PluginHandle handle : PluginManager.plugins.values()) {
        }
        // Removing first keeps the destroyed activity out of the fallback search below.
        PluginManager.activities.remove(this);
        // if this activity was the current one, fall back to the first remaining activity
        if (NumberUtils.areEqual(PluginManager.currentActivity, this)) {
            Set<BaseActivity> keySet = PluginManager.activities.keySet();
            BaseActivity first;
            // Which entry counts as first follows the iteration order of PluginManager.activities.
            if (keySet instanceof List) {
                List<BaseActivity> list = (List<BaseActivity>) keySet;
                first = list.isEmpty() ? null : list.get(0);
            } else {
                Iterator<BaseActivity> it = keySet.iterator();
                first = it.hasNext() ? it.next() : null;
            }
            // With no activities left, first is null and PluginManager.currentActivity becomes null.
            PluginManager.currentActivity = first;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        for (PluginHandle handle : PluginManager.plugins.values()) {
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (PluginHandle handle : PluginManager.plugins.values()) {
        }
    }
}
