/*
 * Keeps named protocol parameters in a Hashtable, whose put methods store Boolean, Byte, Integer,
 * Long, String or byte array values, plus the data of one message part. Typed get methods return a
 * stored value only when its type fits, falling back to the caller's default; many aliases forward
 * to these. remove drops a key together with every key under its dotted prefix, and writeExternal
 * and readExternal stream the table with a one-byte type tag per entry, then the data.
 */
package com.zalrelia.message.body;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Protocol parameters a message body carries between gateways, kept as named values: a flag per
 * protocol ("CMPP", "SGIP" ...) and its parameters under "PROTOCOL.name" keys (e.g.
 * "CMPP.pk_total"). A part of a concatenated message also keeps its data here.
 */
public class MessageSender implements Externalizable {

  /**
   * Hashtable rejects null keys and values with NullPointerException, which is why the String and
   * byte[] put methods turn a null value into a removal.
   */
  private Hashtable values = new Hashtable();

  // data of the part this sender describes
  private byte[] data;

  public MessageSender() {
  }

  /**
   * The flag stored under key, or def when there is none.
   */
  public final boolean has(String key,boolean def) {
    Object value = values.get(key);
    // Only a Boolean counts: a String "true" stored by setParameters gives def, not true.
    return (value instanceof Boolean) ? ((Boolean)value).booleanValue() : def;
  }

  public final boolean hasParam(String key,boolean def) { return has(key,def); }

  public final boolean getBoolean(String key,boolean def) { return has(key,def); }

  public final void put(String key,boolean value) {
    values.put(key,Boolean.valueOf(value));
  }

  public final void put(String key,byte value) {
    values.put(key,Byte.valueOf(value));
  }

  public final void put(String key,int value) {
    values.put(key,Integer.valueOf(value));
  }

  public final void put(String key,long value) {
    values.put(key,Long.valueOf(value));
  }

  /**
   * A null value removes the key.
   */
  public final void put(String key,String value) {
    if (value == null) {
      values.remove(key);
    }
    else {
      values.put(key,value);
    }
  }

  /**
   * A null value removes the key.
   */
  public final void put(String key,byte[] value) {
    if (value == null) {
      values.remove(key);
    }
    else {
      values.put(key,value);
    }
  }

  public final void addParam(String key,boolean value) { put(key,value); }

  public final void addParam(String key,String value) { put(key,value); }

  public final void addParam(String key,byte value) { put(key,value); }

  public final void putParam(String key,boolean value) { put(key,value); }

  public final void setString(String key,String value) { put(key,value); }

  public final void setBoolean(String key,boolean value) { put(key,value); }

  public final void setFlag(String key,boolean value) { put(key,value); }

  public final byte get(String key,byte def) {
    Object value = values.get(key);
    // Any Number fits and is narrowed: an Integer 300 stored by put(key,int) comes back as 44
    // here, since byteValue keeps only the low eight bits.
    return (value instanceof Number) ? ((Number)value).byteValue() : def;
  }

  public final int get(String key,int def) {
    Object value = values.get(key);
    return (value instanceof Number) ? ((Number)value).intValue() : def;
  }

  public final long get(String key,long def) {
    Object value = values.get(key);
    return (value instanceof Number) ? ((Number)value).longValue() : def;
  }

  public final String get(String key,String def) {
    Object value = values.get(key);
    // A number is not converted to text; an Integer under key gives def.
    return (value instanceof String) ? (String)value : def;
  }

  public final byte[] get(String key,byte[] def) {
    Object value = values.get(key);
    return (value instanceof byte[]) ? (byte[])value : def;
  }

  public final byte getByte(String key,byte def) { return get(key,def); }

  public final byte getByteValue(String key,byte def) { return get(key,def); }

  public final int getInt(String key,int def) { return get(key,def); }

  public final String getString(String key,String def) { return get(key,def); }

  public final String getParam(String key,String def) { return get(key,def); }

  public final byte getParam(String key,byte def) { return get(key,def); }

  public final byte[] getParam(String key,byte[] def) { return get(key,def); }

  public final String getParameter(String key) { return get(key,(String)null); }

