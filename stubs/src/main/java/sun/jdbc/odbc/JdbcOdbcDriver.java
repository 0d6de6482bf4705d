/*
 * Stand-in for the JDBC-ODBC bridge and the archive's ODBC data source, which
 * this machine lacks. It takes jdbc:odbc:<driver>;GUID=<guid>[;PSTDIR=<dir>]...
 * and opens the archive as the SQLite file <guid>.db in the PSTDIR folder, or
 * else in the folder named by the system property odbc.dir (default: the
 * working directory), handing on to sqlite-jdbc's driver.
 */
package sun.jdbc.odbc;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class JdbcOdbcDriver implements Driver {

    private static final String PREFIX = "jdbc:odbc:";

    static {
        try {
            DriverManager.registerDriver(new JdbcOdbcDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String guid = null;
        String dir = System.getProperty("odbc.dir", ".");
        String[] parts = url.substring(PREFIX.length()).split(";");
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            String key = parts[i].substring(0, eq + 1);
            if (key.equalsIgnoreCase("GUID=")) {
                guid = parts[i].substring(eq + 1);
            } else if (key.equalsIgnoreCase("PSTDIR=")) {
                dir = parts[i].substring(eq + 1);
            }
        }
        File archive = new File(dir, guid + ".db");
        if (guid == null || !archive.isFile()) {
            throw new SQLException("No archive found at " + archive);
        }
        return new org.sqlite.JDBC().connect("jdbc:sqlite:" + archive.getPath(), info);
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
