/*
 * Holds TypedAddress entries, each an address with an error status code. The owning Pdu calls
 * resize with the entry count before unpackBody reads that many addresses, and packBody writes
 * them back in order. Object streams use a count-prefixed form instead. dump prints each entry
 * with its code described by ErrorText.
 */
package com.zalrelia.pdu;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.packet.PacketException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.util.Vector;

public final class UnsuccessSmeAddressList implements Externalizable
{
  /**
   * Slots padded by resize hold null until unpackBody fills them.
   */
  private Vector addresses = new Vector();

  public final void finalize() {
    this.addresses.removeAllElements();
    this.addresses = null;
  }

  /**
   * Delegates to each TypedAddress.isValid and stops at the first failure, logging its index; an
   * empty list is valid.
   */
  public final boolean isValid()
  {
    for (int i = 0; i < this.addresses.size(); i++) {
      TypedAddress pdu = (TypedAddress)this.addresses.elementAt(i);
      if (!pdu.isValid()) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("SMPPSubmitMulti.isValid : invalid ").append("destinationes[").append(i).append("] !");

        Logger.log(buffer.toString(), 17179869184L);
        return false;
      }
    }
    return true;
  }

  /**
   * Vector.setSize pads with nulls or truncates, and the new size is the number of addresses
   * unpackBody will read.
   */
  public final void resize(int size) {
    this.addresses.setSize(size);
  }

  /**
   * Each address writes its own fields. No count is written here, so unpackBody depends on resize
   * having set it.
   */
  public final void packBody(Pdu pdu) throws PacketException
  {
    for (int i = 0; i < this.addresses.size(); i++) {
      TypedAddress address = (TypedAddress)this.addresses.elementAt(i);
      address.writeTo(pdu);
    }
  }

  // Expects the list to be sized with resize() before reading
  public final void unpackBody(Pdu pdu) throws PacketException
  {
    for (int i = 0; i < this.addresses.size(); i++) {
      TypedAddress address = new TypedAddress();
      address.readFrom(pdu);
      this.addresses.setElementAt(address, i);
    }
  }

  public final void writeExternal(ObjectOutput out)
    throws IOException
  {
    out.writeInt(this.addresses.size());
    for (int i = 0; i < this.addresses.size(); i++) {
      TypedAddress address = (TypedAddress)this.addresses.elementAt(i);
      address.writeExternal(out);
    }
  }

  /**
   * Appends to whatever the list already holds, so it expects a fresh, empty list.
   */
  public final void readExternal(ObjectInput in) throws IOException {
    int size = in.readInt();
    for (int i = 0; i < size; i++) {
      TypedAddress address = new TypedAddress();
      address.readExternal(in);
      this.addresses.addElement(address);
    }
  }

  /**
   * Each entry is printed as its own block; an empty list prints nothing.
   */
  public final void dump(PrintWriter out) {
    for (int i = 0; i < this.addresses.size(); i++) {
      TypedAddress address = (TypedAddress)this.addresses.elementAt(i);

      StringBuffer buffer = new StringBuffer();
      buffer.append("SMPPUnsuccessSMEAddress.dump : show parameters !").append(Constants.NEWLINE);

      buffer.append("\t").append("ton = 0x").append(Hex.toHex(address.addrTon)).append(" (").append(TypeOfNumber.describe(address.addrTon)).append(")").append(Constants.NEWLINE);

      buffer.append("\t").append("npi = 0x").append(Hex.toHex(address.addrNpi)).append(" (").append(NumberingPlan.describe(address.addrNpi)).append(")").append(Constants.NEWLINE);

      buffer.append("\t").append("address = \"").append(address.address).append("\"").append(Constants.NEWLINE);

      // This last line ends with NEWLINE, so consecutive entries stay apart in the output.
      buffer.append("\t").append("error_status_code = ").append(address.typeCode).append(" (").append(ErrorText.describe(address.typeCode)).append(")").append(Constants.NEWLINE);

      out.print(buffer.toString());
    }
  }
}
