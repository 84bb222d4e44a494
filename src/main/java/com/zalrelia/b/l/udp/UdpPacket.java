/*
 * Builds and parses the UDP datagram that follows the IP header in an IpPacket's inherited buffer.
 * encodeBody writes ports, the total length and the current checksum field, appends the payload,
 * then computes the checksum over a pseudo-header plus the datagram and patches it at offset + 6.
 * decodeBody reads the same 8-byte header, range-checks the length, takes the rest of the buffer
 * as payload and verifies a non-zero checksum. The public offset field, set at the start of both
 * paths, tells computeChecksum where the datagram begins.
 */
package com.zalrelia.b.l.udp;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.Hex;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.codec.InternetChecksum;
import com.zalrelia.packet.ByteWriter;
import com.zalrelia.packet.PacketException;
import com.zalrelia.ip.IpPacket;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

public final class UdpPacket extends IpPacket {
    private int sourcePort;
    private int destinationPort;
    private byte[] data;
    private int checksum;
    private boolean checksumValid;
    /**
     * Buffer index of the first UDP header byte; the checksum field sits at offset + 6.
     */
    public int offset;

    public UdpPacket() {
        // IP protocol number of UDP
        super(17);
    }

    public UdpPacket(IpPacket packet) {
        super(packet);
    }

    public void finalize() {
        super.finalize();
        data = null;
    }

    public void reset() {
        super.reset();
        // Puts protocol 17 back so a reset object matches a freshly built UDP packet.
        protocol = 17;
        offset = 0;
        data = null;
        sourcePort = 0;
        destinationPort = 0;
        checksum = 0;
        checksumValid = false;
    }

    public void encodeBody() throws PacketException {
        offset = position();
        writeShort(sourcePort);
        writeShort(destinationPort);
        // The length covers header plus payload, e.g. 12 payload bytes give 20. It must also fit
        // the 16-bit length field.
        int length = (data != null ? data.length : 0) + 8;
        // check length
        if ((length >= 8) && (length <= 65535))
            writeShort(length);
        else throw new PacketException("invalid length(" + length + ") of packet");
        // The current field value is only a placeholder here; computeChecksum zeroes it and the
        // result replaces it at offset + 6.
        writeShort(checksum);
        if ((data != null) && (data.length > 0)) writeBytes(data);
        // calculate check sum
        checksum = computeChecksum(sourceAddress, destinationAddress, this);
        checksumValid = true;
        putShort(offset + 6, (short) checksum);
    }

    public void decodeBody() throws PacketException {
        offset = position();
        // source port
        sourcePort = (int) (readShort() & 0xffff);
        // destination port
        destinationPort = (int) (readShort() & 0xffff);
        // length
        int length = (int) (readShort() & 0xffff);
        // check length
        if ((length >= 8) && (length <= limit()))
            ;
        else throw new PacketException("invalid length(" + length + ") of packet");
        // checksum
        checksum = (int) (readShort() & 0xffff);
        // datagram
        data = null;
        // The payload is every byte left in the buffer, not the count from the length field, which
        // is only range-checked against limit() and then discarded.
        if (!atEnd()) data = readRemaining();
        // check checksum
        if (checksum != 0) {
            // A stored checksum of zero means none was sent, so verification is skipped and
            // checksumValid is not recomputed. Computing the checksum zeroes the checksum bytes
            // in the buffer, so the received value is written back afterwards.
            checksumValid = checksum == computeChecksum(sourceAddress, destinationAddress, this);
            putShort(offset + 6, (short) checksum);
        }
    }

    /**
     * Restores offset along with the header fields, in the same order writeExternal writes them.
     */
    public void readExternal(ObjectInput in) throws IOException {
        super.readExternal(in);
        offset = in.readInt();
        sourcePort = in.readInt();
        destinationPort = in.readInt();
        checksum = in.readInt();
        checksumValid = in.readBoolean();
        data = (byte[]) Deserializer.read(in);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(offset);
        out.writeInt(sourcePort);
        out.writeInt(destinationPort);
        out.writeInt(checksum);
        out.writeBoolean(checksumValid);
        ObjectSerializer.write(out, data);
    }

    /**
     * GOOD or BAD is appended only for a non-zero checksum, since a zero checksum was never
     * verified during decoding.
     */
    public void dump(PrintWriter out) {
        StringBuffer sb = new StringBuffer();
        sb.append("UDPPacket.dump : show parameters !").append(Constants.LINE_SEPARATOR);
        // source port
        sb.append("\tsource_port = ").append(sourcePort).append(Constants.LINE_SEPARATOR);
        // destination port
        sb.append("\tdestination_port = ").append(destinationPort).append(Constants.LINE_SEPARATOR);
        // checksum
        sb.append("\tudp_checksum = 0x").append(Hex.toHex((short) checksum));
        if (checksum != 0) sb.append(" (").append(checksumValid ? "GOOD" : "BAD").append(")");
        sb.append(Constants.LINE_SEPARATOR);
        // datagram
        sb.append("\tdatagram = 0x").append(Hex.toHex(data)).append(Constants.LINE_SEPARATOR);
        out.print(sb.toString());
    }

    /**
     * Zeroes the checksum field in the buffer, then sums a 12-byte pseudo-header (both addresses,
     * zero byte and protocol 17 as one word, datagram length) followed by the datagram bytes from
     * udp.offset. Example: a datagram at offset 20 with getLength() of 40 gives length 20, i.e. an
     * 8-byte header and 12 payload bytes.
     */
    private static int computeChecksum(int source, int destination, UdpPacket udp) throws PacketException {
        int length = udp.getLength() - udp.offset;
        // reset checksum field
        udp.putShort(udp.offset + 6, (short) 0);
        ByteWriter writer = new ByteWriter();
        writer.writeInt(source);
        writer.writeInt(destination);
        writer.writeShort(17);
        writer.writeShort(length);
        writer.writeBytes(udp.array(), udp.offset, length);
        return InternetChecksum.computeChecksum(writer.array(), 0, writer.size());
    }

}
