/*
 * Bridges the ThirdParty hooks to Factions, deciding a ban by comparing the player's faction power
 * with a threshold read from configuration.
 */
package com.zalranex.deathbans.thirdparty;

import com.zalranex.deathbans.ThirdParty;
import com.massivecraft.factions.FPlayer;
import com.massivecraft.factions.FPlayers;
import com.massivecraft.factions.P;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class Factions implements ThirdParty {

	
	private P m_Plugin;
	private int m_iBanAtPower;
	
	
	@Override
	public String getPluginName() {
		return "Factions";
	}
	
	
	@Override
	public void setPlugin(Plugin p) {
		m_Plugin = (P) p;
	}

	@Override
	public void configure(ConfigurationSection cf) {
		// A missing key yields 0, so only players at zero power or below are banned.
		m_iBanAtPower = cf.getInt("banatpower");
	}
	
	
	@Override
	public boolean doBan(Player p) {
		FPlayer fp = FPlayers.i.get(p);
		// Inclusive check: with banatpower 2, power 2 bans and power 3 does not.
		if (fp.getPower() <= m_iBanAtPower) return true;
		return false;
	}

	
	
}
