package com.jalnotor.rt.ace.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Types;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/** Runs src/main/webapp in an embedded Jetty on loopback. */
class TestServer {

    /** Starts the web app with these extra context-params, given as name, value pairs. */
    static Server start(String... params) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext app = new WebAppContext("src/main/webapp", "/");
        for (int i = 0; i < params.length; i += 2) {
            app.setInitParameter(params[i], params[i + 1]);
        }
        server.setHandler(app);
        server.start();
        return server;
    }

    /** Answers the status code, a space and the body. */
    static String get(Server server, String path) throws Exception {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        int code = con.getResponseCode();
        InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; in != null && (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        return code + " " + body.toString("UTF-8");
    }

    /** Makes the archive <guid>.db in dir, with one row of a text, integer, double, timestamp and NULL. */
    static void archive(File dir, String guid) throws Exception {
        Connection con = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, guid + ".db"));
        con.createStatement().execute(
            "create table docs (name text, pages integer, price double, filed timestamp, note text)");
        PreparedStatement ps = con.prepareStatement("insert into docs values (?, ?, ?, ?, ?)");
        ps.setString(1, "M\u00fcller");
        ps.setInt(2, 42);
        ps.setDouble(3, 3.5);
        ps.setString(4, "2024-01-02 03:04:05");
        ps.setNull(5, Types.VARCHAR);
        ps.executeUpdate();
        con.close();
    }
}
