/*
 * Round-trips CMPP packets through a CmppConnection over an in-memory adapter. Each packet is
 * written to a byte buffer and its header is checked against the expected frame length, command id
 * and sequence. It is then read back by a connection of version 0x20 or 0x30 and compared field by
 * field through reflection. Shared helpers fill submit and deliver packets so the 2.0 and 3.0
 * classes carry the same sample values. Further tests decode a hand-built frame, show that an
 * unknown command reads as null without losing its place in the stream, and show that out-of-range
 * Total_Length values end the read with an IOException.
 */
package com.zalrelia.cmpp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Objects;

import org.junit.jupiter.api.Test;

import com.zalrelia.adapter.Adapter;
import com.zalrelia.packet.Packet;

/**
 * Every CMPP 2.0/3.0 packet through CmppConnection: its frame length as the standard lays the body
 * out, the header, and the fields read back (the class picked from the command id).
 */
class CmppPacketTest
{
    /** An adapter over bytes: what is written is kept, what is read comes from the given bytes. */
    static final class Bytes extends Adapter
    {
        /**
         * Collects every byte the connection writes; encode takes the frame from here once the
         * write returns.
         */
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * Fixed at construction, so a connection reading from this adapter sees exactly the given
         * bytes and then end of stream.
         */
        final InputStream in;

        Bytes(byte[] data)
        {
            in = new ByteArrayInputStream(data);
        }

        public String getRemote() { return "bytes"; }
        public String getProtocol() { return "bytes"; }
        public void close() { }
        public InputStream getInputStream() { return in; }
        public OutputStream getOutputStream() { return out; }
    }

    /**
     * Always uses the default-constructed connection and an empty input, so the 3.0 expected
     * lengths in the tests are checked against frames this connection writes.
     */
    static byte[] encode(CmppPacket packet) throws Exception
    {
        Bytes bytes = new Bytes(new byte[0]);
        CmppConnection connection = new CmppConnection();
        connection.setAdapter(bytes);
        connection.write(packet);
        return bytes.out.toByteArray();
    }

    /**
     * The version given decides the connection that reads; roundTrip passes 0x30 for the 3.0
     * classes so the read can yield the same class that was written.
     */
    static Packet decode(byte[] frame, int version) throws Exception
    {
        CmppConnection connection = new CmppConnection(version);
        connection.setAdapter(new Bytes(frame));
        return connection.read();
    }

    /**
     * Writes the packet, checks the frame (Total_Length, Command_Id, Sequence_Id and the standard's
     * length), reads it back with a connection of the version and compares every public field.
     */
    static void roundTrip(CmppPacket packet, int version, int length) throws Exception
    {
        // A fixed sequence lets the third header int be checked whatever the packet's own default
        // was.
        packet.sequence = 0x1234;
        byte[] frame = encode(packet);
        // The class name in the message shows which packet failed, since one test round-trips
        // several.
        assertEquals(length, frame.length, packet.getClass().getSimpleName());
        // DataInputStream reads big-endian ints, so these checks also pin the header to network
        // byte order.
        DataInputStream header = new DataInputStream(new ByteArrayInputStream(frame));
        assertEquals(length, header.readInt());
        assertEquals(packet.commandId, header.readInt());
        assertEquals(0x1234, header.readInt());

        Packet read = decode(frame, version);
        assertEquals(packet.getClass(), read.getClass());
        // getFields returns public fields, inherited ones included; static ones are constants and
        // are skipped, and deepEquals compares arrays such as authenticator, destTerminalIds and
        // msgContent by content.
        for (Field field : packet.getClass().getFields())
            if (!java.lang.reflect.Modifier.isStatic(field.getModifiers()))
                assertTrue(Objects.deepEquals(field.get(packet), field.get(read)),
                        packet.getClass().getSimpleName() + "." + field.getName() + ": " + field.get(packet) + " != " + field.get(read));
    }

    /**
     * Fills the fields CmppMessage and Cmpp3Submit share and returns the same object typed as the
     * caller's class, so version-only fields can be set afterwards. The two 11-digit destinations
     * and the 5 content bytes are the variable parts of the expected lengths.
     */
    static <T extends CmppMessage> T submit(T submit)
    {
        submit.msgId = 0x0102030405060708L;
        submit.packTotal = 1;
        submit.packNumber = 1;
        submit.registeredDelivery = 1;
        submit.msgLevel = 3;
        submit.serviceId = "HELP";
        submit.feeUserType = 2;
        submit.feeTerminalId = "13900001111";
        submit.tpPid = 0;
        submit.tpUdhi = 0;
        submit.msgFmt = 15;
        submit.msgSrc = "901234";
        submit.feeType = "02";
        submit.feeCode = "10";
        submit.validTime = "";
        submit.atTime = "";
        submit.srcTerminalId = "10658000";
        submit.destUsrTl = 2;
        submit.destTerminalIds = new String[] { "13900001111", "13900002222" };
        submit.msgContent = "hello".getBytes();
        // Must match the content's byte count; "hello" is 5 bytes, the trailing 5 in both submit
        // lengths.
        submit.msgLength = 5;
        return submit;
    }

