/*
 * Holds the common ICMP header of type, code and checksum on top of IpPacket, with the IP protocol
 * fixed at 1. encodeBody computes the checksum over type, code, a zeroed checksum field and the
 * body bytes, then emits the header fields. decodeBody reads those three fields and recomputes the
 * checksum over what follows to set checksumValid. The static computeChecksum helper builds that
 * byte sequence in a separate ByteWriter. dump renders the header with readable names for the
 * types and for the codes of type 3.
 */
package com.zalrelia.icmp;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.codec.InternetChecksum;
import com.zalrelia.packet.ByteWriter;
import com.zalrelia.packet.PacketException;
import com.zalrelia.ip.IpPacket;

import java.io.PrintWriter;

public class IcmpPacket extends IpPacket {

    /**
     * Buffer position where the ICMP header starts. encodeBody records it after rewinding, and
     * decodeBody records it before reading the type.
     */
    public int offset = 0;
    public int code;

    /**
     * The 16-bit checksum as read or computed; decodeBody masks read values into 0..65535.
     */
    private int checksum4;
    private boolean checksumValid; // true if checksum is valid
    
    public IcmpPacket() {
    	
        /* 1 = ICMP protocol number */
        super ( 1 ) ;
        
    }

    public IcmpPacket( int type ) {
    	
        super ( 1, type ) ;
        
    }

    /**
     * Copies the ICMP fields after IpPacket copies its own; copyFrom does the same for an existing
     * object.
     */
    public IcmpPacket( IcmpPacket copy ) {
        super(copy);
        offset = copy.offset;
        code = copy.code;
        checksum4 = copy.checksum4;
        checksumValid = copy.checksumValid;
    }

    public final void reset() {
        super.reset();
        // Sets the protocol back to 1 after the superclass reset, so a reused object stays an ICMP
        // packet.
        this.protocol = 1 ;
        offset = 0 ;
        code = 0 ;
        checksum4 = 0 ;
        checksumValid = false ;
    }

    public final void copyFrom ( IcmpPacket p ) {
        super.copyFrom(p);
        this.offset = p.offset ;
        this.code = p.code ;
        this.checksum4 = p.checksum4 ;
        this.checksumValid = p.checksumValid ;
    }

    public void encodeBody() throws PacketException {
        rewind () ;
        offset = position () ;
        // The checksum counts as good here because it is generated rather than checked.
        this.checksumValid = true ;
        /* calculate checksum for zero filling */
        checksum4 = computeChecksum ( this ) ;
        /* generate header, written back to front: checksum, code, type */
        writeHeaderShort ( (short) checksum4 ) ;
        writeHeaderByte ( (byte)code ) ;
        writeHeaderByte ( (byte)commandId ) ;
    }

    public void decodeBody() throws PacketException {
        offset = position () ;
        /* get types */
        commandId = readByte () ;
        code = readByte () ;
        /* get checksum */
        checksum4 = readShort () & 0xffff ;
        // A zero checksum leaves checksumValid as it was, so on a fresh or reset packet it stays
        // false and dump shows BAD.
        if ( checksum4 != 0 ) {
            // The position now sits after the four header bytes. The recomputation therefore
            // covers type, code, a zero field and every body byte, the same input encodeBody used.
            checksumValid = ( checksum4 == computeChecksum(this) ) ;
        }
    }

    public void dump(PrintWriter out) {
        StringBuffer buf = new StringBuffer();

        buf.append("ICMPPacket.dump : show parameters !").append(Constants.LINE_SEPARATOR);
        buf.append("\ttype = ").append(commandId).append(" (");
        switch (commandId){
        case 0: buf.append("echo reply"); break;
        case 3: buf.append("destination unreachable"); break;
        case 4: buf.append("source quench"); break;
        case 5: buf.append("redirect"); break;
        case 6: buf.append("alternate host address"); break;
        case 8: buf.append("echo request"); break;
        case 9: buf.append("router advertisement"); break;
        case 10: buf.append("router solicitation"); break;
        case 11: buf.append("time exceeded"); break;
        case 12: buf.append("parameter problem"); break;
        case 13: buf.append("timestamp request"); break;
        case 14: buf.append("timestamp reply"); break;
        case 15: buf.append("information request"); break;
        case 16: buf.append("information reply"); break;
        case 17: buf.append("address mask request"); break;
        case 18: buf.append("address mask reply"); break;
        case 30: buf.append("traceroute"); break;
        case 31: buf.append("conversion error"); break;
        case 32: buf.append("mobile host redirect"); break;
        case 33: buf.append("IPv6 where-are-you"); break;
        case 34: buf.append("IPv6 I-am-here"); break;
        case 35: buf.append("mobile registration request"); break;
        case 36: buf.append("mobile registration reply"); break;
        case 37: buf.append("domain name request"); break;
        case 38: buf.append("domain name reply"); break;
        case 39: buf.append("skip algorithm discovery protocol"); break;
        case 40: buf.append("photuris security failure"); break;
        case 41: buf.append("experimental mobility protocols"); break;
        default: buf.append("Reserved"); break;}

        buf.append(")").append(Constants.LINE_SEPARATOR);
        buf.append("\tcode = ").append(code).append(" (");
        // Only type 3 has named codes; for any other type the code prints as reserved.
        switch (commandId) {
        case 3:
            switch (code) {
            case 0:  buf.append("net unreachable"); break;
            case 1:  buf.append("host unreachable"); break;
            case 2:  buf.append("protocol unreachable"); break;
            case 3: buf.append("port unreachable"); break;
            case 4: buf.append("fragmentation needed and DF set"); break;
            case 5: buf.append("source route failed"); break;
            default: buf.append("reserved"); break;
            }
            break;
        default: buf.append("reserved"); break;
        }
        buf.append(")").append(Constants.LINE_SEPARATOR);
        buf.append("\ticmp_checksum = 0x")
        .append ( Hex.shortToHex ( (short) checksum4 ) )
        .append(" (")
        .append( ( checksumValid ) ? "GOOD" : "BAD" )
        .append(")")
        .append(Constants.LINE_SEPARATOR);

        out.print(buf.toString());
    }

    /**
     * Sums type, code, a zero checksum field, and the bytes from the current position to the end.
     * getBytes leaves the read position where it was.
     */
    private static int computeChecksum ( IcmpPacket p ) throws PacketException {

        int sum = 0 ;
        int len = 0 ;
        byte[] b = null ;
        int offset = 0 ;

        ByteWriter writer = new ByteWriter () ;
        int i = 0 ;

        i = p.commandId ;
        writer.writeByte ( (byte) i ) ;

        i = p.code ;
        writer.writeByte ( (byte) i ) ;

        /* dummy checksum ( i . e. 0 ) */
        writer.writeShort ( 0 ) ;

        // Counts the bytes from the current position to the end. If this is zero or negative, only
        // the four header bytes are summed. For example, at position 4 of a 12-byte packet, 8
        // bytes are copied and 12 are summed.
        len = p.getLength () - p.position () ;

        if ( len > 0 ) {
            b = new byte[len] ;
            p.getBytes ( p.position () , b ) ;
            writer.writeBytes ( b ) ;
        }

        b = writer.getBuffer () ;
        // Uses the writer's size rather than the buffer's length, so only the bytes written enter
        // the sum.
        len = writer.size () ;
        offset = 0 ;

        sum = InternetChecksum.computeChecksum ( b , offset , len ) ;
        return sum ;
    }
}
