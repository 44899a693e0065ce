// Stand-in for the Bukkit server API: only the members that the DeathBans parts call.
package org.bukkit;

public enum ChatColor {
    GREEN('a'), RED('c'), ITALIC('o');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
