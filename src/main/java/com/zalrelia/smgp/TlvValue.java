package com.zalrelia.smgp;

/**
 * An SMGP 3.0 optional parameter: a tag and its value bytes. On the wire it is Tag(2) Length(2)
 * Value, appended after the body by SmgpPacket.addOptionalParam and read back by
 * SmgpPacket.readOptionalParams.
 */
public class TlvValue
{
  private final int tag;
  private byte[] value;

  public TlvValue(int tag) {
    this(tag, new byte[0]);
  }

  public TlvValue(int tag, byte[] value) {
    this.tag = tag;
    this.value = value;
  }

  public final int getTag() {
    return tag;
  }

  public final byte[] getValue() {
    return value;
  }

  public final void writeString(String s) {
    value = (s != null) ? s.getBytes() : new byte[0];
  }

  public final void writeByte(byte b) {
    value = new byte[] { b };
  }

  /**
   * The value as text, cut at the first zero byte.
   */
  public final String readString() {
    int n = 0;
    while ( n < value.length && value[n] != 0 ) {
      n++;
    }
    return new String(value, 0, n);
  }

  public final byte readByte() {
    return (value.length > 0) ? value[0] : 0;
  }
}
