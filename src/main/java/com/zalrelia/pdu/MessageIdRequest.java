/*
 * Holds the message_id and source address of a request that names an earlier message, and writes
 * them for Java serialization after the Pdu fields. readExternal must read in the same order: Pdu
 * fields, then message_id, then source.
 */
package com.zalrelia.pdu;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Request naming an earlier message by its message_id and source address (query_sm).
 */
public abstract class MessageIdRequest extends Pdu
{
  public String messageId;
  /**
   * Starts as an empty Address so that readExternal can fill it in place.
   */
  public Address source = new Address();

  public MessageIdRequest(int id, int number)
  {
    super(id, number);
  }

  public MessageIdRequest(Pdu src)
  {
    super(src);
  }

  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);

    ObjectSerializer.writeString(out, this.messageId);
    this.source.writeExternal(out);
  }

  public void readExternal(ObjectInput in) throws IOException
  {
    super.readExternal(in);

    this.messageId = ((String)Deserializer.readObject(in));
    this.source.readExternal(in);
  }
}
