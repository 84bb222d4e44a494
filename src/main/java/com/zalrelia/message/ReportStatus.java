/*
 * Keeps a delivery report's state, completion time, message id, SMSC sequence and comment, with
 * alias getters and setters that reach the same fields, and streams them in a fixed order through
 * writeExternal and readExternal.
 */
package com.zalrelia.message;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Report part of an Envelope: the report's state (e.g. DELIVRD, EXPIRED, NRESPON), its time, the
 * message id and SMSC sequence it carried, and a comment.
 */
public class ReportStatus implements Externalizable {

  private String stat;

  private long doneTime;

  private String messageId;

  private int sequenceId;

  private String comment;

  public ReportStatus() {
  }

  public final String getStat() {
    return stat;
  }

  public final void setStat(String stat) {
    this.stat = stat;
  }

  /**
   * getStatus and setStatus are aliases of getStat and setStat, so either pair reads or writes the
   * one stat String.
   */
  public final String getStatus() { return getStat(); }

  public final void setStatus(String stat) { setStat(stat); }

  public final long getDoneTime() {
    return doneTime;
  }

  public final void setDoneTime(long doneTime) {
    this.doneTime = doneTime;
  }

  public final void setReportTime(long doneTime) { setDoneTime(doneTime); }

  /**
   * Stamps the report with the current time.
   */
  public final void update() {
    // Uses milliseconds since the epoch and overwrites any time given earlier through setDoneTime
    // or setReportTime.
    doneTime = System.currentTimeMillis();
  }

  public final String getMessageId() {
    return messageId;
  }

  public final void setMessageId(String messageId) {
    this.messageId = messageId;
  }

  public final void setMsgId(String messageId) { setMessageId(messageId); }

  public final int getSequenceId() {
    return sequenceId;
  }

  public final void setSequenceId(int sequenceId) {
    this.sequenceId = sequenceId;
  }

  public final String getComment() {
    return comment;
  }

  public final void setComment(String comment) {
    this.comment = comment;
  }

  /**
   * Order is stat, doneTime (eight bytes), messageId, sequenceId (four bytes), comment;
   * readExternal reads in exactly this order, so the two must change together.
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    ObjectSerializer.write(out,stat);
    out.writeLong(doneTime);
    ObjectSerializer.write(out,messageId);
    out.writeInt(sequenceId);
    ObjectSerializer.write(out,comment);
  }

  public void readExternal(ObjectInput in) throws IOException {
    stat = (String)Deserializer.read(in);
    doneTime = in.readLong();
    messageId = (String)Deserializer.read(in);
    sequenceId = in.readInt();
    comment = (String)Deserializer.read(in);
  }
}
