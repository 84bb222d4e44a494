/*
 * Models a bind request body: system_id, password, system_type, an interface version byte and an
 * ESME source address, on top of the Pdu header. packBody and unpackBody move these fields to and
 * from the wire in one fixed order. writeExternal and readExternal carry the same fields through
 * Java object streams, after the base state. isValid checks field lengths before it defers to the
 * base check, and dumpWithTitle prints the fields with the password masked.
 */
package com.zalrelia.pdu;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

public class BindRequest extends Pdu
{
  public String systemId;
  public String password;
  public String systemType;
  /**
   * Defaults to 51 until unpackBody or readExternal overwrites it; it is packed as a single byte.
   */
  public byte interfaceVersion = 51;

  /**
   * Created up front so that unpackBody and readExternal can fill it in place instead of
   * allocating one.
   */
  public SMPPAddress sourceAddress = new SMPPAddress();

  public BindRequest(int id, int number)
  {
    super(id, number);
  }
  public BindRequest(Pdu src) {
    super(src);
  }
  /**
   * Nulls the fields after the base cleanup. Because sourceAddress becomes null, the object must
   * not be packed, validated or dumped afterwards.
   */
  public void finalize() {
    super.finalize();
    this.systemId = null;
    this.password = null;
    this.systemType = null;
    this.sourceAddress = null;
  }
  /**
   * Null strings pass and each limit counts characters: a 16-character system_id fails while 15
   * passes. The first failure logs and returns false without checking the rest.
   */
  public final boolean isValid() {
    if ((this.systemId != null) && (this.systemId.length() > 15)) {
      Logger.log("SMPPBind.isValid : invalid system_id !", 17179869184L);
      return false;
    }
    if ((this.password != null) && (this.password.length() > 8)) {
      Logger.log("SMPPBind.isValid : invalid password !", 17179869184L);
      return false;
    }
    if ((this.systemType != null) && (this.systemType.length() > 12)) {
      Logger.log("SMPPBind.isValid : invalid system_type !", 17179869184L);
      return false;
    }

    // The source address is checked here against a 64-character limit, not through Address.isValid
    // with its 20-character limit.
    SMPPAddress esmeAddress = this.sourceAddress;
    boolean addressValid;
    if ((esmeAddress.address != null) && (esmeAddress.address.length() > 64)) {
      Logger.log("SMPPESMEAddress.isValid : invalid address !", 17179869184L);
      addressValid = false;
    } else {
      addressValid = true;
    }
    if (!addressValid) {
      Logger.log("SMPPBind.isValid : invalid ESME address !", 17179869184L);
      return false;
    }
    return super.isValid();
  }

  /**
   * The write order must mirror unpackBody exactly, because the fields are read back by position
   * with no tags.
   */
  public final void packBody()
    throws PacketException
  {
    writeString(this.systemId, (byte)0);
    writeString(this.password, (byte)0);
    writeString(this.systemType, (byte)0);
    writeByte(this.interfaceVersion);
    this.sourceAddress.writeTo(this);
  }

  public final void unpackBody() throws PacketException {
    this.systemId = readString((byte)0);
    this.password = readString((byte)0);
    this.systemType = readString((byte)0);
    this.interfaceVersion = readByte();
    this.sourceAddress.readFrom(this);
  }

  /**
   * Base state goes first, and the fields follow in the order readExternal reads them; changing
   * one side alone misaligns the stream.
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
    super.writeExternal(out);

    ObjectSerializer.writeString(out, this.systemId);
    ObjectSerializer.writeString(out, this.password);
    ObjectSerializer.writeString(out, this.systemType);
    out.writeByte(this.interfaceVersion);
    this.sourceAddress.writeExternal(out);
  }

  public void readExternal(ObjectInput in) throws IOException
  {
    super.readExternal(in);

    // Each cast assumes Deserializer returns the String or null that ObjectSerializer.writeString
    // wrote at that position.
    this.systemId = ((String)Deserializer.readObject(in));
    this.password = ((String)Deserializer.readObject(in));
    this.systemType = ((String)Deserializer.readObject(in));
    this.interfaceVersion = in.readByte();
    this.sourceAddress.readExternal(in);
  }

  public final void dumpWithTitle(String title, PrintWriter out) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(title).append(".dump : show parameters !").append(Constants.NEWLINE);

    buffer.append("\t").append("system_id = \"").append(this.systemId).append("\"").append(Constants.NEWLINE);

    // The password itself is never written to the dump
    buffer.append("\t").append("password = \"").append(this.password == null ? null : "********").append("\"").append(Constants.NEWLINE);

    buffer.append("\t").append("system_type = \"").append(this.systemType).append("\"").append(Constants.NEWLINE);

    // TON and NPI are printed both in hex and with the describe text for the byte.
    buffer.append("\t").append("source_ton = 0x").append(Hex.toHex(this.sourceAddress.addrTon)).append(" (").append(TypeOfNumber.describe(this.sourceAddress.addrTon)).append(")").append(Constants.NEWLINE);

    buffer.append("\t").append("source_npi = 0x").append(Hex.toHex(this.sourceAddress.addrNpi)).append(" (").append(NumberingPlan.describe(this.sourceAddress.addrNpi)).append(")").append(Constants.NEWLINE);

    buffer.append("\t").append("source_address = \"").append(this.sourceAddress.address).append("\"").append(Constants.NEWLINE);

    buffer.append("\t").append("interface_version = 0x").append(Hex.toHex(this.interfaceVersion)).append(Constants.NEWLINE);

    out.print(buffer.toString());
  }
}
