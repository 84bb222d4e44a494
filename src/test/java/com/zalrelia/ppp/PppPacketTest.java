/*
 * Round-trips PPP traffic through PppConnection over an in-memory Line adapter. frame writes one
 * packet and returns the bytes the link emitted, read decodes bytes back into a packet, and wire
 * chains the two, so every packet a test hands to a service has been encoded and decoded as on the
 * line. The sum and datagram helpers build IPv4 datagrams with one's complement checksums computed
 * here rather than by the codec, so encoded checksums are checked against a separate reckoning.
 * The negotiation tests drive LcpService, PapService and IpcpService directly and read the outcome
 * from flags and addresses on the PppPacketConnection they work on.
 */
package com.zalrelia.ppp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.zalrelia.adapter.Adapter;
import com.zalrelia.b.l.tcp.TcpPacket;
import com.zalrelia.b.l.udp.UdpPacket;
import com.zalrelia.codec.InternetChecksum;
import com.zalrelia.icmp.IcmpEcho;
import com.zalrelia.icmp.IcmpEchoRequest;
import com.zalrelia.packet.Packet;
import com.zalrelia.ppp.options.*;
import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.ppp2.PPPPacketList;
import com.zalrelia.ppp2.PppFrame;
import com.zalrelia.protocol.ppp.lcp.*;
import com.zalrelia.protocol.ppp.pap.*;
import com.zalrelia.packet.control.messages.ConfigureNak;

/**
 * The PPP frame, IP, ICMP, UDP and TCP codecs (checksums checked by an independent sum) and the
 * accept/refuse rules of the LCP, PAP and IPCP services, with every packet passed through the
 * frame codec as on the line.
 */
class PppPacketTest
{
    /** a line in memory: what the link writes, and the bytes it reads */
    static final class Line extends Adapter
    {
        /**
         * Collects everything the link writes; frame reads it back after a single write.
         */
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final InputStream in;
        Line(byte[] bytes) { in = new ByteArrayInputStream(bytes); }
        public String getRemote() { return "line"; }
        public String getProtocol() { return "line"; }
        public void close() {}
        public InputStream getInputStream() { return in; }
        public OutputStream getOutputStream() { return out; }
    }

    /**
     * Returns every byte written for one packet: the flag-delimited HDLC frame as the link
     * produces it, with its escapes and FCS.
     */
    static byte[] frame(Packet packet) throws Exception
    {
        // A fresh connection on each call, so no link state carries over from one packet to the
        // next.
        PppConnection link = new PppConnection();
        Line line = new Line(new byte[0]);
        link.setAdapter(line);
        link.write(packet);
        return line.out.toByteArray();
    }

    /**
     * Decodes the first packet in the bytes, using a fresh connection.
     */
    static Packet read(byte[] bytes) throws Exception
    {
        PppConnection link = new PppConnection();
        link.setAdapter(new Line(bytes));
        return link.read();
    }

    static <T extends Packet> T wire(Packet packet) throws Exception
    {
        // The cast is unchecked, so a decoded packet of another class fails only where the caller
        // assigns it to its expected type.
        return (T) read(frame(packet));
    }

    /** the protocol field and payload of one HDLC frame */
    static byte[] payload(byte[] hdlc, int protocol) throws Exception
    {
        // Parses the frame with PppFrame alone, without the connection, so the test sees the raw
        // protocol field and payload; a frame that fails its check surfaces here as EOFException,
        // which the checksum test relies on.
        PppFrame frame = new PppFrame();
        frame.readFrom(new DataInputStream(new ByteArrayInputStream(hdlc)));
        frame.decodeBody();
        assertEquals(protocol, frame.protocol);
        return frame.readBytes();
    }

    /** one's complement sum of 16-bit words: 0xFFFF over a block whose checksum is right */
    static int sum(byte[] b, int from, int to, int start)
    {
        // start lets a caller fold in words summed elsewhere, such as the pseudo-header.
        int s = start;
        // An odd trailing byte becomes the high byte of a zero-padded word: 0x12 0x34 0x56 sums to
        // 0x1234 + 0x5600 = 0x6834.
        for (int i = from; i < to; i += 2)
            s += ((b[i] & 0xFF) << 8) | (i + 1 < to ? b[i + 1] & 0xFF : 0);
        // Folds carries back in until the sum fits in 16 bits: 0x1FFFE becomes 0xFFFE + 0x1 =
        // 0xFFFF.
        while ((s >> 16) != 0)
            s = (s & 0xFFFF) + (s >> 16);
        return s;
    }

