/*
 * Stores each player death as a row in a deathbans table and reads back the active rows, over a
 * connection managed by the Database base class. The base class calls prepareStatements after
 * every new connection; it creates the table if needed and prepares the four statements against
 * that connection. Every operation here is synchronized on this object and calls ensureConnection
 * first, so it runs against the current connection and its statements. Rows are never deleted:
 * revive and reset only set active to 0, and getDeaths folds the active rows into one entry per
 * lower-cased player name.
 */
package com.zalranex.deathbans;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class DBDatabase extends Database {
    /**
     * Bound to the connection that was current when prepareStatements last ran; a reconnect closes
     * that connection and replaces all four statements.
     */
    PreparedStatement   m_sqlAddDeath;
    PreparedStatement   m_sqlGetDeaths;
    PreparedStatement   m_sqlResetDeaths;
    PreparedStatement   m_sqlRemoveDeath;

    public DBDatabase(String host, int port, String dbname, String username, String password) {
        super(host, port, dbname, username, password);
        // Opens a fresh connection at once, which also creates the table through
        // prepareStatements.
        makeConnection(true);
    }

    public DBDatabase(String driverName, String driverClass, String connectString) {
        super(driverName, driverClass, connectString);
        makeConnection(true);
    }

    @Override
    protected void prepareStatements(Connection connection) throws SQLException {
        // Create database table if not already present
        createTable();

        m_sqlAddDeath = connection.prepareStatement("INSERT INTO `deathbans` (`player`, `cause`, `by`, `date`) VALUES (?, ?, ?, ?);") ;
        m_sqlGetDeaths = connection.prepareStatement("SELECT `player`, `date` FROM `deathbans` WHERE `active`=1 ORDER BY `date` ASC;");
        m_sqlResetDeaths = connection.prepareStatement("UPDATE `deathbans` SET `active`=0 WHERE `active`=1;");
        // Matches every row stored under that player name, in any letter case, active or not.
        m_sqlRemoveDeath = connection.prepareStatement("UPDATE `deathbans` SET `active`=0 WHERE LOWER(`player`)=LOWER(?);");
    }

    synchronized void createTable() {
        String sql = null;
        // Both definitions give active a default of 1, so every inserted death starts out active;
        // in SQLite an INTEGER PRIMARY KEY column fills itself, while MySQL needs AUTO_INCREMENT.
        if (m_sDriverName.equals("mysql")) {
            sql = "CREATE TABLE IF NOT EXISTS `deathbans` ( `id` int(10) NOT NULL AUTO_INCREMENT, `player` varchar(64) NOT NULL, `cause` varchar(64) NOT NULL, `by` varchar(64) NOT NULL, `date` bigint(10) NOT NULL, `active` int(10) NOT NULL DEFAULT '1', PRIMARY KEY (`id`) );";
        }
        else if (m_sDriverName.equals("sqlite"))
            sql = "CREATE TABLE IF NOT EXISTS `deathbans` ( `id` INTEGER PRIMARY KEY, `player` varchar(64) NOT NULL, `cause` varchar(64) NOT NULL, `by` varchar(64) NOT NULL, `date` bigint(10) NOT NULL, `active` int(10) NOT NULL DEFAULT '1' );";
        try (Statement statement = getConnection().createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    synchronized void addDeath(String name, String cause, String by) {
        // Add death to the database.
        long date = System.currentTimeMillis();
        try {
            ensureConnection();
            m_sqlAddDeath.setString(1, name);
            m_sqlAddDeath.setString(2, cause);
            m_sqlAddDeath.setString(3, by);
            // The date is in epoch milliseconds, the same clock DeathBans compares against the
            // configured ban minutes.
            m_sqlAddDeath.setLong(4, date);
            m_sqlAddDeath.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    synchronized Map<String, Death> getDeaths() {
        Map<String, Death> deaths = new HashMap<String, Death>();
        try {
            ensureConnection();
            ResultSet rs = m_sqlGetDeaths.executeQuery();
            while (rs.next()) {
                String name = rs.getString(1);
                long ltime = rs.getLong(2);
                // Rows are grouped by lower-cased name. Active rows for Steve at 1000 and steve at
                // 3000 give one entry under steve, named Steve, with count 2 and time 3000: the
                // first row's spelling is kept and the latest time wins.
                Death d = deaths.get(name.toLowerCase());
                if (d == null) {
                    d = new Death(name, ltime, 1);
                    deaths.put(name.toLowerCase(), d);
                }
                else {
                    d.m_iDeathCount++;
                    d.m_lDeathTime = Math.max(d.m_lDeathTime, ltime);
                }
            }
        } catch (SQLException e) {
            // After a failure the map holds whatever rows were read before it, possibly none.
            e.printStackTrace();
        }
        return deaths;
    }

    /** Returns false when the database could not be updated. */
    synchronized boolean removeDeath(String name) {
        try {
            ensureConnection();
            m_sqlRemoveDeath.setString(1, name);
            m_sqlRemoveDeath.execute();
            // True means the update ran, even if no row matched the name.
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    synchronized void resetDeaths() {
        try {
            ensureConnection();
            // Deactivates every active row; callers reload their in-memory copy afterwards.
            m_sqlResetDeaths.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
