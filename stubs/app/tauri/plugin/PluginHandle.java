// Stand-in for Tauri's Android plugin library (app.tauri.plugin): one loaded plugin.
package app.tauri.plugin;

public final class PluginHandle {
}
