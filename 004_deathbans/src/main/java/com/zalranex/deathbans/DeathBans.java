/*
 * Bans players from the server after they die, for a configured number of minutes or, when bantime
 * is zero or less, until they are revived. Deaths are written through DBDatabase and mirrored in
 * an in-memory map keyed by lowercase player name. onDeath adds to both, onPlayerLogin reads only
 * the map, and reloadDatabase rebuilds the map from the active rows. reloadConfig opens a new
 * DBDatabase and then calls reloadDatabase, so the map must exist before the first reloadConfig.
 * The /deathbans command resets, revives and reloads, each behind its own permission.
 */
package com.zalranex.deathbans;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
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
import org.bukkit.plugin.java.JavaPlugin;

public class DeathBans extends JavaPlugin implements Listener
{	
	/**
	 * Latest active death per player, keyed by lowercase name; while it is null, reloadDatabase
	 * does nothing.
	 */
	Map<String, Death> m_vDeadPlayers;
	/** Message to display when the player is kicked */
	String m_sKickMessage;
	/** The length of time a player is banned, in minutes */
	int m_iBanTime;
	/** Our database object */
	DBDatabase m_DB;
	
	/**
	 * Called when we are enabled.
	 */
	@Override
	public void onEnable()
	{
		try
		{
			// Copies default values into the loaded config and writes the file, so keys missing
			// from the file take their defaults before reloadConfig reads them.
			getConfig().options().copyDefaults( true );
			saveConfig();
			
			// Created before reloadConfig, because reloadConfig ends in reloadDatabase, which
			// skips filling when the map is null.
			m_vDeadPlayers = new HashMap<String, Death>();
			
			reloadConfig();
			
			// getDeaths returns active rows oldest first, so for a player who died several times
			// the later put overwrites and the newest death time is kept.
			for( Death death :  m_DB.getDeaths() )
			{
				m_vDeadPlayers.put( death.m_sName, death );
			}
			
			getServer().getPluginManager().registerEvents( this, this );
		} catch( Exception e )
		{
			// Event registration is the last step, so an exception before it leaves no listener
			// running; the plugin is then disabled.
			getPluginLoader().disablePlugin( this );
			getLogger().log( Level.WARNING, "[DeathBans] Failed to start for the following reason:\n"
											+ e.getMessage() + " (" + e.getClass().getName() + ")\n"
											+ "Plugin has been disabled." );
			e.printStackTrace();
		}
	}
	
	/**
	 * Called when our config needs to be (re)loaded.
	 */
	@Override
	public synchronized void reloadConfig()
	{
		super.reloadConfig();
		
		m_sKickMessage = getConfig().getString( "kickmessage", "You're Dead :(" );
		// A bantime of zero or less makes bans last until a revive or reset; positive values are
		// minutes.
		m_iBanTime = getConfig().getInt( "bantime", 0 );
		
		// Database
		if( m_DB != null )
		{
			// The old connection is closed before a new one is opened; if the driver below is not
			// recognized, m_DB stays null.
			m_DB.close();
			m_DB = null;
		}
		
		String driver = getConfig().getString( "db.driver" );
		// Only mysql and sqlite, in any letter case, are accepted; any other value disables the
		// plugin.
		if( driver.equalsIgnoreCase( "mysql" ) )
		{
			String username = getConfig().getString( "db.mysql.username" );
			String password = getConfig().getString( "db.mysql.password" );
			String host = getConfig().getString( "db.mysql.host" );
			int port = getConfig().getInt( "db.mysql.port" );
			String dbname = getConfig().getString( "db.mysql.database" );
			
			m_DB = new DBDatabase( host, port, dbname, username, password );
		}
		else if( driver.equalsIgnoreCase( "sqlite" ) )
		{
			String dbfile = getConfig().getString( "db.sqlite.file" );
			
			// The connect string is the JDBC prefix plus the configured path, e.g. deathbans.db
			// gives jdbc:sqlite:deathbans.db.
			m_DB = new DBDatabase( driver, "org.sqlite.JDBC", "jdbc:sqlite:" + dbfile );
		}
		else
		{
			getLogger().log( Level.SEVERE, "Database Driver '" + driver + "' not recognized.\n"
											+ "Disabling " + this.getDescription().getFullName() );
			this.getServer().getPluginManager().disablePlugin( this );
			return;
		}
		
		reloadDatabase();
	}
	
	/**
	 * Called when we are disabled.
	 */
	@Override
	public void onDisable()
	{
		if( m_vDeadPlayers != null )
		{
			m_vDeadPlayers.clear();
		}
		m_vDeadPlayers = null;
		m_sKickMessage = null;
		
		if( m_DB != null )
		{
			m_DB.close();
		}
		m_DB = null;
	}
	
