/*
 * Checks the rules beneath the shared jobs for modules 001, 002 and 004, mostly on SQLite: how
 * cause and killer are stored, timed bans, the invincible permission, an unknown driver, an
 * unreachable database, and dobans off for 001 and 002. Each case writes the given lines plus the
 * driver's db section, runs console lines, and checks output or rows.
 */
package com.zalranex.deathbans;

import static com.zalranex.deathbans.PartServer.count;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The rules that the jobs of parts 001, 002 and 004 rest on, where each part has its own code. */
class RulesTest {
    @TempDir
    File folder;

    PartServer server(String part, String driver, String... config) throws Exception {
        return new PartServer(folder, driver, part + "_deathbans").config(config);
    }

    @ParameterizedTest
    @ValueSource(strings = {"001", "002", "004"})
    void deathRecordsCauseAndKiller(String part) throws Exception {
        PartServer server = server(part, "sqlite");
        server.run("join alice", "join bob", "die bob ENTITY_ATTACK alice", "die bob PROJECTILE ARROW skeleton",
                "die bob PROJECTILE SNOWBALL", "die bob ENTITY_EXPLOSION creeper", "die bob FALL", "die bob");
        // Player killers are stored as typed and entities capitalised; a projectile is credited to
        // its shooter when one is given, else to itself.
        assertEquals(asList("bob ENTITY_ATTACK alice 1", "bob PROJECTILE Skeleton 1", "bob PROJECTILE Snowball 1",
                "bob ENTITY_EXPLOSION Creeper 1", "bob FALL N/A 1", "bob N/A N/A 1"), server.rows());
    }

    @ParameterizedTest
    @ValueSource(strings = {"001", "002", "004"})
    void timedBanShowsTimeLeftAndEnds(String part) throws Exception {
        // With bantime 90, bob's fresh death leaves 1 hour and some minutes, so his message starts
        // with 1 hours, while carl's death at 91 minutes old is past the ban.
        PartServer server = server(part, "sqlite", "bantime: 90");
        server.run("stop");
        server.insertDeath("carl", System.currentTimeMillis() - 91 * 60000L);
        String out = server.run("join bob", "die bob", "join bob", "join carl");
        assertTrue(out.contains("bob could not join: You're Dead :(\nTime until respawn:\n1 hours "), out);
        assertTrue(out.contains("carl joined the game"), out);
    }

    @ParameterizedTest
    @ValueSource(strings = {"001", "002", "004"})
    void invinciblePlayersAreNotBanned(String part) throws Exception {
        PartServer server = server(part, "sqlite");
        // carl gets deathbans.invincible only after dying, yet the rejoin succeeds, so the
        // permission at login overrides a stored death.
        String out = server.run("join bob deathbans.invincible", "join carl", "die bob", "die carl",
                "join carl deathbans.invincible");
        assertFalse(out.contains("bob was kicked"), out);
        assertEquals(2, count(out, "carl joined the game"), out);
        // carl's death came before the permission, so it is stored and stays active, while bob's
        // is never stored.
        assertEquals(asList("carl N/A N/A 1"), server.rows());
    }

    @ParameterizedTest
    @ValueSource(strings = {"001", "002", "004"})
    void unknownDriverLeavesPluginDisabled(String part) throws Exception {
        // The plug-in stays disabled, so the server itself calls deathbans unknown.
        String out = server(part, "oracle").run("deathbans");
        assertTrue(out.contains("Database Driver 'oracle' not recognized."), out);
        assertTrue(out.contains("Unknown command: deathbans"), out);
    }

    @ParameterizedTest
    @ValueSource(strings = {"001", "002", "004"})
    void unreachableDatabaseStillBansDeaths(String part) throws Exception {
        String out = new PartServer(folder, "mysql", part + "_deathbans")
                .write("db: {driver: mysql, mysql: " + PartServer.MYSQL.replace("3306", "1") + "}")
                .run("join bob", "die bob", "join bob", "deathbans revive bob");
        assertTrue(out.contains("bob was kicked: You're Dead :("), out);
        assertTrue(out.contains("bob could not join: You're Dead :("), out);
        // Without a reachable database the death still kicks and blocks the rejoin, while revive
        // reports failure.
        assertTrue(out.contains("The deaths of player 'bob' could not be set to inactive."), out);
    }

    @ParameterizedTest
    @ValueSource(strings = {"001", "002"})
    void dobansOffNeitherKicksNorRefuses(String part) throws Exception {
        PartServer server = server(part, "sqlite", "dobans: false");
        // With dobans false the death is stored active, yet bob is neither kicked nor refused.
        String out = server.run("join bob", "die bob", "join bob");
        assertFalse(out.contains("bob was kicked"), out);
        assertEquals(2, count(out, "bob joined the game"), out);
        assertEquals(asList("bob N/A N/A 1"), server.rows());
    }
}
