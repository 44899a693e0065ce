/*
 * Owns one JDBC connection for a subclass, opened either for MySQL from host, port, database and
 * credentials, or for any driver class from a connect string. After each new connection it calls
 * the subclass's prepareStatements and prepares a SELECT 1 ping, so the statements belong to the
 * live connection. As a Runnable it serves as a keep-alive thread, started by the MySQL
 * constructors, which pings once a minute and reconnects when the ping fails. It does this under
 * the same object lock that the subclass's synchronized methods use. close sets a flag that stops
 * both reconnects and the ping loop.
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

public abstract class Database implements Runnable {
    private String m_sHost;
    private int m_iPort;
    private String m_sDbName;
    private String m_sUsername;
    private String m_sPassword;

    /**
     * Static, so once any instance has loaded a driver class, later instances skip loading.
     */
    private static boolean g_bDriverLoaded = false;
    private Connection m_dbConnection;
    protected boolean m_bClosed = false;
    private PreparedStatement m_sqlKeepAlive;

    /**
     * True only for the connect-string constructor; makeConnection uses it to choose between the
     * MySQL URL and m_sConnectString.
     */
    private final boolean m_bCustomDriver;
    protected final String m_sDriverName;
    // Only for custom drivers
    private String m_sDriverClass = null;
    private String m_sConnectString = null;

    abstract protected void prepareStatements(Connection connection) throws SQLException;

    public Database(String driverName, String driverClass, String connectString) {
        m_sDriverName = driverName;
        m_bCustomDriver = true;
        m_sDriverClass = driverClass;
        m_sConnectString = connectString;
    }

    public Database(String host, int port, String dbname, String username, String password) {
        m_sDriverName = "mysql";
        m_bCustomDriver = false;

        m_sDbName = dbname;
        m_sHost = host;
        m_iPort = port;
        m_sUsername = username;
        m_sPassword = password;

        // The loop only sleeps until a first connection has prepared m_sqlKeepAlive.
        new Thread(this).start();
    }

    /**
     * Reads five lines in this order: host, port, username, password, database name. A non-numeric
     * port line throws NumberFormatException. No connection is opened here.
     */
    public Database(String path) throws NumberFormatException, IOException {
        m_sDriverName = "mysql";
        m_bCustomDriver = false;

        File loc = new File(path);
        try (BufferedReader r = new BufferedReader(new FileReader(loc))) {
            m_sHost = r.readLine();
            m_iPort = Integer.parseInt(r.readLine());
            m_sUsername = r.readLine();
            m_sPassword = r.readLine();
            m_sDbName = r.readLine();
        }
        new Thread(this).start();
    }

    protected void makeConnection(boolean force) {
        if (m_bClosed)
            return;

        // Loading the driver class once lets DriverManager find it for the getConnection call
        // below.
        if (!g_bDriverLoaded) {
            try {
                if (!m_bCustomDriver)
                    Class.forName("com.mysql.jdbc.Driver");
                else
                    Class.forName(m_sDriverClass);
                g_bDriverLoaded = true;
            } catch(ClassNotFoundException e) {
                System.out.println("### ERROR: JDBC Connector for MYSQL Not Found!! ###");
            }
        }

        try {
            // An unforced call keeps an open connection; every call shown here passes true.
            if (!force && m_dbConnection != null)
                if (!m_dbConnection.isClosed())
                    return;
            // The connection being replaced is closed, and its statements with it.
            if (m_dbConnection != null)
                try {
                    m_dbConnection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            m_dbConnection = (!m_bCustomDriver ?
                    DriverManager.getConnection("jdbc:mysql://" + m_sHost + ":" + m_iPort + "/" + m_sDbName, m_sUsername, m_sPassword)
                    : DriverManager.getConnection(m_sConnectString));

            // Prepare all the statements that may be needed
            prepareStatements(m_dbConnection);
            // Keep-alive ping
            m_sqlKeepAlive = m_dbConnection.prepareStatement("SELECT 1;");
        } catch(SQLException e) {
            // On failure the field keeps what it held before: null before the first success,
            // otherwise the old connection.
            e.printStackTrace();
            System.out.println("Error establishing connection to database.");
        }
    }

    /**
     * Reconnects only when there is no connection yet or the driver reports it closed, and throws
     * an SQLException when there still is none. Other broken connections surface as SQLExceptions
     * to the caller.
     */
    protected void ensureConnection() throws SQLException {
        if (m_dbConnection == null || m_dbConnection.isClosed())
            makeConnection(true);
        if (m_dbConnection == null)
            throw new SQLException("Error establishing connection to database.");
    }

    protected Connection getConnection() {
        try {
            // Expects a connection object to exist already; it reconnects only when the driver
            // reports that connection closed.
            if (m_dbConnection.isClosed())
                makeConnection(true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return m_dbConnection;
    }

    protected void execute(PreparedStatement stmt) throws SQLException {
        try {
            // A communications failure triggers a reconnect and is not rethrown; other
            // SQLExceptions reach the caller.
            stmt.execute();
        } catch (CommunicationsException e) {
            makeConnection(true);
        }
    }


    @Override
    public void run() {
        // Exits at the first check after close, which can come up to one full sleep later.
        while (!m_bClosed) {
            if (m_sqlKeepAlive != null) {
                // Holds this object's lock, as the statement methods do, so a reconnect never
                // replaces the connection and statements while another thread uses them.
                synchronized (this) {
                    try {
                        // A failed ping is taken as a dead connection and forces a new one, which
                        // also re-prepares every statement.
                        m_sqlKeepAlive.execute();
                    } catch (SQLException e) {
                        makeConnection(true);
                    }
                }
            }
            try {
                // Ping interval of 60 seconds.
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    // Close connection
    public void close() {
        // Set first so that any later makeConnection call, including one from the keep-alive loop,
        // returns without reconnecting.
        m_bClosed = true;
        if (m_dbConnection != null)
            try {
                m_dbConnection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
    }
}
