/*
 * Loopback tests of CMPP gateways, run inside centers started from config text on 127.0.0.1.
 * example() loads a sample config and rewrites its ports and dump paths. write() puts the text
 * into its own folder under the temp dir, and Center.start runs it. Each test then dispatches
 * messages on one gateway and waits with await() for the other side's dump file or the shared log
 * to show them. A finally block shuts every center down, so ports and files are released for the
 * next test.
 */
package com.zalrelia.cmpp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.zalrelia.Loopback;
import com.zalrelia.center.AssistantOwner;
import com.zalrelia.center.Center;
import com.zalrelia.codec.Unicoder;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.message.Envelope;
import com.zalrelia.session.AuthenticatedSession;

/**
 * CMPP over TCP on 127.0.0.1 between an ISMG-side and an SP-side gateway of centers started from
 * config: conf/examples/cmpp.xml and cmpp3.xml, modem-udp.xml (a call to an answering modem, UDP), a refused login, heartbeats and reconnection, a long
 * message split, carried in parts and rejoined, and the loopback of every vendor variant whose
 * session differs.
 */
class CmppLoopbackTest extends Loopback
{
    /** The text of an example config with free ports and the dump files in the temp folder. */
    String example(String name) throws Exception
    {
        // replace swaps every occurrence, so the accepter and the connecter that name 7890 both
        // get the same new port. 7891 gets a second one.
        return config(name).replace("7890", Integer.toString(freePort())).replace("7891", Integer.toString(freePort()))
                .replace("conf/examples/work/", dir.toString() + "/");
    }

    /**
     * Each name gets its own folder, so two centers started from "ismg" and "sp" keep their files
     * apart.
     */
    File write(String name, String text) throws Exception
    {
        Path folder = Files.createDirectories(dir.resolve(name));
        File file = folder.resolve("center.xml").toFile();
        Files.writeString(file.toPath(), text);
        return file;
    }

    @ParameterizedTest
    @ValueSource(strings = { "cmpp.xml:ismg.txt:sp.txt", "cmpp3.xml:ismg3.txt:sp3.txt" })
    void submitIsAnsweredWithAnIdAndDumpedDeliverAndReportComeBack(String job) throws Exception
    {
        // A job reads "config:ISMG dump file:SP dump file", e.g. "cmpp3.xml:ismg3.txt:sp3.txt"
        // runs cmpp3.xml and reads ismg3.txt and sp3.txt.
        String[] names = job.split(":");
        AssistantOwner center = (AssistantOwner) Center.start(write("c", example(names[0])));
        assertNotNull(center);
        try
        {
            GatewayBase ismg = center.findGateway("ismg"), sp = center.findGateway("sp");

            // sent before the link is up; built as the admin page SendSms builds it: UCS2 text, service id, link id, report wanted
            Envelope mt = message("mt1", "10658000", "13900001111", "");
            mt.getBody().setCharset("unicode");
            mt.getBody().setContent(Unicoder.toUcs2Bytes("hello ismg"));
            mt.getServiceInfo().setServiceId("HELP");
            mt.getLinkInfo().setLinkId("L1");
            mt.setNeedReport(true);
            // dispatch accepts the message even with no link; it is sent once the SP logs in.
            assertTrue(sp.dispatch(mt));
            await(() -> links(ismg) == 1 && links(sp) == 1, "SP logged in to the ISMG");
            await(() -> dump(names[1]).contains("hello ismg"), "SUBMIT, waiting for the link, dumped on the ISMG side");
            // The id the ISMG gave the SUBMIT is read from its dump and reused below for the
            // SUBMIT_RESP check and the report.
            Matcher id = Pattern.compile("message id = (\\w+)").matcher(dump(names[1]));
            assertTrue(id.find() && dump(names[1]).contains("13900001111"), dump(names[1]));
            await(() -> log().contains("Message(mt1)@sp : message(" + id.group(1) + ") waiting !"),
                    "SUBMIT_RESP gave the SP the ISMG's message id");

            assertTrue(ismg.dispatch(message("mo1", "13900002222", "10658000", "hello sp")));
            await(() -> dump(names[2]).contains("hello sp"), "MO DELIVER dumped on the SP side");

            // A report carrying the ISMG's message id; the SP side has to pair it with mt1 through
            // that id.
            Envelope report = message("rp1", "10658000", "13900001111", "");
            report.setReport(true);
            report.setReportMessageId("1234");
            report.getAddressInfo().setMessageId(id.group(1));
            report.getReportStatus().setStat("DELIVRD");
            assertTrue(ismg.dispatch(report));
            await(() -> dump(names[2]).contains("message(mt1)"), "report DELIVER paired with mt1 and dumped");
            assertTrue(log().contains("Message(mt1)@sp : reported(R," + id.group(1)));

            // Setting the link info on marks the DELIVER as going over a special link.
            Envelope linked = message("mo2", "13900003333", "10658000", "hello linked");
            linked.getLinkInfo().setEnabled(true);
            assertTrue(ismg.dispatch(linked));
            await(() -> dump(names[2]).contains("hello linked"), "a DELIVER over a special link is a message, not a report");

            // a report for no message is kept; the same report again is refused with result 9
            for (int i = 0; i < 2; i++)
                assertTrue(ismg.dispatch(receipt("ABCDEF0123456789", "13900001111")));
            await(() -> log().contains("Message(null)@ismg : report failed(9) !"), "the second report is answered as not taken");
        }
        finally
        {
            center.shutdown();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "cmpp.xml:ismg.txt:sp.txt", "cmpp3.xml:ismg3.txt:sp3.txt" })
    void aReceiptMadeOnTheAdminPageIsPairedAndDumpedWithItsState(String job) throws Exception
    {
        String[] names = job.split(":");
        AssistantOwner center = (AssistantOwner) Center.start(write("c", example(names[0])));
        assertNotNull(center);
        try
        {
            GatewayBase ismg = center.findGateway("ismg"), sp = center.findGateway("sp");
            await(() -> links(ismg) == 1 && links(sp) == 1, "SP logged in to the ISMG");
            Envelope mt = message("mt1", "10658000", "13900001111", "hello ismg");
            mt.setNeedReport(true);
            assertTrue(sp.dispatch(mt));
            // The pattern is checked inside await; a fresh matcher is made afterwards so its group
            // can be read once the line exists.
            Pattern waiting = Pattern.compile("Message\\(mt1\\)@sp : message\\((\\w+)\\) waiting !");
            await(() -> waiting.matcher(log()).find(), "SUBMIT_RESP gave the SP the ISMG's message id");
            Matcher id = waiting.matcher(log());
            assertTrue(id.find());

            // The receipt is built for the id the SP received and the same recipient as mt1.
            assertTrue(ismg.dispatch(receipt(id.group(1), "13900001111")));
            await(() -> dump(names[2]).contains("message(mt1)"), "report DELIVER paired with mt1 and dumped");
            assertTrue(log().contains("Message(mt1)@sp : reported(R," + id.group(1) + ","));
            // The dumped report must carry its state, DELIVRD.
            assertTrue(dump(names[2]).contains("state = DELIVRD"), dump(names[2]));
        }
        finally
        {
            center.shutdown();
        }
    }

