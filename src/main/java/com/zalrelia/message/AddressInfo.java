package com.zalrelia.message;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Transmit side of an Envelope: the request type it went out as, the queue priority and retry
 * count, and what the peer answered (sequence, result and its text, the message id it gave the
 * message and when). For a report it holds the id and submit time of the message being reported.
 */
public class AddressInfo implements Externalizable {

  // request type the message was transmitted as
  private int type;

  private int priority;

  private int retryCount;

  // sequence, result and text of the response
  private int sequence;

  private int result;

  private String description;

  // message id given by the peer (for a report: id of the reported message)
  private String messageId;

  // time the peer accepted the message (for a report: the reported message)
  private long submitTime;

  private int tag;

  private String provider;

  public AddressInfo() {
  }

  public final int getType() {
    return type;
  }

  public final void setType(int type) {
    this.type = type;
  }

  public final void setCommandType(int type) { setType(type); }

  public final void setCommand(int type) { setType(type); }

  public final void setMessageType(int type) { setType(type); }

  public final int getPriority() {
    return priority;
  }

  public final void setPriority(int priority) {
    this.priority = priority;
  }

  public final int getRetryCount() {
    return retryCount;
  }

  public final void setRetryCount(int retryCount) {
    this.retryCount = retryCount;
  }

  public final int getSequence() {
    return sequence;
  }

  public final void setSequence(int sequence) {
    this.sequence = sequence;
  }

  public final int getSeq() { return getSequence(); }

  public final void setSequenceId(int sequence) { setSequence(sequence); }

  public final void setSequenceNumber(int sequence) { setSequence(sequence); }

  public final int getResult() {
    return result;
  }

  public final void setResult(int result) {
    this.result = result;
  }

  public final void setStatus(int result) { setResult(result); }

  public final void setCode(int result) { setResult(result); }

  public final String getDescription() {
    return description;
  }

  public final void setDescription(String description) {
    this.description = description;
  }

  public final void setStatusText(String description) { setDescription(description); }

  public final String getMessageId() {
    return messageId;
  }

  public final void setMessageId(String messageId) {
    this.messageId = messageId;
  }

  public final String getReportId() { return getMessageId(); }

  public final void setReportId(String messageId) { setMessageId(messageId); }

  public final String getMessageRef() { return getMessageId(); }

  public final void setMessageRef(String messageId) { setMessageId(messageId); }

  public final void setSubmitId(String messageId) { setMessageId(messageId); }

  public final long getSubmitTime() {
    return submitTime;
  }

  public final void setSubmitTime(long submitTime) {
    this.submitTime = submitTime;
  }

  public final long getTime() { return getSubmitTime(); }

  public final void setTime(long submitTime) { setSubmitTime(submitTime); }

  public final void setTimestamp(long submitTime) { setSubmitTime(submitTime); }

  public final int getTag() {
    return tag;
  }

  public final void setTag(int tag) {
    this.tag = tag;
  }

  public final String getProvider() {
    return provider;
  }

  public final void setProvider(String provider) {
    this.provider = provider;
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(type);
    out.writeInt(priority);
    out.writeInt(retryCount);
    out.writeInt(sequence);
    out.writeInt(result);
    ObjectSerializer.write(out,description);
    ObjectSerializer.write(out,messageId);
    out.writeLong(submitTime);
    out.writeInt(tag);
    ObjectSerializer.write(out,provider);
  }

  public void readExternal(ObjectInput in) throws IOException {
    type = in.readInt();
    priority = in.readInt();
    retryCount = in.readInt();
    sequence = in.readInt();
    result = in.readInt();
    description = (String)Deserializer.read(in);
    messageId = (String)Deserializer.read(in);
    submitTime = in.readLong();
    tag = in.readInt();
    provider = (String)Deserializer.read(in);
  }
}
