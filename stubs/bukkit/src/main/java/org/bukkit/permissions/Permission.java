// Stand-in for the Bukkit server API: only the members that the DeathBans parts call.
package org.bukkit.permissions;

public class Permission {
    private final String name;

    public Permission(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
