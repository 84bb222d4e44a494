package com.zalrelia.codec;

/**
 * Base64 (RFC 2045 alphabet, with padding, no line breaks), e.g. for MIME B-encoded words.
 */
public class Base64Codec
{
    public static String encode(byte[] bytes)
    {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /** Decodes Base64 text; line breaks and other characters outside the alphabet are skipped. */
    public static byte[] decode(String text)
    {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
