/*
 * Starts two centers from the parlay-csapi.xml and parlay.xml examples, where each dialect has an
 * operator-side gateway (-op) and an SP-side gateway (-sp) that talk SOAP over HTTP on the
 * loopback address. startCenters rewrites the examples' ports to free ones through the shared
 * ports map, tees standard output into log, and waits until every client gateway is connected.
 * Each test then dispatches envelopes built by message into one gateway and polls with await on
 * the peer's dump file (dump) and on the captured output (log). post and sendSms let one test send
 * raw SOAP, the admin tests post forms to the admin page, and stopCenters shuts both centers down
 * and restores standard output.
 */
package com.zalrelia.parlay;

import static com.zalrelia.Loopback.await;
import static com.zalrelia.Loopback.lowPort;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.zalrelia.Loopback;
import com.zalrelia.center.AssistantOwner;
import com.zalrelia.center.Center;
import com.zalrelia.codec.Unicoder;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.body.MessageBuilder;

/**
 * The Parlay dialects over SOAP/HTTP on 127.0.0.1, an operator-side and an SP-side gateway each,
 * in centers started from conf/examples/parlay-csapi.xml and parlay.xml: sendSms answered with a
 * correlator and its receipt, notifySmsReception, the order relation notice, a hand-posted sendSms
 * with a right and a wrong password digest, the admin page SendSms, and the update type that the
 * subscription page sends.
 */
class ParlayLoopbackTest
{
    @TempDir
    static Path dir;

    static AssistantOwner csapi, parlay;
    static PrintStream stdout;
    /**
     * Collects a copy of everything printed to standard output while the centers run; tests search
     * it for the gateways' log lines.
     */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    /**
     * Maps each port number found in the examples to the free port that replaced it. Both centers
     * share the map, so a number written in both files gets the same replacement and the two sides
     * still reach each other; tests read it back, for example ports.get("8280") for the
     * hand-posted sendSms.
     */
    static final java.util.Map<String, Integer> ports = new java.util.HashMap<>();

    /** The example with its ports (admin url, 8280-8289) replaced by free ones, written under dir/name. */
    static AssistantOwner start(String example, String name) throws Exception
    {
        // The \b anchors match only whole four-digit numbers 8280-8289 and 8000-8099, so 8280 is
        // replaced but a longer number such as 82801 is not; computeIfAbsent gives the same free
        // port every time the same number appears.
        Matcher port = Pattern.compile("\\b(828\\d|80\\d\\d)\\b").matcher(Files.readString(Path.of("conf/examples", example)));
        StringBuilder text = new StringBuilder();
        while (port.find())
            port.appendReplacement(text, Integer.toString(ports.computeIfAbsent(port.group(), p -> lowPort())));
        Path file = Files.createDirectories(dir.resolve(name)).resolve(example);
        // appendTail adds the text after the last match; moving conf/examples/work/ under dir
        // makes the files the example writes land where dump reads them.
        Files.writeString(file, port.appendTail(text).toString().replace("conf/examples/work/", dir.toString() + "/"));
        // The cast throws ClassCastException if the example configures a center that is not an
        // AssistantOwner.
        AssistantOwner center = (AssistantOwner) Center.start(file.toFile());
        assertNotNull(center);
        return center;
    }

    @BeforeAll
    static void startCenters() throws Exception
    {
        stdout = System.out;
        // The tee is installed before the centers start, so their start-up output is in log as
        // well.
        System.setOut(Loopback.tee(stdout, log));
        csapi = start("parlay-csapi.xml", "csapi");
        parlay = start("parlay.xml", "parlay");
        // every gateway but the VAC SP sides posts through a client session; wait until all are connected
        for (AssistantOwner center : new AssistantOwner[] { csapi, parlay })
            for (int i = 0; i < center.getGatewayCount(); i++)
            {
                ManagerGateway gateway = (ManagerGateway) center.getGateway(i);
                // Gateways named vac-sp or vac2-sp pass at once. Every other gateway needs a
                // session whose type starts with session.client and that is running and
                // authenticated; its session slots are scanned and null ones skipped.
                await(() -> gateway.getName().matches("vac2?-sp") || java.util.stream.IntStream.range(0, gateway.getSessionCount())
                        .mapToObj(gateway::getSession).anyMatch(session -> session != null && session.getType().startsWith("session.client")
                                && session.isRunning() && session.isAuthenticated()), gateway.getName() + " connected to its peer");
            }
    }

