package com.zalrelia.message;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Link part of an Envelope: the link id of a linked (on-demand) service, and the party linked to
 * it (type and value, e.g. the charged terminal), plus whether the message is a special (linked)
 * one.
 */
public class LinkInfo implements Externalizable {

  private String linkId;

  // kind of the linked party and its value (e.g. the charged terminal id)
  private String type;

  private String value;

  private boolean special;

  public LinkInfo() {
  }

  public final String getLinkId() {
    return linkId;
  }

  public final void setLinkId(String linkId) {
    this.linkId = linkId;
  }

  public final String getType() {
    return type;
  }

  public final void setType(String type) {
    this.type = type;
  }

  public final String type() { return getType(); }

  public final String getFeeUserType() { return getType(); }

  public final void setFeeUserType(String type) { setType(type); }

  public final void setUserIdType(String type) { setType(type); }

  public final String getValue() {
    return value;
  }

  public final void setValue(String value) {
    this.value = value;
  }

  public final String value() { return getValue(); }

  public final void setChargeTermId(String value) { setValue(value); }

  public final void setUserId(String value) { setValue(value); }

  public final void setAddress(String value) { setValue(value); }

  public final boolean isSpecial() {
    return special;
  }

  public final void setEnabled(boolean special) {
    this.special = special;
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    ObjectSerializer.write(out,linkId);
    ObjectSerializer.write(out,type);
    ObjectSerializer.write(out,value);
    out.writeBoolean(special);
  }

  public void readExternal(ObjectInput in) throws IOException {
    linkId = (String)Deserializer.read(in);
    type = (String)Deserializer.read(in);
    value = (String)Deserializer.read(in);
    special = in.readBoolean();
  }
}
