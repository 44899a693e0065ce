// Stand-in for the Bukkit server API: only the members that the DeathBans parts call.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;

public interface Player extends Entity, CommandSender {
    void kickPlayer(String message);

    EntityDamageEvent getLastDamageCause();
}
