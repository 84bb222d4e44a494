/*
 * Builds and parses the TCP segment that follows the IP header in an IpPacket, using the inherited
 * buffer methods (position, writeShort, putShort, readShort, array, getLength). encodeBody writes
 * the fixed 20-byte header with a zero placeholder for the offset/flags word and appends the
 * encoded options. It pads to a 4-byte boundary, back-patches the data offset and flags, appends
 * the payload, and patches the checksum last. decodeBody reads the same layout, uses the data
 * offset to split options from payload, and verifies a non-zero checksum. The public offset field
 * marks where the segment starts and is shared by both paths and computeChecksum.
 */
package com.zalrelia.b.l.tcp;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.Hex;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.codec.InternetChecksum;
import com.zalrelia.packet.ByteWriter;
import com.zalrelia.packet.PacketException;
import com.zalrelia.ip.IpPacket;
import com.zalrelia.protocol.ip.option.IpOption;
import com.zalrelia.protocol.ip.option.IpOptionCodec;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.util.Vector;

public final class TcpPacket extends IpPacket {
    /**
     * Ports, window, checksum and urgent pointer are kept as unsigned 16-bit values in ints,
     * masked with 0xffff when decoded.
     */
    private int sourcePort;
    private int destinationPort;
    private int sequenceNumber;
    private int acknowledgementNumber;
    /**
     * Header length in 32-bit words, e.g. 5 for a header without options; encodeBody and
     * decodeBody fill it, and encodeBody ignores any value set before it runs.
     */
    private int dataOffset;
    private boolean urg;
    private boolean ack;
    private boolean psh;
    private boolean rst;
    private boolean syn;
    private boolean fin;
    private int window;
    private int checksum;
    private int urgentPointer;
    private Vector options;
    private byte[] data;
    /**
     * True after encodeBody; after decodeBody it reflects a real comparison only when the received
     * checksum was non-zero.
     */
    private boolean checksumValid;
    /**
     * Buffer index of the first TCP header byte; offset + 12 holds the offset/flags word and
     * offset + 16 the checksum.
     */
    public int offset;

    public TcpPacket() {
        // IP protocol number of TCP
        super(6);
        controlFlags = 2;
    }

    public TcpPacket(IpPacket packet) {
        super(packet);
    }

    public void finalize() {
        super.finalize();
        if (options != null) {
            options.removeAllElements();
            options = null;
        }
        data = null;
    }

    public void reset() {
        super.reset();
        // Sets the protocol number back to 6 and controlFlags to the constructor's value, so a
        // reset object matches a freshly built one.
        protocol = 6;
        controlFlags = 2;
        offset = 0;
        data = null;
        sourcePort = 0;
        destinationPort = 0;
        sequenceNumber = 0;
        acknowledgementNumber = 0;
        dataOffset = 0;
        fin = false;
        syn = false;
        rst = false;
        psh = false;
        ack = false;
        urg = false;
        window = 0;
        checksum = 0;
        checksumValid = false;
        urgentPointer = 0;
        options = null;
    }

    public void encodeBody() throws PacketException {
        offset = position();
        writeShort(sourcePort);
        writeShort(destinationPort);
        writeInt(sequenceNumber);
        writeInt(acknowledgementNumber);
        // Placeholder for data offset and flags; the real value depends on the option and padding
        // length, so it is written at offset + 12 once those are known.
        writeShort(0);
        writeShort(window);
        // computeChecksum zeroes these bytes before summing, and the result replaces them at
        // offset + 16.
        writeShort(checksum);
        writeShort(urgentPointer);
        if ((options != null) && (options.size() > 0)) writeBytes(IpOptionCodec.encode(options));
        // pad the header to a multiple of 4 bytes
        int off = position();
        while (((off - offset) % 4) != 0) {
            writeByte((byte) 0);
            off++;
        }
        // data offset, control flags
        dataOffset = ((position() - offset) / 4);
        // Data offset occupies the top 4 bits and flags the low 6, e.g. a 24-byte header with SYN
        // and ACK gives (6 << 12) | 0x12 = 0x6012.
        int flags = (dataOffset & 0xf) << 12;
        if (urg) flags |= 0x0020;
        if (ack) flags |= 0x0010;
        if (psh) flags |= 0x0008;
        if (rst) flags |= 0x0004;
        if (syn) flags |= 0x0002;
        if (fin) flags |= 0x0001;
        // Back-patches the placeholder written at offset + 12 by absolute index, after padding and
        // before the payload is appended.
        putShort(offset + 12, (short) flags);
        if ((data != null) && (data.length > 0)) writeBytes(data);
        // calculate check sum
        checksum = computeChecksum(sourceAddress, destinationAddress, this);
        checksumValid = true;
        putShort(offset + 16, (short) checksum);
    }

