/*
 * Holds what a received packet carried so an Envelope can keep it, as plain fields behind getters
 * and setters; several extra setters and getters are aliases that read or write the same field.
 * writeExternal and readExternal stream the fields in one fixed order, so the two must change
 * together or a stored header reads back shifted.
 */
package com.zalrelia.message;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Receive side of an Envelope: what the packet it was made from carried (status, message id,
 * sequence, receive time, command type or name, tag, priority, text).
 */
public class PacketHeader implements Externalizable {

  private int status;

  private String messageId;

  private int sequence;

  private long time;

  private int type;

  private String command;

  private int tag;

  private int priority;

  private int version;

  private String text;

  public PacketHeader() {
  }

  public final int getStatus() {
    return status;
  }

  public final void setStatus(int status) {
    this.status = status;
  }

  public final String getMessageId() {
    return messageId;
  }

  public final void setMessageId(String messageId) {
    this.messageId = messageId;
  }

  /**
   * setId, getMsgId and setMsgId all reach the same messageId field as getMessageId and
   * setMessageId.
   */
  public final void setId(String messageId) { setMessageId(messageId); }

  public final String getMsgId() { return getMessageId(); }

  public final void setMsgId(String messageId) { setMessageId(messageId); }

  public final int getSequence() {
    return sequence;
  }

  public final void setSequence(int sequence) {
    this.sequence = sequence;
  }

  /**
   * setSequenceId, setSequenceNumber and setMessageSeq are all aliases of setSequence; a later
   * call of any one replaces the value set by another.
   */
  public final void setSequenceId(int sequence) { setSequence(sequence); }

  public final void setSequenceNumber(int sequence) { setSequence(sequence); }

  public final void setMessageSeq(int sequence) { setSequence(sequence); }

  public final long getTime() {
    return time;
  }

  public final void setTime(long time) {
    this.time = time;
  }

  public final void setTimestamp(long time) { setTime(time); }

  public final int getType() {
    return type;
  }

  public final void setType(int type) {
    this.type = type;
  }

  /**
   * setCommandType and setCommandSequence both store into the int type field, the same as setType;
   * command is a separate String.
   */
  public final void setCommandType(int type) { setType(type); }

  public final void setCommandSequence(int type) { setType(type); }

  public final String getCommand() {
    return command;
  }

  public final void setCommand(String command) {
    this.command = command;
  }

  public final int getTag() {
    return tag;
  }

  public final void setTag(int tag) {
    this.tag = tag;
  }

  public final int getPriority() {
    return priority;
  }

  public final void setPriority(int priority) {
    this.priority = priority;
  }

  public final int getVersion() {
    return version;
  }

  public final void setVersion(int version) {
    this.version = version;
  }

  public final String getText() {
    return text;
  }

  public final void setText(String text) {
    this.text = text;
  }

  /**
   * Writes status, messageId, sequence, time, type, command, tag, priority, version, text in that
   * order: ints as four bytes, time as eight, Strings through ObjectSerializer. Unset fields go
   * through the same calls with their defaults, 0 or null.
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(status);
    ObjectSerializer.write(out,messageId);
    out.writeInt(sequence);
    out.writeLong(time);
    out.writeInt(type);
    ObjectSerializer.write(out,command);
    out.writeInt(tag);
    out.writeInt(priority);
    out.writeInt(version);
    ObjectSerializer.write(out,text);
  }

  /**
   * Reads the fields back in the order writeExternal wrote them; each String read is cast, so a
   * stream that holds another type at that place fails with ClassCastException rather than being
   * skipped.
   */
  public void readExternal(ObjectInput in) throws IOException {
    status = in.readInt();
    messageId = (String)Deserializer.read(in);
    sequence = in.readInt();
    time = in.readLong();
    type = in.readInt();
    command = (String)Deserializer.read(in);
    tag = in.readInt();
    priority = in.readInt();
    version = in.readInt();
    text = (String)Deserializer.read(in);
  }
}
