/*
 * Starts three centers once from the example configurations, each rewritten so its ports are free
 * local ones and its dump files land in a temporary directory, and tees standard output into a
 * buffer. Tests dispatch envelopes through a gateway found by name on one side, then poll until
 * the other side's dump file or the shared log shows the expected entry; ids read from dumps feed
 * the later log checks. The port map ties the ports written into a configuration to the ones the
 * hand-posted requests use. Centers, dump files and the log persist across tests, and each test's
 * texts and ids differ, which keeps searches from matching another test's entry.
 */
package com.zalrelia.provision;

import static com.zalrelia.Loopback.lowPort;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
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
import com.zalrelia.message.Envelope;
import com.zalrelia.message.body.MessageBuilder;

/**
 * gateway.provision, gateway.provision.gemini, gateway.wpp and gateway.hcmpp over HTTP on
 * 127.0.0.1, both sides of each in centers started from conf/examples/provision.xml, wpp.xml and
 * hcmpp.xml: subscribe, unsubscribe and SyncOrderRelation answered; WPP_PS answered and its
 * Result_Notification reporting it; CMPPSubmit answered and dumped, CMPPDeliver and a status
 * report coming back; a hand-posted request to each server side, and one missing a required field.
 */
class ProvisionLoopbackTest
{
    /**
     * One directory for the whole class, shared by all three centers and their dump files.
     */
    @TempDir
    static Path dir;

    /**
     * Set by startCenters before any test runs and shut down after all of them.
     */
    static AssistantOwner provision, wpp, hcmpp;
    static PrintStream stdout;
    /**
     * Receives everything written to standard output through Loopback.tee, while the original
     * stream still gets it; log() reads it back as UTF-8.
     */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * Maps each example port to the free port that replaced it, so a hand post reaches the port
     * the configuration now names.
     */
    static final Map<Integer, Integer> ports = new HashMap<>();

    /** The free port that stands for a port of the examples. */
    static int port(int example) throws Exception
    {
        // Chosen lazily and kept: the first port(8380) picks a free port P and stores it, and
        // later calls return P.
        Integer free = ports.get(example);
        if (free == null)
            ports.put(example, free = lowPort());
        return free;
    }

    /** The example with its ports replaced by free ones and its dump files under dir. */
    static AssistantOwner start(String example, int... examplePorts) throws Exception
    {
        // Each local URL on an 80xx port that ends at '<' gets its own fresh port outside the map,
        // so tests cannot post to it; dump paths move under dir.
        String text = Files.readString(Path.of("conf/examples", example))
                .replaceAll("http://127.0.0.1:80\\d\\d<", "http://127.0.0.1:" + lowPort() + "<")
                .replace("conf/examples/work/", dir.toString() + "/");
        for (int p : examplePorts)
            text = text.replace("\"" + p + "\"", "\"" + port(p) + "\"").replace(":" + p + "/", ":" + port(p) + "/");
        // Each example gets a subdirectory named after it, e.g. dir/provision/provision.xml.
        Path file = Files.createDirectories(dir.resolve(example.replace(".xml", ""))).resolve(example);
        Files.writeString(file, text);
        AssistantOwner center = (AssistantOwner) Center.start(file.toFile());
        // Fails here if Center.start returned null.
        assertNotNull(center, example);
        return center;
    }

    @BeforeAll
    static void startCenters() throws Exception
    {
        stdout = System.out;
        // Swapped in before any center starts, so their startup output is captured too.
        System.setOut(Loopback.tee(stdout, log));
        provision = start("provision.xml", 8380, 8381, 8382, 8383);
        wpp = start("wpp.xml", 8385, 8386);
        hcmpp = start("hcmpp.xml", 8390, 8391);
        // Waits until each named gateway has at least one link, so the tests' dispatches have a
        // session to use.
        for (String name : new String[] { "prov-op", "prov-sp", "sync-op", "sync-sp", "wpp-op", "wpp-sp", "hcmpp-ismg", "hcmpp-sp" })
            await(() -> Loopback.links(gateway(name)) > 0, name + " has its client session bound");
    }

