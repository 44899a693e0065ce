// Stand-in for the Bukkit server API: only the members that the DeathBans parts call.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerLoginEvent {
    public enum Result {
        /**
         * Bukkit also has KICK_FULL, KICK_BANNED and KICK_WHITELIST.
         */
        ALLOWED, KICK_OTHER
    }

    private final Player player;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public PlayerLoginEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    public void setKickMessage(String kickMessage) {
        this.kickMessage = kickMessage;
    }
}
