/*
 * Converts between PPP frames on a channel and typed packet objects, in both directions. read
 * fills one reusable frame from either a byte stream or a packet transport, then unwrap picks a
 * message class from the frame's protocol number and then from its control code or IP protocol.
 * write goes the other way: it copies the caller's packet through reusable ICMP, IP and control
 * buffers, encodes each layer into one outgoing frame and hands it to the channel. Reads are
 * serialized on readPacket and writes on writePacket, and lastAddress and lastFlagB set the
 * framing options of every frame in both directions. Echo frames trigger onReceived or onSent.
 */
package com.zalrelia.ppp;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.io.Channel;
import com.zalrelia.io.stream.StreamConnection;
import com.zalrelia.io.transport.PacketTransport;
import com.zalrelia.net.Connection;
import com.zalrelia.net.ConnectionException;
import com.zalrelia.packet.ByteWriter;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;
import com.zalrelia.ip.IpPacket;
import com.zalrelia.icmp.IcmpDestinationUnreachable;
import com.zalrelia.icmp.IcmpEchoReply;
import com.zalrelia.icmp.IcmpEchoRequest;
import com.zalrelia.icmp.IcmpPacket;
import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.ppp2.PppFrame;
import com.zalrelia.protocol.ppp.callback.CbcpAck;
import com.zalrelia.protocol.ppp.callback.CbcpRequest;
import com.zalrelia.protocol.ppp.callback.CbcpResponse;
import com.zalrelia.protocol.ppp.chap.ChapChallenge;
import com.zalrelia.protocol.ppp.chap.ChapFailure;
import com.zalrelia.protocol.ppp.chap.ChapResponse;
import com.zalrelia.protocol.ppp.chap.ChapSuccess;
import com.zalrelia.protocol.ppp.lcp.CodeReject;
import com.zalrelia.protocol.ppp.lcp.ConfigureAck;
import com.zalrelia.protocol.ppp.lcp.ConfigureNak;
import com.zalrelia.protocol.ppp.lcp.ConfigureReject;
import com.zalrelia.protocol.ppp.lcp.ConfigureRequest;
import com.zalrelia.protocol.ppp.lcp.DiscardRequest;
import com.zalrelia.protocol.ppp.lcp.EchoReply;
import com.zalrelia.protocol.ppp.lcp.EchoRequest;
import com.zalrelia.protocol.ppp.lcp.LcpIdentification;
import com.zalrelia.protocol.ppp.lcp.ProtocolReject;
import com.zalrelia.protocol.ppp.lcp.TerminateAck;
import com.zalrelia.protocol.ppp.lcp.TerminateRequest;
import com.zalrelia.protocol.ppp.lcp.LcpTimeRemaining;
import com.zalrelia.protocol.ppp.pap.PapAuthenticateAck;
import com.zalrelia.protocol.ppp.pap.PapAuthenticateNak;
import com.zalrelia.protocol.ppp.pap.PapAuthenticateRequest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * PPP connection.
 */
public class PppConnection extends Connection {

    /**
     * reading packet.
     */
    private PppFrame readPacket;

    /**
     * writing packet.
     */
    private PppFrame writePacket;

    /**
     * Copied into the accm field of every frame read or written; the constructor starts it at -1.
     */
    int lastAddress;

    /**
     * counter of write packet.
     */
    private int packetCounter;

    /**
     * Copied into addressFieldCompression of every frame read or written.
     */
    boolean lastFlagB;

    /**
     * Used only by write, as protocolFieldCompression, and only for protocols whose high byte is
     * zero; read ignores it.
     */
    boolean lastFlag;

    /**
     * Reusable encode buffer for outgoing control packets, filled only under the writePacket lock.
     */
    private ControlPacket ctrlOutPacket;

    /**
     * Reusable decode buffer shared by all six control protocols in unwrap; each read overwrites
     * it.
     */
    private ControlPacket ctrlInPacket;

    /**
     * Reusable IP encode buffer in write; it is also the source of the outgoing frame for IP and
     * ICMP packets.
     */
    private IpPacket ipOutPacket;

    /**
     * Reusable IP decode buffer; the UDP, TCP and ICMP paths of unwrap all start from it.
     */
    private IpPacket ipInPacket;

