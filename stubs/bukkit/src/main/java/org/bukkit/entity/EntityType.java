// Stand-in for the Bukkit server API: only the members that the DeathBans parts call.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ZOMBIE, SKELETON, CREEPER, SPIDER, WOLF, ARROW, SNOWBALL, FIREBALL;

    /** The type's name as a word, for example "Skeleton". */
    public String getName() {
        return name().charAt(0) + name().substring(1).toLowerCase();
    }
}
