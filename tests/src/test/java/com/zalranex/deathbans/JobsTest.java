/*
 * Runs each scenario against the 001, 002 and 004 modules on both SQLite and MySQL, which gives
 * six cases per test. Each test writes a config holding only the db section, feeds console lines
 * through run, and checks the printed text and the deathbans rows read over JDBC. run returns once
 * the server has stopped, so a second run starts a new server over the same folder and database,
 * which tests what survives a restart.
 */
package com.zalranex.deathbans;

import static com.zalranex.deathbans.PartServer.count;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

/** The jobs that parts 001, 002 and 004 share, each on SQLite and on MySQL. */
class JobsTest {
    /**
     * Each case gets a new empty folder, so config.yml and the SQLite file never carry over, while
     * the MySQL table is dropped each time a PartServer is built.
     */
    @TempDir
    File folder;

    /**
     * Module first: 3 modules by 2 drivers gives 6 pairs.
     */
    static List<Arguments> partsAndDrivers() {
        List<Arguments> cases = new ArrayList<Arguments>();
        for (String part : asList("001", "002", "004"))
            for (String driver : asList("sqlite", "mysql"))
                cases.add(Arguments.of(part, driver));
        return cases;
    }

    PartServer server(String part, String driver) throws Exception {
        return new PartServer(folder, driver, part + "_deathbans").config();
    }

    @ParameterizedTest
    @MethodSource("partsAndDrivers")
    void startWritesDefaultConfigAndCreatesTable(String part, String driver) throws Exception {
        PartServer server = server(part, driver);
        server.run("stop");
        // config.yml held only the db section before this run, so finding the kick message shows
        // the plug-in filled in its defaults.
        String config = new String(Files.readAllBytes(new File(folder, "plugins/DeathBans/config.yml").toPath()), "UTF-8");
        assertTrue(config.contains("kickmessage: You're Dead :("), config);
        // An empty list shows the table was created, since querying a missing table would throw,
        // and that starting alone records nothing.
        assertEquals(Collections.emptyList(), server.rows());
    }

    @ParameterizedTest
    @MethodSource("partsAndDrivers")
    void deathIsStoredAndKicks(String part, String driver) throws Exception {
        PartServer server = server(part, driver);
        String out = server.run("join alice", "join bob", "die bob ENTITY_ATTACK alice");
        assertTrue(out.contains("bob was kicked: You're Dead :("), out);
        assertEquals(asList("bob ENTITY_ATTACK alice 1"), server.rows());
    }

    @ParameterizedTest
    @MethodSource("partsAndDrivers")
    void loginIsRefusedForStoredDeath(String part, String driver) throws Exception {
        PartServer server = server(part, driver);
        server.run("stop");
        // The row is stored as Bob but the join is as bob, so names match regardless of case; carl
        // has no row and gets in.
        server.insertDeath("Bob", System.currentTimeMillis());
        String out = server.run("join bob", "join carl");
        assertTrue(out.contains("bob could not join: You're Dead :("), out);
        assertTrue(out.contains("carl joined the game"), out);
    }

    @ParameterizedTest
    @MethodSource("partsAndDrivers")
    void listsCommands(String part, String driver) throws Exception {
        String out = server(part, driver).run("deathbans", "deathbans fly");
        assertTrue(out.contains("Commands:\n/deathbans reset\n/deathbans reload\n/deathbans revive\n"), out);
        assertTrue(out.contains("Unknown command. Use /deathbans for command listing."), out);
    }

    @ParameterizedTest
    @MethodSource("partsAndDrivers")
    void resetNeedsConfirmAndPermission(String part, String driver) throws Exception {
        PartServer server = server(part, driver);
        // carl's confirmed reset is denied and the console's bare reset only asks, so bob stays
        // refused until the confirmed console reset.
        String out = server.run("join bob", "join carl", "die bob", "as carl deathbans reset confirm", "deathbans reset",
                "join bob", "deathbans reset confirm", "join bob");
        assertTrue(out.contains("(to carl) You don't have permission to do that :("), out);
        assertTrue(out.contains("Are you sure you want to reset all bans?"), out);
        assertTrue(out.contains("bob could not join"), out);
        assertTrue(out.lastIndexOf("bob joined the game") > out.indexOf("All deaths have now been set to inactive!"), out);
        // The row survives with active 0, so reset marks deaths inactive rather than deleting
        // them.
        assertEquals(asList("bob N/A N/A 0"), server.rows());
    }

    @ParameterizedTest
    @MethodSource("partsAndDrivers")
    void reloadNeedsOptionAndPermission(String part, String driver) throws Exception {
        PartServer server = server(part, driver);
        String out = server.run("join bob", "join carl", "die bob", "deathbans reload", "deathbans reload all",
                "as carl deathbans reload db", "as carl deathbans reload config", "deathbans reload config",
                "deathbans reload database", "join bob", "die carl");
        // Bare reload and reload all each print the option list, hence 2, and both db and config
        // from carl are denied.
        assertEquals(2, count(out, "Options:\n/deathbans reload database\n/deathbans reload config"), out);
        assertEquals(2, count(out, "(to carl) You don't have permission to do that :("), out);
        assertTrue(out.contains("Config has been reloaded."), out);
        assertEquals(2, count(out, "DeathBans database has been reloaded."), out);
        assertTrue(out.contains("bob could not join: You're Dead :("), out);
        // bob stays refused and carl's later death is still stored, so the ban and the database
        // both work after the reloads.
        assertEquals(asList("bob N/A N/A 1", "carl N/A N/A 1"), server.rows());
    }

    @ParameterizedTest
    @MethodSource("partsAndDrivers")
    void reviveNeedsNameAndPermission(String part, String driver) throws Exception {
        PartServer server = server(part, driver);
        // mod joins holding deathbans.revive, and reviving Bob must clear bob's row despite the
        // different case.
        String out = server.run("join bob", "join carl", "join mod deathbans.revive", "die bob", "deathbans revive",
                "as carl deathbans revive bob", "as mod deathbans revive Bob", "join bob");
        assertTrue(out.contains("Usage: /deathbans revive <player name>"), out);
        assertTrue(out.contains("(to carl) You don't have permission to do that :("), out);
        assertTrue(out.lastIndexOf("bob joined the game") > out.indexOf("(to mod) All deaths matching player 'Bob' have been set to inactive."), out);
        assertEquals(asList("bob N/A N/A 0"), server.rows());
    }

    @ParameterizedTest
    @ValueSource(strings = {"001", "002", "004"})
    void stopClosesDatabase(String part) throws Exception {
        PartServer server = server(part, "mysql");
        server.run("join bob");
        // run has returned, so the server has stopped; assertDatabaseClosed polls 50 times at 100
        // ms until no other connection of that user remains.
        server.assertDatabaseClosed();
    }
}