    /**
     * Reusable ICMP encode buffer, filled in write before the packet goes on to the IP step.
     */
    private IcmpPacket icmpOutPacket;

    /**
     * Reusable ICMP decode buffer, filled from ipInPacket in unwrap.
     */
    private IcmpPacket icmpInPacket;

    /**
     * Allocates every reusable buffer once, so read and write allocate no frames of their own;
     * both flags start false.
     */
    public PppConnection() {
        super();

        lastAddress = -1;

        // Separate read and write frames let one read and one write run at once, each under its
        // own lock.
        readPacket = new PppFrame();
        writePacket = new PppFrame();

        ctrlOutPacket = new ControlPacket();
        ctrlInPacket = new ControlPacket();
        ipOutPacket = new IpPacket();
        ipInPacket = new IpPacket();
        icmpOutPacket = new IcmpPacket();
        icmpInPacket = new IcmpPacket();
    }

    /**
     * frees receive-packet, write-packet and the work packets.
     */
    public void finalize() {
        // Runs the parent cleanup before dropping the buffers; after that, read or write would
        // throw NullPointerException when they lock on a null frame.
        super.finalize();

        this.readPacket = null;
        this.writePacket = null;

        this.ipOutPacket = null;
        this.ipInPacket = null;

        this.ctrlOutPacket = null;
        this.ctrlInPacket = null;

        this.icmpOutPacket = null;
        this.icmpInPacket = null;
    }

    /**
     * true only for a PppFrame with protocol 49185 (0xC021, handled as LCP in unwrap) and code 9
     * or 10, which unwrap builds as EchoRequest and EchoReply. Any other packet, null included,
     * gives false.
     */
    private static boolean isEchoPacket(Packet rPacket) {
        if (!(rPacket instanceof PppFrame))
            return false;

        PppFrame rFrame = (PppFrame) rPacket;

        // Only the frame's protocol and code are tested, so codes 9 and 10 of IPCP or CCP do not
        // count as echoes.
        if (rFrame.protocol == 49185) {
            int code = rFrame.code;

            if (code == 9 || code == 10)
                return true;
        }

        return false;
    }

    //-----------------------------------------------------------------------
    //--Receive
    //-----------------------------------------------------------------------

    /**
     *@returns received packet or null
     */
    public final Packet read() throws PacketException, ConnectionException, IOException {
        Packet packet;

        // The lock is the reusable read frame itself, and unwrap also fills ctrlInPacket,
        // ipInPacket and icmpInPacket while this lock is held.
        synchronized (this.readPacket) {
            // The channel is fetched on every call, so a replaced channel takes effect on the next
            // read.
            Channel con = this.getConnection();

            if (con == null)
                throw new ConnectionException("connection is null");

            StreamConnection hdlcCon;
            PacketTransport pppCon;

            PppFrame pppPacket = null;

            // On a byte stream the frame parses itself from the input; the cast assumes input()
            // returns a DataInputStream.
            if (con instanceof StreamConnection) {
                hdlcCon = (StreamConnection) con;

                // clear comes first so the framing options set next are not wiped before the frame
                // is read.
                this.readPacket.clear();
                this.readPacket.accm = lastAddress;
                this.readPacket.addressFieldCompression = lastFlagB;
                this.readPacket.readFrom((DataInputStream) hdlcCon.input());

                packet = this.readPacket;
            } else if (con instanceof PacketTransport) {
                pppCon = (PacketTransport) con;

                this.readPacket.clear();
                this.readPacket.accm = lastAddress;
                this.readPacket.addressFieldCompression = lastFlagB;

                // a false result from read becomes null and is returned to the caller as
                // is.
                pppPacket = pppCon.read(this.readPacket) ? this.readPacket : null;

                packet = pppPacket;
            } else
                throw new ConnectionException("connection(" + con.getClass().getName() + ") not supported !");

            // frames of up to 4 bytes are handed back without decoding
            if (packet == null || packet.getLength() <= 4)
                return packet;

            //-----------
            //--parse
            //-----------
            ByteWriter.dump(packet, 34359738368L);

            // The cast holds because on both paths packet is this.readPacket; unwrap returns null
            // for unsupported protocols, IP protocols or ICMP types.
            packet = this.unwrap((PppFrame) packet);
        }

        // A null from unwrap stops here, so the second decode, the log and onReceived are all
        // skipped.
        if (packet == null)
            return packet;

        // decodeBody runs again on the typed message; unwrap has already decoded the frame and its
        // inner buffer.
        packet.decodeBody();

        //-----------
        //--log
        //-----------
        Packet.log(packet, 17179869184L);

        // onReceived fires only after the packet decoded without an exception.
        if (isEchoPacket(packet))
            onReceived();

        return packet;
    }

