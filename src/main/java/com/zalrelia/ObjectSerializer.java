package com.zalrelia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writing side of Deserializer: fields of Externalizable objects, whole objects as bytes for the
 * file queues, and CRLF-terminated text lines on streams.
 */
public class ObjectSerializer
{
    /** Writes a field value (String, byte[], any Serializable or null); Deserializer.read reads it. */
    public static void write(ObjectOutput out, Object value) throws IOException
    {
        out.writeObject(value);
    }

    public static void writeObject(ObjectOutput out, Object value) throws IOException { write(out, value); }
    public static void writeString(ObjectOutput out, String value) throws IOException { write(out, value); }

    /** The Java serialized form of the object; Deserializer.deserialize(byte[]) reads it. */
    public static byte[] serialize(Object object) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.close();
        return bytes.toByteArray();
    }

    /** Writes the text as UTF-8 followed by CRLF; Deserializer.readLine reads it. */
    public static void writeLine(OutputStream out, String line) throws IOException
    {
        out.write(line.getBytes(StandardCharsets.UTF_8));
        out.write('\r');
        out.write('\n');
        out.flush();
    }

    public static void write(OutputStream out, String line) throws IOException { writeLine(out, line); }
    public static void serialize(OutputStream out, String line) throws IOException { writeLine(out, line); }
}
