package com.zalrelia;

import java.security.SecureRandom;

/**
 * Random letters and digits for message ids, tokens and generator seeds.
 */
public final class RandomStrings
{
    private static final String RANDOM_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();

    public static String generate(int length)
    {
        char[] text = new char[length];
        for (int i = 0; i < length; i++)
            text[i] = RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length()));
        return new String(text);
    }

    // Other names callers use for generate.
    public static String randomString(int length) { return generate(length); }
    public static String randomToken(int length) { return generate(length); }
}
