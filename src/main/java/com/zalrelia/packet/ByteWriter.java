package com.zalrelia.packet;

import com.zalrelia.Logger;

/**
 * Growable big-endian byte buffer used to build digests, checksum inputs and report texts; dump
 * and trace log a packet like Packet.log.
 */
public class ByteWriter {

  private byte[] buffer;

  private int length;

  public ByteWriter() {
    buffer = new byte[128];
  }

  private void ensure(int count) {
    if (length + count > buffer.length) {
      byte[] bytes = new byte[Math.max(buffer.length * 2,length + count)];
      System.arraycopy(buffer,0,bytes,0,length);
      buffer = bytes;
    }
  }

  public final void writeByte(int value) {
    ensure(1);
    buffer[length++] = (byte)value;
  }

  public final void writeShort(int value) {
    ensure(2);
    buffer[length++] = (byte)(value >> 8);
    buffer[length++] = (byte)value;
  }

  public final void writeInt(int value) {
    ensure(4);
    buffer[length++] = (byte)(value >> 24);
    buffer[length++] = (byte)(value >> 16);
    buffer[length++] = (byte)(value >> 8);
    buffer[length++] = (byte)value;
  }

  public final void writeBytes(byte[] bytes) {
    if (bytes != null) {
      writeBytes(bytes,0,bytes.length);
    }
  }

  public final void writeBytes(byte[] bytes,int offset,int count) {
    ensure(count);
    System.arraycopy(bytes,offset,buffer,length,count);
    length += count;
  }

  /**
   * Writes exactly count bytes: the given bytes, cut or padded with zeros.
   */
  public final void writeFixedBytes(int count,byte[] bytes) {
    ensure(count);
    for (int i = 0; i < count; i++) {
      buffer[length++] = (bytes != null && i < bytes.length) ? bytes[i] : 0;
    }
  }

  /**
   * Writes the string's bytes; null writes nothing.
   */
  public final void writeString(String value) {
    if (value != null) {
      writeBytes(value.getBytes());
    }
  }

  public final void writeAscii(String value) { writeString(value); }

  public final void appendText(String value) { writeString(value); }

  /**
   * Writes exactly count bytes: the string's bytes, cut or padded with zeros.
   */
  public final void writeFixedString(String value,int count) {
    writeFixedBytes(count,value == null ? null : value.getBytes());
  }

  /**
   * The internal array; only the first getLength() bytes are valid.
   */
  public final byte[] getBuffer() {
    return buffer;
  }

  public final byte[] array() { return getBuffer(); }

  public final int getLength() {
    return length;
  }

  public final int size() { return getLength(); }

  public static void dump(Packet packet,long mask) { Packet.log(packet,mask); }

  public static void trace(Packet packet,long mask) { Packet.log(packet,mask); }
}
