/*
 * Runs module 001 with dobans off, so only a third-party condition can ban: first with the
 * Factions module loaded and a power threshold, then with conditions whose plugin or handler is
 * missing.
 */
package com.zalranex.deathbans;

import static com.zalranex.deathbans.PartServer.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Part 001's third-party ban conditions, with the Factions stand-in. */
class Part001Test {
    @TempDir
    File folder;

    @Test
    void factionsPowerBansWithDobansOff() throws Exception {
        // Power is 10, 6 and 2 at the three deaths: only the last is at or below 2, and only then
        // is a login refused.
        String out = new PartServer(folder, "sqlite", "001_deathbans", "stubs/factions")
                .config("dobans: false", "thirdparty: {Factions: {enabled: true, banatpower: 2}}")
                .run("join bob", "die bob", "join bob", "die bob", "die bob", "join bob");
        assertTrue(out.contains("Adding third party ban condition for plugin 'Factions'."), out);
        // Only the third death kicks, and the login after it is refused, while both earlier joins
        // succeed.
        assertEquals(1, count(out, "bob was kicked: You're Dead :("), out);
        assertEquals(2, count(out, "bob joined the game"), out);
        assertTrue(out.contains("bob could not join: You're Dead :("), out);
    }

    @Test
    void conditionsWithoutPluginOrHandlerLeaveItRunning() throws Exception {
        // No extra module is loaded, so Factions is enabled but absent and Towny has no handler;
        // each only logs, and bob rejoining and the command listing show the plug-in kept running.
        String out = new PartServer(folder, "sqlite", "001_deathbans")
                .config("dobans: false", "thirdparty: {Factions: {enabled: true}, Towny: {enabled: true}}")
                .run("join bob", "die bob", "join bob", "deathbans");
        assertTrue(out.contains("Third party ban condition 'Factions' enabled, but plugin is not loaded!"), out);
        assertTrue(out.contains("Third party ban condition 'Towny' not found."), out);
        assertEquals(2, count(out, "bob joined the game"), out);
        assertTrue(out.contains("Commands:"), out);
    }
}
