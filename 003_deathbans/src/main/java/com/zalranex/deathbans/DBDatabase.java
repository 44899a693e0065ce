/*
 * Records player deaths in a MySQL `deathbans` table and reads back the names whose rows are still
 * active. The base class calls prepareStatements on each new connection, so both statement fields
 * are replaced on every reconnect. addDeath and getDeaths are synchronized on this object, as the
 * keep-alive thread's reconnect is.
 */
package com.zalranex.deathbans;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

public class DBDatabase extends Database
{
	PreparedStatement m_sqlAddDeath;
	PreparedStatement m_sqlGetDeaths;
	
	public DBDatabase(String host, int port, String dbName, String username, String password)
	{
		super(host, port, dbName, username, password);
		// Forced, so the statements exist right away; the base constructor only stores settings
		// and starts the keep-alive thread.
		makeConnection(true);
	}

	@Override
	protected void prepareStatements(Connection dbConnection) throws SQLException
	{
		m_sqlAddDeath = dbConnection.prepareStatement("INSERT INTO `deathbans` (`player`, `cause`, `by`, `date`) VALUES (?, ?, ?, ?);");
		m_sqlGetDeaths = dbConnection.prepareStatement("SELECT `player` FROM `deathbans` WHERE `active`=1;");
	}
	
	void createTable()
	{
		// IF NOT EXISTS lets this run on every start without touching an existing table; active
		// defaults to 1, so each inserted death is returned by getDeaths.
		String sql = "CREATE TABLE IF NOT EXISTS `deathbans` ( "+
				"`id` int(10) NOT NULL AUTO_INCREMENT, "+
				"`player` varchar(64) NOT NULL, "+
				"`cause` varchar(64) NOT NULL, "+
				"`by` varchar(64) NOT NULL, "+
				"`date` bigint(10) NOT NULL, "+
				"`active` int(10) NOT NULL DEFAULT '1', "+
				"PRIMARY KEY (`id`) "+
			") ENGINE=MyISAM DEFAULT CHARSET=latin1;";
		try(Statement stmt = getConnection().createStatement())
		{
			stmt.execute(sql);
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
	}
	
	synchronized void addDeath(String player, String cause, String by)
	{
		// Milliseconds since the epoch, stored in the bigint date column.
		long date = System.currentTimeMillis();
		try
		{
			ensureConnection();
			m_sqlAddDeath.setString(1, player);
			m_sqlAddDeath.setString(2, cause);
			m_sqlAddDeath.setString(3, by);
			m_sqlAddDeath.setLong(4, date);
			m_sqlAddDeath.execute();
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
	}
	
	synchronized String[] getDeaths()
	{
		LinkedList<String> players = new LinkedList<String>();
		
		try
		{
			ensureConnection();
			ResultSet rs = m_sqlGetDeaths.executeQuery();
			while(rs.next())
				players.add(rs.getString(1).toLowerCase());
		} catch (SQLException e)
		{
			e.printStackTrace();
		}
		
		// Names are lowercased to match the login check; after an SQL error, the rows read so far
		// are returned, possibly none.
		return players.toArray(new String[players.size()]);
	}
}
