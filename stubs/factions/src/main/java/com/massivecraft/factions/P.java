// Stand-in for the Factions plug-in: only what DeathBans part 001 calls, and the power it keeps.
package com.massivecraft.factions;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in: each death of a player lowers that player's power. */
public class P extends JavaPlugin implements Listener {
    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onDeath(EntityDeathEvent event) {
        if (event.getEntity() instanceof Player)
            FPlayers.i.get((Player) event.getEntity()).loseDeathPower();
    }
}
