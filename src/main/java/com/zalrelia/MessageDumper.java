package com.zalrelia;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Appends a readable dump of a message to a buffer: a Dumpable prints itself, anything else is
 * appended as its toString().
 */
public final class MessageDumper
{
    public static void dump(Object message, StringBuffer buffer)
    {
        if (message instanceof Dumpable)
        {
            StringWriter text = new StringWriter();
            PrintWriter writer = new PrintWriter(text);
            ((Dumpable) message).dump(writer);
            writer.flush();
            buffer.append(text.toString());
        }
        else
            buffer.append(String.valueOf(message));
    }
}
