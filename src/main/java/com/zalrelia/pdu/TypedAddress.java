package com.zalrelia.pdu;

import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An SME address (ton, npi, address) followed by its error_status_code, as listed in the
 * unsuccess_sme part of a submit_multi response.
 */
public class TypedAddress extends Address
{
  /** error_status_code: the command_status of the failed destination */
  public int typeCode;

  public void write(Pdu out) throws PacketException
  {
    super.write(out);
    out.writeInt(this.typeCode);
  }

  public void read(Pdu in) throws PacketException
  {
    super.read(in);
    this.typeCode = in.readInt();
  }

  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);
    out.writeInt(this.typeCode);
  }

  public void readExternal(ObjectInput in) throws IOException
  {
    super.readExternal(in);
    this.typeCode = in.readInt();
  }
}
