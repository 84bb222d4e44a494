package com.zalrelia.codec;

import com.zalrelia.Hex;

/**
 * Base64 of digests (encode(byte[]) / decode(String), from Base64Codec) and the 32-byte CMPP 3.0
 * pseudo terminal id (terminal type 1), kept in the gateway as its 64 hex digits:
 * encode(String) gives the 32 wire bytes, decode(byte[]) the text.
 */
public final class TextCodec extends Base64Codec
{
    /** The 32 wire bytes of a pseudo terminal id given as hex text (zero-filled or cut to 32). */
    public static byte[] encode(String id)
    {
        byte[] bytes = new byte[32];
        if (id != null)
        {
            byte[] value = Hex.toBytes(id);
            System.arraycopy(value, 0, bytes, 0, Math.min(value.length, 32));
        }
        return bytes;
    }

    /** The hex text of the 32 wire bytes of a pseudo terminal id. */
    public static String decode(byte[] bytes)
    {
        return Hex.toHex(bytes);
    }
}