    @Test
    void sessionsOverAnAnsweringModemAndOverUdpCarryMessagesBothWays() throws Exception
    {
        // the setting of the stand-in modem: COM2 answers the calls that come to this port
        int line = freePort();
        // The property is set before Center.start so that the modem COM2 answers calls on this
        // port.
        System.setProperty("modem.COM2.answer", Integer.toString(line));
        // 7900 is the modem's line and 7895 the UDP port. Both get free ports, and the dumps go
        // straight into the temp dir.
        String text = config("modem-udp.xml").replace("7900", Integer.toString(line)).replace("7895", Integer.toString(freePort()))
                .replace("conf/examples/work/modem-udp/", dir + "/");
        AssistantOwner center = (AssistantOwner) Center.start(write("c", text));
        assertNotNull(center);
        try
        {
            // The suffix "" picks the modem pair and "-udp" the UDP pair; gateway names and dump
            // files follow the same suffix.
            for (String pair : new String[] { "", "-udp" })
            {
                GatewayBase ismg = center.findGateway("ismg" + pair), sp = center.findGateway("sp" + pair);
                await(() -> links(sp) == 1, "sp" + pair + " linked");
                assertTrue(sp.dispatch(message("mt" + pair, "10658000", "13900001111", "to ismg" + pair)));
                await(() -> dump("ismg" + pair + ".txt").contains("to ismg" + pair), "SUBMIT dumped on ismg" + pair);
                assertTrue(ismg.dispatch(message("mo" + pair, "13900002222", "10658000", "to sp" + pair)));
                await(() -> dump("sp" + pair + ".txt").contains("to sp" + pair), "DELIVER dumped on sp" + pair);
            }
            // The line proves the SP's call went through the answering modem.
            assertTrue(log().contains("ModemAdapter(COM2).answer : call answered CONNECT 115200 !"));
            // a second call while sp's is up: the modem is not opened again and does not answer
            assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), line).close());
            assertFalse(log().contains("fail to open device(modem(COM2))"), log());
        }
        finally
        {
            center.shutdown();
            // The property is cleared in finally, so later tests start without an answering modem.
            System.clearProperty("modem.COM2.answer");
        }
    }

    @Test
    void aLongMessageIsSplitCarriedAsSubmitPartsAndRejoined() throws Exception
    {
        // "in" feeds the splitter into sp's output; ismg's combinator sends the rejoined message back as DELIVER
        String text = example("cmpp.xml").replaceFirst("<assistant type=\"router.dump\" source=\"ismg\"[^>]*/>",
                "<gateway name=\"in\" type=\"gateway.cmpp\"/><assistant type=\"router.sms.splitter\" source=\"in\" destination=\"sp\"/>"
                + "<assistant type=\"router.sms.combinator\" source=\"ismg\" destination=\"ismg\"/>");
        AssistantOwner center = (AssistantOwner) Center.start(write("c", text));
        assertNotNull(center);
        try
        {
            await(() -> links(center.findGateway("ismg")) == 1 && links(center.findGateway("sp")) == 1, "SP logged in to the ISMG");
            // "!" plus 25 groups of " %04d" gives 1 + 25 × 5 = 126 chars; in UCS2 that is 252
            // bytes, checked below.
            StringBuilder longText = new StringBuilder("!");
            for (int i = 0; i < 25; i++)
                longText.append(String.format(" %04d", i));
            Envelope mt = message("long1", "10658000", "13900001111", "");
            mt.getBody().setCharset("unicode");
            mt.getBody().setContent(Unicoder.toUcs2Bytes(longText.toString()));
            assertEquals(252, mt.getBody().getContent().length);
            // The message is put straight into gateway "in", so it goes through the splitter
            // before reaching sp.
            assertTrue(center.findGateway("in").inputMessage(mt, 0));
            // The line separator makes the check match the whole text, not just a prefix of it.
            await(() -> dump("sp.txt").contains("text = " + longText + System.lineSeparator()), "rejoined message dumped whole");
            assertTrue(log().contains("message(long1) was split into 2 parts") && log().contains("concatenated message(2,2,10658000) was recombinated"), log());
        }
        finally
        {
            center.shutdown();
        }
    }

    @Test
    void aWrongPasswordIsRefusedWithStatus3AndNothingGoesThrough() throws Exception
    {
        String text = example("cmpp.xml");
        // Only the part from the sp gateway on is searched, so only the SP's password is changed
        // and the ISMG keeps expecting "secret".
        int sp = text.indexOf("<gateway name=\"sp\"");
        text = text.substring(0, sp) + text.substring(sp).replaceFirst("<password>secret</password>", "<password>wrong</password>");
        AssistantOwner center = (AssistantOwner) Center.start(write("c", text));
        assertNotNull(center);
        try
        {
            await(() -> log().contains("CMPPSession(ismg.session[") && log().contains("]).accept : invalid status(3) !"),
                    "ISMG logs the refusal");
            // The SP side logs the text CmppStatusText gives for status 3.
            await(() -> log().contains("]).login : " + CmppStatusText.statusText(3) + " !"), "SP logs status 3");
            assertTrue(center.findGateway("sp").dispatch(message("mt1", "10658000", "13900001111", "hello ismg")));
            // The pause gives a refused SP time to retry; afterwards neither side may hold a link
            // and the ISMG dump must be empty.
            Thread.sleep(4000);
            assertEquals(0, links(center.findGateway("ismg")) + links(center.findGateway("sp")));
            assertEquals("", dump("ismg.txt"));
        }
        finally
        {
            center.shutdown();
        }
    }

    @Test
    void heartbeatsKeepTheLinkAndEachSideReconnectsWhenThePeerReturnsAndWhatWasSentMeanwhileGoesOut() throws Exception
    {
        // two centers from cmpp.xml, short enquire and packet timeouts; no waiting for a session, retries after 1 s, 2 s, ...
        String text = example("cmpp.xml").replace("<timeout packet=\"60\"/>", "<timeout packet=\"5\"/>")
                .replace("<enquire passive=\"30\" initiative=\"10\"/>", "<enquire passive=\"5\" initiative=\"1\"/>")
                .replace("<assistant type=\"distributor.packet\"/>",
                        "<options><internal_retry>1</internal_retry></options><assistant type=\"distributor.packet\" delay=\"true\"/>");
        // Matches the authentication url with any port, so the SP center can get its own admin
        // port and the two centers do not clash.
        String url = "http://127.0.0.1:\\d+";
        // (?s) lets .*? span lines, and the lazy match stops at the gateway's own closing tag.
        // Each center keeps one gateway and the dump for it.
        File ismgFile = write("ismg", text.replaceAll("(?s)<gateway name=\"sp\".*?</gateway>", "")
                .replaceAll("<assistant type=\"router.dump\" source=\"sp\"[^>]*/>", ""));
        File spFile = write("sp", text.replaceAll("(?s)<gateway name=\"ismg\".*?</gateway>", "")
                .replaceAll("<assistant type=\"router.dump\" source=\"ismg\"[^>]*/>", "")
                .replaceAll(url, "http://127.0.0.1:" + freePort()));

        AssistantOwner ismgCenter = (AssistantOwner) Center.start(ismgFile);
        AssistantOwner spCenter = (AssistantOwner) Center.start(spFile);
        assertNotNull(ismgCenter);
        assertNotNull(spCenter);
        try
        {
            await(() -> links(ismgCenter.findGateway("ismg")) == 1 && links(spCenter.findGateway("sp")) == 1, "linked");
            // The session is kept so the check after the pause looks at the same session, not a
            // new one.
            AuthenticatedSession session = ((ManagerGateway) spCenter.findGateway("sp")).getSession(0);
            // 8 s is longer than the 5 s passive and packet timeouts, so the link lasts only if
            // the 1 s heartbeats are answered.
            Thread.sleep(8000);
            assertTrue(session.isRunning() && links(ismgCenter.findGateway("ismg")) == 1, "the link outlived the enquire timeouts");
            assertFalse(log().contains("for a long time"), "no timeout ended the link");

            ismgCenter.shutdown();
            await(() -> links(spCenter.findGateway("sp")) == 0, "SP saw the ISMG go");
            // sent while the link is down
            assertTrue(spCenter.findGateway("sp").dispatch(message("mt2", "10658000", "13900001111", "after restart")));
            // With no session the put-off submit is retried after internal_retry, here 1 s.
            await(() -> log().contains("Message(mt2)@sp : retry 1000ms later !"), "no session: the submit was put off");
            // The restart reads the same file, so the ISMG listens on the port the SP keeps
            // dialing.
            AssistantOwner ismgAgain = (AssistantOwner) Center.start(ismgFile);
            assertNotNull(ismgAgain);
            try
            {
                await(() -> links(spCenter.findGateway("sp")) == 1 && links(ismgAgain.findGateway("ismg")) == 1, "SP reconnected");
                await(() -> dump("ismg.txt").contains("after restart"), "the SUBMIT put off went out over the new link");

                spCenter.shutdown();
                await(() -> links(ismgAgain.findGateway("ismg")) == 0, "ISMG saw the SP go");
                AssistantOwner spAgain = (AssistantOwner) Center.start(spFile);
                assertNotNull(spAgain);
                try
                {
                    await(() -> links(ismgAgain.findGateway("ismg")) == 1, "ISMG accepted the returning SP");
                }
                finally
                {
                    spAgain.shutdown();
                }
            }
            finally
            {
                ismgAgain.shutdown();
            }
        }
        finally
        {
            // Inner blocks may have shut a center already; only centers still running are shut
            // here.
            if (ismgCenter.isRunning())
                ismgCenter.shutdown();
            if (spCenter.isRunning())
                spCenter.shutdown();
        }
    }

    /** The vendor gateways whose session differs, with the roles their SP side connects in. */
    static final String[][] VARIANTS = {
        { "gateway.cmpp", "tx rx" }, { "gateway.cmpp.asiainfo", "tx+rx" }, { "gateway.cmpp.aspiretech", "tx" },
        { "gateway.cmpp.huawei", "trx" }, { "gateway.cmpp.intrinsic", "tx rx" }, { "gateway.cmpp.ipai", "tx rx" },
        { "gateway.cmpp.tssx", "tx rx" }, { "gateway.cmpp3", "tx rx" }, { "gateway.cmpp3.asiainfo", "tx+rx" },
        { "gateway.cmpp3.huawei", "trx" }, { "gateway.cmpp3.tssx", "tx rx" },
    };

    /**
     * Maps a short role to the session type's suffix.
     */
    static final String ROLE[][] = { { "tx", "transmitter" }, { "rx", "receiver" }, { "trx", "transceiver" } };

    /**
     * Each "+"-separated role becomes one session element with count 1, e.g. ("tx+rx", "client")
     * gives client.transmitter and client.receiver. A role not in ROLE adds nothing.
     */
    static String sessions(String roles, String side)
    {
        StringBuilder text = new StringBuilder();
        for (String role : roles.split("\\+"))
            for (String[] name : ROLE)
                if (name[0].equals(role))
                    text.append("<session type=\"").append(side).append('.').append(name[1]).append("\" count=\"1\" async=\"true\"/>");
        return text.toString();
    }

    /**
     * One center with an ISMG and an SP gateway per variant: "tx rx" links a transmitter and a
     * receiver on two ports, "tx+rx" both on one port (the version byte tells the ISMG the role),
     * "tx" an SP transmitter to an ISMG transceiver (aspiretech reports on the transmitter link).
     */
    String variants() throws Exception
    {
        // The same user on both sides: the ISMG checks the login against it, and the SP logs in
        // with it.
        String user = "<user name=\"sp1\"><account>901234</account><password>secret</password>"
                + "<enterprise_code>901234</enterprise_code></user>";
        String engine = "<assistant type=\"distributor.packet\"/><assistant type=\"collector.packet\"/>"
                + "<assistant type=\"transmitter.message.normal\" action=\"normal\"/>"
                + "<assistant type=\"receiver.message.normal\" action=\"normal\"/>";
        // The variants center gets its own authentication port.
        StringBuilder text = new StringBuilder("<center type=\"center.dominator.multi\" name=\"variants\" home=\"work\">"
                + "<authentication><url>http://127.0.0.1:" + freePort() + "</url></authentication>");
        for (int i = 0; i < VARIANTS.length; i++)
        {
            StringBuilder ismg = new StringBuilder("<gateway name=\"i" + i + "\" type=\"" + VARIANTS[i][0] + "\">" + user);
            StringBuilder sp = new StringBuilder("<gateway name=\"s" + i + "\" type=\"" + VARIANTS[i][0] + "\">" + user);
            // Each space-separated link gets its own port, with a listening ISMG assistant and a
            // dialing SP assistant.
            for (String link : VARIANTS[i][1].split(" "))
            {
                int port = freePort();
                // Only for a variant whose roles are just "tx" does the ISMG side get a
                // transceiver, e.g. aspiretech pairs server.transceiver with client.transmitter.
                ismg.append("<assistant type=\"connection.stream.accepter.socket\" authenticate=\"sp1\"><socket><local host=\"127.0.0.1\" port=\"")
                        .append(port).append("\"/></socket>").append(sessions(link.equals("tx") && VARIANTS[i][1].equals("tx") ? "trx" : link, "server"))
                        .append("</assistant>");
                sp.append("<assistant type=\"connection.stream.connecter.socket\" authenticate=\"sp1\"><socket><remote host=\"127.0.0.1\" port=\"")
                        .append(port).append("\"/></socket>").append(sessions(link, "client")).append("</assistant>");
            }
            text.append(ismg).append(engine).append("</gateway>").append(sp).append(engine).append("</gateway>");
            // Each gateway's traffic is dumped to a file named after it, e.g. i3.txt and s3.txt
            // for the fourth variant.
            text.append("<assistant type=\"router.dump\" source=\"i").append(i).append("\" file=\"").append(dir).append("/i").append(i).append(".txt\"/>");
            text.append("<assistant type=\"router.dump\" source=\"s").append(i).append("\" file=\"").append(dir).append("/s").append(i).append(".txt\"/>");
        }
        return text.append("</center>").toString();
    }

    @Test
    void everyVendorVariantRunsTheLoopback() throws Exception
    {
        AssistantOwner center = (AssistantOwner) Center.start(write("c", variants()));
        assertNotNull(center);
        try
        {
            for (int i = 0; i < VARIANTS.length; i++)
            {
                // The expected link count is the number of roles: "tx rx" and "tx+rx" give 2,
                // "trx" and "tx" give 1.
                int n = i, expected = VARIANTS[i][1].replace('+', ' ').split(" ").length;
                // Every variant must be linked before any message is sent.
                await(() -> links(center.findGateway("s" + n)) == expected && links(center.findGateway("i" + n)) == expected,
                        VARIANTS[i][0] + " linked");
            }
            for (int i = 0; i < VARIANTS.length; i++)
            {
                // All messages go out first and are checked after, so the variants run side by
                // side.
                assertTrue(center.findGateway("s" + i).dispatch(message("mt" + i, "10658000", "13900001111", "mt of " + VARIANTS[i][0])));
                assertTrue(center.findGateway("i" + i).dispatch(message("mo" + i, "13900002222", "10658000", "mo of " + VARIANTS[i][0])));
            }
            for (int i = 0; i < VARIANTS.length; i++)
            {
                String mt = "i" + i + ".txt", mo = "s" + i + ".txt", type = VARIANTS[i][0];
                await(() -> dump(mt).contains("mt of " + type) && dump(mo).contains("mo of " + type), type + " loopback");
            }
        }
        finally
        {
            center.shutdown();
        }
    }
}
