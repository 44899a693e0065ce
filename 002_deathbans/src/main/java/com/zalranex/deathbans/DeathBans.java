/*
 * Bans players for a while after they die, as a Bukkit plugin that also listens to its own events.
 * Deaths are written to the database and mirrored in m_vDeadPlayers, a map keyed by lower-cased
 * name that the login handler checks. A dead player is refused at login until the configured
 * minutes have passed since the latest death, or indefinitely when the ban time is zero or less.
 * Loading the config builds a new DBDatabase and reloads the map from it. The deathbans command
 * resets, revives or reloads, and it changes the database before the map to keep the two in step.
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

public class DeathBans extends JavaPlugin implements Listener {
    /**
     * Keyed by lower-cased player name; each reload replaces the whole map rather than editing it.
     */
    Map<String, Death> m_vDeadPlayers;
    String m_sKickMessage;
    /**
     * In minutes; zero or less makes a death ban last until the player is revived or all deaths
     * are reset.
     */
    int m_iBanTime;
    /**
     * When false, deaths are still recorded but nobody is kicked or refused at login.
     */
    boolean m_bDoBans;

    DBDatabase m_DB;

    //
    // Bukkit plugin interface
    //

    @Override
    public void onEnable() {
        try {
            // Merges the bundled default config into the loaded one and saves it, so the file on
            // disk holds every default key.
            getConfig().options().copyDefaults(true);
            saveConfig();
            // Must be non-null before reloadConfig runs, because its reloadDatabase call returns
            // early on a null map.
            m_vDeadPlayers = new HashMap<String, Death>();
            reloadConfig();

            // Loads the deaths again from the database that reloadConfig has just opened.
            m_vDeadPlayers = m_DB.getDeaths();

            getServer().getPluginManager().registerEvents(this, this);
        } catch (Exception e) {
            // Any failure during startup disables the plugin rather than leaving it half
            // initialised.
            getPluginLoader().disablePlugin(this);
            getLogger().log(Level.WARNING, "[DeathBans] Failed to start for the following reason:\n" + e.getMessage() + " (" + e.getClass().getName() + ")\nPlugin has been disabled.");
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void reloadConfig() {
        super.reloadConfig();
        m_sKickMessage = getConfig().getString("kickmessage", "You're Dead :(");
        m_iBanTime = getConfig().getInt("bantime", 0);
        m_bDoBans = getConfig().getBoolean("dobans", true);

        // Close the current DB connection
        if (m_DB != null) {
            // The old connection is closed before a new DBDatabase is built; closing also ends its
            // keep-alive loop.
            m_DB.close();
            m_DB = null;
        }

        String driver = getConfig().getString("db.driver");
        if (driver.equalsIgnoreCase("mysql")) {
            String username = getConfig().getString("db.mysql.username");
            String password = getConfig().getString("db.mysql.password");
            String host = getConfig().getString("db.mysql.host");
            int port = getConfig().getInt("db.mysql.port");
            String database = getConfig().getString("db.mysql.database");
            m_DB = new DBDatabase(host, port, database, username, password);
        }
        else if (driver.equalsIgnoreCase("sqlite")) {
            String file = getConfig().getString("db.sqlite.file");
            // The file path becomes the connect string, so deaths.db gives jdbc:sqlite:deaths.db.
            m_DB = new DBDatabase(driver, "org.sqlite.JDBC", "jdbc:sqlite:" + file);
        }
        else {
            getLogger().log(Level.SEVERE, "Database Driver '" + driver + "' not recognized.\nDisabling " + getDescription().getFullName());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Refreshes the map from the newly opened database.
        reloadDatabase();
    }

    @Override
    public void onDisable() {
        // Drops the in-memory deaths and closes the connection; onEnable builds both again.
        if (m_vDeadPlayers != null)
            m_vDeadPlayers.clear();
        m_vDeadPlayers = null;
        m_sKickMessage = null;

        if (m_DB != null)
            m_DB.close();
        m_DB = null;
    }

    // Process commands
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Returning true for this label, whatever the arguments, keeps Bukkit from printing the
        // command's usage. A permission failure only sets permitted, and it is reported once at
        // the end.
        if (label.equalsIgnoreCase("deathbans")) {
            boolean permitted = true;
            if (args.length > 0) {
                if (args[0].equalsIgnoreCase("reset")) {
                    // Reset needs a second argument, confirm; without it only a warning is shown.
                    if (args.length > 1 && args[1].equalsIgnoreCase("confirm")) {
                        if (sender.hasPermission("deathbans.reset")) {
                            // The database is changed first and the map is then reloaded from it,
                            // so the map stays empty until new deaths occur.
                            m_DB.resetDeaths();
                        	sender.sendMessage(ChatColor.GREEN + "All deaths have now been set to inactive!");
	                        reloadDatabase();
	                        sender.sendMessage(ChatColor.GREEN + "DeathBans database has been reloaded.");
                        }
                        else
                            permitted = false;
                    } else
                        sender.sendMessage(ChatColor.RED + "Are you sure you want to reset all bans?\nAll deaths in the database will be set to inactive.\nUse " +
                                ChatColor.ITALIC + "/deathbans reset confirm" +
                                ChatColor.RED + " if you are sure.");
                } else if (args[0].equalsIgnoreCase("reload")) {
                    boolean validCommand = true;
                    if (args.length > 1) {
                    	// database and db are aliases.
                    	if (args[1].equalsIgnoreCase("database") || args[1].equalsIgnoreCase("db")) {
    	                    if (sender.hasPermission("deathbans.reload.database")) {
    	                        reloadDatabase();
    	                        sender.sendMessage(ChatColor.GREEN + "DeathBans database has been reloaded.");
    	                    } else
    	                        permitted = false;
                    	}
                    	else if (args[1].equalsIgnoreCase("config")) {
    	                    if (sender.hasPermission("deathbans.reload.config")) {
                                // reloadConfig also reopens the database and reloads the deaths,
                                // hence both messages.
                                reloadConfig();
    	                        sender.sendMessage(ChatColor.GREEN + "Config has been reloaded.");
    	                        sender.sendMessage(ChatColor.GREEN + "DeathBans database has been reloaded.");
    	                    } else
    	                        permitted = false;
                    	}
                    	else
            	            validCommand = false;
                    }
        	    	else
        	            validCommand = false;

                    // Covers both a missing and an unknown reload target.
                    if (!validCommand)
	                	sender.sendMessage("Options:\n" +
	                			"/deathbans reload database\n"+
		            			"/deathbans reload config");
                } else if (args[0].equalsIgnoreCase("revive")) {
                    if (sender.hasPermission("deathbans.revive")) {
                    	if (args.length > 1) {

	                        // The map entry is removed only after the update succeeds, under the
	                        // lower-cased key the map uses; the database side also matches the
	                        // name in any letter case.
	                        if (m_DB.removeDeath(args[1])) {
	                            m_vDeadPlayers.remove(args[1].toLowerCase());
	                            sender.sendMessage(ChatColor.GREEN + "All deaths matching player '" + args[1] + "' have been set to inactive.");
	                        } else
	                            sender.sendMessage(ChatColor.RED + "The deaths of player '" + args[1] + "' could not be set to inactive.");
                    	}
                    	else
                    		sender.sendMessage("Usage: /deathbans revive <player name>");
                    } else
                        permitted = false;

                } else {
                    sender.sendMessage(ChatColor.RED + "Unknown command. Use " + ChatColor.ITALIC + "/deathbans" + ChatColor.RED + " for command listing.");
                }
            } else {
                sender.sendMessage("Commands:\n/deathbans reset\n/deathbans reload\n/deathbans revive\n");
            }
            if (!permitted)
                sender.sendMessage(ChatColor.RED + "You don't have permission to do that :(");
            return true;
        }
        return false;
    }

    /* Reloads the deaths from the database. */
    public void reloadDatabase() {
        // Nothing to refresh before onEnable has created the map or after onDisable has cleared
        // it.
        if (m_vDeadPlayers == null)
            return;
        synchronized (m_vDeadPlayers) {
            m_vDeadPlayers.clear();
            // A failed query yields a partial or empty map, which then lets those players log in.
            m_vDeadPlayers = m_DB.getDeaths();
        }
    }

    //
    // Event hooks
    //

    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
        // Players with deathbans.invincible, and everyone when bans are off, skip the check.
        if (event.getPlayer().hasPermission("deathbans.invincible") || !m_bDoBans)
            return;

        String name = event.getPlayer().getName();
        Death death;
        // The login name is lower-cased to match the map keys.
        if((death = m_vDeadPlayers.get(name.toLowerCase())) != null) {
            String sTimeUntilRespawn = null;
            boolean bKicked = false;
            // A ban time of zero or less refuses the player for as long as the death stays active.
            if (m_iBanTime <= 0) {
                bKicked = true;
            }
            else {
                // The ban ends bantime minutes after the latest death: bantime 60 and a death at
                // time t give t + 3,600,000 ms. Once that time has passed, the entry stays in the
                // map but no longer blocks login.
                long banEnd = death.m_lDeathTime + ((long)m_iBanTime * 60000);
                long now = System.currentTimeMillis();
                if (banEnd > now) {
                    bKicked = true;

                    // Remaining whole seconds, truncated, then split into days, hours, minutes and
                    // seconds.
                    long sec = (banEnd-now) / 1000;

                    int days = (int)(sec / (24*60*60));
                    long remain = sec - ((long)days*(24*60*60));
                    int hrs = (int)(remain / (60*60));
                    remain -= (hrs*(60*60));
                    int min = (int)(remain / 60);
                    remain -= (min*60);
                    int seconds = (int)remain;

                    // Example: 90061 seconds give 1 day, 1 hour, 1 minute and 1 second, shown as 1
                    // days 1 hours 1 minutes. A nonzero larger unit also shows the smaller units
                    // down to minutes, and seconds appear only when days, hours and minutes are
                    // all zero.
                    sTimeUntilRespawn = "\nTime until respawn:\n" +
                            (days > 0 ? (days + " days ") : "") +
                            (hrs+days > 0 ? (hrs + " hours ") : "") +
                            (min+hrs+days > 0 ? (min + " minutes ") : "") +
                            (days+hrs+min==0 ? (seconds + " seconds") : "");
                }
            }
            if (bKicked) {
                // Refuses the login with the kick message below.
                event.setResult(PlayerLoginEvent.Result.KICK_OTHER);
                // sTimeUntilRespawn is only set for timed bans, so the suffix is added only when
                // bantime > 0.
                event.setKickMessage(m_sKickMessage + (m_iBanTime > 0 ? sTimeUntilRespawn : ""));
            }
        }
    }

    @EventHandler
    public void onDeath(EntityDeathEvent event) {
        // Only player deaths are recorded.
        if (event.getEntityType() != EntityType.PLAYER)
            return;

        Player player = (Player)event.getEntity();

        if (player.hasPermission("deathbans.invincible"))
                return;

        // Store death
        EntityDamageEvent damage = player.getLastDamageCause();
        String sCause = "N/A";
        String sBy = "N/A";

        // Without a last damage cause, both cause and killer stay N/A.
        if (damage != null) {
            // The damage cause enum constant's name, such as ENTITY_ATTACK.
            sCause = damage.getCause().name();
            if (damage instanceof EntityDamageByEntityEvent) {
                EntityDamageByEntityEvent edbee = (EntityDamageByEntityEvent)damage;
                Entity e = edbee.getDamager();

                // A player killer is recorded by name, any other entity by its type name.
                if (e instanceof Player)
                    sBy = ((Player)e).getName();
                else if (e instanceof Projectile) {
                    Projectile projectile = (Projectile)e;
                    // A projectile is credited to its shooter: a player by name, any other
                    // shooter by entity type.
                    Entity shooter = projectile.getShooter();
                    if (shooter instanceof Player)
                        sBy = ((Player)shooter).getName();
                    else if (shooter != null)
                        sBy = shooter.getType().getName();
                    else
                        sBy = projectile.getType().getName();
                }
                else
                    sBy = e.getType().getName();
            }
        }

        // Written before the map update; database errors are only printed, so the in-memory ban
        // still applies.
        m_DB.addDeath(player.getName(), sCause, sBy);

        // Put player in banned list.
        Death death = m_vDeadPlayers.get(player.getName().toLowerCase());
        if (death == null) {
            death = new Death(player.getName().toLowerCase(), System.currentTimeMillis(), 1);
            m_vDeadPlayers.put(death.m_sName, death);
        }
        else {
            death.m_lDeathTime = System.currentTimeMillis();
            death.m_iDeathCount++;
        }

        // Kick player
        if (m_bDoBans) {
            // Kicks the player 20 server ticks later on the main thread, not inside the death
            // event.
            getServer().getScheduler().scheduleSyncDelayedTask(this, new KickPlayer(player), 20L);
        }
    }

    // Item for delayed player kick.
    class KickPlayer implements Runnable {
        Player player;

        KickPlayer(Player p) {
            player = p;
        }

        @Override
        public void run() {
            // Uses the plain kick message with no remaining-time suffix; the login check adds that
            // suffix when the player tries to rejoin.
            player.kickPlayer(m_sKickMessage);
        }
    }
}
