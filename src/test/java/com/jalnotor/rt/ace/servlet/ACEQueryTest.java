/*
 * Runs the web app through TestServer against an SQLite archive arch1.db in a temporary folder
 * named by odbc.dir, then checks the status and body text of GET requests to /ACEQuery. The tests
 * cover the XML and HTML layers, Base64 and plain values, the TZ shift, PSTCHARSET, concurrent
 * requests, CONNECT and PSTDIR, error documents, CLEANCACHE and the authentication key. Each test
 * starts its own server with the context params it needs, and stop() shuts it down afterwards.
 */
package com.jalnotor.rt.ace.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.jalnotor.datasource.PSTConnector;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ACEQueryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Server server;

    private File archives;

    /**
     * Goes last in each query string, after the other parameters.
     */
    private static final String SQL = "&SQL=" + enc("select * from docs");

    @Before
    public void makeArchive() throws Exception {
        archives = tmp.newFolder();
        // Creates the docs table with one row of a text, integer, double, timestamp and NULL,
        // which the assertions below read back.
        TestServer.archive(archives, "arch1");
        System.setProperty("odbc.dir", archives.getPath());
    }

    @After
    public void stop() throws Exception {
        // Null when a test failed before it started a server.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Turns the checked encoding exception into an unchecked one, so enc can be used in the static
     * SQL initializer.
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void xmlAnswersRowsInBase64OrPlainText() throws Exception {
        // a table whose text is "M\u00fcller" in ISO-8859-1, read with PSTCHARSET=Latin
        Connection con = DriverManager.getConnection("jdbc:sqlite:" + new File(archives, "arch1.db"));
        // The table is added before the server starts, in the same archive file that the requests
        // open.
        con.createStatement().execute("create table latin as select cast(x'4dfc6c6c6572' as text) as name");
        con.close();
        // The Latin param names ISO-8859-1, and the PSTCHARSET=Latin request below uses it.
        server = TestServer.start("Latin", "ISO-8859-1");
        String base64 = TestServer.get(server, "/ACEQuery?DisplayLayer=XML&AFID=arch1" + SQL);
        // TestServer.get puts the status code and a space first, so this checks both the 200
        // status and the XML declaration.
        assertTrue(base64, base64.startsWith("200 <?xml"));
        assertTrue(base64, base64.contains("<Recordset><Schema><name>TEXT</name>"));
        assertTrue(base64, base64.contains("<MetaSchema><C1>name:TEXT:"));
        // "Müller" in UTF-8, 42, 3.5, the timestamp, NULL and 1 row, each in Base64
        assertTrue(base64, base64.contains("<Row_1><name>TcO8bGxlcg==</name><pages>NDI=</pages>"
            + "<price>My41</price><filed>MjAyNC0wMS0wMiAwMzowNDowNS4w</filed><note/></Row_1>"
            + "<NumRows>MQ==</NumRows></Recordset>"));

        // encode=False turns off Base64, so the same row comes back as plain text.
        String plain = TestServer.get(server, "/ACEQuery?DisplayLayer=XML&AFID=arch1&encode=False" + SQL);
        assertTrue(plain, plain.contains("<Row_1><name>M\u00fcller</name><pages>42</pages><price>3.5</price>"
            + "<filed>2024-01-02 03:04:05.0</filed><note/></Row_1><NumRows>1</NumRows>"));

        // TZ=2 moves the filed value two hours, from 03:04:05 to 05:04:05.
        String moved = TestServer.get(server, "/ACEQuery?DisplayLayer=XML&AFID=arch1&encode=False&TZ=2" + SQL);
        assertTrue(moved, moved.contains("<filed>2024-01-02 05:04:05.0</filed>"));

        // Read through PSTCHARSET=Latin, the latin table's name must come back as the same text as
        // the UTF-8 row in docs.
        String latin = TestServer.get(server, "/ACEQuery?DisplayLayer=XML&AFID=arch1&encode=False&PSTCHARSET=Latin"
            + "&SQL=" + enc("select * from latin"));
        assertTrue(latin, latin.contains("<Row_1><name>M\u00fcller</name></Row_1>"));
    }

    @Test
    public void concurrentRequestsEachRunTheirOwnStatement() throws Exception {
        server = TestServer.start();
        // Synchronized because both request threads add to it.
        final List<String> wrong = Collections.synchronizedList(new ArrayList<String>());
        Thread[] threads = new Thread[2];
        for (int i = 0; i < threads.length; i++) {
            // Thread 0 asks only for name and thread 1 only for pages, 50 times each. Every
            // answer's Schema must start with its own column, so an answer carrying the other
            // thread's statement or results gets recorded.
            final String column = i == 0 ? "name" : "pages";
            threads[i] = new Thread(() -> {
                for (int n = 0; n < 50; n++) {
                    try {
                        String xml = TestServer.get(server, "/ACEQuery?DisplayLayer=XML&AFID=arch1&SQL=select+" + column + "+from+docs");
                        if (!xml.contains("<Schema><" + column + ">")) {
                            wrong.add(column);
                        }
                    } catch (Exception e) {
                        // A failure inside a thread is recorded here, because an exception thrown
                        // in the thread would not fail the test.
                        wrong.add(e.toString());
                    }
                }
            });
            threads[i].start();
        }
        for (Thread t : threads) {
            // All 100 requests must be finished before wrong is counted.
            t.join();
        }
        assertEquals(wrong.toString(), 0, wrong.size());
    }

    @Test
    public void htmlAnswersRecordsetInsideXmp() throws Exception {
        server = TestServer.start();
        String html = TestServer.get(server, "/ACEQuery?DisplayLayer=HTML&AFID=arch1&encode=False" + SQL);
        assertTrue(html, html.startsWith("200 <HTML>"));
        // Whitespace is removed before the check, so only the order of the tags counts and not the
        // spacing between them.
        assertTrue(html, html.replaceAll("\\s+", "").contains("<XMP><Recordset><Schema><name>TEXT</name>"));
        assertTrue(html, html.contains("<pages>42</pages>"));
    }

    @Test
    public void connectStringReachesTheArchive() throws Exception {
        server = TestServer.start();
        // CONNECT hands over the whole connect string in the driver's form, in place of an AFID.
        String xml = TestServer.get(server, "/ACEQuery?DisplayLayer=XML&encode=False"
            + "&CONNECT=" + enc("$Local;GUID=arch1") + SQL);
        assertTrue(xml, xml.contains("<pages>42</pages>"));
    }

    @Test
    public void afConnectorReadsTheArchiveFromPstDir() throws Exception {
        // odbc.dir now points to an empty folder, so the archive can be found only through the
        // PSTDIR value, which the driver takes over odbc.dir.
        System.setProperty("odbc.dir", tmp.newFolder().getPath());
        // ConnectionClassName selects PSTAFConnector as the connector that the servlet loads.
        server = TestServer.start("ConnectionClassName", "com.jalnotor.datasource.PSTAFConnector");
        String xml = TestServer.get(server, "/ACEQuery?DisplayLayer=XML&encode=False&AFID=arch1"
            + "&PSTDIR=" + enc(archives.getPath()) + SQL);
        assertTrue(xml, xml.contains("<pages>42</pages>"));
    }

    @Test
    public void badSqlAnswersErrorDocumentNamingTheTable() throws Exception {
        server = TestServer.start();
        // A bad statement still answers 200, with an Error document that carries SQLite's message.
        String xml = TestServer.get(server, "/ACEQuery?DisplayLayer=XML&AFID=arch1&SQL=" + enc("select * from nosuch"));
        assertTrue(xml, xml.startsWith("200 <?xml"));
        assertTrue(xml, xml.contains("<Error><ErrorMessage>SQLException:"));
        assertTrue(xml, xml.contains("no such table: nosuch"));
    }

    @Test
    public void cleanCacheClosesThatConnectionOrAll() throws Exception {
        server = TestServer.start();
        // the first request starts ACEQuery, which makes the connector in use
        assertEquals("200 Cache Cleaned", TestServer.get(server, "/ACEQuery?SQL=CLEANCACHE").trim());
        Thread t1 = new Thread();
        Thread t2 = new Thread();
        // PSTConnector.getConnector() is static, so in this JVM it returns the connector that the
        // servlet made.
        Connection c1 = PSTConnector.getConnector().getConnection(t1, "$Local;GUID=arch1");
        Connection c2 = PSTConnector.getConnector().getConnection(t2, "$Local;GUID=arch1");

        // For CLEANCACHE the AFID carries a thread id, so only t1's pooled connection is closed.
        assertEquals("200 Cache Cleaned", TestServer.get(server, "/ACEQuery?SQL=CLEANCACHE&AFID=" + t1.getId()).trim());
        assertTrue(c1.isClosed());
        assertFalse(c2.isClosed());

        assertEquals("200 Cache Cleaned", TestServer.get(server, "/ACEQuery?SQL=CLEANCACHE").trim());
        assertTrue(c2.isClosed());
    }

    @Test
    public void forcedErrorAnswersTestErrorAndForcedExceptionServerError() throws Exception {
        server = TestServer.start();
        // The Key in the error is the connect string built for AFID arch1 with no PSTDIR or
        // SERVER.
        String xml = TestServer.get(server, "/ACEQuery?DisplayLayer=XML&AFID=arch1&SQL=FORCEERROR");
        assertTrue(xml, xml.contains("<ErrorMessage>Test error message handling</ErrorMessage><ErrorNumber>-2</ErrorNumber>"
            + "<Key>$Local;GUID=arch1</Key>"));
        // FORCEEXCEPTION fails the request itself with HTTP 500, not with an error document.
        assertTrue(TestServer.get(server, "/ACEQuery?SQL=FORCEEXCEPTION").startsWith("500 "));
    }

    /**
     * Formats the time ago milliseconds before now, in the pattern used for TOD, with AM/PM and
     * the zone.
     */
    private static String tod(long ago) {
        return new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a z").format(new Date(System.currentTimeMillis() - ago));
    }

    /**
     * The TOD is encoded because it holds spaces and slashes; version is either empty or
     * "&Version=2.0".
     */
    private String query(String tod, String key, String version) throws Exception {
        return TestServer.get(server, "/ACEQuery?DisplayLayer=XML&encode=False&AFID=arch1" + SQL
            + "&TOD=" + enc(tod) + "&Key=" + key + version);
    }

    @Test
    public void keyIsCheckedForPre20AndVersion20Clients() throws Exception {
        // ExpireAuthKey is in milliseconds, so 60000 gives the 60-second limit named in the expiry
        // message.
        server = TestServer.start("Authenticate", "true", "ClarifyAuth", "secret", "ExpireAuthKey", "60000");
        String sql = "select * from docs";
        String now = tod(0);
        // A pre-2.0 key is built from the ClarifyAuth value, the TOD and the SQL; the 2.0 key
        // below also adds "PSTPI".
        String pre20 = ACESecurity.encrypt("secret" + now + sql);

        assertTrue(query(now, pre20, "").contains("<pages>42</pages>"));
        String v20 = ACESecurity.encrypt("secret" + now + sql + "PSTPI");
        assertTrue(query(now, v20, "&Version=2.0").contains("<pages>42</pages>"));
        // A pre-2.0 key still passes after a 2.0 request, so one 2.0 client does not change how
        // later keys are checked.
        assertTrue(query(now, pre20, "").contains("<pages>42</pages>"));

        // A 2.0 key sent without Version=2.0 must fail with error 126.
        String wrong = query(now, v20, "");
        assertTrue(wrong, wrong.contains("<ErrorMessage>Authentication Failed Your key did not match the server key."
            + "</ErrorMessage><ErrorNumber>126</ErrorNumber>"));

        // A TOD five minutes old is 300 seconds, past the 60-second limit.
        String old = tod(5 * 60 * 1000);
        String expired = query(old, ACESecurity.encrypt("secret" + old + sql), "");
        assertTrue(expired, expired.contains("more then 60 seconds old"));
        assertTrue(expired, expired.contains("<ErrorNumber>126</ErrorNumber>"));
    }
}
