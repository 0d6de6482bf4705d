package com.jalnotor.datasource;

import com.els.util.ServletLogging;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Connection pool to the archives.  Every connection goes through the
 * JDBC-ODBC bridge, and each thread holds at most one of them, keyed by
 * the thread's id.  A connection is reused while its thread asks for the
 * same connect string, and is closed once it has been idle longer than
 * the connection expiration.
 */
public abstract class PSTConnector {

    private static final String BRIDGE = "sun.jdbc.odbc.JdbcOdbcDriver";

    /** The connector in use. */
    private static PSTConnector connector = null;

    /** Thread id to its pooled connection. */
    private final HashMap pool = new HashMap();

    private long connectionExpire = 30 * 60 * 1000;

    /** A connection with its connect string and the time it was last used. */
    private static class Pooled {
        Connection con;
        String connect;
        long used;
    }

    /**
     * Makes an instance of the named class the connector in use.
     *
     * @param className a subclass of PSTConnector
     * @return the connector in use, or null if the class can't be made
     */
    public static PSTConnector getConnector(String className) {
        try {
            connector = (PSTConnector) Class.forName(className).newInstance();
        } catch (Exception e) {
            ServletLogging.log("Connector " + className + " not loaded", e);
        }
        return connector;
    }

    public static PSTConnector getConnector() {
        return connector;
    }

    /** Columns come through the ODBC bridge as binary streams. */
    public static boolean isODBC() {
        return connector != null;
    }

    public void setConnectionExpire(long msec) {
        connectionExpire = msec;
    }

    public Connection getConnection(Thread t, String odbcDriver, String pstDir,
                                    String archiveGUID, String server) {
        String connect = odbcDriver + ";GUID=" + archiveGUID;

        if (pstDir != null) {
            connect += ";PSTDIR=" + pstDir;
        }
        if (server != null) {
            connect += ";SERVER=" + server;
        }
        return getConnection(t, connect);
    }

    /**
     * Gets the thread's pooled connection for the ODBC connect string,
     * opening a new one if the thread has none for that string.
     *
     * @return the connection, or null if it can't be opened
     */
    public Connection getConnection(Thread t, String connect) {
        Long id = new Long(t.getId());
        Pooled p;

        synchronized (pool) {
            p = (Pooled) pool.get(id);
            if (p != null && p.connect.equals(connect)) {
                p.used = System.currentTimeMillis();
                return p.con;
            }
        }
        cleanCache(t.getId());

        try {
            Class.forName(BRIDGE);
            p = new Pooled();
            p.con = DriverManager.getConnection("jdbc:odbc:" + connect);
            p.connect = connect;
            p.used = System.currentTimeMillis();
        } catch (Exception e) {
            ServletLogging.log("Connection failed for " + connect, e);
            return null;
        }
        synchronized (pool) {
            pool.put(id, p);
        }
        ServletLogging.log("Opened connection " + id + " for " + connect);
        return p.con;
    }

    /** Closes the result set and its statement. */
    public ResultSet freeResults(ResultSet rs) {
        if (rs != null) {
            try {
                Statement stmt = rs.getStatement();
                rs.close();
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                ServletLogging.log("Results not freed", e);
            }
        }
        return null;
    }

    /** Closes and drops the connection of the thread with that id. */
    public void cleanCache(long id) {
        Pooled p;

        synchronized (pool) {
            p = (Pooled) pool.remove(new Long(id));
        }
        close(p);
    }

    /** Closes and drops all connections. */
    public void cleanCache() {
        cleanUsedBefore(Long.MAX_VALUE);
    }

    /** Closes and drops the connections idle past the expiration. */
    public void cleanExpired() {
        cleanUsedBefore(System.currentTimeMillis() - connectionExpire);
    }

    private void cleanUsedBefore(long time) {
        synchronized (pool) {
            Iterator it = pool.values().iterator();

            while (it.hasNext()) {
                Pooled p = (Pooled) it.next();

                if (p.used < time) {
                    it.remove();
                    close(p);
                }
            }
        }
    }

    private static void close(Pooled p) {
        if (p != null) {
            try {
                p.con.close();
            } catch (SQLException e) {
                ServletLogging.log("Connection not closed", e);
            }
        }
    }
}
