/*
 * Tests module 003 on MySQL only, with config.yml written by hand because this module reads a flat
 * db section without a driver key and uses its own kickmessage. Each test starts from a dropped
 * table.
 */
package com.zalranex.deathbans;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Part 003, on MySQL only. */
class Part003Test {
    @TempDir
    File folder;

    PartServer server;

    @BeforeEach
    void configure() throws Exception {
        server = new PartServer(folder, "mysql", "003_deathbans").write("kickmessage: Gone\ndb: " + PartServer.MYSQL);
    }

    @Test
    void deathKicksAtOnceAndBansAfterRestart() throws Exception {
        String out = server.run("join al", "join bob", "die bob ENTITY_ATTACK al", "join bob");
        int kicked = out.indexOf("bob was kicked: Gone");
        // The kick must print before the refusal of the rejoin.
        assertTrue(kicked >= 0 && kicked < out.indexOf("bob could not join: Gone"), out);
        assertEquals(asList("bob ENTITY_ATTACK al 1"), server.rows());
        // A new run restarts the server, and BOB is still refused, so the ban outlives the restart
        // and is matched regardless of case.
        assertTrue(server.run("join BOB").contains("BOB could not join: Gone"));
    }

    @Test
    void deathIsStoredAfterTheDatabaseDropsTheIdleConnection() throws Exception {
        // Once the server is up, its connection is dropped, and the console waits past the 60 s
        // keep-alive ping before bob dies.
        String out = server.run(new StringReader("join bob\ndie bob") {
            // The drop and the wait happen once, on the first read, which comes after the server
            // has started and opened its connection.
            boolean dropped;

            @Override
            public int read(char[] buffer, int offset, int length) throws IOException {
                try {
                    if (!dropped) {
                        dropped = true;
                        server.dropConnections();
                        Thread.sleep(65000);
                    }
                } catch (Exception e) {
                    // read may throw only IOException, so SQLException and InterruptedException
                    // are wrapped.
                    throw new IOException(e);
                }
                return super.read(buffer, offset, length);
            }
        });
        assertTrue(out.contains("bob was kicked: Gone"), out);
        // No cause or killer was given, so the row holds N/A N/A, and it proves the write reached
        // the database after the drop.
        assertEquals(asList("bob N/A N/A 1"), server.rows());
    }

    @Test
    void invincibleDeathIsNotStored() throws Exception {
        String out = server.run("join al deathbans.invincible", "die al");
        assertFalse(out.contains("was kicked"), out);
        assertEquals(Collections.emptyList(), server.rows());
    }

    @Test
    void unreachableDatabaseLeavesPluginDisabled() throws Exception {
        // Port 1 makes connecting fail, and write replaces the whole config, kickmessage included.
        String out = server.write("db: " + PartServer.MYSQL.replace("3306", "1")).run("join bob", "die bob");
        assertTrue(out.contains("[DeathBans] Failed to start"), out);
        assertFalse(out.contains("was kicked"), out);
    }

    @Test
    void stopClosesDatabase() throws Exception {
        server.run("join bob");
        server.assertDatabaseClosed();
    }
}
