/*
 * Checks that SsmpConnection round-trips every SSMP packet, that the 16-byte header is laid out as
 * length, command, sequence and status, and that unknown commands are skipped without losing
 * stream alignment. It also checks that SsmpCodec moves a long message through the multipart
 * packets whole, and that ProfileImpl derives the bind key as an MD5 digest. A small SsmpGateway
 * subclass exposes getMessage, so the test can check how the "key=value;" options field becomes
 * envelope fields and which keys are left behind.
 */
package com.zalrelia.ssmp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.zalrelia.TimeUtil;
import com.zalrelia.adapter.PipeAdapter;
import com.zalrelia.config.Config;
import com.zalrelia.core.auth.ProfileImpl;
import com.zalrelia.gateway.ssmp.SsmpCodec;
import com.zalrelia.gateway.ssmp.SsmpGateway;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.ssmp.*;

/**
 * The SSMP wire: each packet written by SsmpConnection and read back by the other end, the
 * header layout, the bind key, and the "key=value;" parameter body the gateways read.
 */
class SsmpPacketTest
{
    private SsmpConnection client, server;
    private PipeAdapter[] pipe;

    @BeforeEach
    void connect() throws Exception
    {
        // What one end of the pair writes comes out of the other end, so pipe[1]'s input stream
        // sees exactly what the client wrote.
        pipe = PipeAdapter.pair("ssmp");
        client = new SsmpConnection();
        server = new SsmpConnection();
        client.setAdapter(pipe[0]);
        server.setAdapter(pipe[1]);
    }

    /**
     * The caller's declared type picks T, so a wrong expectation fails as a ClassCastException at
     * the call site rather than here.
     */
    @SuppressWarnings("unchecked")
    <T extends Packet> T pass(Packet packet) throws Exception
    {
        client.write(packet);
        Packet read = server.read();
        assertSame(packet.getClass(), read.getClass());
        assertEquals(packet.commandId, read.commandId);
        assertEquals(packet.sequence, read.sequence);
        assertEquals(packet.status, read.status);
        return (T) read;
    }

    @Test
    void theHeaderIsLengthCommandSequenceStatusAndUnknownCommandsAreSkipped() throws Exception
    {
        UnbindRequest unbind = new UnbindRequest();
        unbind.sequence = 7;
        client.write(unbind);
        DataInputStream in = new DataInputStream(pipe[1].getInputStream());
        // The unbind has no body, so its length of 16 counts only the four header ints: command 2,
        // sequence 7, status 0.
        assertArrayEquals(new int[] { 16, 2, 7, 0 }, new int[] { in.readInt(), in.readInt(), in.readInt(), in.readInt() });

        DataOutputStream out = new DataOutputStream(pipe[0].getOutputStream());
        // The length of 20 is the 16-byte header plus one body int under the unknown command 0x99.
        out.writeInt(20);
        out.writeInt(0x99);
        out.writeInt(1);
        out.writeInt(0);
        out.writeInt(0x12345678);
        // The next pass only succeeds if read consumed all 20 bytes, including the body int it
        // could not interpret.
        assertNull(server.read(), "an unknown command id gives no packet");
        BindResponse refused = new BindResponse(9);
        refused.status = 3;
        BindResponse read = pass(refused);
        // A status code carries its own text: 3 describes as "invalid password".
        assertEquals("invalid password", StatusText.describe(read.status));
    }

    @Test
    void everyControlPacketPasses() throws Exception
    {
        BindRequest bind = new BindRequest();
        bind.sequence = 1;
        bind.systemId = "901234";
        // The password bytes include 0 and 0xFF, so they must travel as raw bytes and not as text.
        bind.password = new byte[] { 0, 1, (byte) 0xFF, 0x7F };
        bind.timestamp = "1217081900";
        bind.bindType = 3;
        BindRequest b = pass(bind);
        assertEquals("901234 1217081900 3", b.systemId + " " + b.timestamp + " " + b.bindType);
        assertArrayEquals(bind.password, b.password);
        UnbindRequest unbind = new UnbindRequest();
        unbind.sequence = 2;
        // These packets carry no body fields that the test sets, so pass's header checks are the
        // whole comparison.
        for (Packet packet : new Packet[] { new BindResponse(1), unbind, new TerminateNotice(2), new RoutedPacket(3), new StatusPacket(3) })
            pass(packet);
    }