    @AfterAll
    static void stopCenters()
    {
        provision.shutdown();
        wpp.shutdown();
        hcmpp.shutdown();
        // Restored only after shutdown, so the centers' last output still reaches log.
        System.setOut(stdout);
    }

    static String log() { return Loopback.text(log, StandardCharsets.UTF_8); }

    /**
     * Dump files sit directly in dir and are named after the gateway, following the rewritten
     * paths.
     */
    static String dump(String gateway) { return Loopback.read(dir.resolve(gateway + ".txt"), StandardCharsets.UTF_8); }

    static void await(BooleanSupplier condition, String what) throws InterruptedException { Loopback.await(condition, what, 400); }

    static GatewayBase gateway(String name)
    {
        // The first center that knows the name supplies the gateway; null if none does.
        for (AssistantOwner center : new AssistantOwner[] { provision, wpp, hcmpp })
            if (center.findGateway(name) != null)
                return center.findGateway(name);
        return null;
    }

    static Envelope message(String id, String source, String destination, String text)
    {
        Envelope envelope = new Envelope();
        envelope.setId(id);
        envelope.setSource(source);
        envelope.addDestination(destination);
        // SVC1 and 901234 are the same service and provider ids that the hand-posted bodies use.
        envelope.getServiceInfo().setServiceId("SVC1");
        envelope.getServiceInfo().setProvider("901234");
        MessageBuilder body = new MessageBuilder();
        body.setCharset("unicode");
        // The content is UCS-2 bytes from Unicoder, labelled with the charset "unicode".
        body.setContent(Unicoder.toUcs2Bytes(text));
        envelope.setBody(body);
        return envelope;
    }

    /** the last "message id" of a dump entry with that text */
    static String idOf(String gateway, String text)
    {
        // Matches "message id = X", then whitespace, then "text = " plus the text quoted
        // literally; find takes the first such entry, and a miss fails with the whole dump as the
        // message.
        Matcher id = Pattern.compile("message id = (\\S+)\\s+text = " + Pattern.quote(text)).matcher(dump(gateway));
        assertTrue(id.find(), dump(gateway));
        return id.group(1);
    }

    /**
     * Runs once for each pair in provision.xml; in each pair the -sp gateway is the provider side
     * and -op the platform side.
     */
    @ParameterizedTest
    @ValueSource(strings = { "prov", "sync" })
    void subscribeUnsubscribeAndSyncOrderRelationAreAnsweredAndDumped(String pair) throws Exception
    {
        assertTrue(gateway(pair + "-sp").dispatch(message("sub-" + pair, "13900000001", "13900000001", "SubscribeService:news " + pair)));
        await(() -> dump(pair + "-op").contains("text = SubscribeService:news " + pair), "SubscribeServiceReq dumped on the platform");
        // The id the platform dumped must reappear in the provider's log line, showing that the
        // response carried it back.
        String id = idOf(pair + "-op", "SubscribeService:news " + pair);
        await(() -> log().contains("Message(sub-" + pair + ")@" + pair + "-sp : message(" + id + "|NR) transmitted !"),
                "SubscribeServiceResp gave the provider the platform's TransactionID");

        assertTrue(gateway(pair + "-sp").dispatch(message("uns-" + pair, "13900000001", "13900000001", "UnSubscribeService:news " + pair)));
        await(() -> dump(pair + "-op").contains("text = UnSubscribeService:news " + pair), "UnSubscribeServiceReq dumped");
        // The unsubscribe answer carries no id, so the log shows null.
        await(() -> log().contains("Message(uns-" + pair + ")@" + pair + "-sp : message(null|NR) transmitted !"), "answered");

        // The reverse direction: the platform sends, and the provider dumps and answers.
        assertTrue(gateway(pair + "-op").dispatch(message("sor-" + pair, "13900000002", "13900000002", "SyncOrderRelation:order " + pair)));
        await(() -> dump(pair + "-sp").contains("message id = sor-" + pair + "\n\ttext = SyncOrderRelation:order " + pair),
                "SyncOrderRelationReq dumped on the provider with its TransactionID");
        await(() -> log().contains("Message(sor-" + pair + ")@" + pair + "-op : message(null|NR) transmitted !"), "answered");
    }

