/*
 * Starts centers from three MM7 examples with their ports rewritten to free ones, and checks each
 * example three ways. The first run has both gateways of one center exchange a submit, a deliver
 * and a report. The second has the VASP side alone post to a raw socket, whose request the test
 * parses and answers by hand. The third posts requests by HTTP straight to the MMSC side, both
 * well formed and malformed. The log and dump text that the checks read come from the Loopback
 * base class.
 */
package com.zalrelia.mm7;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.zalrelia.Loopback;
import com.zalrelia.center.AssistantOwner;
import com.zalrelia.center.Center;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.message.Envelope;

/**
 * MM7 over HTTP on 127.0.0.1 between the MMSC-side and the VASP-side gateway of a center started
 * from conf/examples/mm7.xml, mm7-cuc.xml and mm7-gemini.xml: SubmitReq, DeliverReq and
 * DeliveryReportReq with their responses, and requests posted by hand to the MMSC side.
 */
class Mm7LoopbackTest extends Loopback
{
    /** the example started with free ports and its dump files in the temp folder */
    AssistantOwner start(String example, int mmscPort, int vaspPort, int mmsc) throws Exception
    {
        // The example's own MMSC port becomes mmsc, so a caller can aim the VASP at a socket of
        // its own. The VASP port and every <url> get fresh free ports, and any work folder prefix
        // moves into dir; for example, conf/examples/work/x-y/ becomes dir plus "/". The port swap
        // is a plain text replace, so every occurrence of that number in the file changes.
        String text = Files.readString(Path.of("conf/examples").resolve(example))
                .replace(Integer.toString(mmscPort), Integer.toString(mmsc))
                .replace(Integer.toString(vaspPort), Integer.toString(freePort()))
                .replaceAll("<url>http://127.0.0.1:\\d+</url>", "<url>http://127.0.0.1:" + freePort() + "</url>")
                .replaceAll("conf/examples/work/[\\w-]+/", dir.toString() + "/");
        File file = Files.createDirectories(dir.resolve("c")).resolve("center.xml").toFile();
        Files.writeString(file.toPath(), text);
        AssistantOwner center = (AssistantOwner) Center.start(file);
        // A null from Center.start means the config did not come up, and asserting here fails the
        // run before any gateway lookup.
        assertNotNull(center);
        return center;
    }

    /**
     * Each row names an example and the two ports written inside it; these are only search strings
     * for start and are never bound.
     */
    @ParameterizedTest
    @CsvSource({ "mm7.xml,8180,8181", "mm7-cuc.xml,8182,8183", "mm7-gemini.xml,8184,8185" })
    void submitIsAnsweredWithAnIdAndDumpedDeliverAndReportComeBack(String example, int mmscPort, int vaspPort) throws Exception
    {
        AssistantOwner center = start(example, mmscPort, vaspPort, freePort());
        try
        {
            GatewayBase mmsc = center.findGateway("mmsc"), vasp = center.findGateway("vasp");
            // Nothing is dispatched until each gateway shows at least two links.
            await(() -> links(mmsc) >= 2 && links(vasp) >= 2, "each side posts to the other");

            Envelope mt = message("mt1", "10658000", "13900001111", "hello mmsc");
            mt.getServiceInfo().setServiceId("SVC123456789");
            mt.setNeedReport(true);
            assertTrue(vasp.dispatch(mt));
            await(() -> dump("mmsc.txt").contains("hello mmsc"), "SubmitReq dumped on the MMSC side");
            // The MMSC side makes its own message id, read back from its dump. That id must appear
            // in the VASP log to show that the SubmitRsp carried it, and it is reused below as the
            // receipt's message id.
            Matcher id = Pattern.compile("message id = (\\w+)").matcher(dump("mmsc.txt"));
            assertTrue(id.find() && dump("mmsc.txt").contains("13900001111"), dump("mmsc.txt"));
            await(() -> log().contains("Message(mt1)@vasp : message(" + id.group(1) + ") waiting !"),
                    "SubmitRsp gave the VASP the MMSC's message id");

            assertTrue(mmsc.dispatch(message("mo1", "13900002222", "10658000", "hello vasp")));
            await(() -> dump("vasp.txt").contains("hello vasp"), "DeliverReq dumped on the VASP side");
            await(() -> log().contains("Message(mo1)@mmsc : message("), "DeliverRsp answered");

            // a receipt with an empty recipient: the paired message keeps its number
            Envelope report = message("rp1", "10658000", "", "");
            report.setReport(true);
            // The receipt names the MMSC's id, not mt1, so the VASP side has to find its waiting
            // message by that id. The dump then shows mt1 with its first recipient even though the
            // receipt's recipient is empty.
            report.getAddressInfo().setMessageId(id.group(1));
            report.getReportStatus().setStat("DELIVRD");
            assertTrue(mmsc.dispatch(report));
            await(() -> dump("vasp.txt").contains("message(mt1)"), "DeliveryReportReq paired with mt1 and dumped");
            // The search starts at the mt1 entry, so the recipient it finds belongs to the paired
            // message and not to an earlier entry.
            assertTrue(dump("vasp.txt").substring(dump("vasp.txt").indexOf("message(mt1)")).contains("destination[0] = 13900001111"), dump("vasp.txt"));
            assertTrue(log().contains("Message(mt1)@vasp : reported(R," + id.group(1)));
            await(() -> log().contains("Message(rp1)@mmsc : report("), "DeliveryReportRsp answered");
        }
        finally
        {
            // Shutdown sits in finally, so the center stops even when a wait or an assertion
            // fails.
            center.shutdown();
        }
    }

