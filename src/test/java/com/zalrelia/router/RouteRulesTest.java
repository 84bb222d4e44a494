/*
 * Loads route rules for a mapped router and checks which rule a given source and destination
 * select. Then it starts whole centers with CMPP gateways to see where messages, reports and
 * repeated parts of a long message end up. routes wraps rule elements in a router.mapped assistant
 * config and loads them into a RouteMap. center writes a center config with gateways sp1 and sp2
 * plus extra XML, and starts it. Every center test shuts its center down in finally, so a failed
 * assertion does not leave it running.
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
import com.zalrelia.config.Config;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;

/**
 * The rules of the mapped router: which route a message takes (patterns, priority, first match)
 * and where a report goes; and the combinator's handling of a part received twice.
 */
class RouteRulesTest
{
    @TempDir
    Path dir;

    File write(String name, String xml) throws Exception
    {
        File file = dir.resolve(name).toFile();
        Files.writeString(file.toPath(), xml);
        return file;
    }

    /** The routes of a mapped router's config, as MappedRouter.prepare loads them. */
    RouteMap routes(String routes) throws Exception
    {
        RouteMap map = new RouteMap();
        // The rules sit inside an assistant element with source sp1, the same shape a center
        // config gives a mapped router.
        map.loadRoutes(Config.load(write("routes.xml", "<assistant type=\"router.mapped\" source=\"sp1\">" + routes + "</assistant>")));
        return map;
    }

    @Test
    void exactAndPrefixPatternsOnSourceAndDestination() throws Exception
    {
        RouteMap map = routes("<route priority=\"1\" source=\"1065*\" destination=\"13900001111\">exact</route>"
                + "<route priority=\"2\" source=\"10658\" destination=\"139*\">prefix</route>"
                + "<route priority=\"3\" source=\"*\">any</route>");

        // Worked through: for 10658000 to 13900001111, route 1 matches by source prefix 1065* and
        // by exact destination. For 10658 to 13900002222, route 1 fails on the destination, and
        // route 2 matches the exact source and the destination prefix 139*. Route 3 names no
        // destination, so it accepts any destination.
        assertEquals("exact", map.findDestination("10658000", "13900001111"));
        assertEquals("prefix", map.findDestination("10658", "13900002222"), "an exact destination must match in full");
        assertEquals("any", map.findDestination("106580", "13900002222"), "an exact source must match in full");
        assertEquals("any", map.findDestination("20000", "13900001111"), "a source prefix must match");
        assertEquals("any", map.findDestination(null, "1380000"), "a lone * matches any source");
    }

    @Test
    void theLowestPriorityValueWinsAndTiesKeepTheirConfigOrder() throws Exception
    {
        RouteMap map = routes("<route priority=\"5\" destination=\"13*\">late</route>"
                + "<route priority=\"1\" destination=\"1390*\"> first </route>"
                + "<route priority=\"5\" destination=\"139*\">tie</route>");

        // Priority 1 wins over the priority-5 routes listed before it, so config order only
        // decides between equal priorities.
        assertEquals("first", map.findDestination("10658", "13900001111"), "priority 1 listed second, and the name trimmed");
        // 13910001111 misses 1390* but matches both 13* and 139*.
        assertEquals("late", map.findDestination("10658", "13910001111"), "of two priority-5 routes the one listed first");
        // No rule matches 12000000000, and findDestination returns null instead of a default.
        assertNull(map.findDestination("10658", "12000000000"));
    }

    /**
     * Builds a single-destination envelope; a null origin is the local case that the report test
     * expects to be dropped.
     */
    static Envelope envelope(String id, String destination, boolean report, String origin)
    {
        Envelope envelope = new Envelope();
        envelope.setId(id);
        envelope.setSourceAddress("10658000");
        envelope.addDestination(destination);
        envelope.setReport(report);
        envelope.setOrigin(origin);
        return envelope;
    }

