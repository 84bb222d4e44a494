package com.zalrelia.packet;

import com.zalrelia.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base of every protocol packet: the header fields the engine and the sessions read (command id,
 * sequence, status, queue index), the routing Address, and a big-endian byte buffer.
 * <p>
 * The buffer works like a ByteBuffer whose data may also grow at the front: writes go at the
 * position and move it on; header writes (writeHeader*) prepend before the first byte; reads
 * advance the position up to the end of the data. Offsets given to seek/getBytes/put* count from
 * the first byte. A received frame is read with readFrom (total length first, as on every
 * SMS protocol link), rewound and decoded with decodeBody; a typed packet built with the copy
 * constructor shares the buffer and the position, so it goes on decoding its body.
 * Subclasses write their own fields after the base ones in writeExternal/readExternal.
 */
public class Packet implements Externalizable {

  // room kept in front of the data for header fields written by prepending
  private static final int HEADROOM = 64;

  /** command id (request or response type) */
  public int commandId;

  /** sequence of the packet on its link */
  public int sequence;

  /** command status (0 = success) */
  public int status;

  /** queue index (priority level) the packet travels with */
  public int index;

  /** time the packet was sent or received (ms) */
  public long timestamp;

  /** how long the packet may wait (ms); -1 marks an enquire packet */
  public long timeout;

  /** transmit id given by the gateway transmitter */
  public long transmitId;

  /** link-level protocol, code and identifier (PPP frames and their payloads) */
  public int protocol,code,identifier;

  private Address address;

  private byte[] buffer;

  // first byte, end of the data, current position (indexes into buffer)
  private int start,limit,position;

  public Packet() {
    buffer = new byte[HEADROOM + 256];
    clear();
  }

  /**
   * The second argument is the sequence.
   */
  public Packet(int commandId,int sequence) {
    this();
    this.commandId = commandId;
    this.sequence = sequence;
  }

  /**
   * Copies the header fields and the address and shares the buffer and the position.
   */
  public Packet(Packet packet) {
    copyFrom(packet);
  }

  public void copyFrom(Packet packet) {
    this.commandId = packet.commandId;
    this.sequence = packet.sequence;
    this.status = packet.status;
    this.index = packet.index;
    this.timestamp = packet.timestamp;
    this.timeout = packet.timeout;
    this.transmitId = packet.transmitId;
    this.protocol = packet.protocol;
    this.code = packet.code;
    this.identifier = packet.identifier;
    this.address = packet.address;
    this.buffer = packet.buffer;
    this.start = packet.start;
    this.limit = packet.limit;
    this.position = packet.position;
  }

  public void finalize() {
    address = null;
  }

  public final Address getAddress() {
    return address;
  }

  public final void setAddress(Address address) {
    this.address = address;
  }

  public final Address address() { return getAddress(); }

  /**
   * A packet is valid when it carries a command id.
   */
  public boolean isValid() {
    return commandId != 0;
  }

  /**
   * Encodes the body at the position; the default has no body.
   */
  public void encodeBody() throws PacketException {
  }

  /**
   * Decodes the body from the position; the default has no body.
   */
  public void decodeBody() throws PacketException {
  }

  // ---------------------------------------------------------------------- buffer state

  /**
   * Drops the data (the header fields are kept).
   */
  public void clear() {
    start = limit = position = HEADROOM;
  }

  /**
   * Drops the data and zeroes the header fields; subclasses reset their own fields after it.
   */
  public void reset() {
    clear();
    commandId = sequence = status = index = protocol = code = identifier = 0;
    timestamp = timeout = transmitId = 0L;
    address = null;
  }

  /**
   * Moves the position back to the first byte, keeping the data.
   */
  public final void rewind() {
    position = start;
  }

  /**
   * Moves the position to offset, keeping the data; following writes overwrite from there.
   */
  public final void init(boolean keep,int offset) {
    position = start + offset;
  }

  public final void setFlag(boolean keep,int offset) { init(keep,offset); }

  /**
   * Ends writing: the data stops at the position, which goes back to the first byte for reading.
   */
  public final void flip() {
    limit = position;
    position = start;
  }

  /**
   * Ends writing: the data stops at the position.
   */
  public final void finish() {
    limit = position;
  }

  /**
   * Starts reading from the first byte.
   */
  public final void prepare() {
    position = start;
  }

  public final void seek(int offset) {
    position = start + offset;
  }

  /**
   * Offset of the position from the first byte.
   */
  public final int position() {
    return position - start;
  }

  /**
   * Bytes written up to the position.
   */
  public final int size() {
    return position - start;
  }

  /**
   * Length of the data.
   */
  public final int limit() {
    return limit - start;
  }

  public final int getLength() { return limit(); }

  public final boolean isEnd() {
    return position >= limit;
  }

  public final boolean atEnd() { return isEnd(); }

