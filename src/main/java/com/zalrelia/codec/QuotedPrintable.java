package com.zalrelia.codec;

/**
 * Quoted-printable text as used in RFC 2047 Q-encoded words. Characters stand for bytes
 * (ISO-8859-1): decode gives one character per byte, encode writes "=XX" for each character that
 * is not plain printable ASCII (space, '=', '?', '_' included). decode also reads '_' as a space.
 */
public final class QuotedPrintable
{
    public static String encode(String text)
    {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c > ' ' && c < 127 && c != '=' && c != '?' && c != '_')
                result.append(c);
            else
                result.append('=').append(String.format("%02X", c & 0xFF));
        }
        return result.toString();
    }

    public static String decode(String text)
    {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '=' && i + 2 < text.length() && isHex(text.charAt(i + 1)) && isHex(text.charAt(i + 2)))
            {
                result.append((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            }
            else if (c == '_')
                result.append(' ');
            else
                result.append(c);
        }
        return result.toString();
    }

    private static boolean isHex(char c)
    {
        return Character.digit(c, 16) >= 0;
    }
}
