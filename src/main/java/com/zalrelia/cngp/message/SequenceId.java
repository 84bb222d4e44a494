package com.zalrelia.cngp.message;

import com.zalrelia.SequenceGenerator;
import com.zalrelia.codec.Base36Codec;

/**
 * A special format ID for SP to generate ID.
 * The total length is 10 bytes.
 *   Bytes   Content
 *   0..2    low 24 bits of the numeric ID
 *   3..6    32 bits of the generator time
 *   7..9    low 24 bits of the generator sequence
 */
public final class SequenceId extends SequenceGenerator {
    /**
     * Numeric ID placed in the first three bytes.
     */
    private int oid;

    /**
     * Parses the ID from a decimal string, falling back to base 36.
     * @param s
     */
    public SequenceId(String s) {
        // A decimal string is used as is. Anything parseInt rejects is read as base 36 and
        // narrowed to int.
        try {
            oid = Integer.parseInt(s);
        } catch (Exception e) {
            oid = (int)Base36Codec.parseBase36(s);
        }
    }
    
    /**
     * Convert to a 10 bytes sequence ID.
     * @return byte[]
     */
    public byte[] toBytes() {
        // Bytes are stored high to low, and only the low 24 bits of oid fit: 0x01020304 gives 02
        // 03 04.
        byte[] seq = new byte[10];
        
        seq[0] = (byte)(oid >> 16);
        seq[1] = (byte)(oid >> 8);
        seq[2] = (byte)oid;
        
        // The generator is advanced once per call, before its time and sequence are read.
        next();
        long current = getTime();
        int t = (int)current;
        seq[3] = (byte)(t >> 24);
        seq[4] = (byte)(t >> 16);
        seq[5] = (byte)(t >> 8);
        seq[6] = (byte)t;
        
        t = super.getSequence();
        seq[7] = (byte)(t >> 16);
        seq[8] = (byte)(t >> 8);
        seq[9] = (byte)t;
        return seq;
    }
}
