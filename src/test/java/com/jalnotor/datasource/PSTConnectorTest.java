/*
 * Checks the per-thread pooling of PSTConnector against empty SQLite archives a.db and b.db, which
 * the jdbc:odbc driver finds through odbc.dir. Each test makes a fresh PSTAFConnector the
 * connector in use, so its pool starts empty and FlushPool reaches it through getConnector().
 */
package com.jalnotor.datasource;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PSTConnectorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PSTConnector connector;

    @Before
    public void makeArchives() throws Exception {
        tmp.newFile("a.db");
        tmp.newFile("b.db");
        System.setProperty("odbc.dir", tmp.getRoot().getPath());
        connector = PSTConnector.getConnector("com.jalnotor.datasource.PSTAFConnector");
    }

    @Test
    public void threadReusesItsConnectionForTheSameStringAndReplacesItForAnother() throws Exception {
        Thread t = Thread.currentThread();
        // With null PSTDIR and SERVER this builds exactly "$Local;GUID=a", so the next call finds
        // the pooled entry.
        Connection a = connector.getConnection(t, "$Local", null, "a", null);
        assertSame(a, connector.getConnection(t, "$Local;GUID=a"));

        // A different string for the same thread id makes getConnection close the old connection
        // through cleanCache before opening this one.
        Connection b = connector.getConnection(t, "$Local;GUID=b");
        assertNotSame(a, b);
        assertTrue(a.isClosed());
        assertFalse(b.isClosed());
    }

    @Test
    public void cleanCacheClosesOneThreadsConnectionOrAll() throws Exception {
        // Unstarted threads still have distinct ids, and those ids are the pool keys.
        Thread t1 = new Thread();
        Thread t2 = new Thread();
        Connection c1 = connector.getConnection(t1, "$Local;GUID=a");
        Connection c2 = connector.getConnection(t2, "$Local;GUID=a");

        connector.cleanCache(t1.getId());
        assertTrue(c1.isClosed());
        assertFalse(c2.isClosed());
        assertNotSame(c1, connector.getConnection(t1, "$Local;GUID=a"));

        // Closes every entry, since each last-use time is below Long.MAX_VALUE.
        connector.cleanCache();
        assertTrue(c2.isClosed());
    }

    @Test
    public void flushPoolClosesConnectionsIdlePastExpiry() throws Exception {
        // Flushing every 20 ms: at 50 ms the connection has been idle under 200 ms; by 550 ms a
        // flush has found it idle past 200 ms.
        connector.setConnectionExpire(200);
        Connection c = connector.getConnection(Thread.currentThread(), "$Local;GUID=a");
        FlushPool fp = new FlushPool();
        fp.setCacheFlushCycle(20);
        fp.start();
        try {
            Thread.sleep(50);
            assertFalse(c.isClosed());
            Thread.sleep(500);
            assertTrue(c.isClosed());
        } finally {
            fp.interrupt();
        }
    }

    @Test
    public void missingArchiveAnswersNoConnection() {
        // No nosuch.db exists, so the driver throws and getConnection logs it and answers null.
        assertNull(connector.getConnection(Thread.currentThread(), "$Local;GUID=nosuch"));
    }
}
