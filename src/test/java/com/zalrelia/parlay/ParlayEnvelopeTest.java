/*
 * Round-trips a SOAP envelope for each Parlay dialect: each test fills a body and, where the
 * dialect has one, a header, writes it to XML with getXml, parses the bytes into a fresh envelope
 * of the same type through reparse, and checks that the fields came back. The CSAPI and CTCC tests
 * share one SendSms body through sendSms and assertSendSms, so both compare the same values,
 * including XML-reserved characters and Chinese text in the message. The VAC test runs both
 * envelope variants through the same request and response, and the last test checks a fault's
 * detail.
 */
package com.zalrelia.parlay;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.zalrelia.a.ctcc.CtccEnvelope;
import com.zalrelia.a.ctcc.RequestSoapHeader;
import com.zalrelia.parlay.types.sms.SmsMessage;
import com.zalrelia.sms.ns3.NotifySmsReceptionRequest;
import com.zalrelia.soap.CsapiEnvelope;
import com.zalrelia.soap.NetcomSecurityHeader;
import com.zalrelia.soap.envelope.Vac2Envelope;
import com.zalrelia.soap.envelope.VacEnvelope;
import com.zalrelia.soap.envelope.vac.OrderRelationUpdateNotifyRequest;
import com.zalrelia.soap.envelope.vac.OrderRelationUpdateNotifyResponse;
import com.zalrelia.soap.message.NotifySoapHeader;
import com.zalrelia.soap.message.SoapEnvelope;
import com.zalrelia.soap.sms.SendSms;
import com.zalrelia.soap.sms.SendSmsResponse;
import com.zalrelia.xml.parlay.FaultDetails;

/**
 * The SOAP envelope of each Parlay dialect written and read back: the body element and the header
 * fields the dialect carries survive the round trip, and the fault carries its ServiceException.
 */
class ParlayEnvelopeTest
{
    /**
     * Builds the shared SendSms body; its message mixes XML-reserved characters with Chinese text,
     * so it survives only if the writer escapes markup and the reader restores the same string.
     */
    static SendSms sendSms()
    {
        SendSms body = new SendSms();
        body.addresses = new String[] { "tel:13900000001", "tel:13900000002" };
        body.serviceCode = "10661234";
        body.message = "hello <&> 你好";
        body.receiptRequest = new ReceiptRequest();
        body.receiptRequest.correlator = "C1";
        return body;
    }

    /**
     * assertInstanceOf fails first if the body was parsed as another message type, and otherwise
     * returns it cast so the field checks can follow.
     */
    static void assertSendSms(com.zalrelia.model.Message parsed)
    {
        SendSms body = assertInstanceOf(SendSms.class, parsed);
        assertArrayEquals(new String[] { "tel:13900000001", "tel:13900000002" }, body.addresses);
        assertEquals("10661234", body.serviceCode);
        assertEquals("hello <&> 你好", body.message);
        assertEquals("C1", body.receiptRequest.correlator);
    }

    /**
     * Writing and reading use two separate envelope objects, so only the XML bytes pass between
     * them; the empty one is returned with its concrete type so callers can read its typed header
     * and body.
     */
    static <E extends EnvelopeBase> E reparse(EnvelopeBase written, E empty)
    {
        byte[] xml = written.getXml();
        // setXml reports success as a boolean, and on failure the assertion message shows the
        // written XML, decoded as UTF-8.
        assertTrue(empty.setXml(xml), new String(xml, StandardCharsets.UTF_8));
        return empty;
    }

    @Test
    void csapiSendSmsWithTheNetcomSecurityHeader()
    {
        // The CSAPI envelope carries the NetcomSecurityHeader, and each of its five fields is set
        // here and compared after the round trip.
        CsapiEnvelope envelope = new CsapiEnvelope();
        envelope.setBody(sendSms());
        NetcomSecurityHeader header = new NetcomSecurityHeader();
        header.spId = "901234";
        header.spPassword = "5929A1402AF1AB2EF98DD909F8534942";
        header.timeStamp = "1217082146";
        header.productId = "P1";
        header.linkId = "L1";
        envelope.setHeader(header);

        CsapiEnvelope parsed = reparse(envelope, new CsapiEnvelope());
        assertSendSms(parsed.getBody());
        // The parsed header is read through the SoapHeader type, and the fields checked are the
        // ones that type exposes.
        SoapHeader read = parsed.getHeader();
        assertEquals("901234", read.spId);
        assertEquals("5929A1402AF1AB2EF98DD909F8534942", read.spPassword);
        assertEquals("1217082146", read.timeStamp);
        assertEquals("P1", read.productId);
        assertEquals("L1", read.linkId);
    }

