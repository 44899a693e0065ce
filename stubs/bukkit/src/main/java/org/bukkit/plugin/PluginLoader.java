// Stand-in for the Bukkit server API: only the members that the DeathBans parts call.
package org.bukkit.plugin;

public class PluginLoader {
    private final PluginManager manager;

    public PluginLoader(PluginManager manager) {
        this.manager = manager;
    }

    public void disablePlugin(Plugin plugin) {
        manager.disablePlugin(plugin);
    }
}