  /**
   * Stores each pair of a "key=value;" list (the SSMP parameters) as a string parameter.
   */
  public final void setParameters(String parameters) {
    // Pairs split on ';' with empty pieces skipped; the key is trimmed but the value is not, and a
    // piece without '=' or starting with it is ignored. For "a=1; b = x;c;=v" this stores "a" as
    // "1" and "b" as " x" only, both as Strings, so get(key,int) on them returns its default.
    StringTokenizer pairs = new StringTokenizer(parameters,";");
    while (pairs.hasMoreTokens()) {
      String pair = pairs.nextToken();
      int index = pair.indexOf('=');
      if (index > 0) {
        put(pair.substring(0,index).trim(),pair.substring(index + 1));
      }
    }
  }

  /**
   * Removes key and every "key." parameter under it.
   */
  public final void remove(String key) {
    values.remove(key);
    // The dot keeps related names apart: remove("CMPP") drops "CMPP" and "CMPP.pk_total" but
    // leaves "CMPPX.a".
    String prefix = key + ".";
    // Matching keys are gathered first and removed after the enumeration ends, so the table is not
    // changed while its keys are being enumerated.
    Vector keys = new Vector();
    for (Enumeration e = values.keys(); e.hasMoreElements();) {
      String name = (String)e.nextElement();
      if (name.startsWith(prefix)) {
        keys.addElement(name);
      }
    }
    for (int i = 0; i < keys.size(); i++) {
      values.remove(keys.elementAt(i));
    }
  }

  public final void removeParam(String key) { remove(key); }

  public final void removeSection(String key) { remove(key); }

  public final void removeParameter(String key) { remove(key); }

  /**
   * These store Byte or Integer values under fixed keys, so they are read back with the byte or
   * int get methods.
   */
  public final void setMsgRef(byte value) { put("CMPP.msg_ref",value); }

  public final void setPkTotal(byte value) { put("CMPP.pk_total",value); }

  public final void setPkNumber(byte value) { put("CMPP.pk_number",value); }

  public final void setOperationType(int value) { put("PROVISION.operation_type",value); }

  public final byte[] getData() {
    return data;
  }

  public final void setData(byte[] data) {
    this.data = data;
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    // Each entry is the key in modified UTF-8, a type tag and the value: 1 Boolean, 2 Byte, 3
    // Integer, 4 Long, 5 String, 6 anything else; Hashtable order is unspecified but the reader
    // puts entries back by key, so order does not matter.
    out.writeInt(values.size());
    for (Enumeration e = values.keys(); e.hasMoreElements();) {
      String key = (String)e.nextElement();
      Object value = values.get(key);
      out.writeUTF(key);
      if (value instanceof Boolean) {
        out.writeByte(1);
        out.writeBoolean(((Boolean)value).booleanValue());
      }
      else if (value instanceof Byte) {
        out.writeByte(2);
        out.writeByte(((Byte)value).byteValue());
      }
      else if (value instanceof Integer) {
        out.writeByte(3);
        out.writeInt(((Integer)value).intValue());
      }
      else if (value instanceof Long) {
        out.writeByte(4);
        out.writeLong(((Long)value).longValue());
      }
      else if (value instanceof String) {
        out.writeByte(5);
        ObjectSerializer.write(out,value);
      }
      else {
        // Tag 6 covers byte arrays and any other object; like tag 5 it is passed to
        // ObjectSerializer.
        out.writeByte(6);
        ObjectSerializer.write(out,value);
      }
    }
    ObjectSerializer.write(out,data);
  }

  public void readExternal(ObjectInput in) throws IOException {
    // The table is cleared first so a reused instance keeps no stale keys.
    values.clear();
    int count = in.readInt();
    for (int i = 0; i < count; i++) {
      String key = in.readUTF();
      switch (in.readByte()) {
        case 1:
          values.put(key,Boolean.valueOf(in.readBoolean()));
          break;
        case 2:
          values.put(key,Byte.valueOf(in.readByte()));
          break;
        case 3:
          values.put(key,Integer.valueOf(in.readInt()));
          break;
        case 4:
          values.put(key,Long.valueOf(in.readLong()));
          break;
        // Tags 5, 6 and any unknown tag all land here and read one object through Deserializer, so
        // the stored type comes from what Deserializer returns, not from the tag.
        default:
          values.put(key,Deserializer.read(in));
          break;
      }
    }
    // data is read last, after every entry, matching writeExternal; the cast to byte[] fails with
    // ClassCastException if another type is found.
    data = (byte[])Deserializer.read(in);
  }
}
