/*
 * Holds an address as two single bytes, addrTon and addrNpi, plus a string, and copies it in two
 * ways: to and from a Pdu, with the string ended by a zero byte, and through Java externalization
 * using ObjectSerializer and Deserializer. Each pair of methods reads fields back in the same
 * order they are written.
 */
package com.zalrelia.pdu;

import com.zalrelia.ObjectSerializer;
import com.zalrelia.Deserializer;
import com.zalrelia.packet.PacketException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SMPPAddress implements Externalizable {

    public byte addrTon;
    public byte addrNpi;
    public String address;

    public void finalize() {
        address = null;
    }

    public void write(Pdu out) throws PacketException {
        out.writeByte(addrTon);
        out.writeByte(addrNpi);
        out.writeString(address, (byte) 0x00);
    }

    public void read(Pdu in) throws PacketException {
        addrTon = in.readByte();
        addrNpi = in.readByte();
        address = in.readString((byte) 0x00);
    }

    /**
     * These final methods call the overridable write and read, so a subclass that overrides those
     * changes what these do.
     */
    public final void writeTo(Pdu out) throws PacketException { write(out); }

    public final void readFrom(Pdu in) throws PacketException { read(in); }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(addrTon);
        out.writeByte(addrNpi);
        ObjectSerializer.writeObject(out, address);
    }

    public void readExternal(ObjectInput in) throws IOException {
        addrTon = in.readByte();
        addrNpi = in.readByte();
        // The cast fails with ClassCastException if the stored object is not a String.
        address = (String) Deserializer.readObject(in);
    }
}