    /**
     * With report set, the report fields are filled and msgFmt is 0; otherwise the content is five
     * bytes and msgFmt is 15.
     */
    static <T extends CmppDeliver> T deliver(T deliver, boolean report)
    {
        deliver.msgId = 0x0807060504030201L;
        deliver.destinationId = "10658000";
        deliver.serviceId = "HELP";
        deliver.msgFmt = report ? (byte) 0 : (byte) 15;
        deliver.srcTerminalId = "13900001111";
        if (report)
        {
            deliver.registeredDelivery = 1;
            deliver.submitId = 0x0102030405060708L;
            deliver.stat = "DELIVRD";
            deliver.submitTime = "2612170812";
            deliver.doneTime = "2612170813";
            deliver.destTerminalId = "13900001111";
            deliver.smscSequence = 77;
        }
        else
        {
            deliver.msgContent = "hi sp".getBytes();
            deliver.msgLength = 5;
            deliver.contentState = 1;
        }
        return deliver;
    }

    @Test
    void connectAndItsResponses() throws Exception
    {
        CMPPConnect connect = new CMPPConnect();
        connect.sourceAddr = "901234";
        connect.authenticator = new byte[16];
        // One non-zero byte at the end makes a reversed or shifted authenticator fail the
        // comparison.
        connect.authenticator[15] = 9;
        connect.version = 0x30;
        connect.payload = 1217081530;
        // Header 12 + Source_Addr 6 + authenticator 16 + version 1 + timestamp 4 = 39 bytes.
        roundTrip(connect, 0x20, 12 + 6 + 16 + 1 + 4);

        CmppStatusResponse response = new CmppStatusResponse(0);
        response.status = 3;
        response.authenticator = new byte[16];
        response.version = 0x20;
        // In the 2.0 response the status takes one byte (30 in all); the 3.0 response that follows
        // uses four (33).
        roundTrip(response, 0x20, 12 + 1 + 16 + 1);

        CmppConnectResponse response3 = new CmppConnectResponse(0);
        response3.status = 3;
        response3.authenticator = new byte[16];
        response3.version = 0x30;
        roundTrip(response3, 0x30, 12 + 4 + 16 + 1);
    }

    @Test
    void submitsAndTheirResponses() throws Exception
    {
        CmppMessage submit = submit(new CmppMessage());
        submit.reserve = "";
        // 12 + 126 fixed bytes + 21 per destination for two + 5 content = 185.
        roundTrip(submit, 0x20, 12 + 126 + 2 * 21 + 5);

        Cmpp3Submit submit3 = submit(new Cmpp3Submit());
        submit3.linkId = "LINK1";
        // The 3.0 submit has 151 fixed bytes and 32 per destination: 12 + 151 + 64 + 5 = 232.
        roundTrip(submit3, 0x30, 12 + 151 + 2 * 32 + 5);

        CMPPSubmitResponse response = new CMPPSubmitResponse(0);
        response.msgId = 0x0102030405060708L;
        response.result = 8;
        // Msg_Id 8 bytes plus a result of 1 byte in 2.0 and 4 bytes in 3.0.
        roundTrip(response, 0x20, 12 + 8 + 1);

        Cmpp3SubmitResponse response3 = new Cmpp3SubmitResponse(0);
        response3.msgId = 0x0102030405060708L;
        response3.result = 13;
        roundTrip(response3, 0x30, 12 + 8 + 4);
    }

    @Test
    void deliversReportsAndTheirResponses() throws Exception
    {
        CmppDeliver mo = deliver(new CmppDeliver(), false);
        mo.reserve = "";
        roundTrip(mo, 0x20, 12 + 73 + 5);
        CmppDeliver report = deliver(new CmppDeliver(), true);
        // For a report the body after the fixed part is sized by msgLength, here 60 bytes, while
        // msgContent is left unset.
        report.msgLength = 60;
        report.reserve = "";
        roundTrip(report, 0x20, 12 + 73 + 60);

        Deliver3 mo3 = deliver(new Deliver3(), false);
        mo3.linkId = "LINK1";
        roundTrip(mo3, 0x30, 12 + 97 + 5);
        Deliver3 report3 = deliver(new Deliver3(), true);
        // The 3.0 report body is 71 bytes and its fixed part 97 against 73 in 2.0.
        report3.msgLength = 71;
        report3.linkId = "";
        roundTrip(report3, 0x30, 12 + 97 + 71);

        DeliverResponse response = new DeliverResponse(0);
        response.msgId = 0x0807060504030201L;
        response.result = 1;
        roundTrip(response, 0x20, 12 + 8 + 1);

        DeliverReport response3 = new DeliverReport(0);
        response3.msgId = 0x0807060504030201L;
        response3.result = 9;
        roundTrip(response3, 0x30, 12 + 8 + 4);
    }

