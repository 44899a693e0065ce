package com.zalranex.deathbans;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Handlers are built through their no-argument constructor. setPlugin and configure run before
 * doBan is called.
 */
public interface ThirdParty {
	public String getPluginName();							//name of thirdparty plugin
	public void setPlugin(Plugin plugin);					//plugin instance
	public boolean doBan(Player pVictim);					//true if the player should be banned
	public void configure(ConfigurationSection cs);			//configure the ThirdParty handler via its config section
}