    /** a center with the CMPP gateways sp1, sp2 and the given gateways and assistants */
    AssistantOwner center(String name, String body) throws Exception
    {
        // Opens a server socket on port 0 to learn a free port, closes it, and writes that port
        // into the authentication URL.
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        File file = write("center.xml", "<center type=\"center.dominator.multi\" name=\"" + name + "\" home=\"work\">"
                + "<authentication><url>http://127.0.0.1:" + port + "</url></authentication>"
                + "<gateway name=\"sp1\" type=\"gateway.cmpp\"/><gateway name=\"sp2\" type=\"gateway.cmpp\"/>"
                + body + "</center>");
        // Center.start returns null for a refused config, so assertNotNull turns a refused config
        // into a clear failure.
        AssistantOwner center = (AssistantOwner) Center.start(file);
        assertNotNull(center);
        return center;
    }

    @Test
    void aMessageTakesItsRouteAndAReportGoesBackToItsNonLocalOrigin() throws Exception
    {
        AssistantOwner center = center("rr", "<gateway name=\"sp3\" type=\"gateway.cmpp\"/>"
                + "<assistant type=\"router.mapped\" source=\"sp1\"><route priority=\"1\" destination=\"1390*\">sp2</route></assistant>");
        try
        {
            GatewayBase sp1 = center.findGateway("sp1");
            GatewayBase sp2 = center.findGateway("sp2");
            GatewayBase sp3 = center.findGateway("sp3");

            // Four inputs reach sp1: a report with no origin, a message to 13800001111 that no
            // route covers, a report from sp3, and a message to 13900001111, which matches 1390*.
            // Only the last two are delivered: the report goes to sp3 without consulting the
            // routes, and the message goes to sp2 by its route.
            assertTrue(sp1.inputMessage(envelope("local", "13900001111", true, null), 0));
            assertTrue(sp1.inputMessage(envelope("unrouted", "13800001111", false, "sp3"), 0));
            assertTrue(sp1.inputMessage(envelope("report", "13900001111", true, "sp3"), 0));
            assertTrue(sp1.inputMessage(envelope("message", "13900001111", false, "sp3"), 0));
            // await, shared with RoutingTest, fails the test unless both outputs fill within about
            // ten seconds.
            RoutingTest.await(() -> sp2.hasOutput() && sp3.hasOutput());

            assertEquals("message", sp2.pollOutput().getId());
            assertEquals("report", sp3.pollOutput().getId(), "a report skips the routes and goes to its origin");
            assertFalse(sp2.hasOutput(), "a local report and an unrouted message are dropped");
            assertFalse(sp3.hasOutput());
        }
        finally
        {
            center.shutdown();
        }
    }

    /**
     * Makes part number of 3 in the long message with reference 1, marked for CMPP, with three
     * ASCII bytes of content.
     */
    static Envelope part(String id, int number, String text)
    {
        Envelope envelope = envelope(id, "13900001111", false, null);
        MessageBuilder body = new MessageBuilder();
        body.setContent(text.getBytes(StandardCharsets.US_ASCII));
        body.setFlags((byte) 0x40);
        MessageSender sender = body.getMultipart(true);
        sender.put("CMPP", true);
        sender.setMsgRef((byte) 1);
        sender.setPkTotal((byte) 3);
        sender.setPkNumber((byte) number);
        envelope.setBody(body);
        return envelope;
    }

    @Test
    void aPartReceivedTwiceKeepsTheEarlierPartsOfItsLongMessage() throws Exception
    {
        AssistantOwner center = center("cb", "<assistant type=\"router.sms.combinator\" source=\"sp1\" destination=\"sp2\"/>");
        try
        {
            GatewayBase sp1 = center.findGateway("sp1");
            GatewayBase sp2 = center.findGateway("sp2");
            // Parts arrive 1, 2, 2 again, 3; the combinator has to emit one message holding each
            // part once in number order, aaa bbb ccc, and must not drop part 1 when part 2
            // repeats.
            assertTrue(sp1.inputMessage(part("p1", 1, "aaa"), 0));
            assertTrue(sp1.inputMessage(part("p2", 2, "bbb"), 0));
            assertTrue(sp1.inputMessage(part("p2again", 2, "bbb"), 0));
            assertTrue(sp1.inputMessage(part("p3", 3, "ccc"), 0));
            RoutingTest.await(sp2::hasOutput);
            MessageBuilder body = (MessageBuilder) sp2.pollOutput().getBody();
            assertEquals("aaabbbccc", new String(body.getContent(), StandardCharsets.US_ASCII));
        }
        finally
        {
            center.shutdown();
        }
    }
}
