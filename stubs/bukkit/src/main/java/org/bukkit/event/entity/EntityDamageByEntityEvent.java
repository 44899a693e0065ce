// Stand-in for the Bukkit server API: only the members that the DeathBans parts call.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, DamageCause cause) {
        super(cause);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
