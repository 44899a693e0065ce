// Stand-in for the Factions plug-in: only what DeathBans part 001 calls, and the power it keeps.
package com.massivecraft.factions;

/** A player's power: it starts at 10, and each death lowers it by 4, not below -10. */
public class FPlayer {
    private int power = 10;

    public int getPower() {
        return power;
    }

    void loseDeathPower() {
        power = Math.max(-10, power - 4);
    }
}
