/*
 * Starts the web app through TestServer and sends requests to /ACERestore. A valid request must
 * write a command file under target/ and run the tool, which copies it to Restore_<name>. Bad
 * input must answer 400 and write nothing. nanoTime keeps each run's file names distinct, so files
 * from earlier runs cannot satisfy the checks.
 */
package com.jalnotor.rt.ace.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Test;

/** web.xml runs the pr0cmnd stand-in in stubs/ and writes into target/. */
public class ACERestoreTest {

    /** With a space, which the tool must get as part of the one file name. */
    private final String name = "restore test-" + System.nanoTime() + ".txt";

    /**
     * InputFileName names this file, and the servlet writes it under target.
     */
    private final File command = new File("target", name);

    private final File output = new File("target", "Restore_" + name);

    private Server server;

    @After
    public void stop() throws Exception {
        // Deleting a file that was never written just returns false, so cleanup also works after
        // the 400 test.
        server.stop();
        command.delete();
        output.delete();
    }

    @Test
    public void requestWritesCommandFileAndRunsTheTool() throws Exception {
        server = TestServer.start();
        String answer = TestServer.get(server, "/ACERestore?RequestName=Monthly&AFID=arch1&SelectionCriteria="
            + URLEncoder.encode("name = 'x'", "UTF-8") + "&InputFileName=" + URLEncoder.encode(name, "UTF-8"));
        assertTrue(answer, answer.startsWith("200 "));

        // /OUTPUT is quoted so that the space stays inside one file name. The [AF1] section
        // carries the AFID as GUID and the SelectionCriteria as LOCSelCrit.
        String expected = "TYPE=RESTORE /REQUEST=Monthly /OUTPUT=\"target/Restore_" + name + "\" /OV=*\n"
            + "[AF1]\nGUID       arch1\nLOCSelCrit name = 'x'\nEND\n";
        assertEquals(expected, new String(Files.readAllBytes(command.toPath()), "UTF-8"));
        // The tool's output may appear after the answer, so this polls for up to 100 × 50 ms, 5 s,
        // until the output is as long as expected.
        for (int i = 0; i < 100 && output.length() < expected.length(); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, new String(Files.readAllBytes(output.toPath()), "UTF-8"));
    }

    @Test
    public void pathInFileNameOrLineBreakOrOptionInValueAnswers400() throws Exception {
        server = TestServer.start();
        // ..%2F decodes to ../, a path in the file name, and no file may then appear in the
        // working directory.
        assertTrue(TestServer.get(server, "/ACERestore?InputFileName=..%2F" + URLEncoder.encode(name, "UTF-8")).startsWith("400 "));
        assertFalse(new File(name).exists());
        String file = "&InputFileName=" + URLEncoder.encode(name, "UTF-8");
        // %0A would put a line break into the command file.
        assertTrue(TestServer.get(server, "/ACERestore?RequestName=a%0Ab" + file).startsWith("400 "));
        // "Monthly /OV=N" would add a second option to the TYPE line.
        assertTrue(TestServer.get(server, "/ACERestore?RequestName=Monthly+%2FOV%3DN" + file).startsWith("400 "));
        // None of the rejected requests may have written the command file.
        assertFalse(command.exists());
    }
}