  /**
   * The internal array with the data moved to its start, so offsets index it directly.
   */
  public final byte[] getBuffer() {
    if (start != 0) {
      System.arraycopy(buffer,start,buffer,0,limit - start);
      limit -= start;
      position -= start;
      start = 0;
    }
    return buffer;
  }

  public final byte[] array() { return getBuffer(); }

  /**
   * Copies bytes from offset into bytes.
   */
  public final void getBytes(int offset,byte[] bytes) {
    System.arraycopy(buffer,start + offset,bytes,0,bytes.length);
  }

  public final void putByte(int offset,byte value) {
    buffer[start + offset] = value;
  }

  public final void putShort(int offset,short value) {
    buffer[start + offset] = (byte)(value >> 8);
    buffer[start + offset + 1] = (byte)value;
  }

  private void ensure(int count) {
    if (position + count > buffer.length) {
      byte[] bytes = new byte[Math.max(buffer.length * 2,position + count + HEADROOM)];
      System.arraycopy(buffer,0,bytes,0,Math.max(limit,position));
      buffer = bytes;
    }
  }

  private void ensureHead(int count) {
    if (start < count) {
      int room = count + HEADROOM;
      byte[] bytes = new byte[buffer.length + room];
      System.arraycopy(buffer,start,bytes,start + room,Math.max(limit,position) - start);
      start += room;
      limit += room;
      position += room;
      buffer = bytes;
    }
  }

  private void moved() {
    if (position > limit) {
      limit = position;
    }
  }

  private void need(int count) throws PacketException {
    if (count < 0 || count > limit - position) {
      throw new PacketException("invalid length(" + (position + count - start) + ") of packet");
    }
  }

  // ---------------------------------------------------------------------- writers

  public final void writeByte(int value) {
    ensure(1);
    buffer[position++] = (byte)value;
    moved();
  }

  public final void writeShort(int value) {
    ensure(2);
    buffer[position++] = (byte)(value >> 8);
    buffer[position++] = (byte)value;
    moved();
  }

  public final void writeInt(int value) {
    ensure(4);
    buffer[position++] = (byte)(value >> 24);
    buffer[position++] = (byte)(value >> 16);
    buffer[position++] = (byte)(value >> 8);
    buffer[position++] = (byte)value;
    moved();
  }

  public final void writeLong(long value) {
    writeInt((int)(value >> 32));
    writeInt((int)value);
  }

  public final void writeBytes(byte[] bytes) {
    if (bytes != null) {
      writeBytes(bytes,0,bytes.length);
    }
  }

  public final void writeBytes(byte[] bytes,int offset,int length) {
    ensure(length);
    System.arraycopy(bytes,offset,buffer,position,length);
    position += length;
    moved();
  }

  /**
   * Writes exactly length bytes: the given bytes, cut or padded with zeros.
   */
  public final void writeFixedBytes(int length,byte[] bytes) {
    ensure(length);
    for (int i = 0; i < length; i++) {
      buffer[position++] = (bytes != null && i < bytes.length) ? bytes[i] : 0;
    }
    moved();
  }

  public final void writeBytes(int length,byte[] bytes) { writeFixedBytes(length,bytes); }

  /**
   * Writes exactly length bytes: the string's bytes, cut or padded with zeros.
   */
  public final void writeFixedString(String value,int length) {
    writeFixedBytes(length,value == null ? null : value.getBytes());
  }

  public final void writeString(String value,int length) { writeFixedString(value,length); }

  /**
   * Writes the string's bytes followed by the terminator.
   */
  public final void writeString(String value,byte terminator) {
    if (value != null) {
      writeBytes(value.getBytes());
    }
    writeByte(terminator);
  }

  public final void writeTerminatedString(String value,byte terminator) { writeString(value,terminator); }

  // ---------------------------------------------------------------------- header writers (prepend)

  public final void writeHeaderByte(int value) {
    ensureHead(1);
    buffer[--start] = (byte)value;
  }

  public final void writeHeaderShort(int value) {
    ensureHead(2);
    buffer[--start] = (byte)value;
    buffer[--start] = (byte)(value >> 8);
  }

  public final void writeHeaderInt(int value) {
    ensureHead(4);
    buffer[--start] = (byte)value;
    buffer[--start] = (byte)(value >> 8);
    buffer[--start] = (byte)(value >> 16);
    buffer[--start] = (byte)(value >> 24);
  }

  // ---------------------------------------------------------------------- readers

  public final byte readByte() throws PacketException {
    need(1);
    return buffer[position++];
  }

  public final int readUnsignedByte() throws PacketException {
    return readByte() & 0xFF;
  }

  public final int readByteAsInt() throws PacketException { return readUnsignedByte(); }

  public final short readShort() throws PacketException {
    need(2);
    int value = ((buffer[position] & 0xFF) << 8) | (buffer[position + 1] & 0xFF);
    position += 2;
    return (short)value;
  }