    @AfterAll
    static void stopCenters()
    {
        // Both centers are shut down before standard output is restored, so their shutdown output
        // still goes through the tee.
        csapi.shutdown();
        parlay.shutdown();
        System.setOut(stdout);
    }

    static String log() { return Loopback.text(log, StandardCharsets.UTF_8); }

    /**
     * Reads the dump file <gateway>.txt that the gateway of that name writes under dir.
     */
    static String dump(String gateway) { return Loopback.read(dir.resolve(gateway + ".txt"), StandardCharsets.UTF_8); }

    /**
     * csapi is searched first, so a name present in both centers resolves to csapi's gateway; null
     * comes back if neither has it.
     */
    static GatewayBase gateway(String name)
    {
        GatewayBase gateway = csapi.findGateway(name);
        return gateway != null ? gateway : parlay.findGateway(name);
    }

    /**
     * The body is text encoded as UCS-2 and marked with charset unicode, under service id P1; an
     * empty text gives an empty body, as the delivery report uses.
     */
    static Envelope message(String id, String source, String destination, String text)
    {
        Envelope envelope = new Envelope();
        envelope.setId(id);
        envelope.setSource(source);
        envelope.addDestination(destination);
        envelope.getServiceInfo().setServiceId("P1");
        MessageBuilder body = new MessageBuilder();
        body.setCharset("unicode");
        body.setContent(Unicoder.toUcs2Bytes(text));
        envelope.setBody(body);
        return envelope;
    }

    @ParameterizedTest
    @ValueSource(strings = { "csapi", "basic", "ctcc" })
    void sendSmsIsAnsweredWithACorrelatorDumpedAndItsReceiptComesBack(String dialect) throws Exception
    {
        // For each dialect the MT leaves the -sp gateway with a report requested. The -op dump
        // then yields the message id, the SP side must log that id as the waiting correlator, and
        // a DELIVRD report carrying the same id must come back to be logged as reported.
        Envelope mt = message("mt-" + dialect, "10661234", "13900000001", "hello MT " + dialect);
        mt.setNeedReport(true);
        assertTrue(gateway(dialect + "-sp").dispatch(mt));
        await(() -> dump(dialect + "-op").contains("text = hello MT " + dialect), "sendSms dumped on the operator side");
        // The id is taken from the dump line just before this message's text, so a dump that
        // already holds earlier messages still yields the id of this one.
        Matcher id = Pattern.compile("message id = (\\w+)\\s+text = hello MT " + dialect).matcher(dump(dialect + "-op"));
        assertTrue(id.find(), dump(dialect + "-op"));
        await(() -> log().contains("Message(mt-" + dialect + ")@" + dialect + "-sp : message(" + id.group(1) + ") waiting !"),
                "sendSmsResponse gave the SP the correlator");

        // Source and destination are the MT's swapped: the report goes from the handset number
        // back to the service number.
        Envelope report = message("rp-" + dialect, "13900000001", "10661234", "");
        report.setReport(true);
        report.setMessageId(id.group(1));
        report.setState("DELIVRD");
        assertTrue(gateway(dialect + "-op").dispatch(report));
        await(() -> log().contains("Message(mt-" + dialect + ")@" + dialect + "-sp : reported(R," + id.group(1) + ","),
                "notifySmsDeliveryReceipt reported the message on the SP side");
    }

