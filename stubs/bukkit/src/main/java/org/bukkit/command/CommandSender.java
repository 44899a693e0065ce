// Stand-in for the Bukkit server API: only the members that the DeathBans parts call.
package org.bukkit.command;

import org.bukkit.permissions.Permission;

public interface CommandSender {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String name);

    default boolean hasPermission(Permission permission) {
        return hasPermission(permission.getName());
    }
}