    @Test
    void linkQueryAndCancelPackets() throws Exception
    {
        // Active_Test and Terminate have header-only frames of 12 bytes, while the Active_Test
        // response carries one body byte, 13 in all.
        roundTrip(new CMPPActiveTest(), 0x20, 12);
        roundTrip(new CMPPActiveTestResponse(0), 0x20, 13);
        roundTrip(new Terminate(), 0x20, 12);
        roundTrip(new TerminateResponse(0), 0x20, 12);
        roundTrip(new CMPPNackResponse(), 0x20, 12);

        CmppQueryRequest query = new CmppQueryRequest();
        query.time = "20261217";
        query.queryType = 1;
        query.queryCode = "HELP";
        query.reserve = "";
        // Time 8 + query type 1 + query code 10 + reserve 8 = 27 body bytes.
        roundTrip(query, 0x20, 12 + 8 + 1 + 10 + 8);

        roundTrip(new CancelRequest(), 0x20, 12 + 8);

        // the answers the ISMG side writes
        assertEquals(12 + 8 + 1 + 10 + 8 * 4, encode(new CmppQuery(1)).length);
        CmppCancel cancelled = new CmppCancel(1);
        cancelled.successId = 1;
        byte[] frame = encode(cancelled);
        assertEquals(12 + 1, frame.length);
        // Index 12 is the first body byte, just past the three header ints; it holds successId.
        assertEquals(1, frame[12]);
        // the connection reads the cancel's answer back
        roundTrip(cancelled, 0x20, 12 + 1);
        QueryResponse forwarded = new QueryResponse(1);
        forwarded.msgId = 5;
        assertEquals(12 + 8 + 1 + 1 + 1, encode(forwarded).length);
    }

    @Test
    void forwardIsReadFromItsFrame() throws Exception
    {
        // FWD: Source_Id(6) Destination_Id(6) NodesCount(1) Msg_Fwd_Type(1) Msg_Id(8) Pk_total Pk_number
        ByteBuffer frame = ByteBuffer.allocate(12 + 14 + 8 + 2);
        // Total_Length is the buffer capacity of 36, command id 9 and sequence 7; the 14 zero
        // bytes cover the fields before Msg_Id, then Pk_total is 2 and Pk_number 1.
        frame.putInt(frame.capacity()).putInt(9).putInt(7).put(new byte[14]).putLong(0x0102030405060708L).put((byte) 2).put((byte) 1);
        QueryRequest forward = (QueryRequest) decode(frame.array(), 0x20);
        assertEquals(7, forward.sequence);
        assertEquals(0x0102030405060708L, forward.msgId);
        // The two packet-count bytes land in the fields data and extra.
        assertEquals(2, forward.data);
        assertEquals(1, forward.extra);
    }

    @Test
    void anUnknownCommandIsSkippedAndTheStreamStaysInStep() throws Exception
    {
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        // 16 bytes: a 12-byte header with command 0x77 and a 4-byte zero body, which the read must
        // consume so the next frame starts in step.
        two.write(ByteBuffer.allocate(16).putInt(16).putInt(0x77).putInt(1).putInt(0).array());
        two.write(encode(new CMPPActiveTest()));
        CmppConnection connection = new CmppConnection();
        connection.setAdapter(new Bytes(two.toByteArray()));
        assertNull(connection.read());
        // The second read yields the Active_Test frame appended after it, command 8.
        assertEquals(8, connection.read().commandId);
    }

    @Test
    void aFrameLengthOutOfRangeEndsTheReadWithAnIoError() throws Exception
    {
        // 0x80000000 is Integer.MIN_VALUE, negative as a length, and 0x7FFFFFFF is the largest
        // int; the frames carry only a 12-byte header.
        for (int length : new int[] { 0x80000000, 0x7FFFFFFF })
        {
            CmppConnection connection = new CmppConnection();
            connection.setAdapter(new Bytes(ByteBuffer.allocate(12).putInt(length).putInt(8).putInt(1).array()));
            assertThrows(IOException.class, connection::read, Integer.toHexString(length));
        }
    }
}
