package com.zalranex.deathbans;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

/**
 * Stores deaths in a `deathbans` table and treats rows with `active`=1 as current bans. Rows are
 * never deleted; reset and revive only clear `active`.
 */
public class DBDatabase extends Database
{
	PreparedStatement m_sqlAddDeath;
	PreparedStatement m_sqlGetDeaths;
	PreparedStatement m_sqlResetDeaths;
	PreparedStatement m_sqlRemoveDeath;
	
	/**
	 * Constructor.
	 * <br><br>
	 * Connects to a MySQL database.
	 * 
	 * @param database database name
	 */
	public DBDatabase( String hostname, int port, String database, String username, String password )
	{
		super( hostname, port, database, username, password );
		makeConnection( true );
	}
	
	/**
	 * Constructor.
	 * <br><br>
	 * To connect to an SQLite database, specify a driver name of 'sqlite'.
	 * 
	 * @param driverName 		name of the database driver to use. 'mysql' and 'sqlite' currently supported
	 * @param driverClassName 	class name of the database jdbc driver
	 * @param connectString 	connection to the database
	 */
	public DBDatabase( String driverName, String driverClassName, String connectString )
	{
		super( driverName, driverClassName, connectString );
		makeConnection( true );
	}
	
	@Override
	protected void prepareStatements( Connection connection )
			throws SQLException
	{
		// Create the table first so it exists before the statements that refer to it are prepared.
		createTable();
		m_sqlAddDeath = connection.prepareStatement( "INSERT INTO `deathbans` (`player`, `cause`, `by`, `date`) "
													+ "VALUES (?, ?, ?, ?);" );
		// Oldest first: callers put each row into a map keyed by name, so a later death overwrites
		// an earlier one and each player keeps their most recent active death.
		m_sqlGetDeaths = connection.prepareStatement( "SELECT `player`, `date` FROM `deathbans` WHERE `active`=1 "
													+ "ORDER BY `date` ASC;" );
		m_sqlResetDeaths = connection.prepareStatement( "UPDATE `deathbans` SET `active`=0 WHERE `active`=1;" );
		// Matches every row for the player, in any letter case, so all of their past deaths become
		// inactive, not just the latest.
		m_sqlRemoveDeath = connection.prepareStatement( "UPDATE `deathbans` SET `active`=0 WHERE LOWER(`player`)=LOWER(?);" );
	}
	
	synchronized void createTable()
	{
		String query = null;
		if( m_sDriverName.equals( "mysql" ) )
		{
			query = "CREATE TABLE IF NOT EXISTS `deathbans` (" +
						" `id` int(10) NOT NULL AUTO_INCREMENT, " +
						"`player` varchar(64) NOT NULL, " +
						"`cause` varchar(64) NOT NULL, " +
						"`by` varchar(64) NOT NULL, " +
						"`date` bigint(10) NOT NULL, " +
						"`active` int(10) NOT NULL DEFAULT '1', " +
						"PRIMARY KEY (`id`) " +
					");";
		}
		else if( m_sDriverName.equals( "sqlite" ) )
		{
			query = "CREATE TABLE IF NOT EXISTS `deathbans` (" +
						" `id` INTEGER PRIMARY KEY, " +
						"`player` varchar(64) NOT NULL, " +
						"`cause` varchar(64) NOT NULL, " +
						"`by` varchar(64) NOT NULL, " +
						"`date` bigint(10) NOT NULL, " +
						"`active` int(10) NOT NULL DEFAULT '1' " +
					");";
		}
		
		try( Statement statement = getConnection().createStatement() )
		{
			statement.execute( query );
		} catch ( SQLException e )
		{
			e.printStackTrace();
		}
	}
	
	synchronized void addDeath( String player, String cause, String by )
	{
		// Stored as epoch milliseconds; the login check compares it directly with
		// System.currentTimeMillis().
		long lTime = System.currentTimeMillis();
		try
		{
			ensureConnection();
			m_sqlAddDeath.setString( 1, player );
			m_sqlAddDeath.setString( 2, cause );
			m_sqlAddDeath.setString( 3, by );
			m_sqlAddDeath.setLong( 4, lTime );
			m_sqlAddDeath.execute();
		} catch ( SQLException e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Never returns null. If a query or read fails, it returns only the rows read before the
	 * failure, possibly none.
	 */
	synchronized Death[] getDeaths()
	{
		LinkedList<Death> lDeaths = new LinkedList<Death>();
		try
		{
			ensureConnection();
			ResultSet result = m_sqlGetDeaths.executeQuery();
			while( result.next() )
			{
				// Names are lowercased to match the lowercase keys of the in-memory map.
				lDeaths.add( new Death( result.getString( 1 ).toLowerCase(), result.getLong( 2 ) ) );
			}
		} catch ( SQLException e )
		{
			e.printStackTrace();
		}
		
		return lDeaths.toArray( new Death[ lDeaths.size() ] );
	}
	
	/**
	 * Returns false when the database could not be updated.
	 */
	synchronized boolean removeDeath( String player )
	{
		try
		{
			ensureConnection();
			m_sqlRemoveDeath.setString( 1, player );
			m_sqlRemoveDeath.execute();
			return true;
		} catch ( SQLException e )
		{
			e.printStackTrace();
		}
		return false;
	}
	
	synchronized void resetDeaths()
	{
		try
		{
			ensureConnection();
			m_sqlResetDeaths.execute();
		} catch ( SQLException e )
		{
			e.printStackTrace();
		}
	}
}