    /** IPv4 10.0.0.1 -> 10.0.0.2 around a segment of the protocol, with both checksums right */
    static byte[] datagram(int protocol, byte[] segment, int checksumAt)
    {
        // A 20-byte header with no options, followed directly by the segment.
        byte[] ip = new byte[20 + segment.length];
        // 0x45 is version 4 with a header of five 32-bit words, and TTL is 64; the total length
        // goes in byte 3 alone, which holds for the short datagrams built here.
        ip[0] = 0x45; ip[3] = (byte) ip.length; ip[8] = 64; ip[9] = (byte) protocol;
        ip[12] = 10; ip[15] = 1; ip[16] = 10; ip[19] = 2;
        // The header checksum is summed while its own field is still zero and then complemented;
        // only the low 16 bits reach bytes 10 and 11.
        int c = ~sum(ip, 0, 20, 0);
        ip[10] = (byte) (c >> 8); ip[11] = (byte) c;
        System.arraycopy(segment, 0, ip, 20, segment.length);
        // ICMP (protocol 1) has no pseudo-header; for UDP and TCP the addresses in bytes 12 to 19
        // are summed, seeded with the protocol plus the segment length, e.g. 17 + 13 = 30 for the
        // 13-byte UDP segment.
        int pseudo = protocol == 1 ? 0 : sum(ip, 12, 20, protocol + segment.length);
        // The segment must arrive with its checksum field zero; the result is written checksumAt
        // bytes into it: 2 for ICMP, 6 for UDP, 16 for TCP.
        c = ~sum(ip, 20, ip.length, pseudo);
        ip[20 + checksumAt] = (byte) (c >> 8); ip[21 + checksumAt] = (byte) c;
        return ip;
    }

    static String dump(Packet packet)
    {
        // Captures the packet's dump text so tests can search it for field lines and the (GOOD) or
        // (BAD) checksum marks.
        StringWriter text = new StringWriter();
        packet.dump(new PrintWriter(text, true));
        return text.toString();
    }

    static List<Object> options(PPPPacketList list)
    {
        // A list with no options yields null from getPackets, which becomes an empty list here.
        return list.getPackets() == null ? List.of() : Collections.list(list.getPackets());
    }

    @Test
    void checksumFrameEscapesAndFcs() throws Exception
    {
        byte[] header = { 0x45, 0, 0, 0x73, 0, 0, 0x40, 0, 0x40, 0x11, 0, 0, (byte) 192, (byte) 168, 0, 1, (byte) 192, (byte) 168, 0, (byte) 199 };
        // The header's checksum field is zero, so the codec must return the value that belongs
        // there.
        assertEquals(0xB861, InternetChecksum.computeChecksum(header, 0, 20));

        // Holds the flag 0x7E, the escape 0x7D and two control bytes below 0x20, all of which must
        // be escaped on the line.
        byte[] data = { 0x7E, 0x7D, 0x00, 0x11, 0x41 };
        PppFrame frame = new PppFrame();
        frame.protocol = 0x21;
        frame.setData(data);
        byte[] hdlc = frame(frame);
        assertEquals(0x7E, hdlc[0]);
        assertEquals(0x7E, hdlc[hdlc.length - 1]);
        // Between the opening and closing flags, no flag byte and no byte below 0x20 may remain.
        for (int i = 1; i < hdlc.length - 1; i++)
            assertTrue(hdlc[i] != 0x7E && (hdlc[i] & 0xFF) >= 0x20, "unescaped byte " + hdlc[i]);
        assertArrayEquals(data, payload(hdlc, 0x21));

        // Flipping one bit near the end of the frame must make the frame check fail.
        hdlc[hdlc.length - 4] ^= 0x01;
        assertThrows(EOFException.class, () -> payload(hdlc, 0x21));
    }

