/*
 * Holds the destination entries of a multi-destination message, each either an SME address
 * (dest_flag 1) or a distribution list name (dest_flag 2). The owning Pdu sizes the list with
 * resize, then unpackBody fills each slot from the wire, and packBody writes the entries back in
 * the same order. writeExternal and readExternal use a count-prefixed object-stream form instead.
 * isValid and dump walk the entries and branch on dest_flag.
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

public final class DestinationAddressList implements Externalizable
{
  /**
   * Holds DestinationAddressEntry objects; slots created by resize stay null until unpackBody
   * fills them.
   */
  private Vector addresses;

  public DestinationAddressList()
  {
    this.addresses = new Vector();
  }

  /**
   * Empties and drops the vector, so any later call would find addresses null.
   */
  public final void finalize()
  {
    this.addresses.removeAllElements();
    this.addresses = null;
  }

  public final int size() {
    return this.addresses.size();
  }

  /**
   * Vector.setSize pads with nulls or truncates, so this sets how many entries unpackBody will
   * read; for example, resize(3) reads three.
   */
  public final void resize(int size) {
    this.addresses.setSize(size);
  }

  /**
   * Stops at the first bad entry and logs both the entry-level reason and its index; an empty list
   * is valid.
   */
  public final boolean isValid()
  {
    for (int i = 0; i < this.addresses.size(); i++) {
      DestinationAddressEntry pdu = (DestinationAddressEntry)this.addresses.elementAt(i);
      boolean entryValid;
      // Flag 1 needs a non-null address that passes Address.isValid. Flag 2 allows a null name or
      // one of up to 20 characters. Any other flag fails.
      if (pdu.destFlag == 1) {
        if ((pdu.smeAddress == null) || (!pdu.smeAddress.isValid()))
        {
          Logger.log("SMPPDestinationAddress.isValid : invalid SME address !", 17179869184L);

          entryValid = false;
        }
        else {
          entryValid = true;
        }
      }
      else if (pdu.destFlag == 2) {
        if ((pdu.distListName != null) && (pdu.distListName.length() > 20))
        {
          Logger.log("SMPPDestinationAddress.isValid : invalid distribute list name !", 17179869184L);

          entryValid = false;
        }
        else {
          entryValid = true;
        }
      }
      else
      {
        Logger.log("SMPPDestinationAddress.isValid : invalid dest_flag !", 17179869184L);

        entryValid = false;
      }

      if (!entryValid) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("DestinationAddressList.isValid : invalid ").append("destinationes[").append(i).append("] !");

        Logger.log(buffer.toString(), 17179869184L);
        return false;
      }
    }
    return true;
  }

  public final void packBody(Pdu pdu) throws PacketException
  {
    for (int i = 0; i < this.addresses.size(); i++) {
      DestinationAddressEntry address = (DestinationAddressEntry)this.addresses.elementAt(i);

      // Each entry is written as its flag byte followed by the matching payload; for example, flag
      // 2 is followed by the list name via writeString.
      pdu.writeByte((byte)address.destFlag);
      if (address.destFlag == 1) {
        address.smeAddress.writeTo(pdu);
      } else if (address.destFlag == 2)
      {
        pdu.writeString(address.distListName, (byte)0);
      }
      else {
        throw new PacketException("SMPPDestinationAddress.packet : invalid dest_flag !");
      }
    }
  }

  // Expects the list to be sized with resize() before reading
  public final void unpackBody(Pdu pdu)
    throws PacketException
  {
    // Each slot gets a new entry, and the flag byte decides which payload is read next. An unknown
    // flag aborts with PacketException and leaves the slots from i onward unchanged.
    for (int i = 0; i < this.addresses.size(); i++)
    {
      DestinationAddressEntry address = new DestinationAddressEntry();
      address.destFlag = pdu.readByte();
      if (address.destFlag == 1) {
        address.smeAddress = new Address();
        address.smeAddress.readFrom(pdu);
      }
      else if (address.destFlag == 2)
      {
        address.distListName = pdu.readString((byte)0);
      }
      else {
        throw new PacketException("BufferException.unpack : invalid dest_flag !");
      }
      // setElementAt replaces the slot in place, so the size set by resize does not change.
      this.addresses.setElementAt(address, i);
    }
  }

  public final void writeExternal(ObjectOutput out)
    throws IOException
  {
    // The count prefix tells readExternal how many entries to read.
    out.writeInt(this.addresses.size());
    for (int i = 0; i < this.addresses.size(); i++) {
      DestinationAddressEntry address = (DestinationAddressEntry)this.addresses.elementAt(i);
      address.writeExternal(out);
    }
  }

  public final void readExternal(ObjectInput in) throws IOException {
    int size = in.readInt();
    // Entries are appended, so this expects a fresh, empty list; any existing entries would stay
    // in front.
    for (int i = 0; i < size; i++) {
      DestinationAddressEntry address = new DestinationAddressEntry();
      address.readExternal(in);
      this.addresses.addElement(address);
    }
  }

  public final void dump(PrintWriter out) {
    for (int i = 0; i < this.addresses.size(); i++) {
      DestinationAddressEntry pdu = (DestinationAddressEntry)this.addresses.elementAt(i);

      StringBuffer buffer = new StringBuffer();
      buffer.append("SMPPDestinationAddress.dump : show parameters !").append(Constants.NEWLINE);

      // Unknown flags are labelled reserved and print no address or name lines.
      buffer.append("\t").append("dest_flag = 0x").append(Hex.toHex(pdu.destFlag)).append(" (");
      String dest_flag = null;
      switch (pdu.destFlag) {
      case 1:
        dest_flag = "sme address";
        break;
      case 2:
        dest_flag = "distribution list name";
        break;
      default:
        dest_flag = "reserved";
        break;
      }
      buffer.append(dest_flag).append(")").append(Constants.NEWLINE);

      if (pdu.destFlag == 1) {
        buffer.append("\t").append("destination_ton = 0x").append(Hex.toHex(pdu.smeAddress.addrTon)).append(" (").append(TypeOfNumber.describe(pdu.smeAddress.addrTon)).append(")").append(Constants.NEWLINE);

        buffer.append("\t").append("destination_npi = 0x").append(Hex.toHex(pdu.smeAddress.addrNpi)).append(" (").append(NumberingPlan.describe(pdu.smeAddress.addrNpi)).append(")").append(Constants.NEWLINE);

        buffer.append("\t").append("destination_address = \"").append(pdu.smeAddress.address).append("\"").append(Constants.NEWLINE);
      }
      else if (pdu.destFlag == 2)
      {
        buffer.append("\t").append("dl_name = \"").append(pdu.distListName).append("\"").append(Constants.NEWLINE);
      }

      out.print(buffer.toString());
    }
  }
}