    @Test
    void wppPushIsAnsweredDumpedAndItsResultNotificationReportsIt() throws Exception
    {
        Envelope push = message("ps-wpp", "10661234", "13900000003", "push wpp");
        // Asks for a report, which the later Result_Notification supplies.
        push.setNeedReport(true);
        assertTrue(gateway("wpp-sp").dispatch(push));
        await(() -> dump("wpp-op").contains("text = push wpp"), "WPP_PS dumped on the platform");
        String id = idOf("wpp-op", "push wpp");
        assertTrue(id.endsWith("@sp.example"), id);
        String key = id.substring(0, id.indexOf('@'));
        await(() -> log().contains("Message(ps-wpp)@wpp-sp : message(" + key + ") waiting !"), "answered 202 with code 0");

        // Empty text; the report refers to the push through its message id and carries the state
        // DELIVRD.
        Envelope report = message("rn-wpp", "10661234", "13900000003", "");
        report.setReport(true);
        report.getAddressInfo().setMessageId(id);
        report.setState("DELIVRD");
        assertTrue(gateway("wpp-op").dispatch(report));
        await(() -> log().contains("Message(ps-wpp)@wpp-sp : reported(R," + key + ","), "Result_Notification reported the push");
        await(() -> log().contains("Message(rn-wpp)@wpp-op : report(null) transmitted !"), "Result_Notification answered");
    }

    @Test
    void hcmppSubmitIsAnsweredAndDumpedAndDeliverAndReportComeBack() throws Exception
    {
        Envelope submit = message("mt-h", "10661234", "13900000004", "hello hcmpp");
        submit.setNeedReport(true);
        assertTrue(gateway("hcmpp-sp").dispatch(submit));
        await(() -> dump("hcmpp-ismg").contains("text = hello hcmpp"), "CMPPSubmit dumped on the ISMG");
        // The id the ISMG dumped is the msg_id its submit response must give back.
        String id = idOf("hcmpp-ismg", "hello hcmpp");
        await(() -> log().contains("Message(mt-h)@hcmpp-sp : message(" + id + ") waiting !"), "CMPPSubmitResponse gave the msg_id");

        assertTrue(gateway("hcmpp-ismg").dispatch(message("mo-h", "13900000005", "10661234", "hello sp")));
        await(() -> dump("hcmpp-sp").contains("text = hello sp"), "CMPPDeliver dumped on the SP");

        Envelope report = message("rp-h", "10661234", "13900000004", "");
        report.setReport(true);
        // The report names the submitted id, which ties it to mt-h on the SP side.
        report.getAddressInfo().setMessageId(id);
        assertTrue(gateway("hcmpp-ismg").dispatch(report));
        await(() -> log().contains("Message(mt-h)@hcmpp-sp : reported(R," + id + ","), "the status report came back as CMPPDeliver");
    }

