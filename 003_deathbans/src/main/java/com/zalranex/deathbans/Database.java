/*
 * Holds one MySQL JDBC connection built from host, port, database name and credentials, and
 * reconnects when it is found closed or a keep-alive query fails. Each constructor starts a
 * background thread running run, which pings the server every minute until close sets the closed
 * flag. Subclasses prepare their statements in prepareStatements, which makeConnection calls after
 * each new connection, so their statements are rebuilt with each connection.
 */
package com.zalranex.deathbans;

import com.mysql.jdbc.CommunicationsException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract class Database implements Runnable
{
	/**
	 * Static, so once the driver class loads, no instance loads it again; after a failure, each
	 * connect attempt retries.
	 */
	private static boolean g_bDriverLoaded = false;

	private String m_sHost;
	private int m_iPort;
	private String m_sDbName;
	private String m_sUsername;
	private String m_sPassword;

	private Connection m_dbConnection;
	
	protected boolean m_bClosed = false;

	private PreparedStatement m_sqlKeepAlive;

	public Database(String host, int port, String dbName, String username, String password) {
		m_sDbName = dbName;
		m_sHost = host;
		m_iPort = port;
		m_sUsername = username;
		m_sPassword = password;
		
		new Thread(this).start();
	}

	/**
	 * Reads five lines in order: host, port, username, password, database name; a non-numeric port
	 * line throws NumberFormatException.
	 */
	public Database(String configFile) throws NumberFormatException, IOException {
		File file = new File(configFile);
		try(BufferedReader br = new BufferedReader(new FileReader(file)))
		{
			m_sHost = br.readLine();
			m_iPort = Integer.parseInt(br.readLine());
			m_sUsername = br.readLine();
			m_sPassword = br.readLine();
			m_sDbName = br.readLine();
		}
		
		new Thread(this).start();
	}

	/**
	 * Must be provided to prepare the statements used on a new connection
	 */
	protected abstract void prepareStatements(Connection con) throws SQLException;

	protected void makeConnection(boolean force) {
		if(m_bClosed)
			return;
		if(!g_bDriverLoaded)
		{
			try {
				Class.forName("com.mysql.jdbc.Driver");
				g_bDriverLoaded = true;
			} catch (ClassNotFoundException e) {
				System.out.println("### ERROR: JDBC Connector for MYSQL Not Found!! ###");
			}
		}
		try {
			// Without force, an open connection is kept, so only forced calls or a missing or
			// closed connection lead to a reconnect.
			if(!force && m_dbConnection != null && !m_dbConnection.isClosed())
				return;

			// The connection being replaced is closed, and its statements with it.
			if(m_dbConnection != null)
			{
				try {
					m_dbConnection.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			// Open Connection to Database
			m_dbConnection = DriverManager.getConnection("jdbc:mysql://" + m_sHost + ":" + m_iPort + "/" + m_sDbName, m_sUsername, m_sPassword);
			prepareStatements(m_dbConnection);
			m_sqlKeepAlive = m_dbConnection.prepareStatement("SELECT 1;");
		} catch (SQLException e) {
			e.printStackTrace();
			System.out.println("Error establishing connection to database.");
		}
	}

	protected void ensureConnection() throws SQLException
	{
		if(m_dbConnection.isClosed())
			makeConnection(true);
	}

	protected Connection getConnection() {
		try
		{
			if(m_dbConnection.isClosed())
				makeConnection(true);
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		return m_dbConnection;
	}

	/**
	 * Only a lost-link CommunicationsException is caught: it triggers a reconnect and the
	 * statement is not rerun; other SQL errors reach the caller.
	 */
	protected void execute(PreparedStatement stmt) throws SQLException
	{
		try
		{
			stmt.execute();
		}
		catch(CommunicationsException e)
		{
			makeConnection(true);
		}
	}

	@Override
	public void run() {
		// Runs SELECT 1 every 60 seconds; any SQL error there forces a reconnect. It holds this
		// object's lock, as the statement methods do, so a reconnect never replaces the connection
		// and statements while another thread uses them.
		while(!m_bClosed)
		{
			if(m_sqlKeepAlive != null)
			{
				synchronized(this)
				{
					try {
						m_sqlKeepAlive.execute();
					}
					catch (SQLException e)
					{
						makeConnection(true);
					}
				}
			}
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void close()
	{
		// Setting the flag first stops run after its current sleep and turns later makeConnection
		// calls into no-ops.
		m_bClosed = true;
		if(m_dbConnection != null)
		{
			try {
				m_dbConnection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
