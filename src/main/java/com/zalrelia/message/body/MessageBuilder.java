/*
 * Holds a short message body: content bytes and five one-byte settings, an optional MessageSender
 * with protocol parameters, and a list of MessageSender parts collected while a concatenated
 * message is joined. Many getters and setters are aliases reaching the same few fields. getSender
 * creates the parameters lazily, so callers pass true only when they will store something.
 * writeExternal writes the body, a presence flag for the sender and a counted list of parts, and
 * readExternal rebuilds all of it, dropping whatever the instance held before.
 */
package com.zalrelia.message.body;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.codec.SmsCharsetType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * Body of a short message inside an Envelope: the content bytes, their charset code (SMS data
 * coding), protocol id, esm class (0x40 = user data header present), SMS type and message mode,
 * the protocol parameters (MessageSender, made on demand) and, while a concatenated message is
 * being joined, the parts received so far.
 */
public class MessageBuilder implements Externalizable {

  private byte[] content;

  private byte charset;

  private byte protocolId;

  private byte esmClass;

  private byte smsType;

  private byte messageMode;

  private MessageSender sender;

  /**
   * Created in the field initializer, so it is non-null even on an instance made by the
   * no-argument constructor for readExternal; addPart and readExternal put only MessageSender
   * elements in it, which getPart and writeExternal rely on when they cast.
   */
  private Vector parts = new Vector();

  public MessageBuilder() {
  }

  public final byte[] getContent() {
    return content;
  }

  public final void setContent(byte[] content) {
    this.content = content;
  }

  /**
   * content(), getData, getBody and getShortMessage all return the array the field holds, and
   * setData and setMessageBytes replace it, as setContent does.
   */
  public final byte[] content() { return getContent(); }

  public final byte[] getData() { return getContent(); }

  public final void setData(byte[] content) { setContent(content); }

  public final byte[] getBody() { return getContent(); }

  public final void setMessageBytes(byte[] content) { setContent(content); }

  public final byte[] getShortMessage() { return getContent(); }

  /**
   * Charset code (see SmsCharsetType).
   */
  public final byte getCharset() {
    return charset;
  }

  public final void setCharset(byte charset) {
    this.charset = charset;
  }

  /**
   * Sets the charset by name ("unicode", "us-ascii", "gb2312" ...).
   */
  public final void setCharset(String name) {
    // The name is turned into a code by SmsCharsetType.codeOf, so the stored value is whatever
    // code it returns; getCharset returns that byte, not the name.
    this.charset = SmsCharsetType.codeOf(name);
  }

  public final byte charsetCode() { return getCharset(); }

  public final void setDataCoding(byte charset) { setCharset(charset); }

  public final byte getDataCoding() { return getCharset(); }

  public final void setEncoding(String name) { setCharset(name); }

  public final byte getEncoding() { return getCharset(); }

  public final byte getProtocolId() {
    return protocolId;
  }

  public final void setProtocolId(byte protocolId) {
    this.protocolId = protocolId;
  }

  /**
   * dataCoding() returns protocolId, not the charset; the charset is reached through getCharset,
   * charsetCode, getDataCoding or getEncoding.
   */
  public final byte dataCoding() { return getProtocolId(); }

  public final void setMsgLevel(byte protocolId) { setProtocolId(protocolId); }

  public final byte getEsmClass() {
    return esmClass;
  }

  public final void setEsmClass(byte esmClass) {
    this.esmClass = esmClass;
  }

  public final byte esmClass() { return getEsmClass(); }

  public final byte getFlags() { return getEsmClass(); }

  public final void setFlags(byte esmClass) { setEsmClass(esmClass); }

  public final byte getOptions() { return getEsmClass(); }

  public final byte getSmsType() {
    return smsType;
  }

  public final void setSmsType(byte smsType) {
    this.smsType = smsType;
  }

  public final byte getMessageMode() {
    return messageMode;
  }

  public final void setMessageMode(byte messageMode) {
    this.messageMode = messageMode;
  }

  /**
   * The protocol parameters; made when create is true and there are none yet.
   */
  public final MessageSender getSender(boolean create) {
    // With create false this may return null; with create true the first call makes an empty
    // MessageSender and later calls return that same one. The one-argument alias methods below all
    // delegate here.
    if (sender == null && create) {
      sender = new MessageSender();
    }
    return sender;
  }

  public final MessageSender sender(boolean create) { return getSender(create); }

  public final MessageSender build(boolean create) { return getSender(create); }

  public final MessageSender getParams(boolean create) { return getSender(create); }

  public final MessageSender getProperties(boolean create) { return getSender(create); }

  public final MessageSender getExtension(boolean create) { return getSender(create); }

  public final MessageSender getMultipart(boolean create) { return getSender(create); }

  public final MessageSender getUserData(boolean create) { return getSender(create); }

  public final MessageSender get(boolean create) { return getSender(create); }

  public final int partCount() {
    return parts.size();
  }

  /**
   * Index runs from 0 to partCount() - 1; Vector.elementAt throws ArrayIndexOutOfBoundsException
   * outside that range.
   */
  public final MessageSender getPart(int index) {
    return (MessageSender)parts.elementAt(index);
  }

  public final void addPart(MessageSender part) {
    parts.addElement(part);
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    ObjectSerializer.write(out,content);
    out.writeByte(charset);
    out.writeByte(protocolId);
    out.writeByte(esmClass);
    out.writeByte(smsType);
    out.writeByte(messageMode);
    // A boolean marks whether a sender follows, since a null sender has no bytes of its own; each
    // part is then written by its own writeExternal after the part count, with no type tag, so the
    // reader must treat every element as a MessageSender.
    out.writeBoolean(sender != null);
    if (sender != null) {
      sender.writeExternal(out);
    }
    out.writeInt(parts.size());
    for (int i = 0; i < parts.size(); i++) {
      ((MessageSender)parts.elementAt(i)).writeExternal(out);
    }
  }

  public void readExternal(ObjectInput in) throws IOException {
    content = (byte[])Deserializer.read(in);
    charset = in.readByte();
    protocolId = in.readByte();
    esmClass = in.readByte();
    smsType = in.readByte();
    messageMode = in.readByte();
    // Sender and parts are reset before reading, so reusing an instance never keeps values from an
    // earlier read; e.g. a flag of false and a count of 0 leave sender null and parts empty.
    sender = null;
    if (in.readBoolean()) {
      sender = new MessageSender();
      sender.readExternal(in);
    }
    parts.removeAllElements();
    int count = in.readInt();
    for (int i = 0; i < count; i++) {
      MessageSender part = new MessageSender();
      part.readExternal(in);
      parts.addElement(part);
    }
  }
}