    /**
     * unwrap and decode byteBuffer.
     */
    private Packet unwrap(PppFrame rFrame) throws PacketException {
        Packet packet;

        // The frame body is decoded first so that protocol is set before the dispatch below.
        rFrame.decodeBody();

        //-----------
        //--log
        //-----------
        Packet.log(rFrame, 17179869184L);

        // 33 is 0x0021 and is handled as IP; the frame is copied into ipInPacket and decoded so
        // the IP protocol field drives the next choice.
        if (rFrame.protocol == 33) {
            //...IP
            this.ipInPacket.copyFrom(rFrame);
            this.ipInPacket.decodeBody();

            //-----------
            //--log
            //-----------
            Packet.log(this.ipInPacket, 17179869184L);

            // 17 and 6 build UDP and TCP packets straight from ipInPacket without a further decode
            // here; 1 goes on to the ICMP decode.
            if (this.ipInPacket.protocol == 17) { // UDP
                com.zalrelia.b.l.udp.UdpPacket rUdpPacket;

                packet = rUdpPacket = new com.zalrelia.b.l.udp.UdpPacket(this.ipInPacket);
            } else if (this.ipInPacket.protocol == 6) { // TCP
                com.zalrelia.b.l.tcp.TcpPacket rTcpPacket;

                packet = rTcpPacket = new com.zalrelia.b.l.tcp.TcpPacket(this.ipInPacket);
            } else if (this.ipInPacket.protocol == 1) { // ICMP

                // The ICMP buffer is filled from the decoded IP buffer, not from the raw frame.
                this.icmpInPacket.copyFrom(this.ipInPacket);
                this.icmpInPacket.decodeBody();

                //-----------
                //--log
                //-----------
                Packet.log(this.icmpInPacket, 17179869184L);


                // the ICMP type (the packet's command id): 0 gives an echo reply, 3 destination
                // unreachable, 8 an echo request. Any other type is logged and gives null.
                switch (this.icmpInPacket.commandId) {
                    case 0:
                        IcmpEchoReply rEchoReply;

                        rEchoReply = new IcmpEchoReply(this.icmpInPacket);

                        packet = rEchoReply;
                        break;

                    case 3:
                        IcmpDestinationUnreachable rUnreachable;

                        rUnreachable = new IcmpDestinationUnreachable(this.icmpInPacket);

                        packet = rUnreachable;
                        break;

                    case 8:
                        IcmpEchoRequest rEchoRequest;

                        rEchoRequest = new IcmpEchoRequest(this.icmpInPacket);

                        packet = rEchoRequest;
                        break;

                    default:
                        packet = null;

                        // A null result makes read return null to its caller instead of throwing.
                        Logger.log("HDLCConnection.unwrap : type(0x" + Hex.toHex(this.icmpInPacket.commandId) + ") of ICMP not supported !", 9007474132647936L);
                }
            } else {
                // Any IP protocol other than 17, 6 or 1 is logged and yields null.
                packet = null;

                Logger.log("HDLCConnection.unwrap : ip protocol(0x" + Hex.toHex(this.ipInPacket.protocol) + ") not supported !", 9007474132647936L);
            }
        } else if (rFrame.protocol == 49185) {
            //...LCP
            this.ctrlInPacket.copyFrom(rFrame);
            // The same ctrlInPacket serves LCP and every other control protocol below, each copied
            // from the frame and decoded before its code is examined.
            this.ctrlInPacket.decodeBody();

            //-----------
            //--log
            //-----------
            Packet.log(this.ctrlInPacket, 17179869184L);

            // LCP codes 1 to 13 each map to one message class; an unknown code throws
            // PacketException, unlike an unknown protocol, which only gives null.
            switch (this.ctrlInPacket.code) {
                case 1:
                    packet = new ConfigureRequest(this.ctrlInPacket);
                    break;

                case 2:
                    packet = new ConfigureAck(this.ctrlInPacket);
                    break;

                case 3:
                    packet = new ConfigureNak(this.ctrlInPacket);
                    break;

                case 4:
                    packet = new ConfigureReject(this.ctrlInPacket);
                    break;

                case 5:
                    packet = new TerminateRequest(this.ctrlInPacket);
                    break;

                case 6:
                    packet = new TerminateAck(this.ctrlInPacket);
                    break;

                case 7:
                    packet = new CodeReject(this.ctrlInPacket);
                    break;

                case 8:
                    packet = new ProtocolReject(this.ctrlInPacket);
                    break;

                case 9:
                    packet = new EchoRequest(this.ctrlInPacket);
                    break;

                case 10:
                    packet = new EchoReply(this.ctrlInPacket);
                    break;

                case 11:
                    packet = new DiscardRequest(this.ctrlInPacket);
                    break;

                case 12:
                    packet = new LcpIdentification(this.ctrlInPacket);
                    break;

                case 13:
                    packet = new LcpTimeRemaining(this.ctrlInPacket);
                    break;

                default:
                    throw new PacketException("invalid code(0x" + Hex.toHex(this.ctrlInPacket.code) + ") of LCP");
            }
        } else if (rFrame.protocol == 33021) {
            //...CCP
            this.ctrlInPacket.copyFrom(rFrame);
            // 33021 is 0x80FD and is handled as CCP; codes 1 to 7 and 14 and 15 are accepted, and
            // the CCP message classes differ from the LCP ones of the same name.
            this.ctrlInPacket.decodeBody();

            //-----------
            //--log
            //-----------
            Packet.log(this.ctrlInPacket, 17179869184L);

            switch (this.ctrlInPacket.code) {
                case 1:
                    packet = new com.zalrelia.protocol.ppp.raw.ConfigureRequest(this.ctrlInPacket);
                    break;

                case 2:
                    packet = new com.zalrelia.protocol.ppp.raw.ConfigureAck(this.ctrlInPacket);
                    break;

                case 3:
                    packet = new com.zalrelia.protocol.ppp.raw.ConfigureNak(this.ctrlInPacket);
                    break;

                case 4:
                    packet = new com.zalrelia.protocol.ppp.raw.ConfigureReject(this.ctrlInPacket);
                    break;

                case 5:
                    packet = new com.zalrelia.protocol.ppp.raw.TerminateRequest(this.ctrlInPacket);
                    break;

                case 6:
                    packet = new com.zalrelia.protocol.ppp.raw.TerminateAck(this.ctrlInPacket);
                    break;

                case 7:
                    packet = new com.zalrelia.protocol.ppp.raw.CodeReject(this.ctrlInPacket);
                    break;

                case 14:
                    packet = new com.zalrelia.protocol.ppp.raw.ResetRequest(this.ctrlInPacket);
                    break;

                case 15:
                    packet = new com.zalrelia.protocol.ppp.raw.ResetAck(this.ctrlInPacket);
                    break;

                default:
                    throw new PacketException("invalid code(0x" + Hex.toHex(this.ctrlInPacket.code) + ") of CCP");
            }
        } else if (rFrame.protocol == 32801) {
            //...IPCP
            this.ctrlInPacket.copyFrom(rFrame);
            // 32801 is 0x8021 and is handled as IPCP; only codes 1 to 7 are accepted, each with
            // its own message class.
            this.ctrlInPacket.decodeBody();

            //-----------
            //--log
            //-----------
            Packet.log(this.ctrlInPacket, 17179869184L);

            switch (this.ctrlInPacket.code) {
                case 1:
                    packet = new com.zalrelia.packet.control.messages.ConfigureRequest(this.ctrlInPacket);
                    break;

                case 2:
                    packet = new com.zalrelia.packet.control.messages.ConfigureAck(this.ctrlInPacket);
                    break;

                case 3:
                    packet = new com.zalrelia.packet.control.messages.ConfigureNak(this.ctrlInPacket);
                    break;

                case 4:
                    packet = new com.zalrelia.packet.control.messages.ConfigureReject(this.ctrlInPacket);
                    break;

                case 5:
                    packet = new com.zalrelia.packet.control.messages.TerminateRequest(this.ctrlInPacket);
                    break;

                case 6:
                    packet = new com.zalrelia.packet.control.messages.TerminateAck(this.ctrlInPacket);
                    break;

                case 7:
                    packet = new com.zalrelia.packet.control.messages.CodeReject(this.ctrlInPacket);
                    break;

                default:
                    throw new PacketException("invalid code(0x" + Hex.toHex(this.ctrlInPacket.code) + ") of IPCP");
            }
        } else if (rFrame.protocol == 49187) {
            //...PAP
            this.ctrlInPacket.copyFrom(rFrame);
            // 49187 is 0xC023 and is handled as PAP, with codes 1 to 3.
            this.ctrlInPacket.decodeBody();

            //-----------
            //--log
            //-----------
            Packet.log(this.ctrlInPacket, 17179869184L);

            switch (this.ctrlInPacket.code) {
                case 1:
                    packet = new PapAuthenticateRequest(this.ctrlInPacket);
                    break;

                case 2:
                    packet = new PapAuthenticateAck(this.ctrlInPacket);
                    break;

                case 3:
                    packet = new PapAuthenticateNak(this.ctrlInPacket);
                    break;

                default:
                    throw new PacketException("invalid code(0x" + Hex.toHex(this.ctrlInPacket.code) + ") of PAP");
            }
        } else if (rFrame.protocol == 49699) {
            //...CHAP
            this.ctrlInPacket.copyFrom(rFrame);
            // 49699 is 0xC223 and is handled as CHAP, with codes 1 to 4.
            this.ctrlInPacket.decodeBody();

            //-----------
            //--log
            //-----------
            Packet.log(this.ctrlInPacket, 17179869184L);

            switch (this.ctrlInPacket.code) {
                case 1:
                    packet = new ChapChallenge(this.ctrlInPacket);
                    break;

                case 2:
                    packet = new ChapResponse(this.ctrlInPacket);
                    break;

                case 3:
                    packet = new ChapSuccess(this.ctrlInPacket);
                    break;

                case 4:
                    packet = new ChapFailure(this.ctrlInPacket);
                    break;

                default:
                    throw new PacketException("invalid code(0x" + Hex.toHex(this.ctrlInPacket.code) + ") of CHAP");
            }
        } else if (rFrame.protocol == 49193) {
            //...CBCP
            this.ctrlInPacket.copyFrom(rFrame);
            // 49193 is 0xC029 and is handled as CBCP, with codes 1 to 3.
            this.ctrlInPacket.decodeBody();

            //-----------
            //--log
            //-----------
            Packet.log(this.ctrlInPacket, 17179869184L);

            switch (this.ctrlInPacket.code) {
                case 1:
                    packet = new CbcpRequest(this.ctrlInPacket);
                    break;

                case 2:
                    packet = new CbcpResponse(this.ctrlInPacket);
                    break;

                case 3:
                    packet = new CbcpAck(this.ctrlInPacket);
                    break;

                default:
                    throw new PacketException("invalid code(0x" + Hex.toHex(this.ctrlInPacket.code) + ") of CBCP");
            }
        } else {
            // An unknown protocol only logs and gives null, so read returns null rather than
            // throwing.
            packet = null;

            Logger.log("PPPConnection.unwrap : protocol(0x" + Hex.toHex((short) rFrame.protocol) + ") not supported !", 9007474132647936L);
        }

        return packet;
    }
    //-----------------------------------------------------------------------

