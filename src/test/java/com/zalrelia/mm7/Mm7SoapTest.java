/*
 * Tests that MM7 messages survive every hop they take. Submit, deliver, response, fault and report
 * messages are encoded by the codec classes, sent with wire(), and read back by a connector
 * through reader(). The decoded fields are then checked against the Envelope that produced them.
 * Each test runs in two forms: the plain Mm7Request with Mm7Connector, and the PduBuilder with
 * ShortCodeRequest and Mm7CharsetConnector, chosen by the gemini flag. A hand-built chunked
 * request in another sender's SOAP and MIME layout is also read. Requests and responses are
 * serialized and deserialized the way a queue keeps them.
 */
package com.zalrelia.mm7;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.zalrelia.ObjectSerializer;
import com.zalrelia.Deserializer;
import com.zalrelia.a.c.mm7.ShortCodeRequest;
import com.zalrelia.adapter.PipeAdapter;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.codec.Unicoder;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.mm7.ResponseDecoder;
import com.zalrelia.message.mm7.codec.DeliveryReportReqDecoder;
import com.zalrelia.message.mm7.codec.DeliveryReportReqEncoder;
import com.zalrelia.message.mm7.codec.ErrorDecoder;
import com.zalrelia.message.mm7.codec.SubmitReqDecoder;
import com.zalrelia.message.mm7.codec.SubmitReqEncoder;
import com.zalrelia.net.connector.http.Mm7CharsetConnector;
import com.zalrelia.net.connector.http.Mm7Connector;
import com.zalrelia.packet.mm7.Mm7Request;
import com.zalrelia.packet.mm7.Mm7Response;
import com.zalrelia.packet.mm7.PduBuilder;
import com.zalrelia.protocol.mm7.DeliveryReportReq;
import com.zalrelia.protocol.mm7.ErrorDetail;
import com.zalrelia.protocol.mm7.Fault;
import com.zalrelia.protocol.mm7.SubmitReq;
import com.zalrelia.protocol.mm7.SubmitRsp;
import com.zalrelia.soap.mm7.Mm7EnvelopeBase;

/**
 * The SOAP envelopes and MIME attachments of MM7 as built and read by the MM7 connectors and
 * converters, requests in other senders' forms, and packets kept by a queue.
 */
class Mm7SoapTest
{
    /**
     * Namespace of the MM7 elements, used only in the hand-built SOAP of the other sender's
     * DeliverReq.
     */
    static final String NS = "http://www.3gpp.org/ftp/Specs/archive/23_series/23.140/schema/REL-5-MM7-1-2";