    @Test
    void hcmppReceiptMadeOnTheAdminPageIsPairedAndDumpedWithItsState() throws Exception
    {
        // Waits for two links on each side before submitting.
        await(() -> Loopback.links(gateway("hcmpp-sp")) == 2 && Loopback.links(gateway("hcmpp-ismg")) == 2, "both sides linked both ways");
        Envelope submit = message("mt-hr", "10661234", "13900000006", "receipt hcmpp");
        submit.setNeedReport(true);
        assertTrue(gateway("hcmpp-sp").dispatch(submit));
        await(() -> dump("hcmpp-ismg").contains("text = receipt hcmpp"), "CMPPSubmit dumped on the ISMG");
        String id = idOf("hcmpp-ismg", "receipt hcmpp");
        await(() -> log().contains("Message(mt-hr)@hcmpp-sp : message(" + id + ") waiting !"), "CMPPSubmitResponse gave the msg_id");

        // A receipt built by Loopback.receipt from the id and the destination number.
        assertTrue(gateway("hcmpp-ismg").dispatch(Loopback.receipt(id, "13900000006")));
        await(() -> log().contains("Message(mt-hr)@hcmpp-sp : reported(R," + id + ","), "the receipt came back as CMPPDeliver naming the message");
        await(() -> dump("hcmpp-sp").contains("message(mt-hr)"), "paired message dumped");
        // The paired message's dump entry carries the delivered state.
        assertTrue(dump("hcmpp-sp").contains("state = DELIVRD"), dump("hcmpp-sp"));
    }

