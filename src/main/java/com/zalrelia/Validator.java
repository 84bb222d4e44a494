package com.zalrelia;

/**
 * Checks and reads decimal numbers typed by users or carried in text fields.
 */
public final class Validator
{
    /** True when text is a non-empty run of decimal digits. */
    public static boolean isValid(String text)
    {
        if (text == null || text.length() == 0)
            return false;
        for (int i = 0; i < text.length(); i++)
            if (!Character.isDigit(text.charAt(i)))
                return false;
        return true;
    }

    /** The decimal value of text, or 0 when text is no number. */
    public static int toInt(String text)
    {
        try
        {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    public static int parseInt(String text) { return toInt(text); }
}
