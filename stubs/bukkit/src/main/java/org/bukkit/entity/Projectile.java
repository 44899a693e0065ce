// Stand-in for the Bukkit server API: only the members that the DeathBans parts call.
package org.bukkit.entity;

public interface Projectile extends Entity {
    /** The entity that shot this projectile, or null. */
    Entity getShooter();
}
