/*
 * The single-number encode and decode do the work, the array forms apply them element by element
 * into a new array, and addPrefix and removePrefix are other names for the same calls. Both
 * directions can be repeated safely: encode skips a number that already starts with the prefix,
 * and decode skips one that does not.
 */
package com.zalrelia.util.address;

/**
 * Adds a number prefix on the way out to a peer and takes it off on the way in. A null or empty
 * prefix leaves numbers as they are.
 */
public final class AddressCodec
{
    public static String encode(String prefix, String number)
    {
        // With prefix "86", "138" becomes "86138", while "86138" stays "86138", so encoding twice
        // adds the prefix once; a null number comes back null.
        if (prefix == null || prefix.length() <= 0 || number == null || number.startsWith(prefix))
            return number;
        return prefix + number;
    }

    public static String decode(String prefix, String number)
    {
        // With prefix "86", "86138" becomes "138", while "138" is returned unchanged.
        if (prefix == null || prefix.length() <= 0 || number == null || !number.startsWith(prefix))
            return number;
        return number.substring(prefix.length());
    }

    public static String[] encode(String prefix, String[] numbers)
    {
        // A null array gives null, since the loop also tests result; null elements stay null
        // through the single-number calls.
        String[] result = (numbers != null) ? new String[numbers.length] : null;
        for (int i = 0; result != null && i < result.length; i++)
            result[i] = encode(prefix, numbers[i]);
        return result;
    }

    public static String[] decode(String prefix, String[] numbers)
    {
        String[] result = (numbers != null) ? new String[numbers.length] : null;
        for (int i = 0; result != null && i < result.length; i++)
            result[i] = decode(prefix, numbers[i]);
        return result;
    }

    public static String addPrefix(String prefix, String number) { return encode(prefix, number); }

    public static String[] addPrefix(String prefix, String[] numbers) { return encode(prefix, numbers); }

    public static String removePrefix(String prefix, String number) { return decode(prefix, number); }

    public static String[] removePrefix(String prefix, String[] numbers) { return decode(prefix, numbers); }
}
