/*
 * Bans players from the server once they die: each death is written to the database with its cause
 * and killer, and the lowercased name joins an in-memory set that logins are checked against.
 * onEnable loads the active deaths from the table into that set, so bans persist across restarts.
 * Players with the deathbans.invincible permission are skipped.
 */
package com.zalranex.deathbans;

import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Level;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class DeathBans extends JavaPlugin implements Listener {

	HashSet<String> m_vDeadPlayers;
	String m_sKickMessage;
	DBDatabase m_DB;
	
	@Override
	public void onEnable()
	{
		try
		{
			getConfig().options().copyDefaults(true);
			saveConfig();
			
			m_vDeadPlayers = new HashSet<String>();
			m_sKickMessage = getConfig().getString("kickmessage", "You're Dead :(");
			
			String dbUsername = getConfig().getString("db.username");
			String dbPassword = getConfig().getString("db.password");
			String dbHost = getConfig().getString("db.host");
			int dbPort = getConfig().getInt("db.port");
			String dbName = getConfig().getString("db.database");
			
			m_DB = new DBDatabase(dbHost, dbPort, dbName, dbUsername, dbPassword);
			m_DB.createTable();
			// Names from getDeaths are already lowercased, matching the lookup in onPlayerLogin.
			m_vDeadPlayers.addAll(Arrays.asList(m_DB.getDeaths()));
			
			getServer().getPluginManager().registerEvents(this, this);
		}
		catch (Exception e)
		{
			// Any exception during setup disables the plugin, and since registration is the last
			// step, the login and death handlers are only registered when every earlier step
			// succeeds.
			getPluginLoader().disablePlugin(this);
			getLogger().log(Level.WARNING, "[DeathBans] Failed to start for the following reason:\n"
					+ e.getMessage() + " (" + e.getClass().getName() + ")\nPlugin has been disabled.");
		}
	}
	
	@Override
	public void onDisable()
	{
		m_vDeadPlayers.clear();
		m_vDeadPlayers = null;
		m_sKickMessage = null;
		
		m_DB.close();
		m_DB = null;
	}
	
	@EventHandler
	public void onPlayerLogin (PlayerLoginEvent event)
	{
		String name = event.getPlayer().getName();
		// Lowercasing makes the check ignore case, e.g. Steve and steve both match the stored
		// steve.
		if(m_vDeadPlayers.contains(name.toLowerCase()))
		{
			event.setResult(PlayerLoginEvent.Result.KICK_OTHER);
			event.setKickMessage(m_sKickMessage);
		}
	}
	
	@EventHandler 
	public void onDeath(EntityDeathEvent death)
	{
		if(death.getEntityType() == EntityType.PLAYER)
		{
			final Player p = (Player) death.getEntity();
			if(p.hasPermission("deathbans.invincible"))
				return;
			EntityDamageEvent dmg = p.getLastDamageCause();
			String cause = "N/A";
			String by = "N/A";
			// Without a recorded last damage cause, both fields stay N/A; with one, a player
			// killer is stored by name and any other entity by its type name.
			if(dmg != null)
			{
				cause = dmg.getCause().name();
				if(dmg instanceof EntityDamageByEntityEvent)
				{
					EntityDamageByEntityEvent dmgByEnt = (EntityDamageByEntityEvent) dmg;
					Entity damager = dmgByEnt.getDamager();
					if(damager instanceof Player)
						by = ((Player) damager).getName();
					else
						by = damager.getType().getName();
				}
			}
			m_DB.addDeath(p.getName(), cause, by);
			m_vDeadPlayers.add(p.getName().toLowerCase());
			p.kickPlayer(m_sKickMessage);
		}
	}
}
