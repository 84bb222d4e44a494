/*
 * Round-trips provisioning SOAP envelopes, WPP push bodies and HCMPP name-value forms through
 * their writers and readers, and checks that each field comes back. The request and assertRequest
 * helpers work as a pair: request fills a ProvisionRequest with fixed values, and assertRequest
 * checks those values on whatever an envelope read back. That holds the MSMP envelope and its
 * SyncOrderRelation variant to one field set. The HCMPP tests join two connectors with a
 * PipeAdapter pair, or feed raw HTTP bytes into one end, and read what arrives at the other end.
 */
package com.zalrelia.provision;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import com.zalrelia.a.c.syncorder.SyncOrderRelationEnvelope;
import com.zalrelia.a.c.syncorder.SyncOrderRelationReq;
import com.zalrelia.adapter.PipeAdapter;
import com.zalrelia.envelope.soap.SoapEnvelope;
import com.zalrelia.message.Envelope;
import com.zalrelia.model.wpp.PsRequestBody;
import com.zalrelia.model.wpp.PsResponseBody;
import com.zalrelia.net.connector.http.HcmppConnector;
import com.zalrelia.packet.PacketException;
import com.zalrelia.parlay.FaultBase;
import com.zalrelia.parlay.ServiceFault;
import com.zalrelia.protocol.packet.Request;
import com.zalrelia.protocol.packet.Response;
import com.zalrelia.soap.provision.msmp.ProvisionEnvelope;
import com.zalrelia.soap.provision.msmp.ProvisionRequest;
import com.zalrelia.soap.provision.msmp.ProvisionResponse;
import com.zalrelia.ssmp.convert.soap.ResponseEncoder;
import com.zalrelia.text.TextMessageBase;

/**
 * The messages the provisioning, WPP and HCMPP gateways exchange: written and read back.
 */
class ProvisionMessageTest
{
    /**
     * Fills the body in place and returns the same object, so the result can go straight into
     * setBody; the enterprise code is set here but assertRequest does not check it.
     */
    static ProvisionRequest request(ProvisionRequest body)
    {
        body.getProvider().setId("901234");
        body.getProvider().setType(400);
        body.getSupplier().setId("MSMP01");
        body.setSource("13900000001");
        body.setDestination("13900000002");
        body.setEnterpriseCode("901234");
        body.setServiceId("SVC1");
        body.setLinkId("L1");
        body.setContent("ZmVhdHVyZQ==");
        return body;
    }

    /**
     * Run after a read back through an envelope, so it fails if any of the eight checked fields is
     * lost or swapped between provider and supplier.
     */
    static void assertRequest(ProvisionRequest body)
    {
        assertEquals("901234", body.getProvider().getId());
        assertEquals(400, body.getProvider().getType());
        assertEquals("MSMP01", body.getSupplier().getId());
        assertEquals("13900000001", body.getSource());
        assertEquals("13900000002", body.getDestination());
        assertEquals("SVC1", body.getServiceId());
        assertEquals("L1", body.getLinkId());
        assertEquals("ZmVhdHVyZQ==", body.getContent());
    }

