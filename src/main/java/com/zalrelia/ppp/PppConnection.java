package com.zalrelia.ppp;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.connection.Connection;
import com.zalrelia.connection.Connection2;
import com.zalrelia.connection.ConnectionException;
import com.zalrelia.connection.direct.DirectConnection;
import com.zalrelia.connection.hdlc.HdlcConnection;
import com.zalrelia.packet.ByteWriter;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;
import com.zalrelia.ip.IpPacket;
import com.zalrelia.packet.ip.icmp.IcmpDestinationUnreachable;
import com.zalrelia.packet.ip.icmp.IcmpEchoReply;
import com.zalrelia.packet.ip.icmp.IcmpEchoRequest;
import com.zalrelia.packet.ip.icmp.IcmpPacket;
import com.zalrelia.packet.ppp.ControlPacket;
import com.zalrelia.packet.ppp.PppFrame;
import com.zalrelia.packet.ppp.cbcp.CbcpAck;
import com.zalrelia.packet.ppp.cbcp.CbcpRequest;
import com.zalrelia.packet.ppp.cbcp.CbcpResponse;
import com.zalrelia.packet.ppp.ccp.CcpCodeReject;
import com.zalrelia.packet.ppp.ccp.CcpConfigureAck;
import com.zalrelia.packet.ppp.ccp.CcpConfigureNak;
import com.zalrelia.packet.ppp.ccp.CcpConfigureReject;
import com.zalrelia.packet.ppp.ccp.CcpConfigureRequest;
import com.zalrelia.packet.ppp.ccp.CcpResetAck;
import com.zalrelia.packet.ppp.ccp.CcpResetRequest;
import com.zalrelia.packet.ppp.ccp.CcpTerminateAck;
import com.zalrelia.packet.ppp.ccp.CcpTerminateRequest;
import com.zalrelia.packet.ppp.chap.ChapChallenge;
import com.zalrelia.packet.ppp.chap.ChapFailure;
import com.zalrelia.packet.ppp.chap.ChapResponse;
import com.zalrelia.packet.ppp.chap.ChapSuccess;
import com.zalrelia.packet.ppp.ipcp.IpcpCodeReject;
import com.zalrelia.packet.ppp.ipcp.IpcpConfigureAck;
import com.zalrelia.packet.ppp.ipcp.IpcpConfigureNak;
import com.zalrelia.packet.ppp.ipcp.IpcpConfigureReject;
import com.zalrelia.packet.ppp.ipcp.IpcpConfigureRequest;
import com.zalrelia.packet.ppp.ipcp.IpcpTerminateAck;
import com.zalrelia.packet.ppp.ipcp.IpcpTerminateRequest;
import com.zalrelia.packet.ppp.lcp.LcpCodeReject;
import com.zalrelia.packet.ppp.lcp.LcpConfigureAck;
import com.zalrelia.packet.ppp.lcp.LcpConfigureNak;
import com.zalrelia.packet.ppp.lcp.LcpConfigureReject;
import com.zalrelia.packet.ppp.lcp.LcpConfigureRequest;
import com.zalrelia.packet.ppp.lcp.LcpDiscardRequest;
import com.zalrelia.packet.ppp.lcp.LcpEchoReply;
import com.zalrelia.packet.ppp.lcp.LcpEchoRequest;
import com.zalrelia.protocol.ppp.lcp.LcpIdentification;
import com.zalrelia.packet.ppp.lcp.LcpProtocolReject;
import com.zalrelia.packet.ppp.lcp.LcpTerminateAck;
import com.zalrelia.packet.ppp.lcp.LcpTerminateRequest;
import com.zalrelia.protocol.ppp.lcp.LcpTimeRemaining;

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
     * copied into accm of every frame read and written; starts at -1, so all 32 bits are set until
     * it is changed.
     */
    int lastAddress;

    /**
     * counter of write packet.
     */
    private int packetCounter;

    /**
     * copied into addressFieldCompression of every frame read and written.
     */
    boolean lastFlagB;

    /**
     * applied as protocolFieldCompression only to outgoing frames whose protocol has a zero high
     * byte.
     */
    boolean lastFlag;

    /**
     * work packets reused on every call. The Out ones are touched only under the writePacket lock
     * in send, the In ones only under the readPacket lock in receive. Their content is overwritten
     * by the next call.
     */
    private ControlPacket ctrlOutPacket;

    private ControlPacket ctrlInPacket;

    private IpPacket ipOutPacket;

    private IpPacket ipInPacket;

    private IcmpPacket icmpOutPacket;

    private IcmpPacket icmpInPacket;

    public PppConnection() {
        super();

        // -1 sets every bit of the int, so the first frames read or written carry a full accm.
        lastAddress = -1;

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
     * true only for a PppFrame with protocol 49185 (0xC021, handled as LCP in unwrap) and code 5
     * or 6, which unwrap builds as LcpTerminateRequest and LcpTerminateAck. Any other packet, null
     * included, gives false.
     */
    private static boolean isEchoPacket(Packet rPacket) {
        if (!(rPacket instanceof PppFrame))
            return false;

        PppFrame rFrame = (PppFrame) rPacket;

        if (rFrame.protocol == 49185) {
            int code = rPacket.code;

            if (code == 5 || code == 6)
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
    public final Packet receive() throws PacketException, ConnectionException, IOException {
        Packet packet;

        // readPacket is the one buffer for every read. Holding its lock keeps two receives from
        // overwriting each other. A frame returned without decoding is this shared object itself,
        // and the next receive reuses it.
        synchronized (this.readPacket) {
            Connection2 con = this.getConnection();

            // a missing connection throws, so a null result always means no frame was read.
            if (con == null)
                throw new ConnectionException("connection is null");

            HdlcConnection hdlcCon;
            DirectConnection pppCon;

            PppFrame pppPacket = null;

            if (con instanceof HdlcConnection) {
                hdlcCon = (HdlcConnection) con;

                // clear first, then reapply accm and address compression, so each read uses the
                // current lastAddress and lastFlagB and not leftovers from the last frame.
                this.readPacket.clear();
                this.readPacket.accm = lastAddress;
                this.readPacket.addressFieldCompression = lastFlagB;
                this.readPacket.read((DataInputStream) hdlcCon.getInputStream());

                packet = this.readPacket;
            } else if (con instanceof DirectConnection) {
                pppCon = (DirectConnection) con;

                this.readPacket.clear();
                this.readPacket.accm = lastAddress;
                this.readPacket.addressFieldCompression = lastFlagB;

                // a false result from receiveFrame becomes null and is returned to the caller as
                // is.
                pppPacket = pppCon.receiveFrame(this.readPacket) ? this.readPacket : null;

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

            // unwrap returns null for an unsupported PPP protocol, IP protocol or ICMP type. It
            // throws PacketException for an unknown control code.
            packet = this.unwrap((PppFrame) packet);
        }

        if (packet == null)
            return packet;

        // decodes the packet built by unwrap; its decodedId is only read after this.
        packet.decodeBody();

        //-----------
        //--log
        //-----------
        Packet.log(packet, 17179869184L);

        // the id seen by callers is the decoded one, not one set before decoding.
        packet.packetId = packet.decodedId;

        // onEchoReceived fires only after the packet decoded without an exception.
        if (isEchoPacket(packet))
            onEchoReceived();

        return packet;
    }

    /**
     * unwrap and decode byteBuffer.
     */
    private Packet unwrap(PppFrame rFrame) throws PacketException {
        Packet packet;

        // protocol is tested only after decodeBody, so the frame header must be decoded first.
        rFrame.decodeBody();

        //-----------
        //--log
        //-----------
        Packet.log(rFrame, 17179869184L);

        // 33 is 0x0021, handled as IP. Unknown IP protocols are logged and give null here, while
        // unknown control codes further down throw.
        if (rFrame.protocol == 33) {
            //...IP
            this.ipInPacket.copyFrom(rFrame);
            this.ipInPacket.decodeBody();

            //-----------
            //--log
            //-----------
            Packet.log(this.ipInPacket, 17179869184L);

            if (this.ipInPacket.protocol == 17) { // UDP
                com.zalrelia.b.l.udp.UdpPacket rUdpPacket;

                // UDP and TCP packets are built straight from ipInPacket, which the next IP frame
                // overwrites.
                packet = rUdpPacket = new com.zalrelia.b.l.udp.UdpPacket(this.ipInPacket);
            } else if (this.ipInPacket.protocol == 6) { // TCP
                com.zalrelia.b.l.tcp.TcpPacket rTcpPacket;

                packet = rTcpPacket = new com.zalrelia.b.l.tcp.TcpPacket(this.ipInPacket);
            } else if (this.ipInPacket.protocol == 1) { // ICMP

                // ICMP is decoded through icmpInPacket, which the next ICMP frame overwrites.
                this.icmpInPacket.copyFrom(this.ipInPacket);
                this.icmpInPacket.decodeBody();

                //-----------
                //--log
                //-----------
                Packet.log(this.icmpInPacket, 17179869184L);


                // the ICMP type is read from code: 0 gives an echo reply, 3 destination
                // unreachable, 8 an echo request. Any other type is logged and gives null.
                switch (this.icmpInPacket.code) {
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

                        Logger.log("HDLCConnection.unwrap : type(0x" + Hex.toHex(this.icmpInPacket.code) + ") of ICMP not supported !", 9007474132647936L);
                }
            } else {
                packet = null;

                Logger.log("HDLCConnection.unwrap : ip protocol(0x" + Hex.toHex(this.ipInPacket.protocol) + ") not supported !", 9007474132647936L);
            }
        } else if (rFrame.protocol == 49185) {
            //...LCP
            this.ctrlInPacket.copyFrom(rFrame);
            this.ctrlInPacket.decodeBody();

            //-----------
            //--log
            //-----------
            Packet.log(this.ctrlInPacket, 17179869184L);

            // LCP codes 1 to 13 each get a class. Any other code throws, so receive ends with a
            // PacketException instead of returning null.
            switch (this.ctrlInPacket.code) {
                case 1:
                    packet = new LcpConfigureRequest(this.ctrlInPacket);
                    break;

                case 2:
                    packet = new LcpConfigureAck(this.ctrlInPacket);
                    break;

                case 3:
                    packet = new LcpConfigureNak(this.ctrlInPacket);
                    break;

                case 4:
                    packet = new LcpConfigureReject(this.ctrlInPacket);
                    break;

                case 5:
                    packet = new LcpTerminateRequest(this.ctrlInPacket);
                    break;

                case 6:
                    packet = new LcpTerminateAck(this.ctrlInPacket);
                    break;

                case 7:
                    packet = new LcpCodeReject(this.ctrlInPacket);
                    break;

                case 8:
                    packet = new LcpProtocolReject(this.ctrlInPacket);
                    break;

                case 9:
                    packet = new LcpEchoRequest(this.ctrlInPacket);
                    break;

                case 10:
                    packet = new LcpEchoReply(this.ctrlInPacket);
                    break;

                case 11:
                    packet = new LcpDiscardRequest(this.ctrlInPacket);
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
            this.ctrlInPacket.decodeBody();

            //-----------
            //--log
            //-----------
            Packet.log(this.ctrlInPacket, 17179869184L);

            // 33021 is 0x80FD. Codes 1 to 7 and the reset codes 14 and 15 are accepted; 8 to 13
            // and all others throw.
            switch (this.ctrlInPacket.code) {
                case 1:
                    packet = new CcpConfigureRequest(this.ctrlInPacket);
                    break;

                case 2:
                    packet = new CcpConfigureAck(this.ctrlInPacket);
                    break;

                case 3:
                    packet = new CcpConfigureNak(this.ctrlInPacket);
                    break;

                case 4:
                    packet = new CcpConfigureReject(this.ctrlInPacket);
                    break;

                case 5:
                    packet = new CcpTerminateRequest(this.ctrlInPacket);
                    break;

                case 6:
                    packet = new CcpTerminateAck(this.ctrlInPacket);
                    break;

                case 7:
                    packet = new CcpCodeReject(this.ctrlInPacket);
                    break;

                case 14:
                    packet = new CcpResetRequest(this.ctrlInPacket);
                    break;

                case 15:
                    packet = new CcpResetAck(this.ctrlInPacket);
                    break;

                default:
                    throw new PacketException("invalid code(0x" + Hex.toHex(this.ctrlInPacket.code) + ") of CCP");
            }
        } else if (rFrame.protocol == 32801) {
            //...IPCP
            this.ctrlInPacket.copyFrom(rFrame);
            this.ctrlInPacket.decodeBody();

            //-----------
            //--log
            //-----------
            Packet.log(this.ctrlInPacket, 17179869184L);

            // 32801 is 0x8021. Only codes 1 to 7 are accepted.
            switch (this.ctrlInPacket.code) {
                case 1:
                    packet = new IpcpConfigureRequest(this.ctrlInPacket);
                    break;

                case 2:
                    packet = new IpcpConfigureAck(this.ctrlInPacket);
                    break;

                case 3:
                    packet = new IpcpConfigureNak(this.ctrlInPacket);
                    break;

                case 4:
                    packet = new IpcpConfigureReject(this.ctrlInPacket);
                    break;

                case 5:
                    packet = new IpcpTerminateRequest(this.ctrlInPacket);
                    break;

                case 6:
                    packet = new IpcpTerminateAck(this.ctrlInPacket);
                    break;

                case 7:
                    packet = new IpcpCodeReject(this.ctrlInPacket);
                    break;

                default:
                    throw new PacketException("invalid code(0x" + Hex.toHex(this.ctrlInPacket.code) + ") of IPCP");
            }
        } else if (rFrame.protocol == 49187) {
            //...PAP
            this.ctrlInPacket.copyFrom(rFrame);
            this.ctrlInPacket.decodeBody();

            //-----------
            //--log
            //-----------
            Packet.log(this.ctrlInPacket, 17179869184L);

            // 49187 is 0xC023. Only codes 1 to 3 are accepted.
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
            this.ctrlInPacket.decodeBody();

            //-----------
            //--log
            //-----------
            Packet.log(this.ctrlInPacket, 17179869184L);

            // 49699 is 0xC223. Only codes 1 to 4 are accepted.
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
            this.ctrlInPacket.decodeBody();

            //-----------
            //--log
            //-----------
            Packet.log(this.ctrlInPacket, 17179869184L);

            // 49193 is 0xC029. Only codes 1 to 3 are accepted.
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
            packet = null;

            Logger.log("PPPConnection.unwrap : protocol(0x" + Hex.toHex((short) rFrame.protocol) + ") not supported !", 9007474132647936L);
        }

        return packet;
    }
    //-----------------------------------------------------------------------

    //-----------------------------------------------------------------------
    //--Send
    //-----------------------------------------------------------------------
    public final void send(Packet packet) throws PacketException, ConnectionException, IOException {
        // the caller's packet is encoded outside the writePacket lock; only the shared work
        // packets below are guarded.
        packet.encodeBody();

        //-----------
        //--log
        //-----------
        Packet.log(packet, 17179869184L);


        // writePacket and the Out work packets are shared, so only one send runs at a time. This
        // also keeps frames from interleaving on the connection.
        synchronized (this.writePacket) {
            Connection2 con;

            //-----------
            //--check packet protocol
            //-----------
            if (packet instanceof IcmpPacket) {
                // the ICMP packet is copied, its buffer reset and its body re-encoded in
                // icmpOutPacket.
                this.icmpOutPacket.copyFrom((IcmpPacket) packet);
                this.icmpOutPacket.resetBuffer(true, 0);
                this.icmpOutPacket.encodeBody();

                packet = this.icmpOutPacket;
                Packet.log(this.icmpOutPacket, 17179869184L);
            }

            // not an else-if. After the ICMP step the packet is icmpOutPacket, and if that is an
            // IpPacket it goes on through the IP wrapping here.
            if (packet instanceof IpPacket) {
                this.ipOutPacket.copyFrom((IpPacket) packet);
                // buffer reset before re-encoding. identification then takes ++packetCounter,
                // whatever the caller set: the first IP packet gets 1, each later one the next
                // value.
                this.ipOutPacket.resetBuffer(true, 0);

                //--values
                this.ipOutPacket.identification = ++this.packetCounter;

                //--encode body
                this.ipOutPacket.encodeBody();
                Packet.log(this.ipOutPacket, 17179869184L);

                this.writePacket.copyFrom(this.ipOutPacket);
                // 33 (0x0021) marks the frame as IP, whatever protocol copyFrom brought over.
                this.writePacket.protocol = 33;
            } else if (packet instanceof ControlPacket) {
                // tested before the PppFrame branch, so a control packet that is also a PppFrame
                // is re-encoded through ctrlOutPacket and not copied as it stands.
                this.ctrlOutPacket.copyFrom((PppFrame) packet);
                this.ctrlOutPacket.resetBuffer(true, 0);
                this.ctrlOutPacket.encodeBody();
                Packet.log(this.ctrlOutPacket, 17179869184L);

                this.writePacket.copyFrom(this.ctrlOutPacket);
            } else if (packet instanceof PppFrame) {
                // a plain frame is copied without re-encoding its body. The frame itself is still
                // encoded below.
                this.writePacket.copyFrom((PppFrame) packet);
            } else
                throw new PacketException("packet(" + packet.getClass().getName() + ") not supported");

            //-----------
            //--check frame protocol
            //-----------
            this.writePacket.accm = this.lastAddress;
            // link settings are reapplied on every send, so each frame follows the current
            // lastAddress and lastFlagB.
            this.writePacket.addressFieldCompression = this.lastFlagB;

            // only a protocol with a zero high byte may be compressed. 33 (0x0021) gets lastFlag;
            // 49185 (0xC021) has high byte 0xC0 and is left as copied.
            if (((this.writePacket.protocol >> 8) & 0xFF) == 0)
                this.writePacket.protocolFieldCompression = this.lastFlag;


            //-----------
            //--encode frame
            //-----------
            this.writePacket.resetBuffer(true, 0);
            // encoded last, after accm and both compression flags are set, so the frame reflects
            // them.
            this.writePacket.encodeBody();
            Packet.log(this.writePacket, 17179869184L);

            Packet ppacket;

            // wrap hands back writePacket itself, already encoded.
            ppacket = this.wrap(this.writePacket);

            if (ppacket == null)
                throw new PacketException("fail to wrap packet(0x" + Hex.toHex(ppacket.packetId) + ")");


            // the connection is looked up only after encoding. If it is null, the frame is built
            // but nothing is written.
            con = this.getConnection();

            if (con == null)
                throw new ConnectionException("connection is null");

            HdlcConnection hdlcCon;
            DirectConnection pppCon;

            if (con instanceof HdlcConnection) {
                hdlcCon = (HdlcConnection) con;

                //-----------
                //--write packet
                //-----------
                ppacket.write((DataOutputStream) hdlcCon.getOutputStream());
            } else if (con instanceof DirectConnection) {
                pppCon = (DirectConnection) con;

                //-----------
                //--write packet
                //-----------
                pppCon.sendFrame(ppacket);
            } else
                throw new ConnectionException("connection(" + con.getClass().getName() + ") not supported !");

            // onEchoSent fires only after the write returned without an exception.
            if (isEchoPacket(ppacket))
                onEchoSent();
        }
    }

    /**
     * wrap byteBuffer.
     */
    private Packet wrap(PppFrame rFrame) {
        Packet packet;

        // dumps the frame and returns the same object; no new frame is made.
        ByteWriter.dump(rFrame, 34359738368L);

        packet = rFrame;


        return packet;
    }
}