    public void decodeBody() throws PacketException {
        // The raw 16-bit word read later into dataOffset still holds the flags, so flag bits are
        // tested before it is shifted down to the 4-bit header length.
        offset = position();
        // source port
        sourcePort = (int) (readShort() & 0xffff);
        // destination port
        destinationPort = (int) (readShort() & 0xffff);
        // sequnce number
        sequenceNumber = (int) readInt();
        // ack sequnce number
        acknowledgementNumber = (int) readInt();
        // data offset, control flags
        dataOffset = (int) (readShort() & 0xffff);
        // control flags
        urg = (dataOffset & 0x0020) != 0;
        ack = (dataOffset & 0x0010) != 0;
        psh = (dataOffset & 0x0008) != 0;
        rst = (dataOffset & 0x0004) != 0;
        syn = (dataOffset & 0x0002) != 0;
        fin = (dataOffset & 0x0001) != 0;
        // data offset
        dataOffset = (dataOffset >> 12) & 0xf;
        // window size
        window = (int) (readShort() & 0xffff);
        // checksum
        checksum = (int) (readShort() & 0xffff);
        // urgent pointer
        urgentPointer = (int) (readShort() & 0xffff);
        // options
        options = null;
        // Option bytes are the header beyond its fixed 20 bytes, e.g. a data offset of 8 gives (8
        // - 5) << 2 = 12 option bytes; a value of 5 or less reads no options.
        if (dataOffset > 5) {
            int size = (dataOffset - 5) << 2;
            // This local array shadows the payload field and is passed only to the options
            // decoder.
            byte[] data = readBytes(size);
            options = IpOptionCodec.decode(data);
        }
        data = null;
        // All bytes left in the buffer after the header become the payload; the field stays null
        // when nothing remains.
        if (!atEnd()) data = readRemaining();
        // check checksum
        if (checksum != 0) {
            // A zero checksum skips verification. Computing the checksum zeroes the checksum bytes
            // in the buffer, so the received value is written back afterwards.
            checksumValid = checksum == computeChecksum(sourceAddress, destinationAddress, this);
            putShort(offset + 16, (short) checksum);
        }
    }

