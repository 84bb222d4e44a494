/*
 * Encodes and decodes the body of an ICMP type 3 message. The body is a 32-bit word held in
 * unused, followed by an optional trailing datagram. encodeBody and decodeBody mirror each other,
 * and dump prints both fields in hex.
 */
package com.zalrelia.icmp;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public final class IcmpDestinationUnreachable extends IcmpPacket {

	private int unused;

    private byte[] datagram ;

    public IcmpDestinationUnreachable() {

        // Type 3 is the value that IcmpPacket.dump labels destination unreachable.
        super ( 3 ) ;

    }

    public IcmpDestinationUnreachable( IcmpPacket packet ) {

    	super(packet);

    }

    public final void finalize () {

        super.finalize();

        datagram = null;

    }

    public final void encodeBody() throws PacketException {

        writeInt(unused);

        // A null or empty datagram writes only the word, with nothing after it.
        if ( datagram!=null && datagram.length>0 ) {

            writeBytes ( datagram ) ;

        }

    }

    public final void decodeBody() throws PacketException {

        unused = readInt();

        // With nothing after the word, there is no datagram.
        datagram = null;

        if ( atEnd() == false ) {

            // Every byte left after the word becomes the datagram.
            datagram = readRemaining();

        }

    }


    public final void dump(PrintWriter out) {

        StringBuffer buf = new StringBuffer();

        buf.append("DestinationUnreachable.dump : show parameters !").append(Constants.LINE_SEPARATOR);
        buf.append("\tunused = 0x")
        .append( Hex.intToHex( unused ) )
        .append(Constants.LINE_SEPARATOR);

        buf.append("\tdatagram = 0x")
        .append( Hex.bytesToHex ( this.datagram ) )
        .append(Constants.LINE_SEPARATOR);

        out.print(buf.toString());

    }

}
