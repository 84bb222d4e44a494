/*
 * Starts a center from the SSMP or SSMP2 example, with the server-side gateway ismg and the
 * client-side gateway sp linked over TCP on loopback. It then checks submit, deliver and report
 * flow, multipart messages, an idle link that enquiries keep alive, unbind, and a refused bind.
 * The center, the two gateways, the temp folder and the log and dump readers come from Loopback.
 * start must run before any of them is used.
 */
package com.zalrelia.ssmp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.zalrelia.Loopback;
import com.zalrelia.center.AssistantOwner;
import com.zalrelia.center.Center;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.message.Envelope;
import com.zalrelia.session.AuthenticatedSession;

/**
 * SSMP and SSMP2 over TCP on 127.0.0.1 between the server-side ("ismg") and client-side ("sp")
 * gateways of a center started from conf/examples/ssmp.xml or ssmp2.xml.
 */
class SsmpLoopbackTest extends Loopback
{
    /**
     * The same gateway that start also stores in the inherited server field.
     */
    private GatewayBase ismg;

    /** Starts a center from an example with free ports, dump files in the temp folder and the text edits given (old, new, ...). */
    protected void start(String example, String... edits) throws Exception
    {
        // freePort is called once, so every port="920x" attribute gets the same new port; the work
        // paths of both examples are moved into the temp folder.
        String text = config(example).replaceAll("port=\"920\\d\"", "port=\"" + freePort() + "\"")
                .replaceAll("conf/examples/work/ssmp2?/", dir.toString() + "/");
        // edits come as pairs of old and new text, applied in order; an odd count throws on the
        // missing partner.
        for (int i = 0; i < edits.length; i += 2)
            text = text.replace(edits[i], edits[i + 1]);
        File file = dir.resolve("center.xml").toFile();
        Files.writeString(file.toPath(), text);
        center = (AssistantOwner) Center.start(file);
        assertNotNull(center);
        server = ismg = center.findGateway("ismg");
        sp = center.findGateway("sp");
    }

    @Test
    void submitIsAnsweredAndDumpedDeliverAndItsReportComeBack() throws Exception
    {
        start("ssmp.xml");
        awaitLink();
        Envelope mt = message("mt1", "10658000", "13900001111", "hello ismg");
        mt.setNeedReport(true);
        assertTrue(sp.dispatch(mt));
        await(() -> dump("ismg.txt").contains("text = hello ismg"), "Submit dumped on the server side");
        // The server dumps the id it assigned, and the client must log that same id as waiting,
        // which shows the response carried it.
        Matcher id = Pattern.compile("message id = (\\w+)").matcher(dump("ismg.txt"));
        assertTrue(id.find() && dump("ismg.txt").contains("source = 10658000") && dump("ismg.txt").contains("13900001111"), dump("ismg.txt"));
        await(() -> log().contains("Message(mt1)@sp : message(" + id.group(1) + ") waiting !"), "the response gave sp the server's id");

        assertTrue(ismg.dispatch(message("mo1", "13900002222", "10658000", "hello sp")));
        await(() -> dump("sp.txt").contains("text = hello sp"), "Deliver dumped on the client side");

        Envelope report = message("rp1", "10658000", "13900001111", "");
        report.setReport(true);
        // The report names the server's id, so sp pairs it with mt1, logs reported(R,...) and
        // dumps mt1 with it.
        report.setMessageId(id.group(1));
        report.setState("DELIVRD");
        assertTrue(ismg.dispatch(report));
        await(() -> log().contains("Message(mt1)@sp : reported(R," + id.group(1)), "report Deliver paired with mt1");
        await(() -> dump("sp.txt").contains("message(mt1)"), "mt1 with its report dumped on the client side");
    }

    @Test
    void ssmp2SendsALongMessageAsMultipartAndTheOtherSideGetsItWhole() throws Exception
    {
        start("ssmp2.xml");
        awaitLink();
        StringBuilder text = new StringBuilder();
        // Appends "part 0 ", "part 1 " and so on until the text has at least 400 characters, which
        // is long enough for the sides to exchange it as multipart messages, as the log checks
        // confirm.
        for (int i = 0; text.length() < 400; i++)
            text.append("part ").append(i).append(' ');
        assertTrue(sp.dispatch(message("mt1", "10658000", "13900001111", text.toString())));
        // The trailing newline makes the match fail unless the whole text was rejoined into one
        // dumped line.
        await(() -> dump("ismg.txt").contains("text = " + text + "\n"), "multipart Submit dumped whole");
        assertTrue(log().contains("@ismg : normal message(0x00000006) received !"), "came as a multipart Submit (6)");

        assertTrue(ismg.dispatch(message("mo1", "13900002222", "10658000", "mo " + text)));
        await(() -> dump("sp.txt").contains("text = mo " + text + "\n"), "multipart Deliver dumped whole");
        assertTrue(log().contains("@sp : normal message(0x00000007) received !"), "came as a multipart Deliver (7)");
    }

    @Test
    void enquiresKeepAnIdleLinkPastItsTimeouts() throws Exception
    {
        // The packet timeout and passive enquire drop to 5 s with enquiries every 1 s, so the 8 s
        // sleep outlasts both timeouts and only enquire traffic can keep the same sessions.
        start("ssmp.xml", "<timeout packet=\"60\"/>", "<timeout packet=\"5\"/>",
                "<enquire passive=\"30\" initiative=\"10\"/>", "<enquire passive=\"5\" initiative=\"1\"/>");
        awaitLink();
        AuthenticatedSession server = link(ismg), client = link(sp);
        Thread.sleep(8000);
        assertTrue(link(ismg) == server && link(sp) == client, "the same link outlived the 5 s enquire and packet timeouts");
        assertFalse(log().contains("for a long time"), "no timeout ended the link");
    }

    @Test
    void unbindClosesTheLink() throws Exception
    {
        start("ssmp.xml");
        awaitLink();
        AuthenticatedSession server = link(ismg), client = link(sp);
        // Shutting down the client session triggers the unbind, which is logged when the server's
        // response arrives; the server session then stops.
        client.shutdown();
        await(() -> log().contains("SSMPSession(" + client.getName() + ").logout : terminate response was received !"),
                "sp sent Unbind and the server answered it");
        await(() -> !server.isRunning(), "the server side closed its end");
        assertFalse(client.isAuthenticated());
    }

    @Test
    void aBindWithAWrongPasswordIsRefusedWithStatus3AndLogged() throws Exception
    {
        // The exact text of sp's user entry up to its password, so only that gateway's password
        // becomes wrong.
        String user = "<gateway name=\"sp\" type=\"gateway.ssmp\">\n        <user name=\"sp1\">\n            <account>901234</account>\n            <password>";
        start("ssmp.xml", user + "secret", user + "wrong");
        await(() -> log().contains("SSMPSession(ismg.session[") && log().contains("]).accept : invalid status(3) !"), "the server logs the refusal");
        await(() -> log().contains("SSMPSession(sp.session[") && log().contains("]).login : invalid password !"), "the client logs status 3");
        // dispatch still accepts the message, but after 3 s there is no link on either side and
        // nothing has reached the server's dump.
        assertTrue(sp.dispatch(message("mt1", "10658000", "13900001111", "hello ismg")));
        Thread.sleep(3000);
        assertTrue(link(ismg) == null && link(sp) == null);
        assertEquals("", dump("ismg.txt"));
    }
}
