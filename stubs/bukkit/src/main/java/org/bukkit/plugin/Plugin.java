// Stand-in for the Bukkit server API: only the members that the DeathBans parts call.
package org.bukkit.plugin;

public interface Plugin {
    PluginDescriptionFile getDescription();

    boolean isEnabled();
}
