/*
 * Encodes and decodes echo-style ICMP bodies. Each body holds a 16-bit identifier, the inherited
 * 16-bit sequence, then any remaining bytes as the datagram. The caller chooses the type, and
 * dumpWithPrefix prints the three fields under a caller-chosen heading.
 */
package com.zalrelia.icmp;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public class IcmpEcho extends IcmpPacket {

	private int identifier ;
    private byte[] datagram ;

    /**
     * The type goes straight to IcmpPacket, for example 8 or 0, which IcmpPacket.dump labels echo
     * request and echo reply.
     */
    public IcmpEcho ( int type ) {
        super(type);
    }

    public IcmpEcho ( IcmpPacket packet ) {
    	
    	super(packet);
    	
    }

    public void finalize () {
    	
        super.finalize();
        
        datagram = null;
        
    }

    public final void encodeBody() throws PacketException {
        writeShort(identifier);
        writeShort(this.sequence);

        if ( datagram!=null && datagram.length>0 ) {
        	
            writeBytes ( datagram ) ;
            
        }
    }

    public final void decodeBody () throws PacketException {
        // Masking keeps the values in 0..65535, so a raw field of 0xFFFF reads as short -1 and is
        // stored as 65535.
        identifier = readShort() & 0xffff ;
        this.sequence = readShort() & 0xffff ;
        
        // With no trailing bytes, datagram is null.
        datagram = null;
        if ( atEnd() == false ) {
        	
            datagram = readRemaining();
            
        }
    }

    public final void dumpWithPrefix(String aprefix, PrintWriter out) {
        StringBuffer buf = new StringBuffer();

        
        buf.append( aprefix ).append( ".dump : show parameters !" ).append(Constants.LINE_SEPARATOR);
        buf.append("\tidentifier = 0x")
        .append( Hex.shortToHex( (short)identifier ) )
        .append(Constants.LINE_SEPARATOR);
        
        buf.append("\tsequence = 0x")
        .append( Hex.shortToHex( (short)this.sequence ) )
        .append(Constants.LINE_SEPARATOR);
        
        buf.append("\tdatagram = 0x")
        .append( Hex.bytesToHex ( this.datagram ) )
        .append(Constants.LINE_SEPARATOR);

        out.print(buf.toString());
    }
}
