/*
 * Tests starting a center from a config file written into the test's temporary folder, the way the
 * launcher does it. Each test builds the config through config(), which fills in a fresh
 * authentication port, and passes it to Center.start. A null result marks a failed start. The
 * first test checks the running center: its name, its admin page, its shutdown and the properties
 * folder written under the config's home. A second start from the same file then has to succeed.
 * The last test runs the launcher's main in a child JVM and reads its exit code and output.
 */
package com.zalrelia.center;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The center's start as the launcher does it: config file, center type, properties cache, admin
 * url, shutdown and the start's failures.
 */
class CenterTest
{
    @TempDir
    Path dir;

    /**
     * Binding port 0 lets the system pick an unused port; the socket is closed on return, so the
     * number can be handed to the center.
     */
    static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /**
     * Every call overwrites the same center.xml with a center named c1 whose home is "work", a new
     * authentication port and the given body inside the center element.
     */
    File config(String body) throws Exception
    {
        File file = dir.resolve("center.xml").toFile();
        Files.writeString(file.toPath(), "<center type=\"center.dominator.multi\" name=\"c1\" home=\"work\">"
                + "<authentication><url>http://127.0.0.1:" + freePort() + "</url></authentication>" + body + "</center>");
        return file;
    }

    @Test
    void multiCenterStartsServesItsUrlAndKeepsItsProperties() throws Exception
    {
        File file = config("");
        Center center = Center.start(file);
        assertNotNull(center);
        assertTrue(center instanceof AssistantOwner);
        assertTrue(center.isRunning());
        assertEquals("c1", center.getName());

        // The cast relies on the config's type center.dominator.multi; the admin page at that url
        // must show the center's name.
        String url = ((DominatorCenter) center).getUrl();
        try (InputStream in = new URL(url + "/").openStream())
        {
            // ISO-8859-1 maps every byte to one char, so the search works whatever the page's own
            // encoding.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains("c1"));
        }

        center.shutdown();
        assertFalse(center.isRunning());
        // The home "work" ends up beside the config file, which is why the folder is looked up
        // under the temp dir.
        File webpages = dir.resolve("work/webpages").toFile();
        assertTrue(webpages.isDirectory());
        assertTrue(webpages.list().length > 0, "properties file written at shutdown");

        // A second start from the same config, now with the properties written by the first run's
        // shutdown on disk.
        Center again = Center.start(file);
        assertNotNull(again);
        again.shutdown();
    }

    @Test
    void startFailsOnBadGatewayEntries() throws Exception
    {
        assertNull(Center.start(config("<gateway type=\"gateway.cmpp\"/>")));
        assertNull(Center.start(config("<gateway name=\"g1\" type=\"gateway.nothing\"/>")));
        // The path points at a file that was never written, so the start fails on reading it.
        assertNull(Center.start(config("").toPath().resolveSibling("missing.xml").toFile()));
        Files.writeString(dir.resolve("other.xml"), "<center type=\"center.unknown\"/>");
        assertNull(Center.start(dir.resolve("other.xml").toFile()));
    }

    @Test
    void launcherExitsNonZeroWhenTheStartFails() throws Exception
    {
        File file = config("<gateway type=\"gateway.cmpp\"/>");
        // The child runs Center's main with this JVM's class path and the config path as its only
        // argument; stderr is merged so the error text shows in the output.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Center.class.getName(), file.getPath())
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot stall the child.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, process.waitFor());
        assertTrue(output.contains("invalid name of gateway"), output);
    }
}
