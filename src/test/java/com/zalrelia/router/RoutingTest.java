/*
 * Starts a center from the routing example config, adjusted to free ports and a temporary dump
 * file. It follows a message from sp1 through the mapped router to sp2, and another from sp2 into
 * the dump file. A second start on the same config checks that sp2's unsent output and the
 * recorded daily figures survive the restart. The last test points the route at a gateway that
 * does not exist and expects the start to be refused.
 */
package com.zalrelia.router;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalrelia.center.AssistantOwner;
import com.zalrelia.center.Center;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.body.MessageBuilder;

/**
 * The message path inside a center started from conf/examples/routing.xml: mapped and dump routers,
 * and the output queue kept across a restart.
 */
class RoutingTest
{
    @TempDir
    Path dir;

    /**
     * Swaps the example's fixed ports 8082, 7892 and 7893 for free ones, moves its dump path into
     * the temp dir, and replaces the sp2 route target with routeTarget.
     */
    File config(String routeTarget) throws Exception
    {
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        String text = Files.readString(Path.of("conf/examples/routing.xml"))
                .replace("8082", Integer.toString(port)).replace(">sp2</route>", ">" + routeTarget + "</route>")
                .replace("7892", Integer.toString(com.zalrelia.Loopback.freePort())).replace("7893", Integer.toString(com.zalrelia.Loopback.freePort()))
                .replace("conf/examples/work/dump.txt", dir.resolve("dump.txt").toString());
        File file = dir.resolve("routing.xml").toFile();
        Files.writeString(file.toPath(), text);
        return file;
    }

    static Envelope message(String id, String destination, String text)
    {
        Envelope envelope = new Envelope();
        envelope.setId(id);
        envelope.setSourceAddress("10658000");
        envelope.addDestination(destination);
        MessageBuilder body = new MessageBuilder();
        body.setContent(text.getBytes(StandardCharsets.US_ASCII));
        envelope.setBody(body);
        return envelope;
    }

    /**
     * Polls up to 100 times at 100 ms intervals, about ten seconds, then asserts the condition
     * once more, so a timeout fails the test instead of returning quietly.
     */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void routesToTheOtherGatewayDumpsAndKeepsTheQueueAcrossARestart() throws Exception
    {
        File file = config("sp2");
        AssistantOwner center = (AssistantOwner) Center.start(file);
        assertNotNull(center);
        GatewayBase sp1 = center.findGateway("sp1");
        GatewayBase sp2 = center.findGateway("sp2");

        // m1 enters sp1 and shows up in sp2's output; it is never polled, so it is still queued at
        // the shutdown below.
        assertTrue(sp1.inputMessage(message("m1", "13900001111", "hello sp2"), 0));
        await(sp2::hasOutput);

        assertTrue(sp2.inputMessage(message("m2", "13900002222", "dump me"), 0));
        File dump = dir.resolve("dump.txt").toFile();
        await(() -> dump.length() > 0);
        // Read as ISO-8859-1, so every byte in the dump decodes to one character.
        String dumped = Files.readString(dump.toPath(), StandardCharsets.ISO_8859_1);
        assertTrue(dumped.contains("m2") && dumped.contains("10658000") && dumped.contains("13900002222") && dumped.contains("dump me"), dumped);

        // The admin page at the center's URL must name both gateways and an output.
        String page = new String(new java.net.URL(center.getUrl() + "/").openStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        assertTrue(page.contains("sp1") && page.contains("sp2") && page.contains("output"), page);
        center.shutdown();

        center = (AssistantOwner) Center.start(file);
        assertNotNull(center);
        assertTrue(center.getHtmlReport().contains("sp1"), "daily record of sp1 to sp2 read back from the properties");
        sp2 = center.findGateway("sp2");
        await(sp2::hasOutput);
        // m1 comes back with its destination after the restart, from the output queue sp2 still
        // held at shutdown.
        Envelope kept = sp2.pollOutput();
        assertEquals("m1", kept.getId());
        assertEquals("13900001111", kept.getDestination());
        center.shutdown();
    }

    @Test
    void aRouteToAnUnknownGatewayIsRefusedAtLoad() throws Exception
    {
        assertNull(Center.start(config("nowhere")));
    }
}
