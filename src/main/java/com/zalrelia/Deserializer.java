package com.zalrelia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reading side of ObjectSerializer: fields of Externalizable objects, whole objects from bytes,
 * tagged values of the page files, and text lines from streams.
 */
public class Deserializer
{
    /** Reads a field value written by ObjectSerializer.write (may be null). */
    public static Object read(ObjectInput in) throws IOException
    {
        try
        {
            return in.readObject();
        }
        catch (ClassNotFoundException e)
        {
            throw new IOException(e);
        }
    }

    public static Object readObject(ObjectInput in) throws IOException { return read(in); }

    /**
     * Reads a value at the buffer's position in the tagged form of ObjectPageFile.writeObject2:
     * a type byte, then the value (byte[], String, File, serialized and external forms with an
     * int length first).
     */
    public static Object read(ByteBuffer buffer) throws IOException
    {
        byte type = buffer.get();
        switch (type)
        {
        case 0: return null;
        case 1: return Boolean.valueOf(buffer.get() != 0);
        case 2: return Byte.valueOf(buffer.get());
        case 4: return Short.valueOf(buffer.getShort());
        case 5: return Character.valueOf(buffer.getChar());
        case 6: return Integer.valueOf(buffer.getInt());
        case 7: return Long.valueOf(buffer.getLong());
        case 8: return Float.valueOf(buffer.getFloat());
        case 9: return Double.valueOf(buffer.getDouble());
        }
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        switch (type)
        {
        case 3: return bytes;
        case 10: return new String(bytes);
        case 19: return new File(new String(bytes));
        case 17:
            try
            {
                return deserialize(bytes);
            }
            catch (ClassNotFoundException e)
            {
                throw new IOException(e);
            }
        case 18:
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            try
            {
                Externalizable value = (Externalizable) Class.forName(in.readUTF()).getDeclaredConstructor().newInstance();
                value.readExternal(in);
                return value;
            }
            catch (ReflectiveOperationException e)
            {
                throw new IOException(e);
            }
            finally
            {
                in.close();
            }
        }
        throw new IOException("type(" + type + ") not supported");
    }

    /** The object whose serialized form ObjectSerializer.serialize(Object) gave. */
    public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException
    {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try
        {
            return in.readObject();
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Reads one line (UTF-8) up to LF, without the line end (LF or CRLF); null at the end of the
     * stream when nothing was read.
     */
    public static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n')
            line.write(c);
        if (c < 0 && line.size() == 0)
            return null;
        byte[] bytes = line.toByteArray();
        int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
        return new String(bytes, 0, length, StandardCharsets.UTF_8);
    }

    public static String readHeaderLine(InputStream in) throws IOException { return readLine(in); }
    public static String deserialize(InputStream in) throws IOException { return readLine(in); }
}