    @Test
    void msmpRequestsResponsesAndFaultsAreReadBack()
    {
        ProvisionEnvelope out = new ProvisionEnvelope();
        out.transactionId = "T1";
        out.setBody(request(new ProvisionRequest("SubscribeServiceReq")));
        String xml = new String(out.getXml(), StandardCharsets.UTF_8);
        // The MSMP writer puts the provider, type 400 and id 901234, under Send_Address, with
        // MsgType repeating the element name; the check matches one contiguous run of XML, so
        // element order matters.
        assertTrue(xml.contains("<SubscribeServiceReq xmlns=\"http://www.chinaunicom.com/MSMP/schemas/\"><MsgType>SubscribeServiceReq</MsgType>"
                + "<Version>1.0.0</Version><Send_Address><DeviceType>400</DeviceType><DeviceID>901234</DeviceID></Send_Address>"), xml);
        ProvisionEnvelope in = new ProvisionEnvelope();
        assertTrue(in.setXml(out.getXml()));
        assertEquals("T1", in.transactionId);
        assertEquals("SubscribeServiceReq", in.getBody().getName());
        assertRequest((ProvisionRequest) in.getBody());

        // the gemini envelope: SyncOrderRelationReq under ns1, the platform first; other messages as MSMP reads them
        SyncOrderRelationEnvelope sync = new SyncOrderRelationEnvelope();
        sync.transactionId = "T2";
        sync.setBody(request(new SyncOrderRelationReq()));
        xml = new String(sync.getXml(), StandardCharsets.UTF_8);
        // Unlike the MSMP form, the Send_Address here carries the supplier id MSMP01 with device
        // type 0, and assertRequest still passes on the read back below, so the reader restores
        // provider and supplier to their own fields.
        assertTrue(xml.contains(">T2</s156249:TransactionID>") && xml.contains("<ns1:SyncOrderRelationReq xmlns:ns1=")
                && xml.contains("<Send_Address><DeviceType>0</DeviceType><DeviceID>MSMP01</DeviceID>"), xml);
        SyncOrderRelationEnvelope read = new SyncOrderRelationEnvelope();
        assertTrue(read.setXml(sync.getXml()));
        assertInstanceOf(SyncOrderRelationReq.class, read.getBody());
        assertRequest((ProvisionRequest) read.getBody());
        assertTrue(new SyncOrderRelationEnvelope().setXml(out.getXml()), "a SubscribeServiceReq reads in the gemini envelope");

        // Both envelope classes go through the same fault check, and back is built of the same
        // class as the writer, so each reads its own output.
        for (ProvisionEnvelope envelope : new ProvisionEnvelope[] { new ProvisionEnvelope(), new SyncOrderRelationEnvelope() })
        {
            envelope.setBody(new ServiceFault());
            xml = new String(envelope.getXml(), StandardCharsets.UTF_8);
            // A fault is written without any MsgType element, yet setXml still accepts it and
            // yields a FaultBase body.
            assertFalse(xml.contains("<MsgType>"), xml);
            ProvisionEnvelope back = (envelope instanceof SyncOrderRelationEnvelope) ? new SyncOrderRelationEnvelope() : new ProvisionEnvelope();
            assertTrue(back.setXml(envelope.getXml()), xml);
            assertInstanceOf(FaultBase.class, back.getBody());
        }
    }

    @Test
    void aResponsesHRetOrFaultIsTheMessagesResult()
    {
        TextMessageBase response = new TextMessageBase(200);
        ProvisionResponse body = new ProvisionResponse("SubscribeServiceResp");
        body.result = 3;
        response.setBody(body);
        // The same Envelope is encoded twice, so the second encode has to overwrite the first
        // failure code: result 3 gives 3, then the fault gives 500 together with the description
        // line.
        Envelope message = new Envelope();
        assertTrue(ResponseEncoder.encode(message, response));
        assertEquals(3, message.getFailureCode());

        response.setBody(new ServiceFault());
        assertTrue(ResponseEncoder.encode(message, response));
        assertEquals(500, message.getFailureCode());
        assertEquals("SOAP-ENV:Client Service error", message.getAddressInfo().getDescription());
    }

