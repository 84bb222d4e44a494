package com.zalrelia.cngp.message;

import com.zalrelia.packet.Packet;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base of the CNGP packets. On the wire every packet starts with the 16-byte header
 * Total_Length(4) Command_Id(4) Command_Status(4) Sequence_Id(4), big-endian; commandId, status
 * and sequence hold the last three, CngpConnection writes and reads the length. Subclasses encode
 * and decode their body in encodeBody/decodeBody. A response has the top bit 0x80000000 set on its
 * request's command id. tag is the gateway's mark carried with the packet, not sent on the wire.
 */
public abstract class CngpPacket extends Packet {

    /** length of the header: Total_Length, Command_Id, Command_Status, Sequence_Id */
    public static final int HEADER_LENGTH = 16;

    /** the gateway's tag of the message the packet carries */
    public int tag;

    public CngpPacket() {
        super();
    }

    /**
     * The second argument is the sequence.
     */
    public CngpPacket(int commandId, int sequence) {
        super(commandId, sequence);
    }

    /**
     * Takes over the header and the buffer of a decoded header packet, so the body can be decoded
     * next.
     */
    public CngpPacket(CngpPacket packet) {
        super(packet);
        this.tag = packet.tag;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        out.writeInt(this.tag);
    }

    public void readExternal(ObjectInput in) throws IOException {
        super.readExternal(in);
        this.tag = in.readInt();
    }
}