  public final int readUnsignedShort() throws PacketException {
    return readShort() & 0xFFFF;
  }

  public final int readInt() throws PacketException {
    need(4);
    int value = ((buffer[position] & 0xFF) << 24) | ((buffer[position + 1] & 0xFF) << 16)
      | ((buffer[position + 2] & 0xFF) << 8) | (buffer[position + 3] & 0xFF);
    position += 4;
    return value;
  }

  public final long readLong() throws PacketException {
    long high = readInt() & 0xFFFFFFFFL;
    return (high << 32) | (readInt() & 0xFFFFFFFFL);
  }

  public final byte[] readBytes(int length) throws PacketException {
    need(length);
    byte[] bytes = new byte[length];
    System.arraycopy(buffer,position,bytes,0,length);
    position += length;
    return bytes;
  }

  /**
   * Reads the rest of the data.
   */
  public final byte[] readBytes() throws PacketException {
    return readBytes(limit - position);
  }

  public final byte[] readRemaining() throws PacketException { return readBytes(); }

  public final byte[] readRemainingBytes() throws PacketException { return readBytes(); }

  public final byte[] readPayload() throws PacketException { return readBytes(); }

  /**
   * Reads length bytes and returns them as a string cut at the first zero.
   */
  public final String readFixedString(int length) throws PacketException {
    byte[] bytes = readBytes(length);
    int count = 0;
    while (count < bytes.length && bytes[count] != 0) {
      count++;
    }
    return new String(bytes,0,count);
  }

  public final String readString(int length) throws PacketException { return readFixedString(length); }

  /**
   * Reads up to the terminator (or the end of the data), which is consumed.
   */
  public final String readString(byte terminator) throws PacketException {
    int from = position;
    while (position < limit && buffer[position] != terminator) {
      position++;
    }
    String value = new String(buffer,from,position - from);
    if (position < limit) {
      position++;
    }
    return value;
  }

  public final String readTerminatedString(byte terminator) throws PacketException { return readString(terminator); }

  // ---------------------------------------------------------------------- streams

  /**
   * Writes one frame: the total length (4 bytes, counting itself) and the data.
   */
  public void writeTo(DataOutputStream output) throws IOException {
    output.writeInt(limit - start + 4);
    output.write(buffer,start,limit - start);
  }

  /**
   * Reads one frame written by writeTo into the emptied buffer and rewinds to its first byte.
   */
  public void readFrom(DataInputStream input) throws IOException {
    int total = input.readInt();
    if (total < 4) {
      throw new IOException("invalid length(" + total + ") of packet");
    }
    int length = total - 4;
    clear();
    // grow the buffer only as the data actually arrives
    while (position - start < length) {
      if (position == buffer.length) {
        ensure(Math.min(length - (position - start),buffer.length));
      }
      int count = Math.min(length - (position - start),buffer.length - position);
      input.readFully(buffer,position,count);
      position += count;
    }
    limit = position;
    position = start;
  }

  // ---------------------------------------------------------------------- external form

  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(commandId);
    out.writeInt(sequence);
    out.writeInt(status);
    out.writeInt(index);
    out.writeLong(timestamp);
    out.writeLong(timeout);
    out.writeLong(transmitId);
    out.writeInt(protocol);
    out.writeInt(code);
    out.writeInt(identifier);
    out.writeBoolean(address != null);
    if (address != null) {
      address.writeExternal(out);
    }
  }

  public void readExternal(ObjectInput in) throws IOException {
    commandId = in.readInt();
    sequence = in.readInt();
    status = in.readInt();
    index = in.readInt();
    timestamp = in.readLong();
    timeout = in.readLong();
    transmitId = in.readLong();
    protocol = in.readInt();
    code = in.readInt();
    identifier = in.readInt();
    if (in.readBoolean()) {
      address = new Address();
      address.readExternal(in);
    }
    else {
      address = null;
    }
  }

  public void dump(PrintWriter writer) {
    writer.println("Packet(" + getClass().getName() + ") : command_id = 0x" + Integer.toHexString(commandId)
      + ", sequence = " + sequence + ", status = " + status + ", index = " + index + ", length = " + limit());
  }

  /**
   * Logs the packet's dump under the given mask.
   */
  public static void log(Packet packet,long mask) {
    StringWriter text = new StringWriter();
    PrintWriter writer = new PrintWriter(text);
    packet.dump(writer);
    writer.flush();
    Logger.log(text.toString(),mask);
  }

  public static void trace(Packet packet,long mask) { log(packet,mask); }

  public static void setFlag(Packet packet,long mask) { log(packet,mask); }

  public static void verify(Packet packet,long mask) { log(packet,mask); }

  public static void mark(Packet packet,long mask) { log(packet,mask); }
}