    @Test
    void dataPacketsAndTheirResponsesKeepEveryField() throws Exception
    {
        // Submit and Deliver share the Request field set, so one loop checks the same layout for
        // both.
        for (Request p : new Request[] { new SubmitPacket(11), new DeliverPacket(12) })
        {
            p.tid = "T1";
            p.cid = "C1";
            p.lid = "L1";
            p.registers = 1;
            p.serviceId = "SVC";
            p.otherPeer = "13900009999";
            p.actType = 2;
            p.actCode = 150;
            p.sourcePeer = "10658000";
            p.destinationPeers = new String[] { "13900000001", "13900000002" };
            p.state = "DELIVRD";
            p.options = "provider=X;schedule=2401011200;";
            p.coding = 8;
            // The content includes zero bytes, so a reader that stopped at a zero would fail the
            // array comparison.
            p.content = new byte[] { 0, 'h', 0, 'i' };
            Request q = pass(p);
            assertEquals("T1 C1 L1 1 SVC 13900009999 2 150 10658000 DELIVRD provider=X;schedule=2401011200; 8",
                    String.join(" ", q.tid, q.cid, q.lid, "" + q.registers, q.serviceId, q.otherPeer, "" + q.actType, "" + q.actCode,
                            q.sourcePeer, q.state, q.options, "" + q.coding));
            assertArrayEquals(p.destinationPeers, q.destinationPeers);
            assertArrayEquals(p.content, q.content);
        }
        for (Response r : new Response[] { new SubmitResponse(11), new DeliverResponse(12), new SubmitMultipartResponse(13), new DeliverMultipartResponse(14) })
        {
            // The non-zero status checks that a response keeps its id even when the request was
            // not accepted.
            r.status = StatusText.NOT_ACCEPTED;
            r.tid = "C8A13EF178440001";
            assertEquals(r.tid, ((Response) pass(r)).tid);
        }
        // The tid was never set here; an empty id is read back as null, not as "".
        assertNull(((SubmitResponse) pass(new SubmitResponse(15))).tid, "an empty id reads back as null");
    }

    @Test
    void multipartPacketsCarryALongMessageWhole() throws Exception
    {
        // The text is 400 bytes of 'a' to 'z' repeating, so text[26] is 'a' again and text[27] is
        // 'b'.
        byte[] text = new byte[400];
        for (int i = 0; i < text.length; i++)
            text[i] = (byte) ('a' + i % 26);
        for (MessageRecord packet : new MessageRecord[] { new SubmitMultipartPacket(21), new DeliverMultipartPacket(22) })
        {
            Envelope message = new Envelope();
            MessageBuilder body = new MessageBuilder();
            body.setContent(text);
            body.getSender(true).put("subject", "long one");
            message.setBody(body);
            message.setSource("10658000");
            message.addDestination("13900000001");
            // encode fills the packet from the envelope; the sender's "subject" parameter becomes
            // the packet's subject field.
            assertTrue(SsmpCodec.encode(message, packet));
            packet.message = "note";
            MessageRecord read = pass(packet);
            assertEquals("long one", read.subject);
            assertEquals("note", read.message);

            Envelope received = new Envelope();
            // decode writes the content into an existing body, so an empty MessageBuilder is set
            // first.
            received.setBody(new MessageBuilder());
            assertTrue(SsmpCodec.decode(received, read));
            assertArrayEquals(text, received.getBody().getContent());
            assertEquals("10658000", received.getSourceAddress());
            assertEquals("13900000001", received.getDestination());
        }
    }

