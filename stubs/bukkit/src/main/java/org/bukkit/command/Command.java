// Stand-in for the Bukkit server API: only the members that the DeathBans parts call.
package org.bukkit.command;

public class Command {
}