    /** the message as the request carries it on the wire */
    static byte[] wire(com.zalrelia.net.meta.ResponseMeta message) throws Exception
    {
        // clear() runs before encodeBody() on every call, so one message can be turned into bytes
        // more than once, as the delivery report request is further down.
        message.clear();
        message.encodeBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        message.writeTo(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /** a connector reading what is written to it */
    static Object[] reader(boolean gemini) throws Exception
    {
        // The connector takes one end of the pipe and the caller gets the other end's output
        // stream. Bytes written to that stream come out of connector.read(). The array holds the
        // connector first and the stream second, so callers cast each element.
        PipeAdapter[] pipe = PipeAdapter.pair("mm7");
        Mm7Connector connector = gemini ? new Mm7CharsetConnector() : new Mm7Connector();
        connector.setAdapter(pipe[1]);
        return new Object[] { connector, pipe[0].getOutputStream() };
    }

    /**
     * A fixed MT message shared by three tests: two destinations, a report request, a valid time
     * and a UCS-2 body. Each call returns a fresh Envelope, so tests that change it do not affect
     * each other.
     */
    static Envelope submit()
    {
        Envelope env = new Envelope();
        env.setId("E1");
        env.setSourceAddress("10661234");
        env.addDestination("13900000001");
        env.addDestination("13900000002");
        env.getServiceInfo().setServiceId("SVC123456789");
        env.getServiceInfo().setServiceCode("SC1");
        env.setNeedReport(true);
        env.setValidTime(1767225600000L);
        MessageBuilder body = new MessageBuilder();
        body.setCharset(SmsCharsetType.UNICODE);
        body.setContent(Unicoder.toUcs2Bytes("\u4f60\u597d MM7"));
        env.setBody(body);
        return env;
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void aSubmitReqGoesOutAsSoapWithTheContentAttachedAndIsReadBack(boolean gemini) throws Exception
    {
        // With gemini, the PduBuilder form is used and must be read by Mm7CharsetConnector;
        // otherwise the plain MM7 request and connector are used.
        Mm7Request request = gemini ? new PduBuilder() : new Mm7Request();
        request.setBody(gemini ? new ShortCodeRequest() : new SubmitReq());
        assertTrue(SubmitReqEncoder.encode(submit(), request));
        request.setUri("http://127.0.0.1:8180/mm7");
        byte[] bytes = wire(request);
        String text = new String(bytes, StandardCharsets.UTF_8);
        // The URI's path becomes the request target, and its host and port become the Host header.
        assertTrue(text.startsWith("POST /mm7 HTTP/1.1\r\n") && text.contains("Host: 127.0.0.1:8180\r\n"), text);
        assertTrue(text.contains("Content-Type: multipart/related; type=\"text/xml\"; boundary="), text);
        // The UCS-2 body goes out as a separate MIME part declared UTF-16BE. The SOAP Content
        // element points to that part by its Content-ID.
        assertTrue(text.contains("<Content href=\"cid:mm7-content\"/>") && text.contains("Content-ID: <mm7-content>")
                && text.contains("Content-Type: text/plain; charset=UTF-16BE"), text);
        // The two forms differ in their envelope prefix, and only the gemini form carries the
        // source as a ShortCode element.
        assertTrue(text.contains(gemini ? "<soapenv:Body>" : "<env:Body>") && text.contains(">E1</mm7:TransactionID>"), text);
        assertEquals(gemini, text.contains("<ShortCode>10661234</ShortCode>"), text);

        Object[] pipe = reader(gemini);
        ((OutputStream) pipe[1]).write(bytes);
        Mm7Request read = (Mm7Request) ((Mm7Connector) pipe[0]).read();
        // The charset connector gives back its own request class, so the form survives the read.
        assertEquals(gemini, read instanceof PduBuilder);
        assertEquals("SubmitReq", read.getCommand());
        assertEquals(0, read.status);
        assertEquals("E1", ((Mm7EnvelopeBase) read.getMessageEnvelope()).getTransactionId());

        // The decoder takes the message id from the packet header the caller supplies, not from
        // the MM7 transaction id "E1", so "ABC" comes back.
        Envelope env = new Envelope();
        env.setHeader(new PacketHeader());
        env.getHeader().setMessageId("ABC");
        assertTrue(SubmitReqDecoder.decode(env, read));
        assertEquals("ABC", env.getMessageId());
        assertEquals("10661234", env.getSourceAddress());
        assertEquals(2, env.getDestinationCount());
        assertEquals("13900000002", env.getDestinationAt(1));
        assertEquals("SVC123456789", env.getServiceInfo().getServiceId());
        assertTrue(env.isNeedReport());
        assertEquals(1767225600000L, env.getValidTime());
        assertEquals(SmsCharsetType.UNICODE, env.getBody().getCharset());
        assertArrayEquals(Unicoder.toUcs2Bytes("\u4f60\u597d MM7"), env.getBody().getContent());
    }

    @Test
    void anotherSendersChunkedRequestWithANestedMultipartIsRead() throws Exception
    {
        // The prefixes S and m, the single-quoted XML declaration and the transaction id in the
        // SOAP header all differ from what the connector writes itself.
        String soap = "<?xml version='1.0' encoding='UTF-8'?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<S:Header><m:TransactionID xmlns:m=\"" + NS + "\">T-9</m:TransactionID></S:Header><S:Body>"
                + "<m:DeliverReq xmlns:m=\"" + NS + "\"><m:MM7Version>6.8.0</m:MM7Version><m:Sender><m:Number>13900002222</m:Number>"
                + "</m:Sender><m:Recipients><m:To><m:ShortCode>10658000</m:ShortCode></m:To></m:Recipients>"
                + "<m:Content href=\"cid:all\"/></m:DeliverReq></S:Body></S:Envelope>";
        // A preamble comes before the first boundary. The content part comes first and is itself a
        // nested multipart with a base64 image and base64 text. The SOAP part comes second and can
        // only be found through the start parameter.
        String body = "preamble\r\n--outer\r\nContent-Type: multipart/mixed; boundary=inner\r\nContent-ID: <all>\r\n\r\n"
                + "--inner\r\nContent-Type: image/gif\r\nContent-Transfer-Encoding: base64\r\n\r\nR0lGODlhAQABAAAAACw=\r\n"
                + "--inner\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                + Base64.getEncoder().encodeToString("\u518d\u89c1".getBytes(StandardCharsets.UTF_8)) + "\r\n--inner--\r\n"
                + "--outer\r\nContent-Type: text/xml; charset=UTF-8\r\nContent-ID: <soap>\r\n\r\n" + soap + "\r\n--outer--\r\n";
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        // Chunked transfer encoding with no Content-Length, so the connector must reassemble the
        // chunks before parsing the multipart.
        String head = "POST /vasp HTTP/1.1\r\nHost: x\r\nTransfer-Encoding: chunked\r\n"
                + "Content-Type: multipart/related; type=\"text/xml\"; boundary=outer; start=\"<soap>\"\r\n\r\n";
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(head.getBytes(StandardCharsets.ISO_8859_1));
        // Each chunk is at most 100 bytes, prefixed by its size in hex; a full chunk is prefixed
        // with "64". The last chunk holds whatever remains.
        for (int at = 0; at < data.length; at += 100)
        {
            int n = Math.min(100, data.length - at);
            request.write((Integer.toHexString(n) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            request.write(data, at, n);
            request.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        // The zero-size chunk and empty trailer end the body.
        request.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));

        Object[] pipe = reader(false);
        ((OutputStream) pipe[1]).write(request.toByteArray());
        Mm7Request read = (Mm7Request) ((Mm7Connector) pipe[0]).read();
        assertEquals("DeliverReq", read.getCommand());
        assertEquals("T-9", ((Mm7EnvelopeBase) read.getMessageEnvelope()).getTransactionId());
        Envelope env = new Envelope();
        assertTrue(com.zalrelia.message.mm7.codec.DeliverReqDecoder.decode(env, read));
        assertEquals("13900002222", env.getSourceAddress());
        // The single recipient, given as a ShortCode inside To, becomes the destination.
        assertEquals("10658000", env.getDestination());
        // of the nested content the text part is taken, its UTF-8 turned into UCS-2
        assertEquals(SmsCharsetType.UNICODE, env.getBody().getCharset());
        assertArrayEquals(Unicoder.toUcs2Bytes("\u518d\u89c1"), env.getBody().getContent());
    }

    @Test
    void responsesFaultsAndReportsCarryTheIdsAndCodes() throws Exception
    {
        Object[] pipe = reader(false);
        // Status 1000 in the SubmitRsp is decoded as failure code 0, and the relay's message id
        // lands in the address info of the original MT.
        Mm7Response response = new Mm7Response(200);
        SubmitRsp rsp = new SubmitRsp();
        rsp.setStatus(1000);
        rsp.setMessageId("C8A1");
        response.setBody(rsp);
        ((OutputStream) pipe[1]).write(wire(response));
        Envelope mt = submit();
        assertTrue(ResponseDecoder.decodeSubmitRsp(mt, (Mm7Response) ((Mm7Connector) pipe[0]).read()));
        assertEquals(0, mt.getFailureCode());
        assertEquals("C8A1", mt.getAddressInfo().getMessageId());

        // A fault goes out with HTTP status 500. The error detail's name, VASPErrorRsp, and its
        // code survive the read. ErrorDecoder then turns the code "4004" into failure code 4004.
        Mm7Response fault = new Mm7Response(500);
        Fault body = new Fault();
        ErrorDetail detail = new ErrorDetail("VASPErrorRsp");
        detail.setCode("4004");
        detail.setDescription("Validation error");
        body.setDetail(detail);
        fault.setBody(body);
        byte[] bytes = wire(fault);
        assertTrue(new String(bytes, StandardCharsets.UTF_8).startsWith("HTTP/1.1 500 "));
        ((OutputStream) pipe[1]).write(bytes);
        Mm7Response read = (Mm7Response) ((Mm7Connector) pipe[0]).read();
        assertEquals("Fault", read.getCommand());
        assertEquals(500, read.getStatus());
        ErrorDetail back = ((Fault) read.getBody()).getDetail();
        assertEquals("VASPErrorRsp", back.getName());
        assertTrue(ErrorDecoder.decode(mt, back));
        assertEquals(4004, mt.getFailureCode());

        // a report names the relay's id of the message it reports and reads back paired to it
        Envelope report = new Envelope();
        report.setReport(true);
        report.setReportMessageId("R1");
        report.setSourceAddress("10661234");
        report.addDestination("13900000001");
        report.getAddressInfo().setMessageId("C8A1");
        // The stat DELIVRD is written as MMStatus Retrieved and decoded back to DELIVRD.
        report.getReportStatus().setStat("DELIVRD");
        Mm7Request request = new Mm7Request();
        request.setBody(new DeliveryReportReq());
        assertTrue(DeliveryReportReqEncoder.encode(report, request));
        String text = new String(wire(request), StandardCharsets.UTF_8);
        // Element order matters to this check: MessageID, then Recipient, then Sender, each with
        // its number.
        assertTrue(text.contains("<MessageID>C8A1</MessageID><Recipient><Number>13900000001</Number></Recipient>"
                + "<Sender><Number>10661234</Number></Sender>") && text.contains("<MMStatus>Retrieved</MMStatus>"), text);
        ((OutputStream) pipe[1]).write(wire(request));
        Envelope got = new Envelope();
        assertTrue(DeliveryReportReqDecoder.decode(got, (Mm7Request) ((Mm7Connector) pipe[0]).read()));
        assertTrue(got.isReport());
        assertEquals("C8A1", got.getAddressInfo().getMessageId());
        assertEquals("DELIVRD", got.getState());
        assertEquals("10661234", got.getSourceAddress());
        assertEquals("13900000001", got.getDestination());
    }

    @Test
    void packetsKeptByAQueueComeBackWhole() throws Exception
    {
        // Both request forms are checked in one loop, each with an extra Authorization header,
        // which must survive serialization.
        for (boolean gemini : new boolean[] { false, true })
        {
            Mm7Request request = gemini ? new PduBuilder() : new Mm7Request();
            request.setBody(gemini ? new ShortCodeRequest() : new SubmitReq());
            assertTrue(SubmitReqEncoder.encode(submit(), request));
            request.setUri("http://127.0.0.1:8180/mm7");
            request.setHeader("Authorization", "Basic dTpw");
            Mm7Request back = (Mm7Request) Deserializer.deserialize(ObjectSerializer.serialize(request));
            // Deserialization must rebuild the same subclass, or the charset form would be lost.
            assertSame(request.getClass(), back.getClass());
            assertEquals("SubmitReq", back.getCommand());
            assertEquals("Basic dTpw", back.getHeader("Authorization"));
            assertEquals("E1", ((Mm7EnvelopeBase) back.getMessageEnvelope()).getTransactionId());
            assertEquals(2, ((SubmitReq) back.getBody()).getRecipientCount());
            assertArrayEquals(Unicoder.toUcs2Bytes("\u4f60\u597d MM7"), back.getAttachment().getContent());
            // A deserialized request can still be written, so a queued packet can be sent later.
            assertTrue(new String(wire(back), StandardCharsets.UTF_8).startsWith("POST /mm7 HTTP/1.1\r\n"));
        }
        // A fault with an empty Fault body keeps its HTTP status and its command name.
        Mm7Response fault = new Mm7Response(500);
        fault.setBody(new Fault());
        Mm7Response back = (Mm7Response) Deserializer.deserialize(ObjectSerializer.serialize(fault));
        assertEquals(500, back.getStatus());
        assertEquals("Fault", back.getCommand());
    }
}