    /** status line and body of a hand-written post */
    static String post(int port, String type, String body) throws Exception
    {
        // Every hand post goes to the path /hand on the given port.
        HttpURLConnection http = (HttpURLConnection) URI.create("http://127.0.0.1:" + port + "/hand").toURL().openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", type);
        http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        int status = http.getResponseCode();
        // Statuses of 400 and above are read from the error stream, since getInputStream throws
        // for them; the result reads e.g. "500 <body>".
        try (InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream())
        {
            return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Without withDestination the body lacks DestUser_ID, which both server sides require.
     */
    static String subscribe(String transaction, boolean withDestination)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Header><TransactionID xmlns=\"http://www.chinaunicom.com/MSMP/schemas/\">" + transaction + "</TransactionID></SOAP-ENV:Header>"
                + "<SOAP-ENV:Body><SubscribeServiceReq xmlns=\"http://www.chinaunicom.com/MSMP/schemas/\"><MsgType>SubscribeServiceReq</MsgType>"
                + "<Version>1.0.0</Version><Send_Address><DeviceType>400</DeviceType><DeviceID>901234</DeviceID></Send_Address>"
                + "<Dest_Address><DeviceType>0</DeviceType><DeviceID>MSMP01</DeviceID></Dest_Address>"
                + "<FeeUser_ID><UserIDType>1</UserIDType><MSISDN>13900000011</MSISDN></FeeUser_ID>"
                + (withDestination ? "<DestUser_ID><UserIDType>1</UserIDType><MSISDN>13900000011</MSISDN></DestUser_ID>" : "")
                + "<SPID>901234</SPID><SPServiceID>SVC1</SPServiceID><FeatureStr>aGFuZA==</FeatureStr></SubscribeServiceReq></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    static String push(String id, String password, boolean withAddress)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
                + "<WPP_PS><ProviderID>901234</ProviderID><Password>" + password + "</Password><MessageID>" + id + "@sp.example</MessageID>"
                + "<ServiceID>SVC1</ServiceID><Sender>10661234</Sender>" + (withAddress ? "<Address>13900000021</Address>" : "")
                + "<Charset>us-ascii</Charset><Content>hand " + id + "</Content><NotifyRequested>false</NotifyRequested></WPP_PS></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    @Test
    void handPostedRequestsAreAnsweredAndOnesMissingARequiredFieldGetTheErrorAnswer() throws Exception
    {
        String xml = "text/xml; charset=utf-8", form = "application/x-www-form-urlencoded";
        // Ports go through port, so they reach the listeners configured in provision.xml; the
        // answer must echo the TransactionID and give hRet 0.
        String answer = post(port(8380), xml, subscribe("T100", true));
        assertTrue(answer.startsWith("200 ") && answer.contains("<hRet>0</hRet>") && answer.contains(">T100</TransactionID>"), answer);
        answer = post(port(8382), xml, subscribe("T101", true));
        assertTrue(answer.startsWith("200 ") && answer.contains("<SubscribeServiceResp><MsgType>SubscribeServiceResp</MsgType>"), answer);
        // A request without DestUser_ID is refused on both ports with HTTP 500 and a SOAP client
        // fault.
        for (int p : new int[] { 8380, 8382 })
        {
            answer = post(port(p), xml, subscribe("T102", false));
            assertTrue(answer.startsWith("500 ") && answer.contains("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode>"), answer);
        }
        assertTrue(log().contains("ProvisionRequest.encode : request(SubscribeServiceReq) has no DestUser_ID !"));

        // A good WPP_PS is accepted with 202 and code 0; without Address the answer is 500; a
        // wrong password still gets 202, but with code 401.
        answer = post(port(8385), xml, push("hand1", "secret", true));
        assertTrue(answer.startsWith("202 ") && answer.contains("<WPP_PS_RESPONSE><Code>0</Code><Description>Success</Description>"), answer);
        await(() -> dump("wpp-op").contains("text = hand hand1"), "the hand-posted WPP_PS was dumped");
        answer = post(port(8385), xml, push("hand2", "secret", false));
        assertTrue(answer.startsWith("500 ") && answer.contains("<Code>500</Code>"), answer);
        assertTrue(log().contains("WPP_PS.handle : request(hand2@sp.example) has no Address !"));
        answer = post(port(8385), xml, push("hand3", "wrong", true));
        assertTrue(answer.startsWith("202 ") && answer.contains("<Code>401</Code><Description>Unauthorized</Description>"), answer);
        assertTrue(log().contains("]).postprocess : invalid password !"));

        // Form-encoded; dest_terminal_id%5B0%5D is the percent-encoded dest_terminal_id[0], which
        // the dump shows as destination[0].
        answer = post(port(8390), form, "command_id=CMPPSubmit&src_terminal_id=10661234&dest_url_tl=1&dest_terminal_id%5B0%5D=13900000031&msg_fmt=0&msg_content=68616E64");
        assertTrue(answer.matches("200 command_id=CMPPSubmitResponse&result=0&msg_id=\\w+"), answer);
        await(() -> dump("hcmpp-ismg").contains("destination[0] = 13900000031"), "the hand-posted CMPPSubmit was dumped");
        // Without a destination the HTTP status stays 200; the failure shows only as result=1,
        // still with a msg_id.
        answer = post(port(8390), form, "command_id=CMPPSubmit&src_terminal_id=10661234&msg_fmt=0&msg_content=68616E64");
        assertTrue(answer.matches("200 command_id=CMPPSubmitResponse&result=1&msg_id=\\w+"), answer);
        assertTrue(log().contains("CMPPSubmitMessage.convert : request has no dest_terminal_id !"));

        answer = post(port(8391), form, "command_id=CMPPDeliver&src_terminal_id=13900000032&destination_id=10661234&msg_id=77&msg_fmt=0&msg_content=6D6F");
        // The deliver response echoes the posted msg_id 77.
        assertEquals("200 command_id=CMPPDeliverResponse&result=0&msg_id=77", answer);
        // A notification for a message id that was never pushed is still answered with code 0.
        answer = post(port(8386), xml, "<?xml version=\"1.0\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
                + "<Result_Notification><MessageID>hand9@sp.example</MessageID><Address>13900000021</Address><Status>DELIVRD</Status></Result_Notification>"
                + "</SOAP-ENV:Body></SOAP-ENV:Envelope>");
        assertTrue(answer.startsWith("200 ") && answer.contains("<Result_Notification_Response><Code>0</Code>"), answer);
        // Renaming the message in the subscribe body turns it into a SyncOrderRelationReq; its
        // answer prefixes TransactionID with ns2.
        answer = post(port(8383), xml, subscribe("T103", true).replace("SubscribeServiceReq", "SyncOrderRelationReq"));
        assertTrue(answer.startsWith("200 ") && answer.contains(">T103</ns2:TransactionID>") && answer.contains("<hRet>0</hRet>"), answer);
    }
}