	/**
	 * Called whenever a player enters a command.
	 * 
	 * @param sender sender with sender data
	 * @param cmd command sent
	 * @param label command label communicated to the sender
	 * @param args arguments for the command
	 * @return whether the command was a match and did something
	 */
	@Override
	public boolean onCommand( CommandSender sender, Command cmd, String label, String args[] )
	{
		// Returns true for every /deathbans form, so the server prints no usage text of its own;
		// other labels return false.
		if( label.equalsIgnoreCase( "deathbans" ) )
		{
			boolean hasPerm = true;
			
			if( args.length > 0 )
			{
				if( args[ 0 ].equalsIgnoreCase( "reset" ) )
				{
					// A reset needs the extra word confirm; without it only a warning is shown and
					// nothing changes.
					if( args.length > 1 && args[ 1 ].equalsIgnoreCase( "confirm" ) )
					{
						if( sender.hasPermission( "deathbans.reset" ) )
						{
							m_DB.resetDeaths();
							
							sender.sendMessage( ChatColor.GREEN + "All deaths have now been set to inactive!" );
							
							// After every row is marked inactive, the map is rebuilt from an empty
							// active set, which lifts all bans at once.
							reloadDatabase();
							
							sender.sendMessage( ChatColor.GREEN + "DeathBans database has been reloaded." );
						}
						else
						{
							hasPerm = false;
						}
					}
					else
					{
						sender.sendMessage( ChatColor.RED + "Are you sure you want to reset all bans?\n"
											+ "All deaths in the database will be set to inactive.\n"
											+ "Use " + ChatColor.ITALIC + "/deathbans reset confirm" + ChatColor.RED + " if you are sure." );
					}
				}
				else if( args[ 0 ].equalsIgnoreCase( "reload" ) )
				{
					boolean validOption = true;
					
					if( args.length > 1 )
					{
						if( args[ 1 ].equalsIgnoreCase( "database" ) || args[ 1 ].equalsIgnoreCase( "db" ) )
						{
							if( sender.hasPermission( "deathbans.reload.database" ) )
							{
								reloadDatabase();
								sender.sendMessage( ChatColor.GREEN + "DeathBans database has been reloaded." );
							}
							else
							{
								hasPerm = false;
							}
						}
						else if( args[ 1 ].equalsIgnoreCase( "config" ) )
						{
							if( sender.hasPermission( "deathbans.reload.config" ) )
							{
								reloadConfig();
								sender.sendMessage( ChatColor.GREEN + "Config has been reloaded." );
								// reloadConfig already ends with reloadDatabase, hence the second
								// message.
								sender.sendMessage( ChatColor.GREEN + "DeathBans database has been reloaded." );
							}
							else
							{
								hasPerm = false;
							}
						}
						else
						{
							validOption = false;
						}
					}
					else
					{
						validOption = false;
					}
					
					// Both a missing option and an unknown one lead to the options list.
					if( validOption == false )
					{
						sender.sendMessage( "Options:\n/deathbans reload database\n/deathbans reload config" );
					}
				}
				else if( args[ 0 ].equalsIgnoreCase( "revive" ) )
				{
					if( sender.hasPermission( "deathbans.revive" ) )
					{
						if( args.length > 1 )
						{
							// The database update matches the name in any letter case and the map
							// key is lowercased to match, so reviving PlayerOne clears a ban
							// stored as playerone.
							if( m_DB.removeDeath( args[ 1 ] ) )
							{
								m_vDeadPlayers.remove( args[ 1 ].toLowerCase() );
								
								sender.sendMessage( ChatColor.GREEN + "All deaths matching player '" + args[ 1 ] + "' have been set to inactive." );
							}
							else
							{
								// removeDeath returns false only when the SQL update threw; the
								// map is then left unchanged, so the player stays banned.
								sender.sendMessage( ChatColor.RED + "The deaths of player '" + args[ 1 ] + "' could not be set to inactive." );
							}
						}
						else
						{
							sender.sendMessage( "Usage: /deathbans revive <player name>" );
						}
						
					}
					else
					{
						hasPerm = false;
					}
				}
				else
				{
					sender.sendMessage( ChatColor.RED + "Unknown command. Use " + ChatColor.ITALIC + "/deathbans" + ChatColor.RED + " for command listing." );
				}
			}
			else
			{
				sender.sendMessage( "Commands:\n" +
									"/deathbans reset\n" +
									"/deathbans reload\n" +
									"/deathbans revive\n" );
			}
			
			// Any permission failure in the branches above is reported here once.
			if( hasPerm == false )
			{
				sender.sendMessage( ChatColor.RED + "You don't have permission to do that :(" );
			}
			
			return true;
		}
		
		return false;
	}
	
	public void reloadDatabase()
	{
		if( m_vDeadPlayers == null )
		{
			return;
		}
		
		// Locks the map during clear and refill so two reloads cannot interleave; if getDeaths
		// hits an SQL error it returns an empty array and the map stays empty.
		synchronized( m_vDeadPlayers )
		{
			m_vDeadPlayers.clear();
			
			for( Death death :  m_DB.getDeaths() )
			{
				m_vDeadPlayers.put( death.m_sName, death );
			}
		}
	}
	