    @Test
    void ctccSendSmsWithTheRequestHeaderAndItsResponse()
    {
        CtccEnvelope envelope = new CtccEnvelope();
        envelope.setBody(sendSms());
        RequestSoapHeader header = new RequestSoapHeader();
        header.spId = "901234";
        header.spPassword = "digest";
        header.timeStamp = "1217082146";
        header.san = "10661234";
        envelope.setHeader(header);

        CtccEnvelope parsed = reparse(envelope, new CtccEnvelope());
        assertSendSms(parsed.getBody());
        assertEquals("901234", parsed.getHeader().spId);
        assertEquals("digest", parsed.getHeader().spPassword);
        assertEquals("10661234", parsed.getHeader().san);

        // A second CTCC envelope, with no header set, carries a SendSmsResponse, so the response
        // body's transactionId is round-tripped as well.
        CtccEnvelope response = new CtccEnvelope();
        SendSmsResponse result = new SendSmsResponse();
        result.transactionId = "C8A15C21C6E40001";
        response.setBody(result);
        assertEquals("C8A15C21C6E40001", assertInstanceOf(SendSmsResponse.class, reparse(response, new CtccEnvelope()).getBody()).transactionId);
    }

    @Test
    void sbellNotifySmsReceptionWithTheNotifyHeader()
    {
        // The notify header names its SP field spRevId; of the SMS body, only serviceCode, message
        // and senderAddress are checked after parsing, although address is also set.
        SoapEnvelope envelope = new SoapEnvelope();
        NotifySmsReceptionRequest body = new NotifySmsReceptionRequest();
        body.serviceCode = "10661234";
        body.info = new SmsMessage();
        body.info.message = "hello MO";
        body.info.senderAddress = "tel:13900000001";
        body.info.address = "tel:10661234";
        envelope.setBody(body);
        NotifySoapHeader header = new NotifySoapHeader();
        header.spRevId = "901234";
        header.spPassword = "Xo0yAp6p8rvgwXzZuaTYco==";
        header.timeStamp = "1217082502";
        envelope.setHeader(header);

        SoapEnvelope parsed = reparse(envelope, new SoapEnvelope());
        NotifySmsReceptionRequest read = assertInstanceOf(NotifySmsReceptionRequest.class, parsed.getBody());
        assertEquals("10661234", read.serviceCode);
        assertEquals("hello MO", read.info.message);
        assertEquals("tel:13900000001", read.info.senderAddress);
        assertEquals("901234", parsed.getHeader().spRevId);
        assertEquals("Xo0yAp6p8rvgwXzZuaTYco==", parsed.getHeader().spPassword);
        assertEquals("1217082502", parsed.getHeader().timeStamp);
    }

    @Test
    void vacOrderRelationNoticeAndResponseInBothVariants()
    {
        // Each row holds four envelopes of one variant: [0] is written and [1] parsed for the
        // request, and [2] and [3] for the response, so no parse reuses a filled envelope. The
        // first row is VacEnvelope, the second Vac2Envelope, which the array type shows is a
        // VacEnvelope too.
        for (VacEnvelope[] pair : new VacEnvelope[][] { { new VacEnvelope(), new VacEnvelope(), new VacEnvelope(), new VacEnvelope() },
                { new Vac2Envelope(), new Vac2Envelope(), new Vac2Envelope(), new Vac2Envelope() } })
        {
            OrderRelationUpdateNotifyRequest request = new OrderRelationUpdateNotifyRequest();
            request.requestId = "REQ1";
            request.phone = "008613900000001";
            request.enterpriseCode = "901234";
            request.productId = "P1";
            // state and status are ints, so these checks cover numeric fields as well as strings.
            request.state = 2;
            request.signature = "FC0B058E544BF0F45785D0EC7B5F004A";
            pair[0].setBody(request);
            OrderRelationUpdateNotifyRequest read = assertInstanceOf(OrderRelationUpdateNotifyRequest.class, reparse(pair[0], pair[1]).getBody());
            assertEquals("REQ1", read.requestId);
            assertEquals("008613900000001", read.phone);
            assertEquals("P1", read.productId);
            assertEquals(2, read.state);
            assertEquals("FC0B058E544BF0F45785D0EC7B5F004A", read.signature);

            OrderRelationUpdateNotifyResponse response = new OrderRelationUpdateNotifyResponse();
            response.status = 7;
            response.serviceId = "P1";
            pair[2].setBody(response);
            OrderRelationUpdateNotifyResponse answer = assertInstanceOf(OrderRelationUpdateNotifyResponse.class, reparse(pair[2], pair[3]).getBody());
            assertEquals(7, answer.status);
            assertEquals("P1", answer.serviceId);
        }
    }

    @Test
    void theFaultCarriesItsServiceException()
    {
        CsapiEnvelope envelope = new CsapiEnvelope();
        ServiceFault fault = new ServiceFault();
        // The detail is set from FaultDetails.INVALID_REQUEST; after the trip it must come back as
        // a ServiceException with that message id and its text template, %1 placeholder left
        // unfilled.
        fault.setDetail(FaultDetails.INVALID_REQUEST);
        envelope.setBody(fault);

        ServiceFault read = assertInstanceOf(ServiceFault.class, reparse(envelope, new CsapiEnvelope()).getBody());
        ServiceException detail = assertInstanceOf(ServiceException.class, read.getDetail());
        assertEquals("SVC0002", detail.messageId);
        assertEquals("Invalid input value for message part %1", detail.text);
    }
}
