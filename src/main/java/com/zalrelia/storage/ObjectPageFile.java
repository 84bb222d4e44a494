/*
 * Reads and writes pages through the PageFile's FileChannel, with page offsets measured from the
 * end of the 1392-byte header. writeObject2 encodes a value into a ByteBuffer at a given index as
 * one type tag byte followed by a payload. readObject positions a buffer and passes decoding to
 * Deserializer.
 */
package com.zalrelia.storage;

import com.zalrelia.Deserializer;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class ObjectPageFile extends PageFile 
{
    /**
     * The same channel object the base class opened, so its position is shared with PageFile's
     * header reads and writes.
     */
    private FileChannel channel;

    public ObjectPageFile(final String s, final File f) throws IOException {
        super(s, f);
        this.channel = super.getChannel();
    }

    protected final void seekPage(final long n) throws IOException {
                // Page offset 0 maps to file position 1392, the first byte after the header.
                this.channel.position(n + 1392L);
    }

    protected final void readBuffer(final ByteBuffer byteBuffer) throws IOException {
        // Reads from the buffer's current position up to its limit, and the channel may return
        // fewer bytes than remain.
        this.channel.read(byteBuffer);
    }

    protected final void readInto(final ByteBuffer byteBuffer) throws IOException {
        // Clearing first makes the read fill the buffer from index 0 toward its capacity, unlike
        // readBuffer.
        byteBuffer.clear();
        this.channel.read(byteBuffer);
    }

    protected final void writeBuffer(final ByteBuffer byteBuffer) throws IOException {
        // Only the position is reset, so the bytes written run from index 0 to the buffer's
        // current limit.
        byteBuffer.position(0);
        this.channel.write(byteBuffer);
    }

    public static Object readObject(final ByteBuffer byteBuffer, final int n) throws IOException {
        byteBuffer.position(n);
        return Deserializer.read(byteBuffer);
    }

    public static void writeObject2(final ByteBuffer byteBuffer, final int n, final Object value) throws IOException {
        byteBuffer.position(n);
        // Null is stored as tag 0 alone; fixed-size values follow their tag directly, so Integer
        // 42 takes 1 + 4 = 5 bytes.
        if (value == null) {
            byteBuffer.put((byte)0);
            return;
        }
        if (value instanceof byte[]) {
            final byte[] array = (byte[])value;
            byteBuffer.put((byte)3);
            // Variable-length values carry a 4-byte length before their bytes, so a 3-byte array
            // takes 1 + 4 + 3 = 8 bytes; a buffer without that room throws
            // BufferOverflowException.
            byteBuffer.putInt(array.length);
            byteBuffer.put(array);
            return;
        }
        if (value instanceof String) {
            // getBytes() uses the platform default charset, so the stored bytes depend on the
            // machine that writes them.
            final byte[] bytes = ((String)value).getBytes();
            byteBuffer.put((byte)10);
            byteBuffer.putInt(bytes.length);
            byteBuffer.put(bytes);
            return;
        }
        if (value instanceof File) {
            final byte[] bytes = ((File)value).getAbsolutePath().getBytes();
            byteBuffer.put((byte)19);
            byteBuffer.putInt(bytes.length);
            byteBuffer.put(bytes);
            return;
        }
        if (value instanceof Byte) {
            byteBuffer.put((byte)2);
            byteBuffer.put((byte)value);
            return;
        }
        if (value instanceof Boolean) {
            byteBuffer.put((byte)1);
            byteBuffer.put(((boolean)value) ? ((byte)1) : 0);
            return;
        }
        if (value instanceof Character) {
            byteBuffer.put((byte)5);
            byteBuffer.putChar((char)value);
            return;
        }
        if (value instanceof Short) {
            byteBuffer.put((byte)4);
            byteBuffer.putShort((short)value);
            return;
        }
        if (value instanceof Integer) {
            byteBuffer.put((byte)6);
            byteBuffer.putInt((int)value);
            return;
        }
        if (value instanceof Long) {
            byteBuffer.put((byte)7);
            byteBuffer.putLong((long)value);
            return;
        }
        if (value instanceof Float) {
            byteBuffer.put((byte)8);
            byteBuffer.putFloat((float)value);
            return;
        }
        if (value instanceof Double) {
            byteBuffer.put((byte)9);
            byteBuffer.putDouble((double)value);
            return;
        }
        // This check has to come before the Serializable one, because every Externalizable is also
        // Serializable and would otherwise get tag 17.
        if (value instanceof Externalizable) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            // The class name goes first so the payload can be tied to its class; writeExternal
            // then adds the object's own data.
            objectOutputStream.writeUTF(value.getClass().getName());
            ((Externalizable)value).writeExternal(objectOutputStream);
            objectOutputStream.close();
            byteArrayOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteBuffer.put((byte)18);
            byteBuffer.putInt(byteArray.length);
            byteBuffer.put(byteArray);
            return;
        }
        if (value instanceof Serializable) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(value);
            objectOutputStream.close();
            byteArrayOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteBuffer.put((byte)17);
            byteBuffer.putInt(byteArray.length);
            byteBuffer.put(byteArray);
            return;
        }
        // Nothing has been written by this point, but the buffer position has already moved to n.
        throw new IOException("class(" + value.getClass().getName() + ") not supported");
    }
}