	/**
	 * Called when a player tries to log in.
	 * Calls the kick if they're in the dead players list.
	 * 
	 * @param event PlayerLoginEvent object, containing relevant data
	 */
	@EventHandler
	public void onPlayerLogin( PlayerLoginEvent event )
	{
		// Players with deathbans.invincible are never kicked, even when a death is recorded for
		// them.
		if( event.getPlayer().hasPermission( "deathbans.invincible" ) )
		{
			return;
		}
		
		String name = event.getPlayer().getName();
		Death death;
		
		if( ( death = m_vDeadPlayers.get( name.toLowerCase() ) ) != null )
		{
			String timeString = null;
			boolean kick = false;
			// A non-positive ban time means any recorded death kicks, with no time shown.
			if( m_iBanTime <= 0 )
			{
				kick = true;
			}
			else
			{
				// Example: bantime 90 and a death at time T give T + 90 × 60,000 = T + 5,400,000
				// ms; casting to long before multiplying keeps large ban times from overflowing
				// int.
				long respawnTime = death.m_lDeathTime + ( (long)m_iBanTime * 1000L * 60L );
				if( respawnTime > System.currentTimeMillis() )
				{
					kick = true;
					
					long timeRemaining = respawnTime - System.currentTimeMillis();
					// 5,400,000 ms left gives 0 days, 1 hours, 30 minutes; with under a minute
					// left every part is zero and only the header line is shown.
					int days = (int)( timeRemaining / ( 1000 * 60 * 60 * 24 ) );
					timeRemaining = timeRemaining - (long)days * ( 1000 * 60 * 60 * 24 );
					int hours = (int)( timeRemaining / ( 1000 * 60 * 60 ) );
					timeRemaining = timeRemaining - (long)hours * ( 1000 * 60 * 60 );
					int mins = (int)( timeRemaining / ( 1000 * 60 ) );
					
					timeString = "\nTime until respawn:\n" + 
									( ( days>0 ) ? days+" days " : "" ) +
									( ( hours>0 ) ? hours+" hours " : "" ) +
									( ( mins>0 ) ? mins+" minutes" : "" );
				}
			}
			
			// Once respawnTime has passed, kick stays false and the login goes ahead even though
			// the map entry remains.
			if( kick == true )
			{
				event.setResult( PlayerLoginEvent.Result.KICK_OTHER );
				// timeString is non-null exactly when m_iBanTime is positive and the ban is still
				// running, which is the only case in which it is appended.
				event.setKickMessage( m_sKickMessage + ( ( m_iBanTime > 0 ) ? timeString : "" ) );
			}
		}
	}
	
	/**
	 * Runs when an entity is killed.
	 * If it is a player, add it to the database and kick the player.
	 * 
	 * @param event Event containing relevant data
	 */
	@EventHandler
	public void onDeath( EntityDeathEvent event )
	{
		if( event.getEntityType() == EntityType.PLAYER )
		{
			Player player = (Player)event.getEntity();
			
			if( player.hasPermission( "deathbans.invincible" ) )
			{
				return;
			}
			
			// The last damage cause can be null, in which case cause and killer stay N/A.
			EntityDamageEvent dmgEvent = player.getLastDamageCause();
			
			String cause = "N/A";
			String killer = "N/A";
			
			if( dmgEvent != null )			
			{
				// The cause is stored as the damage cause enum name, such as FALL.
				cause = dmgEvent.getCause().name();
				
				if( dmgEvent instanceof EntityDamageByEntityEvent )
				{
					Entity damager = ( (EntityDamageByEntityEvent)dmgEvent ).getDamager();
					if( damager instanceof Player )
					{
						// A player killer, or a player who shot the projectile, is recorded by name.
						// Any other killer is recorded by entity type name, and for a projectile the
						// shooter is preferred over the projectile itself.
						killer = ( (Player)damager ).getName();
					}
					else if( damager instanceof Projectile )
					{
						Projectile projectile = (Projectile)damager;
						if( projectile.getShooter() instanceof Player )
						{
							killer = ( (Player)projectile.getShooter() ).getName();
						}
						else if( projectile.getShooter() != null )
						{
							killer = projectile.getShooter().getType().getName();
						}
						else
						{
							killer = projectile.getType().getName();
						}
					}
					else
					{
						killer = damager.getType().getName();
					}
				}
			}
			
			// The database row and the map entry each read the clock separately, so their times
			// can differ by a few milliseconds.
			m_DB.addDeath( player.getName(), cause, killer );
			
			Death death = new Death( player.getName().toLowerCase(), System.currentTimeMillis() );
			
			// Putting the death in the map bans the player at once, without waiting for a reload.
			m_vDeadPlayers.put( death.m_sName, death );
			
			// After we have processed this death, delay kick one tick.
			getServer().getScheduler().scheduleSyncDelayedTask( this, new KickPlayer( player ), 1L );
		}
	}
	
	/**
	 * Kicks one player with the kick message as it stands when the task runs; unlike a refused
	 * login, no remaining time is added.
	 */
	class KickPlayer implements Runnable
	{
		Player player;
		
		KickPlayer( Player player )
		{
			this.player = player;
		}
		
		public void run()
		{
			player.kickPlayer( m_sKickMessage );
		}
	}
}