    //-----------------------------------------------------------------------
    //--Send
    //-----------------------------------------------------------------------
    public final void write(Packet packet) throws PacketException, ConnectionException, IOException {
        // The caller's packet is encoded before the lock is taken; each layer below copies from
        // the encoded result.
        packet.encodeBody();

        //-----------
        //--log
        //-----------
        Packet.log(packet, 17179869184L);


        // All reusable encode buffers and packetCounter are touched only inside this lock, so
        // concurrent writes cannot mix frames.
        synchronized (this.writePacket) {
            Channel con;

            //-----------
            //--check packet protocol
            //-----------
            if (packet instanceof IcmpPacket) {
                // The if after this one is separate, not else-if, so the replaced packet,
                // icmpOutPacket, is tested again against IpPacket, ControlPacket and PppFrame.
                this.icmpOutPacket.copyFrom((IcmpPacket) packet);
                // Here, as for every buffer this method re-encodes, rewind falls between copyFrom
                // and encodeBody.
                this.icmpOutPacket.rewind();
                this.icmpOutPacket.encodeBody();

                packet = this.icmpOutPacket;
                Packet.log(this.icmpOutPacket, 17179869184L);
            }

            if (packet instanceof IpPacket) {
                // Every IP packet written gets the next packetCounter value as its identification;
                // the counter is pre-incremented, so the first packet gets 1.
                this.ipOutPacket.copyFrom((IpPacket) packet);
                this.ipOutPacket.rewind();

                //--values
                this.ipOutPacket.identification = ++this.packetCounter;

                //--encode body
                this.ipOutPacket.encodeBody();
                Packet.log(this.ipOutPacket, 17179869184L);

                this.writePacket.copyFrom(this.ipOutPacket);
                // The protocol is set to 33 after the copy, so the frame goes out as IP whatever
                // the copy carried; read uses the same number to pick its IP branch.
                this.writePacket.protocol = 33;
            } else if (packet instanceof ControlPacket) {
                // Control packets keep their own protocol number, so LCP, IPCP, PAP and the rest
                // go out under the number set by their sender.
                this.ctrlOutPacket.copyFrom((PppFrame) packet);
                this.ctrlOutPacket.rewind();
                this.ctrlOutPacket.encodeBody();
                Packet.log(this.ctrlOutPacket, 17179869184L);

                this.writePacket.copyFrom(this.ctrlOutPacket);
            } else if (packet instanceof PppFrame) {
                // A plain frame is copied as is and is encoded only by the frame-level step below.
                this.writePacket.copyFrom((PppFrame) packet);
            } else
                throw new PacketException("packet(" + packet.getClass().getName() + ") not supported");

            //-----------
            //--check frame protocol
            //-----------
            this.writePacket.accm = this.lastAddress;
            // Framing options are set after the copy, so they override whatever the source packet
            // carried, and they come from the same fields read uses.
            this.writePacket.addressFieldCompression = this.lastFlagB;

            // For example, 33 (0x0021) has high byte zero and takes lastFlag, while 49185 (0xC021)
            // has high byte 0xC0 and leaves the field untouched.
            if (((this.writePacket.protocol >> 8) & 0xFF) == 0)
                this.writePacket.protocolFieldCompression = this.lastFlag;


            //-----------
            //--encode frame
            //-----------
            this.writePacket.rewind();
            // The frame is rewound and encoded last, after its protocol and options are final.
            this.writePacket.encodeBody();
            Packet.log(this.writePacket, 17179869184L);

            Packet ppacket;

            // wrap returns its argument after dumping it, so ppacket is this.writePacket itself.
            ppacket = this.wrap(this.writePacket);

            if (ppacket == null)
                throw new PacketException("fail to wrap packet(0x" + Hex.toHex(this.writePacket.protocol) + ")");


            // The channel is looked up only after encoding, so a null channel throws after
            // packetCounter has already advanced.
            con = this.getConnection();

            if (con == null)
                throw new ConnectionException("connection is null");

            StreamConnection hdlcCon;
            PacketTransport pppCon;

            // A byte stream gets the frame written to its output, assumed to be a
            // DataOutputStream; a packet transport takes the frame object.
            if (con instanceof StreamConnection) {
                hdlcCon = (StreamConnection) con;

                //-----------
                //--write packet
                //-----------
                ppacket.writeTo((DataOutputStream) hdlcCon.output());
            } else if (con instanceof PacketTransport) {
                pppCon = (PacketTransport) con;

                //-----------
                //--write packet
                //-----------
                pppCon.write(ppacket);
            } else
                throw new ConnectionException("connection(" + con.getClass().getName() + ") not supported !");

            // onSent fires only after the write returned without an exception.
            if (isEchoPacket(ppacket))
                onSent();
        }
    }

    /**
     * wrap byteBuffer.
     */
    private Packet wrap(PppFrame rFrame) {
        // Dumps the frame and returns the same object unchanged, which write needs to be non-null.
        Packet packet;

        ByteWriter.dump(rFrame, 34359738368L);

        packet = rFrame;


        return packet;
    }
}