    @ParameterizedTest
    @ValueSource(strings = { "csapi", "basic", "ctcc", "sbell" })
    void notifySmsReceptionIsAnsweredAndDumpedOnTheSpSide(String dialect) throws Exception
    {
        // sbell is tested only in this direction, from its operator side to its SP side.
        assertTrue(gateway(dialect + "-op").dispatch(message("mo-" + dialect, "13900000001", "10661234", "hello MO " + dialect)));
        await(() -> dump(dialect + "-sp").contains("text = hello MO " + dialect), "notifySmsReception dumped on the SP side");
        await(() -> log().contains("Message(mo-" + dialect + ")@" + dialect + "-op : message("), "its response came back");
    }

    @ParameterizedTest
    @ValueSource(strings = { "csapi", "ctcc", "sbell", "vac", "vac2" })
    void anOrderRelationNoticeIsAnswered(String dialect) throws Exception
    {
        // The notice carries user id type OTHERS, a user id ending in the length of the dialect
        // name (csapi gives 13900000005, vac gives 13900000003), the ASCII body text
        // OrderRelationUpdateNotify and a PROVISION flag on the sender.
        Envelope notice = message("or-" + dialect, "10661234", "13900000009", "OrderRelationUpdateNotify");
        notice.getLinkInfo().setUserIdType("OTHERS");
        notice.getLinkInfo().setUserId("1390000000" + dialect.length());
        notice.getBody().setCharset("us-ascii");
        notice.getBody().setContent("OrderRelationUpdateNotify".getBytes(StandardCharsets.US_ASCII));
        notice.getBody().getSender(true).put("PROVISION", true);
        assertTrue(gateway(dialect + "-op").dispatch(notice));
        await(() -> log().contains("Message(or-" + dialect + ")@" + dialect + "-op : message(null|NR) transmitted !"),
                "the notice was answered");
        // The newline after the number keeps a longer number that begins with it from matching.
        await(() -> dump(dialect + "-sp").contains("1390000000" + dialect.length() + "\n"), "the notice was dumped on the SP side");
    }

    static String post(int port, String path, String body) throws Exception
    {
        // The request carries an empty quoted SOAPAction. The status must be 200, so the
        // wrong-digest test passes only if its SOAP fault also comes back with 200.
        HttpURLConnection http = (HttpURLConnection) URI.create("http://127.0.0.1:" + port + path).toURL().openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        http.setRequestProperty("SOAPAction", "\"\"");
        http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, http.getResponseCode());
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A hand-written CSAPI sendSms; its digest is the MD5 of enterprise code, password and time stamp. */
    static String sendSms(String password, String text) throws Exception
    {
        String stamp = "1217101010";
        // Upper-case hex MD5 over the ASCII of 901234, the password and the fixed stamp,
        // concatenated. It matches the operator side only for the password it is configured with,
        // and the test below expects secret to pass and wrong to be refused.
        String digest = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5")
                .digest(("901234" + password + stamp).getBytes(StandardCharsets.US_ASCII)));
        // text is placed into the XML unescaped, so callers pass plain text without markup
        // characters.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Header><ns1:SecurityHeader xmlns:ns1=\"urn:h\"><ns2:NetcomSecurityHeader xmlns:ns2=\"urn:h\"><ns2:SPToken>"
                + "<ns2:SPID>901234</ns2:SPID><ns2:password>" + digest + "</ns2:password></ns2:SPToken><ns2:TimeStamp>" + stamp
                + "</ns2:TimeStamp><ns2:ServiceID>P1</ns2:ServiceID></ns2:NetcomSecurityHeader></ns1:SecurityHeader></SOAP-ENV:Header>"
                + "<SOAP-ENV:Body><sendSms xmlns=\"http://www.csapi.org/schema/parlayx/sms/send/v2_0/local\"><addresses>tel:13900000002</addresses>"
                + "<senderName>10661234</senderName><message>" + text + "</message></sendSms></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    @Test
    void aHandPostedSendSmsIsAnsweredAndOneWithAWrongDigestGetsAServiceException() throws Exception
    {
        String answer = post(ports.get("8280"), "/sms", sendSms("secret", "hand written"));
        // The answer must hold a sendSmsResponse whose result is one run of word characters.
        assertTrue(answer.matches("(?s).*<sendSmsResponse[^>]*><result>\\w+</result></sendSmsResponse>.*"), answer);
        await(() -> dump("csapi-op").contains("text = hand written"), "the posted sendSms was dumped");

        String fault = post(ports.get("8280"), "/sms", sendSms("wrong", "wrong digest"));
        assertTrue(fault.contains("<SOAP-ENV:Fault>") && fault.contains("<ServiceException><messageId>SVC0002</messageId>"), fault);
        assertTrue(log().contains("]).postprocess : invalid password("), "the refusal was logged");
        // The refused message must never reach the dump; since an absence cannot be polled for,
        // the two-second wait gives a forwarded copy time to appear.
        Thread.sleep(2000);
        assertFalse(dump("csapi-op").contains("wrong digest"));
    }

