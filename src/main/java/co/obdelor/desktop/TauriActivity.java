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
 * PluginManager.b on destroy.
 */
public abstract class TauriActivity extends WryActivity {

    public final PluginManager getPluginManager() {
        return PluginManager.a;
    }

    @Override
    public final boolean isEnabled() {
        // Always false, and subclasses cannot change this because the method is final.
        return false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Runs after super.onCreate, so the superclass setup is finished before this activity is
        // handed on.
        PluginManager.b(this);
    }

    @Override
    public final void onPause() {
        super.onPause();
        for (Object obj : PluginManager.d.values()) {
            PluginHandle handle = (PluginHandle) obj;
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        for (Object obj : PluginManager.d.values()) {
            PluginHandle handle = (PluginHandle) obj;
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        for (Object obj : PluginManager.d.values()) {
            PluginHandle handle = (PluginHandle) obj;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        for (Object obj : PluginManager.d.values()) {
            PluginHandle handle = (PluginHandle) obj;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (Object obj : PluginManager.d.values()) {
            PluginHandle handle = (PluginHandle) obj;
        }
        // Removed before the fallback below, so the destroyed activity can never be picked as the
        // first remaining one.
        PluginManager.b.remove(this);
        // if this activity was the current one, fall back to the first remaining activity
        if (NumberUtils.areEqual(PluginManager.c, this)) {
            Set keySet = PluginManager.b.keySet();
            Object first;
            if (keySet instanceof List) {
                List list = (List) keySet;
                first = list.isEmpty() ? null : list.get(0);
            } else {
                Iterator it = keySet.iterator();
                first = it.hasNext() ? it.next() : null;
            }
            // With no activities left, first is null and PluginManager.c becomes null.
            PluginManager.c = (BaseActivity) first;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        for (Object obj : PluginManager.d.values()) {
            PluginHandle handle = (PluginHandle) obj;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (Object obj : PluginManager.d.values()) {
            PluginHandle handle = (PluginHandle) obj;
        }
    }
}
