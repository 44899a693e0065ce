package com.zalranex.deathbans;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bukkit.Server;

/** A server folder for one part, with its config.yml and database, on which the stand-in server runs. */
class PartServer {
    static final String MYSQL = "{host: localhost, port: 3306, database: deathbans_test, username: deathbans, password: deathbans}";

    final File folder;
    final String driver;
    final List<File> plugins = new ArrayList<File>();

    /** The part's build output, then the other modules named, are the plug-ins, enabled in that order. */
    PartServer(File folder, String driver, String... modules) throws SQLException {
        this.folder = folder;
        this.driver = driver;
        for (String module : modules)
            plugins.add(new File("../" + module + "/target/classes"));
        if (driver.equals("mysql"))
            sql("DROP TABLE IF EXISTS deathbans");
    }

    /** Writes plugins/DeathBans/config.yml from these lines and the db section of the driver. */
    PartServer config(String... lines) throws Exception {
        String db = driver.equals("mysql") ? MYSQL.replace("{", "{driver: mysql, mysql: {") + "}"
                : "{driver: " + driver + ", sqlite: {file: '" + new File(folder, "deaths.db") + "'}}";
        return write(String.join("\n", lines) + "\ndb: " + db);
    }

    PartServer write(String yaml) throws Exception {
        File file = new File(folder, "plugins/DeathBans/config.yml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), yaml.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** Starts the server, types the lines at its console, and gives what it printed until it stopped. */
    String run(String... lines) throws Exception {
        return run(new StringReader(String.join("\n", lines)));
    }

    String run(Reader console) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Server server = new Server(folder, new PrintStream(out, true, "UTF-8"));
        server.start(plugins);
        server.console(console);
        return out.toString("UTF-8");
    }

    Connection connect() throws SQLException {
        return driver.equals("mysql") ? DriverManager.getConnection("jdbc:mysql://localhost:3306/deathbans_test", "deathbans", "deathbans")
                : DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "deaths.db"));
    }

    void sql(String sql, Object... params) throws SQLException {
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                statement.setObject(i + 1, params[i]);
            statement.execute();
        }
    }

    void insertDeath(String player, long date) throws SQLException {
        sql("INSERT INTO deathbans (player, cause, `by`, date) VALUES (?, 'FALL', 'N/A', ?)", player, date);
    }

    /** Each row of the deathbans table as "player cause by active". */
    List<String> rows() throws SQLException {
        List<String> rows = new ArrayList<String>();
        try (Connection connection = connect();
                ResultSet rs = connection.createStatement().executeQuery("SELECT player, cause, `by`, active FROM deathbans ORDER BY id")) {
            while (rs.next())
                rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getInt(4));
        }
        return rows;
    }

    /** Waits until no connection of the MySQL user is left open but this test's own. */
    void assertDatabaseClosed() throws Exception {
        for (int i = 0; i < 50; i++) {
            try (Connection connection = connect(); ResultSet rs = connection.createStatement().executeQuery(
                    "SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = 'deathbans' AND ID <> CONNECTION_ID()")) {
                rs.next();
                if (rs.getInt(1) == 0)
                    return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("a database connection is still open");
    }

    /** Kills every connection of the MySQL user but this test's own, as the server does with idle ones. */
    void dropConnections() throws SQLException {
        try (Connection connection = connect(); ResultSet rs = connection.createStatement().executeQuery(
                "SELECT ID FROM information_schema.PROCESSLIST WHERE USER = 'deathbans' AND ID <> CONNECTION_ID()")) {
            while (rs.next())
                connection.createStatement().execute("KILL " + rs.getLong(1));
        }
    }

    static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }
}