    @Test
    void theAdminPageSendSmsInjectsThroughTheSpGatewayAndShowsTheDump() throws Exception
    {
        // The admin pages are decoded as GBK; the node id of the csapi-sp entry is the hex after
        // nodeID= in its link.
        String root = new String(URI.create("http://127.0.0.1:" + ports.get("8093") + "/").toURL().openStream().readAllBytes(), "GBK");
        Matcher node = Pattern.compile("nodeID=([0-9A-F]+)\">csapi-sp : ").matcher(root);
        assertTrue(node.find(), root);
        HttpURLConnection http = (HttpURLConnection) URI.create("http://127.0.0.1:" + ports.get("8093")
                + "/servlet/com.zalrelia.servlet.action.SendSms").toURL().openConnection();
        http.setDoOutput(true);
        // The form names the csapi-sp node, service P1, source 10661234 and one address, with no
        // report requested; the page that comes back must show the message it built.
        http.getOutputStream().write(("nodeID=" + node.group(1) + "&serviceID=P1&source=10661234&addresses=13900000003"
                + "&message=hello+admin&reportNeeded=false&linkID=&submit=1").getBytes(StandardCharsets.US_ASCII));
        String page = new String(http.getInputStream().readAllBytes(), "GBK");
        assertTrue(page.contains("destination[0] = 13900000003") && page.contains("text = hello admin"), page);
        await(() -> dump("csapi-op").contains("text = hello admin"), "sendSms from the admin page dumped on the operator side");

        // the order relation page dispatches its notify from the special service number given
        Matcher relation = Pattern.compile("nodeID=([0-9A-F]+)\">csapi-sp : 定购关系").matcher(root);
        assertTrue(relation.find(), root);
        http = (HttpURLConnection) URI.create("http://127.0.0.1:" + ports.get("8093")
                + "/servlet/com.zalrelia.servlet.action.OrderRelationUpdateNotify3").toURL().openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(("nodeID=" + relation.group(1) + "&serviceID=P1&source=10661234&addresses=13900000003"
                + "&linkID=&message=DZ&submit=1").getBytes(StandardCharsets.US_ASCII));
        page = new String(http.getInputStream().readAllBytes(), "GBK");
        // The page must show a message with OrderRelationUpdateNotify as its text and 10661234 as
        // its source.
        assertTrue(page.contains("text = OrderRelationUpdateNotify") && page.contains("source = 10661234"), page);

        // an empty number is no destination: refused and logged, not sent; a malformed nodeID gets the not-found page
        String refusal = "SendSmsEncoder.fill : fail to get destination or body of message !";
        // The refusals are counted before posting, so the await below waits for a new refusal
        // rather than one logged earlier.
        int refused = Loopback.count(log(), refusal);
        http = (HttpURLConnection) URI.create("http://127.0.0.1:" + ports.get("8093") + "/servlet/com.zalrelia.servlet.action.SendSms").toURL().openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(("nodeID=" + node.group(1) + "&serviceID=P1&source=10661234&addresses="
                + "&message=no+number&reportNeeded=false&linkID=&submit=1").getBytes(StandardCharsets.US_ASCII));
        // The page still answers 200 although the send is refused; the refusal shows only in the
        // log.
        assertEquals(200, http.getResponseCode());
        await(() -> Loopback.count(log(), refusal) > refused, "the SendSms without a number refused");
        assertFalse(dump("csapi-op").contains("no number"));
        // The root page and the SendSms servlet must both answer a nodeID that is not hex with
        // status 200 and the not-found text.
        for (String path : new String[] { "/?nodeID=xyz", "/servlet/com.zalrelia.servlet.action.SendSms?nodeID=xyz" })
        {
            http = (HttpURLConnection) URI.create("http://127.0.0.1:" + ports.get("8093") + path).toURL().openConnection();
            assertEquals(200, http.getResponseCode(), path);
            assertTrue(new String(http.getInputStream().readAllBytes(), "GBK").contains("找不到节点(00000000)"), path);
        }
    }