    /**
     * Reads fields in exactly the order writeExternal writes them; dataOffset and offset are not
     * part of the stream, and options stays null when the stored count is 0.
     */
    public void readExternal(ObjectInput in) throws IOException {
        super.readExternal(in);
        sourcePort = in.readInt();
        destinationPort = in.readInt();
        sequenceNumber = in.readInt();
        acknowledgementNumber = in.readInt();
        urg = in.readBoolean();
        ack = in.readBoolean();
        psh = in.readBoolean();
        rst = in.readBoolean();
        syn = in.readBoolean();
        fin = in.readBoolean();
        window = in.readInt();
        checksum = in.readInt();
        checksumValid = in.readBoolean();
        urgentPointer = in.readInt();
        data = (byte[]) Deserializer.read(in);
        int size = in.readInt();
        if (size > 0) {
            options = new Vector();
            for (int i = 0; i < size; i++) {
                IpOption option = (IpOption) Deserializer.read(in);
                // Null entries are dropped, so the rebuilt vector can be shorter than the stored
                // count.
                if (option != null) options.addElement(option);
            }
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(sourcePort);
        out.writeInt(destinationPort);
        out.writeInt(sequenceNumber);
        out.writeInt(acknowledgementNumber);
        out.writeBoolean(urg);
        out.writeBoolean(ack);
        out.writeBoolean(psh);
        out.writeBoolean(rst);
        out.writeBoolean(syn);
        out.writeBoolean(fin);
        out.writeInt(window);
        out.writeInt(checksum);
        out.writeBoolean(checksumValid);
        out.writeInt(urgentPointer);
        ObjectSerializer.write(out, data);
        // The count precedes the options so readExternal knows how many to read; a null vector is
        // stored as 0.
        out.writeInt(options != null ? options.size() : 0);
        for (int i = 0; (options != null) && (i < options.size()); i++) {
            ObjectSerializer.write(out, options.elementAt(i));
        }
    }

    /**
     * Each flag line adds its related number (urgent pointer, acknowledgement or sequence number)
     * only when that flag is set, and GOOD or BAD is shown only for a non-zero checksum.
     */
    public void dump(PrintWriter out) {
        StringBuffer sb = new StringBuffer();
        sb.append("TCPPacket.dump : show parameters !").append(Constants.LINE_SEPARATOR);
        // urg
        sb.append("\turg = ").append(urg);
        if (urg) sb.append("\t<----URG(").append(urgentPointer).append(")---->");
        sb.append(Constants.LINE_SEPARATOR);
        // ack
        sb.append("\tack = ").append(ack);
        if (ack) sb.append("\t<----ACK(0x").append(Hex.toHex(acknowledgementNumber)).append(")---->");
        sb.append(Constants.LINE_SEPARATOR);
        // psh
        sb.append("\tpsh = ").append(psh);
        if (psh) sb.append("\t<----PSH(0x").append(Hex.toHex(sequenceNumber)).append(")---->");
        sb.append(Constants.LINE_SEPARATOR);
        // rst
        sb.append("\trst = ").append(rst);
        if (rst) sb.append("\t<----RST---->");
        sb.append(Constants.LINE_SEPARATOR);
        // syn
        sb.append("\tsyn = ").append(syn);
        if (syn) sb.append("\t<----SYN(0x").append(Hex.toHex(sequenceNumber)).append(")---->");
        sb.append(Constants.LINE_SEPARATOR);
        // fin
        sb.append("\tfin = ").append(fin);
        if (fin) sb.append("\t<----FIN(0x").append(Hex.toHex(sequenceNumber)).append(")---->");
        sb.append(Constants.LINE_SEPARATOR);
        sb.append("\tsequence_number = 0x").append(Hex.toHex(sequenceNumber)).append(Constants.LINE_SEPARATOR);
        sb.append("\tacknowledgement_number = 0x").append(Hex.toHex(acknowledgementNumber)).append(Constants.LINE_SEPARATOR);
        sb.append("\tsource_port = ").append(sourcePort).append(Constants.LINE_SEPARATOR);
        sb.append("\tdestination_port = ").append(destinationPort).append(Constants.LINE_SEPARATOR);
        sb.append("\tdata_offset = ").append(dataOffset).append(Constants.LINE_SEPARATOR);
        sb.append("\twindow = ").append(window).append(Constants.LINE_SEPARATOR);
        sb.append("\ttcp_checksum = 0x").append(Hex.toHex((short) checksum));
        if (checksum != 0) sb.append(" (").append(checksumValid ? "GOOD" : "BAD").append(")");
        sb.append(Constants.LINE_SEPARATOR);
        sb.append("\turgent_pointer = ").append(urgentPointer).append(Constants.LINE_SEPARATOR);
        if ((data != null) && (data.length > 0)) {
            if (data.length > 0) {
                sb.append("\tdata[").append(data.length).append("] = 0x");
                // Payloads over 128 bytes show only their first 128 bytes followed by dots.
                if (data.length > 128)
                    sb.append(Hex.toHexHead(data, 128)).append("......");
                else sb.append(Hex.toHex(data, data.length));
            }
        } else sb.append("\t(no data available !)").append(Constants.LINE_SEPARATOR);
        out.print(sb.toString());
        // Options print after the header text through their own dump method, skipping null
        // entries.
        for (int i = 0; (options != null) && (i < options.size()); i++) {
            IpOption option = (IpOption) options.elementAt(i);
            if (option != null) option.dump(out);
        }
    }

    /**
     * Sums a 12-byte pseudo-header (source, destination, zero byte and protocol 6 as one 16-bit
     * word, segment length) followed by the segment bytes from tcp.offset, using the Internet
     * checksum. The checksum field in the buffer is zeroed first, so callers must write a value
     * back afterwards. Example: a segment starting at offset 20 with getLength() of 52 gives
     * length 32, i.e. a 20-byte header and 12 payload bytes.
     */
    private static int computeChecksum(int source, int destination, TcpPacket tcp) throws PacketException {
        int length = tcp.getLength() - tcp.offset;
        // reset checksum field
        tcp.putShort(tcp.offset + 16, (short) 0);
        ByteWriter writer = new ByteWriter();
        writer.writeInt(source);
        writer.writeInt(destination);
        writer.writeShort(6);
        writer.writeShort(length);
        writer.writeBytes(tcp.array(), tcp.offset, length);
        return InternetChecksum.computeChecksum(writer.array(), 0, writer.size());
    }
}
