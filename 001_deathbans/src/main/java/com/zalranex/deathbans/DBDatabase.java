/*
 * Stores player deaths in one `deathbans` table over JDBC and reads them back as totals per
 * player. The constructors pass the connection settings to the base class and connect. The
 * overridden prepareStatements creates the table if needed and compiles the four statements that
 * the other methods reuse. Each data method is synchronized, calls ensureConnection before using a
 * statement, and prints SQL errors instead of throwing them. Rows are never deleted: reset and
 * revive only clear the `active` flag, and only active rows are read back.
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

	PreparedStatement m_sqlAddDeath;
	PreparedStatement m_sqlGetDeaths;
	PreparedStatement m_sqlRemoveDeath;
	PreparedStatement m_sqlResetDeaths;
	
	public DBDatabase(String host, int port, String database, String username, String password) {
		super(host, port, database, username, password);
		makeConnection(true);
	}

	public DBDatabase(String driver, String driverClassName, String jdbcString) {
		super(driver, driverClassName, jdbcString);
		makeConnection(true);
	}
	
	@Override
	protected void prepareStatements(Connection con) throws SQLException {
		// The table must exist before the statements below can be prepared against it.
		createTable();
		
		m_sqlAddDeath = con.prepareStatement("INSERT INTO `deathbans` (`player`, `cause`, `by`, `date`) VALUES (?, ?, ?, ?);");
		m_sqlGetDeaths = con.prepareStatement("SELECT `player`, `date` FROM `deathbans` WHERE `active`=1 ORDER BY `date` ASC;");
		m_sqlResetDeaths = con.prepareStatement("UPDATE `deathbans` SET `active`=0 WHERE `active`=1;");
		m_sqlRemoveDeath = con.prepareStatement("UPDATE `deathbans` SET `active`=0 WHERE LOWER(`player`)=LOWER(?);");
	}
	
	synchronized void createTable() {
		String create = null;
		// The DDL depends on the driver name. MySQL needs AUTO_INCREMENT for ids, while an SQLite
		// INTEGER PRIMARY KEY column gets its ids assigned automatically. In both, `active`
		// defaults to 1, so a new death counts without naming that column.
		if(m_sDriverName.equals("mysql"))
			create = "CREATE TABLE IF NOT EXISTS `deathbans` ( "
					+"`id` int(10) NOT NULL AUTO_INCREMENT, "
					+"`player` varchar(64) NOT NULL, "
					+"`cause` varchar(64) NOT NULL, "
					+"`by` varchar(64) NOT NULL, "
					+"`date` bigint(10) NOT NULL, "
					+"`active` int(10) NOT NULL DEFAULT '1', "
					+"PRIMARY KEY (`id`) "
				+");";
		else if(m_sDriverName.equals("sqlite"))
			create = "CREATE TABLE IF NOT EXISTS `deathbans` ( "
					+"`id` INTEGER PRIMARY KEY, "
					+"`player` varchar(64) NOT NULL, "
					+"`cause` varchar(64) NOT NULL, "
					+"`by` varchar(64) NOT NULL, "
					+"`date` bigint(10) NOT NULL, "
					+"`active` int(10) NOT NULL DEFAULT '1' "
				+");";			
		
		Connection con = getConnection();
		try (Statement statement = con.createStatement()) {
			statement.execute(create);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	synchronized void addDeath(String player, String cause, String by) {
		// Epoch milliseconds; the login check adds the ban length, in milliseconds, to this value.
		long date = System.currentTimeMillis();
		try {
			ensureConnection();
			m_sqlAddDeath.setString(1, player);
			m_sqlAddDeath.setString(2, cause);
			m_sqlAddDeath.setString(3, by);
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
			while(rs.next()) {
				String player = rs.getString(1);
				long time = rs.getLong(2);
				
				// Rows merge under the lowercased name. The first row keeps its spelling, and
				// later rows add to the count and keep the latest time. For rows (Steve, 100) and
				// then (steve, 250), the map holds "steve" -> Death("Steve", 250, 2).
				Death death = deaths.get(player.toLowerCase());
				if(death == null) {
					death = new Death(player, time, 1);
					deaths.put(player.toLowerCase(), death);
				} else {
					death.m_iDeathCount++;
					death.m_lDeathTime = Math.max(death.m_lDeathTime, time);
				}
			}
		} catch (SQLException e) {
			// On an SQL error the rows read so far are still returned, which may be an empty map.
			e.printStackTrace();
		}

		return deaths;
	}
	
	/**
	 * Deactivates every row for this player name, in any letter case, so all of the player's deaths
	 * stop counting. Returns false when the database could not be updated.
	 */
	synchronized boolean removeDeath(String player) {
		try {
			ensureConnection();
			m_sqlRemoveDeath.setString(1, player);
			m_sqlRemoveDeath.execute();
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Deactivates every active death in one update; the rows stay in the table.
	 */
	synchronized void resetDeaths() {
		try {
			ensureConnection();
			m_sqlResetDeaths.execute();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
}
