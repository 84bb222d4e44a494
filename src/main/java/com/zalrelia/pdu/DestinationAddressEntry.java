package com.zalrelia.pdu;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * One dest_address of a submit_multi: dest_flag 1 carries an SME address, 2 a distribution list
 * name.
 */
public final class DestinationAddressEntry implements Externalizable
{
  public byte destFlag;
  public Address smeAddress;
  public String distListName;

  /**
   * The same fields as on the wire: the flag, then the address or the name it selects.
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeByte(this.destFlag);
    out.writeBoolean(this.smeAddress != null);
    if (this.smeAddress != null) {
      this.smeAddress.writeExternal(out);
    }
    ObjectSerializer.writeString(out, this.distListName);
  }

  public void readExternal(ObjectInput in) throws IOException
  {
    this.destFlag = in.readByte();
    if (in.readBoolean()) {
      this.smeAddress = new Address();
      this.smeAddress.readExternal(in);
    }
    else {
      this.smeAddress = null;
    }
    this.distListName = ((String)Deserializer.readObject(in));
  }
}