    @Test
    void icmpEchoEncodesAndDecodesByType() throws Exception
    {
        IcmpEcho echo = new IcmpEcho(8);
        echo.sourceAddress = 0x0A000001;
        echo.destinationAddress = 0x0A000002;
        echo.sequence = 5;
        byte[] ip = payload(frame(echo), 0x21);
        // 28 bytes: a 20-byte IP header and an 8-byte ICMP header with no data.
        assertEquals(28, ip.length);
        assertEquals(0x45, ip[0]);
        assertEquals(1, ip[9]);
        assertArrayEquals(new byte[] { 10, 0, 0, 1, 10, 0, 0, 2 }, Arrays.copyOfRange(ip, 12, 20));
        assertEquals(0xFFFF, sum(ip, 0, 20, 0));
        assertEquals(8, ip[20]);
        // Byte 27 is the low byte of the sequence number, which sits in ICMP bytes 6 and 7.
        assertEquals(5, ip[27]);
        // The ICMP checksum covers the ICMP message alone, with no pseudo-header.
        assertEquals(0xFFFF, sum(ip, 20, ip.length, 0));

        // the saved form keeps the don't-fragment flag
        echo.controlFlags = 2;
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(saved)) { echo.writeExternal(out); }
        IcmpEcho restored = new IcmpEcho(8);
        restored.readExternal(new ObjectInputStream(new ByteArrayInputStream(saved.toByteArray())));
        assertEquals(2, restored.controlFlags);