    static ProfileImpl profile(String password) throws Exception
    {
        // The XML supplies the enterprise code 901234 that starts every derived key.
        return new ProfileImpl(Config.load(("<user name=\"sp1\"><enterprise_code>901234</enterprise_code><password>" + password
                + "</password></user>").getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void theBindKeyIsTheDigestOfEnterpriseCodePasswordAndTimestamp() throws Exception
    {
        byte[] key = profile("secret").deriveKey("1217081900");
        // The key is the MD5 digest of the concatenation "901234" + "secret" + "1217081900", so
        // changing any part changes the key.
        assertArrayEquals(MessageDigest.getInstance("MD5").digest("901234secret1217081900".getBytes(StandardCharsets.UTF_8)), key);
        assertFalse(java.util.Arrays.equals(key, profile("wrong").deriveKey("1217081900")), "another password gives another key");
        assertFalse(java.util.Arrays.equals(key, profile("secret").deriveKey("1217081901")), "another timestamp gives another key");
    }

    /** The gateway's import, open to the test. */
    static final class Gateway extends SsmpGateway
    {
        Gateway()
        {
            super("gw");
        }

        /**
         * Exposes the gateway's protected conversion of a packet into an Envelope.
         */
        Envelope in(Packet packet)
        {
            return getMessage(packet);
        }
    }

    @Test
    void theParameterBodyIsReadIntoTheMessageAndUnknownKeysStay() throws Exception
    {
        MessageSender sender = new MessageSender();
        // Entries split on ';' and each value starts after the first '=', so comment reads as
        // "a=b"; the empty entry and "bad", which has no '=', give no parameter.
        sender.setParameters("provider=X;comment=a=b;;bad;");
        assertEquals("X", sender.getParameter("provider"));
        assertEquals("a=b", sender.getParameter("comment"));
        assertNull(sender.getParameter("bad"));

        long schedule = TimeUtil.parse("2401011200"), expiration = TimeUtil.parse("2401021200");
        SubmitPacket submit = new SubmitPacket(1);
        submit.sourcePeer = "10658000";
        submit.destinationPeers = new String[] { "13900000001" };
        submit.registers = 1;
        // The provider value keeps its spaces as written. Keys the gateway knows leave the
        // sender's parameters, while "extra" stays behind.
        submit.options = "expiration=2401021200;schedule=2401011200;provider= SP1 ;extra=1;";
        Envelope message = new Gateway().in(submit);
        assertEquals(" SP1 ", message.getServiceInfo().getProvider());
        assertEquals(schedule, message.getSchedule());
        assertEquals(expiration, message.getExpiration());
        // The report request comes from registers = 1.
        assertTrue(message.isReportRequested());
        MessageSender left = message.getBody().getSender(false);
        assertEquals("1", left.getParameter("extra"));
        assertNull(left.getParameter("provider"));

        // A deliver with registers = 1 and a state is read as a status report on the message named
        // by cid.
        DeliverPacket report = new DeliverPacket(2);
        report.registers = 1;
        report.tid = "R1";
        report.cid = "C8A13EF178440001";
        report.state = "DELIVRD";
        report.sourcePeer = "10658000";
        report.destinationPeers = new String[] { "13900000001" };
        // In a report, "submit" becomes the submit time and "report" becomes the done time, both
        // using the same format as schedule.
        report.options = "submit=2401011200;report=2401021200;";
        Envelope reported = new Gateway().in(report);
        assertTrue(reported.isReport());
        assertEquals("C8A13EF178440001", reported.getMessageId());
        assertEquals("DELIVRD", reported.getReportStatus().getStatus());
        assertEquals(expiration, reported.getReportStatus().getDoneTime());
        assertEquals(schedule, reported.getAddressInfo().getSubmitTime());
        // A report's source address comes from its destination peer, the handset the report
        // concerns.
        assertEquals("13900000001", reported.getSourceAddress());
    }
}
