/*
 * Holds, process-wide, whichever plugin should receive a started screen's result: either a
 * PluginInterface instance or the name of a bridge plugin.
 */
package b4;

import m.client.android.library.core.control.PluginInterface;

/**
 * The plugin that waits for the result of the screen it started: an instance, or the class
 * name of a bridge plugin.
 */
public class PluginManager {
    private static PluginManager instance = null;

    private PluginInterface plugin = null;
    private String targetPlugin = null;

    public static synchronized PluginManager getInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    public void setClass(PluginInterface plugin) {
        // Setting one form clears the other, so at most one of plugin and targetPlugin is
        // non-null.
        this.plugin = plugin;
        this.targetPlugin = null;
    }

    public void setTargetPlugin(String targetPlugin) {
        this.targetPlugin = targetPlugin;
        this.plugin = null;
    }

    public PluginInterface getPlugin() {
        return plugin;
    }

    public String getTargetPlugin() {
        return targetPlugin;
    }
}
