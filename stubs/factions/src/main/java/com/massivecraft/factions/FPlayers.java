// Stand-in for the Factions plug-in: only what DeathBans part 001 calls, and the power it keeps.
package com.massivecraft.factions;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;

/** The one FPlayer of each player, by name. */
public class FPlayers {
    public static final FPlayers i = new FPlayers();

    private final Map<String, FPlayer> players = new HashMap<String, FPlayer>();

    public synchronized FPlayer get(Player player) {
        FPlayer fplayer = players.get(player.getName());
        if (fplayer == null)
            players.put(player.getName(), fplayer = new FPlayer());
        return fplayer;
    }
}
