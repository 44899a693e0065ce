/*
 * Keeps players who have died from logging back in, either for good or for a configured number of
 * minutes. reloadConfig reads the settings, loads optional ban conditions backed by other plugins,
 * and opens the database; onEnable then fills an in-memory map of active deaths keyed by
 * lowercased name. The death and login handlers read and update that map. onDeath records each
 * death in both the database and the map and, when a ban applies, kicks the player shortly
 * afterwards; onPlayerLogin refuses entry while the ban lasts. The deathbans command resets,
 * revives or reloads, keeping the map and the database in step.
 */
package com.zalranex.deathbans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class DeathBans extends JavaPlugin implements Listener
{	
	/**
	 * Cache of active deaths keyed by lowercased player name; null before onEnable fills it and
	 * after onDisable.
	 */
	Map<String, Death>		m_vDeadPlayers;
	String					m_sKickMessage;
	/**
	 * Ban length in minutes; zero or less keeps a dead player out until their deaths are reset or
	 * revived.
	 */
	int						m_iBanTime;
	boolean					m_bDoBans;
	List<ThirdParty>		m_vThirdPartyConditions;
	
	DBDatabase				m_DB;
	
	Permission				m_permInvincible;
	Permission				m_permReset;
	Permission				m_permReloadDatabase;
	Permission				m_permReloadConfig;
	Permission				m_permRevive;
	
    @Override
    public void onEnable()
    {    
    	// Must exist before reloadConfig below, which clears it.
    	m_vThirdPartyConditions = new ArrayList<ThirdParty>();
		
		try {		
			getConfig().options().copyDefaults(true);
			saveConfig();
			// reloadConfig also opens the database. Its reloadDatabase call does nothing yet,
			// because the map is still null at this point.
			reloadConfig();
		
			m_permInvincible = new Permission("deathbans.invincible");
			m_permReset = new Permission("deathbans.reset");		
			m_permReloadDatabase = new Permission("deathbans.reload.database");		
			m_permReloadConfig = new Permission("deathbans.reload.config");
			m_permRevive = new Permission("deathbans.revive");
		
			m_vDeadPlayers = new HashMap<String, Death>();
			// Fills the cache from the database that reloadConfig opened. If no database was
			// opened, the exception is caught below and the plugin is disabled.
			m_vDeadPlayers = m_DB.getDeaths();

			getServer().getPluginManager().registerEvents(this, this);
		} catch(Exception e) {
	    	getPluginLoader().disablePlugin(this);
	    	getLogger().log(Level.WARNING, "[DeathBans] Failed to start for the following reason:\n"+e.getMessage()+" ("+e.getClass().getName()+")\nPlugin has been disabled.");
	    	e.printStackTrace();
		}
    }
    
    @Override
    public synchronized void reloadConfig() {
    	super.reloadConfig();
    	
    	m_vThirdPartyConditions.clear();
    	m_sKickMessage = getConfig().getString("kickmessage", "You're Dead :(");
		m_iBanTime = getConfig().getInt("bantime", 0);
		m_bDoBans = getConfig().getBoolean("dobans", true);
		
		// The old connection is closed before a new one is built from the freshly read settings.
		if(m_DB != null) {
			m_DB.close();
			m_DB = null;
		}
		
		ConfigurationSection conditionsSection = getConfig().getConfigurationSection("thirdparty");
		if(conditionsSection != null) {

		    for (String pluginName : conditionsSection.getKeys(false)) {
		        ConfigurationSection pluginSection = conditionsSection.getConfigurationSection(pluginName);
		        
		        if(pluginSection.getBoolean("enabled", false)) {
			        try {
						// Each enabled key under thirdparty names a class in the thirdparty
						// package. The class is used only if it implements ThirdParty and the
						// plugin it names is loaded. It receives its plugin before its config
						// section.
						Class<?> conditionClass = Class.forName("com.zalranex.deathbans.thirdparty."+pluginName);
						
						if(ThirdParty.class.isAssignableFrom(conditionClass)) {
							try {
								ThirdParty conditionInstance = (ThirdParty)conditionClass.newInstance();
								
								Plugin plugin = getServer().getPluginManager().getPlugin(conditionInstance.getPluginName());
								if(plugin != null) {
									conditionInstance.setPlugin(plugin);
									conditionInstance.configure(pluginSection);
									m_vThirdPartyConditions.add(conditionInstance);
									getLogger().log(Level.INFO, "Adding third party ban condition for plugin '"+pluginName+"'.");
								} else
									getLogger().log(Level.WARNING, "Third party ban condition '"+pluginName+"' enabled, but plugin is not loaded!");
								
							} catch (InstantiationException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							}
						} else {
							getLogger().log(Level.INFO, "Third party ban condition handler does not implement the 'ThirdParty' interface.");
						}
					} catch (ClassNotFoundException e) {
						getLogger().log(Level.INFO, "Third party ban condition '"+pluginName+"' not found.");
					}
		        }
			}				
		} else {
			getLogger().log(Level.INFO, "No third party ban condition configuration section.");
		}

		String driver = getConfig().getString("db.driver");
		// Only mysql and sqlite are accepted; any other driver disables the plugin and skips the
		// database reload.
		if(driver.equalsIgnoreCase("mysql")) {
			String username = getConfig().getString("db.mysql.username");
			String password = getConfig().getString("db.mysql.password");
			String host = getConfig().getString("db.mysql.host");
			int port = getConfig().getInt("db.mysql.port");
			String database = getConfig().getString("db.mysql.database");
			m_DB = new DBDatabase(host, port, database, username, password);
		} else if(driver.equalsIgnoreCase("sqlite")) {
			String file = getConfig().getString("db.sqlite.file");
			m_DB = new DBDatabase(driver, "org.sqlite.JDBC", "jdbc:sqlite:"+file);
		} else {
			getLogger().log(Level.SEVERE, "Database Driver '"+driver+"' not recognized.\n"+
					"Disabling "+getDescription().getFullName());
			getServer().getPluginManager().disablePlugin(this);
			return;
		}

		// Replaces the cached deaths with rows from the new database, once the map exists.
		reloadDatabase();
    }
    
    @Override
    public void onDisable() {
    	if(m_vDeadPlayers != null)
    		m_vDeadPlayers.clear();
    	m_vDeadPlayers = null;
    	m_sKickMessage = null;
    	
    	if(m_DB != null) m_DB.close();
    	m_DB = null;
    }
    
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		
		if(commandLabel.equalsIgnoreCase("deathbans")) {
			
			// Any branch that lacks its permission clears this flag, so a single refusal message
			// is sent at the end.
			boolean bPermission = true;
			if(args.length > 0) {
				if(args[0].equalsIgnoreCase("reset")) {
					if(args.length > 1 && args[1].equalsIgnoreCase("confirm")) {
						if(sender.hasPermission(m_permReset)) {
							m_DB.resetDeaths();
							sender.sendMessage(ChatColor.GREEN+"All deaths have now been set to inactive!");
							// After the reset no rows are active, so this reload empties the
							// cache.
							reloadDatabase();
							sender.sendMessage(ChatColor.GREEN+"DeathBans database has been reloaded.");
						} else
							bPermission = false;
					} else 
						sender.sendMessage(ChatColor.RED+"Are you sure you want to reset all bans?\n"+
							"All deaths in the database will be set to inactive.\n"+
							"Use "+ChatColor.ITALIC+"/deathbans reset confirm"+ChatColor.RED+" if you are sure.");
				} else if(args[0].equalsIgnoreCase("reload")) {
					boolean bValidOption = true;
					if(args.length > 1) {
						if(args[1].equalsIgnoreCase("database") || args[1].equalsIgnoreCase("db")) {
							if(sender.hasPermission(m_permReloadDatabase)) {
								reloadDatabase();
								sender.sendMessage(ChatColor.GREEN+"DeathBans database has been reloaded.");
							} else
								bPermission = false;
						} else if(args[1].equalsIgnoreCase("config")) {
							if(sender.hasPermission(m_permReloadConfig)) {
								reloadConfig();
								sender.sendMessage(ChatColor.GREEN+"Config has been reloaded.");

								// reloadConfig reloads the database itself, so both messages hold.
								sender.sendMessage(ChatColor.GREEN+"DeathBans database has been reloaded.");							
							} else
								bPermission = false;
							
						} else
							bValidOption = false;
					} else
						bValidOption = false;
					
					if(bValidOption == false) {
						sender.sendMessage( "Options:\n"+
										"/deathbans reload database\n"+
										"/deathbans reload config" );
					}
				} else if(args[0].equalsIgnoreCase("revive")) {
					if(sender.hasPermission(m_permRevive)) {
						if(args.length > 1) {
							// The cache entry is removed only if the database update succeeded.
							// The lowercased key matches the case-insensitive SQL update.
							if(m_DB.removeDeath(args[1])) {
								m_vDeadPlayers.remove(args[1].toLowerCase());
								sender.sendMessage(ChatColor.GREEN+"All deaths matching player '"+args[1]+"' have been set to inactive.");
							} else
								sender.sendMessage(ChatColor.RED+"The deaths of player '"+args[1]+"' could not be set to inactive.");
						} else
							sender.sendMessage( "Usage: /deathbans revive <player name>" );
					} else
						bPermission = false;
				} else {
					sender.sendMessage(ChatColor.RED+"Unknown command. Use "+ChatColor.ITALIC+"/deathbans"+ChatColor.RED+" for command listing.");
				}
			} else {
				sender.sendMessage( "Commands:\n"+
									"/deathbans reset\n"+
									"/deathbans reload\n"+
									"/deathbans revive\n" );
			}
			
			//Permissions
			if(bPermission == false)
				sender.sendMessage(ChatColor.RED+"You don't have permission to do that :(");
			
			// Returning true for this label stops the server from showing the command's usage
			// text.
			return true;
		}
		return false;
	}
	
	public void reloadDatabase() {
		// There is nothing to refresh before onEnable creates the map.
		if(m_vDeadPlayers == null)
			return;

		synchronized (m_vDeadPlayers) {
			m_vDeadPlayers.clear();
			// The field is pointed at a fresh map from the database rather than filled in place.
			m_vDeadPlayers = m_DB.getDeaths();
		}
	}
	
    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
    	
    	// Players with the invincible permission are never checked. Nobody is checked when bans
    	// are off and no third-party condition is loaded.
    	if(event.getPlayer().hasPermission(m_permInvincible) || (m_bDoBans == false && m_vThirdPartyConditions.size() == 0))
    		return;
    	
    	String playerName = event.getPlayer().getName();	
    	Death death;

    	// Without dobans, a death keeps the player out only while a third-party condition bans them.
    	if((death = m_vDeadPlayers.get(playerName.toLowerCase())) != null && (m_bDoBans || thirdPartyBans(event.getPlayer()))) {		

			boolean bDead = false;
			String timeString = null;
			if(m_iBanTime <= 0) {
				bDead = true;
			} else {

				// Multiplying by 60000L makes the product a long, so large minute values do not
				// overflow int. Once this time has passed the player may join, even though the
				// death stays active.
				long respawnTime = death.m_lDeathTime+m_iBanTime*60000L;

				if(respawnTime > System.currentTimeMillis()) {
					bDead = true;
					
					long diff = respawnTime - System.currentTimeMillis();
					int days = (int) (diff/86400000L);
					diff = diff-(days*86400000L);
					int hours = (int) (diff/3600000L);
					diff = diff-(hours*3600000);
					int minutes = (int) (diff/60000L);
					diff = diff-(minutes*60000);
					int seconds = (int) (diff/1000L);
					
					// With bantime 90 and a death 30 minutes ago, diff is 3,600,000 ms, which
					// gives 0 days, 1 hour and 0 minutes. The text reads "1 hours 0 minutes ";
					// seconds appear only when less than a minute remains.
					timeString = "\nTime until respawn:\n"+
							(days > 0 						?(days)+" days ":"")+
							((hours+days) > 0 			?(hours)+" hours ":"")+
							((minutes+hours+days) > 0 	?(minutes)+" minutes ":"")+
							((days+hours+minutes) == 0 	?(seconds)+" seconds":"");
				}
			}
	
			if(bDead == true) {
				event.setResult(PlayerLoginEvent.Result.KICK_OTHER);
				// timeString is set only while a timed ban is running, and it is appended only
				// when bantime is positive.
				event.setKickMessage(m_sKickMessage + (m_iBanTime > 0 ? timeString : ""));
			}
    	}	
    }
    
    @EventHandler
    public void onDeath(EntityDeathEvent event) {

    	if(event.getEntityType() == EntityType.PLAYER) {    		
    		Player player = (Player)event.getEntity();
    
    		if(player.hasPermission(m_permInvincible))
    			return;
    		
    		//add to deathbans
    		EntityDamageEvent damageEv = player.getLastDamageCause();
    		// These defaults stay when the player has no last damage cause.
    		String cause = "N/A";
    		String killer = "N/A";
    		if(damageEv != null) {
    			cause = damageEv.getCause().name();
	    		// The killer is the player who struck, or the shooter of a projectile, or else an
	    		// entity type name. A player shot by an arrow is therefore credited, not the
	    		// arrow.
	    		if(damageEv instanceof EntityDamageByEntityEvent) {
	    			EntityDamageByEntityEvent edbeEv = (EntityDamageByEntityEvent) damageEv;
	    			Entity entity = edbeEv.getDamager();
	    			if(entity instanceof Player)
	    				killer = ((Player)entity).getName();
	    			else if(entity instanceof Projectile) {
	    				Projectile proj = (Projectile) entity;
	    				Entity shooter = proj.getShooter();
	    				if(shooter instanceof Player)
	    					killer = ((Player)shooter).getName();
	    				else if(shooter != null)
	    					killer = shooter.getType().getName();
	    				else
	    					killer = proj.getType().getName();	
	    			} else
	    				killer = entity.getType().getName();
	    		}
    		}
			
    		// The database row and the cache entry are updated separately. The cache keeps the
    		// lowercased name and the current time.
    		m_DB.addDeath(player.getName(), cause, killer);
    		Death death = m_vDeadPlayers.get(player.getName().toLowerCase());
    		if(death == null) {
    			death = new Death(player.getName().toLowerCase(), System.currentTimeMillis(), 1);
    			m_vDeadPlayers.put(death.m_sName, death);
    		} else {
    			death.m_lDeathTime = System.currentTimeMillis();
    			death.m_iDeathCount++;
    		}

    		// The death is recorded above whether or not a ban applies here.
    		boolean bBan = m_bDoBans || thirdPartyBans(player);

    		if(bBan) {
    			//Kick
    			getServer().getScheduler().scheduleSyncDelayedTask(this, new KickPlayer(player), 20L);
    		}
    	}
    }
    
    /** True when a third-party condition bans this player; they are asked in order until one does. */
    boolean thirdPartyBans(Player player) {
    	for(ThirdParty condition : m_vThirdPartyConditions) {
    		if(condition.doBan(player))
    			return true;
    	}
    	return false;
    }
    
    /**
     * Carries the player into the delayed task. The message is read from the plugin when the task
     * runs, so a config reload in between changes it.
     */
    class KickPlayer implements Runnable {
    	Player player;
    	KickPlayer(Player player) {
    		this.player = player;
    	}
    	
		@Override
		public void run() {
			player.kickPlayer(DeathBans.this.m_sKickMessage);
		}
    	
    }

}