    @Test
    void theSubscriptionPageSendsTheUpdateTypeOfTheOperationChosen() throws Exception
    {
        // csapi-sp posts to a socket of the test in place of the platform
        try (ServerSocket platform = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // A separate center from the same example, with its work files prefixed page- under
            // dir so they do not mix with those of the shared centers.
            String text = Files.readString(Path.of("conf/examples/parlay-csapi.xml")).replace("conf/examples/work/", dir + "/page-");
            // sp is the offset of csapi-sp's gateway element, which splits the text into the part
            // before it and the part from it onward.
            int admin = lowPort(), sp = text.indexOf("<gateway name=\"csapi-sp\"");
            // Before that element, "8280" gets a fresh free port. From csapi-sp's element onward,
            // every "8280" becomes the test's server socket, so csapi-sp posts to the test instead
            // of to its operator peer.
            text = text.substring(0, sp).replace("\"8280\"", "\"" + lowPort() + "\"") + text.substring(sp).replace("\"8280\"", "\"" + platform.getLocalPort() + "\"");
            // The admin port and 8281 are replaced too, so this center does not clash with those
            // started in startCenters.
            text = text.replace("8093", "" + admin).replace("\"8281\"", "\"" + lowPort() + "\"");
            Path file = Files.createDirectories(dir.resolve("page")).resolve("csapi.xml");
            Files.writeString(file, text);
            AssistantOwner center = (AssistantOwner) Center.start(file.toFile());
            assertNotNull(center);
            // accept blocks until csapi-sp has connected, so the admin page is used only after the
            // link exists.
            try (Socket link = platform.accept())
            {
                String root = new String(URI.create("http://127.0.0.1:" + admin + "/").toURL().openStream().readAllBytes(), "GBK");
                Matcher node = Pattern.compile("nodeID=([0-9A-F]+)\">csapi-sp : 订阅状态").matcher(root);
                assertTrue(node.find(), root);
                HttpURLConnection http = (HttpURLConnection) URI.create("http://127.0.0.1:" + admin
                        + "/servlet/com.zalrelia.servlet.action.SetUserSubscriptionStatus2").toURL().openConnection();
                http.setDoOutput(true);
                http.getOutputStream().write(("nodeID=" + node.group(1) + "&serviceID=P1&userID=13900000005&operationType=Clean+All&submit=1")
                        .getBytes(StandardCharsets.US_ASCII));
                assertEquals(200, http.getResponseCode());
                // Reads the raw HTTP request as it arrives, up to the closing
                // withdrawSubscriptionRequest tag; a horizon of 0 means no limit, and the test
                // writes no response back.
                String request = new Scanner(link.getInputStream(), StandardCharsets.UTF_8).findWithinHorizon("(?s).*?</withdrawSubscriptionRequest>", 0);
                // Choosing Clean All on the page must produce updateType 5 for user 13900000005.
                assertTrue(request.contains("<userId>13900000005</userId>") && request.contains("<updateType>5</updateType>"), request);
            }
            finally
            {
                // In finally, so a failed assertion does not leave this extra center running while
                // the class's other tests go on.
                center.shutdown();
            }
        }
    }
}