        // an echo request (type 8, code 0) is read as a request; its data and checksum are kept
        byte[] request = datagram(1, new byte[] { 8, 0, 0, 0, 0x12, 0x34, 0, 7, 'p', 'i', 'n', 'g' }, 2);
        PppFrame frame = new PppFrame();
        frame.protocol = 0x21;
        frame.setData(request);
        Packet read = read(frame(frame));
        assertInstanceOf(IcmpEchoRequest.class, read);
        assertEquals(7, read.sequence);
        assertEquals(0x0A000001, ((IcmpEchoRequest) read).sourceAddress);
        String text = dump(read);
        assertTrue(text.contains("(GOOD)") && !text.contains("(BAD)") && text.contains("identifier = 0x1234") && text.contains("datagram = 0x70696E67"), text);
    }

    @Test
    void udpAndTcpDecodeWithChecksumsAndEncodeTheSameSegment() throws Exception
    {
        // Source port 7, destination 0x1388 = 5000, length 13, a zero checksum for datagram to
        // fill, and data containing 0x7E and 0x7D, so the frame must escape them.
        byte[] udp = { 0, 7, 0x13, (byte) 0x88, 0, 13, 0, 0, 'h', 'i', '~', '}', 0 };
        // Ports 7 and 5000, sequence 1, acknowledgement 2, 0x50 for a 20-byte header, flags 0x12
        // for SYN and ACK, window 0x1000, zero checksum and urgent pointer, then two data bytes.
        byte[] tcp = { 0, 7, 0x13, (byte) 0x88, 0, 0, 0, 1, 0, 0, 0, 2, 0x50, 0x12, 0x10, 0, 0, 0, 0, 0, 'o', 'k' };
        // Each row holds the protocol number, the segment, the checksum offset within it, the
        // checksum field name in the dump, and one decoded field to look for.
        for (Object[] c : new Object[][] { { 17, udp, 6, "udp_checksum", "source_port = 7" }, { 6, tcp, 16, "tcp_checksum", "syn = true" } })
        {
            byte[] ip = datagram((Integer) c[0], (byte[]) c[1], (Integer) c[2]);
            PppFrame frame = new PppFrame();
            frame.protocol = 0x21;
            frame.setData(ip);
            Packet read = read(frame(frame));
            String text = dump(read);
            assertTrue(text.contains(c[3] + " = 0x") && text.contains("(GOOD)") && !text.contains("(BAD)")
                && text.contains((String) c[4]) && text.contains("destination_port = 5000"), text);
            // offset is where the segment starts in the decoded packet's buffer.
            int at = read instanceof UdpPacket ? ((UdpPacket) read).offset : ((TcpPacket) read).offset;
            assertArrayEquals(Arrays.copyOfRange(ip, 20, ip.length), Arrays.copyOfRange(read.getBuffer(), at, at + ip.length - 20), "forwarded as it came, checksum and all");

            // encoded again from the decoded fields: the same segment, both checksums right
            read.clear();
            // Only the bytes after the IP header are compared, so the encoder may fill header
            // fields its own way; the header is held only to a right checksum.
            byte[] again = payload(frame(read), 0x21);
            assertArrayEquals(Arrays.copyOfRange(ip, 20, ip.length), Arrays.copyOfRange(again, 20, again.length));
            assertEquals(0xFFFF, sum(again, 0, 20, 0));

            // Flips a data bit without fixing the checksum, so the decoder must mark the packet
            // (BAD).
            ip[ip.length - 1] ^= 0x01;
            frame.setData(ip);
            assertTrue(dump(read(frame(frame))).contains("(BAD)"));
        }
    }

    @Test
    void lcpAcksAPeerAskingForPapNaksOneWithoutAndRejectsOthers() throws Exception
    {
        // A fresh connection per scenario, since an accepted request sets flags on it.
        PppPacketConnection link = new PppPacketConnection();
        LcpService lcp = new LcpService(link);
        ConfigureRequest peer = new ConfigureRequest(1);
        peer.addPacket(new AuthenticationProtocol(0xC023));
        peer.addPacket(new PFCompression());
        peer.addPacket(new AddressControlCompression());
        ControlPacket reply = lcp.processPacket(wire(peer));
        assertInstanceOf(ConfigureAck.class, reply);
        assertEquals(3, options(wire(reply)).size());
        assertTrue(link.acfcEnabled && link.pfcEnabled && link.authProtocol == 0xC023);

        link = new PppPacketConnection();
        lcp = new LcpService(link);
        peer = new ConfigureRequest(2);
        peer.addPacket(new MaximumReceiveUnit(1500));
        // A request without the authentication option is nakked, with PAP, 0xC023, as the option
        // to add.
        reply = lcp.processPacket(wire(peer));
        // Written out in full because the imported ConfigureNak is the IPCP message class.
        assertInstanceOf(com.zalrelia.protocol.ppp.lcp.ConfigureNak.class, reply);
        assertEquals(0xC023, ((AuthenticationProtocol) options(wire(reply)).get(0)).protocol);

        // Same service: an option it does not accept is rejected and listed in the reject.
        peer = new ConfigureRequest(3);
        peer.addPacket(new MagicNumber());
        reply = lcp.processPacket(wire(peer));
        assertInstanceOf(ConfigureReject.class, reply);
        assertInstanceOf(MagicNumber.class, options(wire(reply)).get(0));
    }

    @Test
    void lcpOpensOnAMatchingAckThenPapStartsAndIpcpOnPapAck() throws Exception
    {
        PppPacketConnection link = new PppPacketConnection();
        link.setUsername("dialer");
        link.setPassword("secret");
        LcpService lcp = new LcpService(link);
        // Our first request, passed through the codec so its options can be read in order.
        ConfigureRequest ours = wire(lcp.nextRequest());
        List<Object> offered = options(ours);
        assertEquals(List.of(PFCompression.class, AddressControlCompression.class, AsyncControlCharacterMap.class, MaximumReceiveUnit.class),
            offered.stream().map(Object::getClass).toList());
        ConfigureRequest peer = new ConfigureRequest(9);
        peer.addPacket(new AuthenticationProtocol(0xC023));
        peer.addPacket(new PFCompression());
        peer.addPacket(new AddressControlCompression());
        // The peer's request asking for PAP is accepted, as the previous test shows.
        lcp.processPacket(wire(peer));

        // First an ack with a stale identifier, then the one matching our request; only the
        // matching ack marks the local side done.
        for (int id : new int[] { ours.identifier + 1, ours.identifier })
        {
            ConfigureAck ack = new ConfigureAck(id);
            ack.addPacket(new PFCompression());
            ack.addPacket(new AddressControlCompression());
            // Uses the connection's own map, so the acked options equal the ones offered.
            ack.addPacket(new AsyncControlCharacterMap(link.accm));
            ack.addPacket(new MaximumReceiveUnit(1500));
            lcp.processPacket(wire(ack));
            assertNull(lcp.nextRequest());
            assertEquals(id == ours.identifier, link.isLocalAuthDone());
        }

        // getCcpHandler yields the PAP service, which logs in with the configured name and
        // password.
        PapService pap = link.getCcpHandler();
        PapAuthenticateRequest login = wire(pap.nextRequest());
        assertEquals("dialer", new String(login.getPeerId()));
        assertEquals("secret", new String(login.getPassword()));
        // A nak draws no reply, leaves peer authentication undone, and keeps IPCP from sending a
        // request.
        assertNull(pap.processPacket(wire(new PapAuthenticateNak(login.identifier))));
        assertFalse(link.isPeerAuthDone());
        assertNull(link.getIpcpHandler().nextRequest());
        pap.processPacket(wire(new PapAuthenticateAck(login.identifier)));
        assertTrue(link.isPeerAuthDone());
        assertInstanceOf(com.zalrelia.packet.control.messages.ConfigureRequest.class, link.getIpcpHandler().nextRequest());

        // echo and terminate from the peer
        EchoRequest echo = new EchoRequest(4);
        echo.magicNumber = 0x1234;
        echo.data = new byte[] { 1, 2 };
        // The reply keeps the request's magic number and data.
        EchoReply answer = wire(lcp.processPacket(wire(echo)));
        assertEquals(0x1234, answer.magicNumber);
        assertArrayEquals(echo.data, answer.data);
        assertInstanceOf(TerminateAck.class, lcp.processPacket(wire(new TerminateRequest(5))));
        assertTrue(link.terminated);
    }

    @Test
    void papAuthenticatorChecksIdAndPassword() throws Exception
    {
        PppPacketConnection link = new PppPacketConnection();
        link.setUsername("dialer");
        link.setPassword("secret");
        // A wrong password, then the right one, checked against the connection's configured
        // credentials, with a fresh service each time on the same connection.
        for (String password : new String[] { "wrong", "secret" })
        {
            PapAuthenticateRequest request = new PapAuthenticateRequest(1);
            request.setPeerId("dialer");
            request.setPassword(password);
            ControlPacket reply = new PapService(link).processPacket(wire(request));
            assertEquals(password.equals("secret") ? PapAuthenticateAck.class : PapAuthenticateNak.class, wire(reply).getClass());
            // The peer flag follows the latest outcome: false after the nak, true after the ack.
            assertEquals(password.equals("secret"), link.isPeerAuthDone());
        }
    }

    @Test
    void ipcpTakesTheNakedAddressAcksThePeersAndRejectsOtherOptions() throws Exception
    {
        PppPacketConnection link = new PppPacketConnection();
        IpcpService ipcp = link.getIpcpHandler();
        // begin must come before nextRequest yields a request.
        ipcp.begin();
        com.zalrelia.packet.control.messages.ConfigureRequest ours = wire(ipcp.nextRequest());
        // The first request offers address 0, leaving the peer to assign one.
        assertEquals(0, ((IPAddressOption) options(ours).get(0)).address);

        ConfigureNak nak = new ConfigureNak(ours.identifier);
        IPAddressOption assigned = new IPAddressOption();
        assigned.address = 0x0A000002;
        nak.addOption(assigned);
        // A nak carrying an address draws no reply, and that address becomes the local one.
        assertNull(ipcp.processPacket(wire(nak)));
        assertEquals(0x0A000002, link.getLocalAddress());

        // the peer's request: its address is acked, a DNS option is rejected
        com.zalrelia.packet.control.messages.ConfigureRequest peer = new com.zalrelia.packet.control.messages.ConfigureRequest(7);
        IPAddressOption address = new IPAddressOption();
        address.address = 0x0A000001;
        peer.addOption(address);
        peer.addOption(new PrimaryDNSServerAddress());
        PPPPacketList reply = wire(ipcp.processPacket(wire(peer)));
        assertInstanceOf(com.zalrelia.packet.control.messages.ConfigureReject.class, reply);
        // Only the DNS option is rejected; the address is left out of the reject.
        assertEquals(List.of(PrimaryDNSServerAddress.class), options(reply).stream().map(Object::getClass).toList());
        peer = new com.zalrelia.packet.control.messages.ConfigureRequest(8);
        peer.addOption(address);
        // The same address without the other option is acked and taken as the remote address.
        assertInstanceOf(com.zalrelia.packet.control.messages.ConfigureAck.class, ipcp.processPacket(wire(peer)));
        assertEquals(0x0A000001, link.getRemoteAddress());

        // only an ack of the latest request carrying the assigned address opens IPCP
        for (int value : new int[] { 0, 0x0A000002 })
        {
            // Both passes ack the identifier of ours; the first carries 0, the second 0x0A000002,
            // the address from the nak.
            com.zalrelia.packet.control.messages.ConfigureAck ack = new com.zalrelia.packet.control.messages.ConfigureAck(ours.identifier);
            IPAddressOption acked = new IPAddressOption();
            acked.address = value;
            ack.addOption(acked);
            ipcp.processPacket(wire(ack));
            // nextRequest runs after each ack, before the negotiated flag is read.
            ipcp.nextRequest();
            assertEquals(value != 0, link.isNegotiated());
        }
    }
}