    @Test
    void wppPushAndItsResponseAreReadBack()
    {
        PsRequestBody push = new PsRequestBody();
        push.setProviderId("901234");
        push.setPassword("secret");
        push.setMessageId("2026121700000001@sp.example");
        push.setSender("10661234");
        push.addAddress("13900000001");
        push.addAddress("13900000002");
        push.setCharset("unicode");
        // The content holds <, & and >, so the round trip checks that the writer escapes them and
        // the reader restores them.
        push.setContent("push <&> text");
        push.setNotifyRequested(true);
        push.setNotify("http://127.0.0.1/notify");
        SoapEnvelope out = new SoapEnvelope();
        out.setBody(push);
        SoapEnvelope in = new SoapEnvelope();
        // The written XML is passed as the failure message, so a refused read shows what was sent.
        assertTrue(in.setXml(out.getXml()), new String(out.getXml(), StandardCharsets.UTF_8));
        PsRequestBody back = (PsRequestBody) in.getBody();
        assertEquals("secret", back.getPassword());
        assertEquals("2026121700000001@sp.example", back.getMessageId());
        assertEquals(2, back.getAddressCount());
        assertEquals("13900000002", back.getAddressAt(1));
        assertEquals("push <&> text", back.getContent());
        assertTrue(back.needsNotify());
        assertEquals("http://127.0.0.1/notify", back.getNotify());

        PsResponseBody response = new PsResponseBody();
        response.setCode(401);
        response.setDescription("Unauthorized");
        out.setBody(response);
        // The same in envelope is reused; after this setXml its body is the response, as the cast
        // below requires.
        assertTrue(in.setXml(out.getXml()));
        assertEquals(401, ((PsResponseBody) in.getBody()).getCode());
    }

    @Test
    void hcmppFormsTravelAsNameValuePairs() throws Exception
    {
        // What client writes into pipe[0] the server reads from pipe[1], and the response travels
        // the other way.
        HcmppConnector client = new HcmppConnector(), server = new HcmppConnector();
        PipeAdapter[] pipe = PipeAdapter.pair("hcmpp");
        client.setAdapter(pipe[0]);
        server.setAdapter(pipe[1]);

        Request request = new Request(3);
        // command_id is never put as a field; the server recovers it from the URI query, as the
        // check on in.get("command_id") shows.
        request.setUri("http://127.0.0.1:8390/hcmpp?command_id=CMPPSubmit");
        request.put("dest_url_tl", "1");
        request.put("dest_terminal_id[0]", "13900000001");
        request.put("msg_level", "7");
        // The value holds &, = and %, which would split or corrupt a form field unless the writer
        // encodes them and the reader decodes them.
        request.put("src_terminal_id", "1066 & x=y%");
        client.write(request);
        Request in = (Request) server.read();
        assertEquals("CMPPSubmit", in.get("command_id"));
        assertEquals("13900000001", in.get("dest_terminal_id[0]"));
        assertEquals("1066 & x=y%", in.get("src_terminal_id"));
        // msg_level, sent as the string 7, is also parsed into the request's msgLevel field.
        assertEquals(7, in.msgLevel);

        Response response = new Response(200);
        response.put("command_id", "CMPPSubmitResponse");
        response.put("result", "0");
        response.put("msg_id", "C8A2");
        server.write(response);
        Response back = (Response) client.read();
        assertEquals(200, back.getStatus());
        assertEquals("CMPPSubmitResponse", back.get("command_id"));
        assertEquals(0, back.getInt("result", -1));
        assertEquals("C8A2", back.get("msg_id"));
    }

    @Test
    void aResponseWithoutABodyEndsAtItsHeadersAndAnOverlongChunkIsRefused() throws Exception
    {
        HcmppConnector client = new HcmppConnector();
        PipeAdapter[] pipe = PipeAdapter.pair("hcmpp");
        client.setAdapter(pipe[0]);
        // Three responses back to back: a 204 and a 200 with Content-Length 0 carry no body, and a
        // chunked 200 sends a 1-byte chunk and then a size line of 7fffffff, which is 2147483647
        // bytes, with no data after it.
        pipe[1].getOutputStream().write(("HTTP/1.1 204 No Content\r\n\r\nHTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n"
                + "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1\r\na\r\n7fffffff\r\n").getBytes(StandardCharsets.US_ASCII));
        // Each of the first two reads must stop at the blank line after the headers; a reader that
        // waited for a body would block, and the preemptive ten-second timeout turns that into a
        // failure.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            assertEquals(204, ((Response) client.read()).getStatus());
            assertEquals(200, ((Response) client.read()).getStatus());
        });
        // Nothing follows the oversized size line in the pipe, so the PacketException has to come
        // from the size itself rather than from reading the chunk.
        assertThrows(PacketException.class, client::read);
    }
}