    /**
     * The VASP side alone posting to a socket of the test: HTTP Basic, SOAPAction, the
     * TransactionID led by the service code, the ServiceCode of the type (cuc: the service id cut
     * to 8), gemini's envelope and ShortCode; the MessageID answered is what the message waits on.
     */
    @ParameterizedTest
    @CsvSource({ "mm7.xml,8180,8181,<ServiceCode>1234<", "mm7-cuc.xml,8182,8183,<ServiceCode>SVC12345<",
            "mm7-gemini.xml,8184,8185,<ShortCode>10658000</ShortCode>" })
    void theVaspPostsItsTypesFormOfSubmitReq(String example, int mmscPort, int vaspPort, String code) throws Exception
    {
        // The test's own ServerSocket listens on this port, and start writes it into the VASP's
        // MMSC url.
        int port = freePort();
        Path file = dir.resolve(example);
        // This copy of the example drops the mmsc gateway and its dump router, so only the VASP
        // side runs. start reads the copy by its absolute path, because Path.resolve given an
        // absolute path returns that path.
        Files.writeString(file, Files.readString(Path.of("conf/examples", example))
                .replaceAll("(?s)<gateway name=\"mmsc\".*?</gateway>", "").replaceAll("<assistant type=\"router.dump\" source=\"mmsc\"[^>]*/>", ""));
        try (ServerSocket mmsc = new ServerSocket(port))
        {
            // accept gives up after 30 s with a SocketTimeoutException, so the run fails instead
            // of hanging if the VASP never connects.
            mmsc.setSoTimeout(30000);
            // The center starts after the socket is bound, so the VASP's first post finds a
            // listener.
            AssistantOwner center = start(file.toAbsolutePath().toString(), mmscPort, vaspPort, port);
            try (java.net.Socket socket = mmsc.accept())
            {
                Envelope mt = message("mt1", "10658000", "13900001111", "hello mmsc");
                mt.getServiceInfo().setServiceId("SVC123456789");
                mt.setNeedReport(true);
                assertTrue(center.findGateway("vasp").dispatch(mt));
                java.io.DataInputStream in = new java.io.DataInputStream(socket.getInputStream());
                StringBuilder head = new StringBuilder();
                // Header lines are read up to the empty line that ends them and joined with '\n',
                // which the header checks below rely on.
                for (String line; (line = com.zalrelia.Deserializer.readLine(in)) != null && line.length() > 0;)
                    head.append(line).append('\n');
                Matcher length = Pattern.compile("Content-Length: (\\d+)").matcher(head);
                assertTrue(length.find(), head.toString());
                // readFully blocks until all Content-Length bytes have arrived, so the SOAP text
                // is whole before it is checked.
                byte[] body = new byte[Integer.parseInt(length.group(1))];
                in.readFully(body);
                String text = new String(body, StandardCharsets.UTF_8);
                assertTrue(head.toString().startsWith("POST /mm7 HTTP/1.1\n") && head.indexOf("SOAPAction: \"\"\n") > 0
                        && head.indexOf("Authorization: Basic dmFzcDE6c2VjcmV0\n") > 0
                        && head.indexOf("Content-Type: multipart/related; type=\"text/xml\"") > 0, head.toString());
                // The TransactionID is the service code followed by the message id, so 1234 and
                // mt1 give 1234mt1. The code column holds the element that differs by type.
                assertTrue(text.contains(">1234mt1</mm7:TransactionID>") && text.contains(code) && text.contains("hello mmsc")
                        && text.contains("<VASPID>901234</VASPID>"), text);
                // Only the gemini example wraps its request in a soapenv Envelope, and the other
                // two must not.
                assertEquals(example.equals("mm7-gemini.xml"), text.contains("<soapenv:Envelope"), text);
                String answer = "<?xml version=\"1.0\"?><e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body>"
                        + "<SubmitRsp><MM7Version>5.3.0</MM7Version><Status><StatusCode>1000</StatusCode></Status>"
                        + "<MessageID>M-77</MessageID></SubmitRsp></e:Body></e:Envelope>";
                // Content-Length uses answer.length(), which matches the byte count because the
                // reply is ASCII text encoded as ISO-8859-1.
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + answer.length()
                        + "\r\n\r\n" + answer).getBytes(StandardCharsets.ISO_8859_1));
                // The VASP side must take M-77 from the reply as the id its message waits on.
                await(() -> log().contains("Message(mt1)@vasp : message(M-77) waiting !"), "the MessageID taken");
            }
            finally
            {
                // This inner finally runs before try-with-resources closes the ServerSocket, so
                // the center stops while the port is still held.
                center.shutdown();
            }
        }
    }

    @ParameterizedTest
    @CsvSource({ "mm7.xml,8180,8181", "mm7-cuc.xml,8182,8183", "mm7-gemini.xml,8184,8185" })
    void aPostedSubmitReqGetsSubmitRspAndAMalformedBodyAFault(String example, int mmscPort, int vaspPort) throws Exception
    {
        int port = freePort();
        // Here port is the MMSC side's listening port, and the HttpClient below posts to it
        // directly.
        AssistantOwner center = start(example, mmscPort, vaspPort, port);
        try
        {
            // A minimal SubmitReq whose TransactionID the reply must echo and whose single
            // recipient the dump must show.
            String submit = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header>"
                    + "<mm7:TransactionID xmlns:mm7=\"http://www.3gpp.org/ftp/Specs/archive/23_series/23.140/schema/REL-5-MM7-1-2\""
                    + " soap:mustUnderstand=\"1\">by-hand-1</mm7:TransactionID></soap:Header><soap:Body>"
                    + "<SubmitReq xmlns=\"http://www.3gpp.org/ftp/Specs/archive/23_series/23.140/schema/REL-5-MM7-1-2\">"
                    + "<MM7Version>5.3.0</MM7Version><SenderIdentification><VASPID>901234</VASPID>"
                    + "<SenderAddress><Number>10658000</Number></SenderAddress></SenderIdentification>"
                    + "<Recipients><To><Number>13900003333</Number></To></Recipients><ServiceCode>1234</ServiceCode>"
                    + "</SubmitReq></soap:Body></soap:Envelope>";
            // HTTP/1.1 is forced because the JDK client defaults to HTTP/2 and would otherwise
            // send an upgrade request over plain http.
            HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
            URI uri = URI.create("http://127.0.0.1:" + port + "/mm7");
            // A post sent before the MMSC side listens would be refused, so the run waits for a
            // link on the vasp gateway first.
            await(() -> links(center.findGateway("vasp")) >= 1, "MMSC side listening");

            HttpResponse<String> answer = client.send(HttpRequest.newBuilder(uri).header("Content-Type", "text/xml")
                    .POST(HttpRequest.BodyPublishers.ofString(submit)).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, answer.statusCode(), answer.body());
            // The pattern needs status 1000 ahead of the MessageID inside the SubmitRsp; group 1
            // is the id then looked for in the dump.
            Matcher id = Pattern.compile("<SubmitRsp[^>]*>.*<StatusCode>1000</StatusCode>.*<MessageID>(\\w+)</MessageID>")
                    .matcher(answer.body());
            assertTrue(id.find() && answer.body().contains(">by-hand-1</mm7:TransactionID>"), answer.body());
            await(() -> dump("mmsc.txt").contains("message id = " + id.group(1)) && dump("mmsc.txt").contains("13900003333"),
                    "the posted message dumped");

            // A body that is not XML gets HTTP 500 with a SOAP client fault and MM7 status 2000,
            // and the refusal is logged.
            answer = client.send(HttpRequest.newBuilder(uri).header("Content-Type", "text/xml")
                    .POST(HttpRequest.BodyPublishers.ofString("<soap:Envelope><broken")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(500, answer.statusCode());
            assertTrue(answer.body().contains("<faultcode>env:Client</faultcode>")
                    && answer.body().contains("<StatusCode>2000</StatusCode>"), answer.body());
            assertTrue(log().contains("HttpConnector.read : request(POST /mm7 HTTP/1.1) refused with Fault"), "the refusal is logged");

            // a SubmitReq that reads but names no recipient keeps its command: a Fault with the validation error
            answer = client.send(HttpRequest.newBuilder(uri).header("Content-Type", "text/xml")
                    .POST(HttpRequest.BodyPublishers.ofString(submit.replaceAll("<Recipients>.*</Recipients>", ""))).build(),
                    HttpResponse.BodyHandlers.ofString());
            // With Recipients removed the XML still parses, yet the reply is still a 500 Fault,
            // now with status 4004 and the original TransactionID.
            assertEquals(500, answer.statusCode());
            assertTrue(answer.body().contains("<StatusCode>4004</StatusCode>") && answer.body().contains(">by-hand-1<"), answer.body());
            assertTrue(log().contains("MM7Packet.decodeBody : invalid SubmitReq !"));
        }
        finally
        {
            // Shutdown in finally stops the center whichever check fails.
            center.shutdown();
        }
    }
}
