/*
 * Holds the body of an SMPP short message PDU and moves it between three forms: wire bytes through
 * packBody and unpackBody, an object stream through writeExternal and readExternal, and a text
 * dump. Wire reads and writes go through the Pdu read and write helpers in one field order, and
 * the two addresses use their own read and write. Subclasses shape the body through buildBody,
 * which runs before each pack, and parseBody, which runs after the raw fields are read; by default
 * both do nothing. The receipt fields travel in the object stream and the dump but never on the
 * wire.
 */
package com.zalrelia.pdu;

import com.zalrelia.Constants;
import com.zalrelia.Deserializer;
import com.zalrelia.Hex;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * Body shared by submit_sm and deliver_sm: service_type, source and destination address,
 * esm_class, protocol_id, priority_flag, schedule_delivery_time, validity_period,
 * registered_delivery, replace_if_present_flag, data_coding, sm_default_msg_id, sm_length and
 * short_message. A delivery receipt (esm_class bit 0x04) carries its fields in the short message
 * text "id:... sub:... dlvrd:... submit_date:... done_date:... stat:... err:... txt:...";
 * the receipt fields below hold them. packBody calls buildBody first, unpackBody reads the body
 * with setDefaults and then calls parseBody.
 */
public abstract class AddressablePdu extends Pdu
{
  public String serviceType;
  /**
   * Both addresses exist from construction, so setDefaults and readExternal read into them without
   * creating them.
   */
  public Address sourceAddress = new Address();
  public Address destinationAddress = new Address();
  /**
   * Bit 0x04 marks a delivery receipt; dumpFields prints the receipt line only when it is set.
   */
  public byte esmClass;
  public byte protocolId;
  /**
   * One byte on the wire, read unsigned, so 0 to 255; the object stream keeps it as a four-byte
   * int.
   */
  public int priorityFlag;
  public String scheduleDeliveryTime;
  public String validityPeriod;
  public byte registeredDelivery;
  public byte replaceIfPresent;
  public byte dataCoding;
  public byte defaultMessageId;
  /**
   * Derived, not trusted: packBody recomputes it from shortMessage before writing, so a value set
   * by hand is ignored on packing. On unpacking it is the unsigned length byte, 0 to 255.
   */
  public int messageLength;
  /**
   * packBody counts a null message as length 0.
   */
  public byte[] shortMessage;

  // delivery receipt fields
  public String receiptId;
  public String submitted;
  public String delivered;
  public String submitDate;
  public String doneDate;
  public String stat;
  public String error;
  public byte[] receiptText;

  public AddressablePdu(int id, int number)
  {
    super(id, number);
  }

  public AddressablePdu(Pdu src)
  {
    super(src);
  }

  /**
   * Only the object references are dropped; the string and primitive fields keep their values.
   */
  public void finalize()
  {
    super.finalize();
    this.sourceAddress = null;
    this.destinationAddress = null;
    this.shortMessage = null;
    this.receiptText = null;
  }

  /**
   * Hook run before packing; the default leaves the body as it is.
   */
  public void buildBody() throws PacketException
  {
  }

  /**
   * Hook run after unpacking; the default reads nothing more.
   */
  public void parseBody() throws PacketException
  {
  }

  /**
   * Reads the body in wire order.
   */
  public void setDefaults() throws PacketException
  {
    // Each read advances the Pdu read position, so the order is the wire layout. A misread field
    // shifts every later one. The short message comes last, sized by the length byte read just
    // before it.
    this.serviceType = readString((byte)0);
    this.sourceAddress.read(this);
    this.destinationAddress.read(this);
    this.esmClass = readByte();
    this.protocolId = readByte();
    this.priorityFlag = readUnsignedByte();
    this.scheduleDeliveryTime = readString((byte)0);
    this.validityPeriod = readString((byte)0);
    this.registeredDelivery = readByte();
    this.replaceIfPresent = readByte();
    this.dataCoding = readByte();
    this.defaultMessageId = readByte();
    // A length byte of 255 is accepted here and that many bytes are read, though packBody would
    // refuse to pack 255.
    this.messageLength = readUnsignedByte();
    this.shortMessage = readBytes(this.messageLength);
  }

  /**
   * Must mirror setDefaults field for field. sm_length is one byte, so at most 254 message bytes
   * go in the body.
   */
  public final void packBody() throws PacketException
  {
    // buildBody runs first so that a subclass can set shortMessage and other fields before the
    // length is taken from them.
    buildBody();

    // Example: a 160-byte text gives 160 and a null message gives 0. A 255-byte text throws here,
    // before any body field is written.
    this.messageLength = (this.shortMessage == null) ? 0 : this.shortMessage.length;
    if (this.messageLength > 254) {
      throw new PacketException(this.messageLength, 254);
    }
    writeString(this.serviceType, (byte)0);
    this.sourceAddress.write(this);
    this.destinationAddress.write(this);
    writeByte(this.esmClass);
    writeByte(this.protocolId);
    writeByte(this.priorityFlag);
    writeString(this.scheduleDeliveryTime, (byte)0);
    writeString(this.validityPeriod, (byte)0);
    writeByte(this.registeredDelivery);
    writeByte(this.replaceIfPresent);
    writeByte(this.dataCoding);
    writeByte(this.defaultMessageId);
    // The length byte is the value just computed, not the one the PDU held before packing.
    writeByte(this.messageLength);
    writeBytes(this.shortMessage);
  }

  public final void unpackBody() throws PacketException
  {
    // setDefaults fills every raw field before parseBody runs, so parseBody can use any of them,
    // the short message included.
    setDefaults();
    parseBody();
  }

  public void writeExternal(ObjectOutput out) throws IOException
  {
    // The base fields come first, as readExternal expects.
    super.writeExternal(out);

    ObjectSerializer.writeString(out, this.serviceType);
    this.sourceAddress.writeExternal(out);
    this.destinationAddress.writeExternal(out);
    out.writeByte(this.esmClass);
    out.writeByte(this.protocolId);
    // Unlike on the wire, priority and message length are written here as four-byte ints, and
    // readExternal reads them back with readInt.
    out.writeInt(this.priorityFlag);
    ObjectSerializer.writeString(out, this.scheduleDeliveryTime);
    ObjectSerializer.writeString(out, this.validityPeriod);
    out.writeByte(this.registeredDelivery);
    out.writeByte(this.replaceIfPresent);
    out.writeByte(this.dataCoding);
    out.writeByte(this.defaultMessageId);
    out.writeInt(this.messageLength);
    ObjectSerializer.writeObject(out, this.shortMessage);
    // The receipt fields are written although the wire body never carries them, so their values
    // survive serialization of the object.
    ObjectSerializer.writeString(out, this.receiptId);
    ObjectSerializer.writeString(out, this.submitted);
    ObjectSerializer.writeString(out, this.delivered);
    ObjectSerializer.writeString(out, this.submitDate);
    ObjectSerializer.writeString(out, this.doneDate);
    ObjectSerializer.writeString(out, this.stat);
    ObjectSerializer.writeString(out, this.error);
    ObjectSerializer.writeObject(out, this.receiptText);
  }

  public void readExternal(ObjectInput in) throws IOException
  {
    super.readExternal(in);

    // Strings and the two byte arrays come back through Deserializer.readObject and are cast, so
    // the order must be exactly that of writeExternal.
    this.serviceType = ((String)Deserializer.readObject(in));
    this.sourceAddress.readExternal(in);
    this.destinationAddress.readExternal(in);
    this.esmClass = in.readByte();
    this.protocolId = in.readByte();
    this.priorityFlag = in.readInt();
    this.scheduleDeliveryTime = ((String)Deserializer.readObject(in));
    this.validityPeriod = ((String)Deserializer.readObject(in));
    this.registeredDelivery = in.readByte();
    this.replaceIfPresent = in.readByte();
    this.dataCoding = in.readByte();
    this.defaultMessageId = in.readByte();
    this.messageLength = in.readInt();
    this.shortMessage = ((byte[])Deserializer.readObject(in));
    this.receiptId = ((String)Deserializer.readObject(in));
    this.submitted = ((String)Deserializer.readObject(in));
    this.delivered = ((String)Deserializer.readObject(in));
    this.submitDate = ((String)Deserializer.readObject(in));
    this.doneDate = ((String)Deserializer.readObject(in));
    this.stat = ((String)Deserializer.readObject(in));
    this.error = ((String)Deserializer.readObject(in));
    this.receiptText = ((byte[])Deserializer.readObject(in));
  }

  /**
   * Body fields are printed first, then the header.
   */
  public final void dumpFields(String title, PrintWriter out)
  {
    // The whole body dump is built in one buffer and printed in one call.
    StringBuffer buffer = new StringBuffer();
    buffer.append(title).append(".dump : show parameters !").append(Constants.NEWLINE);

    buffer.append("\t").append("service_type = \"").append(this.serviceType).append("\"").append(Constants.NEWLINE);

    // Each address prints its TON and NPI bytes in hex, with text from TypeOfNumber and
    // NumberingPlan, then its address string.
    buffer.append("\t").append("source_ton = 0x").append(Hex.toHex(this.sourceAddress.addrTon)).append(" (").append(TypeOfNumber.describe(this.sourceAddress.addrTon)).append(")").append(Constants.NEWLINE);

    buffer.append("\t").append("source_npi = 0x").append(Hex.toHex(this.sourceAddress.addrNpi)).append(" (").append(NumberingPlan.describe(this.sourceAddress.addrNpi)).append(")").append(Constants.NEWLINE);

    buffer.append("\t").append("source_address = \"").append(this.sourceAddress.address).append("\"").append(Constants.NEWLINE);

    buffer.append("\t").append("destination_ton = 0x").append(Hex.toHex(this.destinationAddress.addrTon)).append(" (").append(TypeOfNumber.describe(this.destinationAddress.addrTon)).append(")").append(Constants.NEWLINE);

    buffer.append("\t").append("destination_npi = 0x").append(Hex.toHex(this.destinationAddress.addrNpi)).append(" (").append(NumberingPlan.describe(this.destinationAddress.addrNpi)).append(")").append(Constants.NEWLINE);

    buffer.append("\t").append("destination_address = \"").append(this.destinationAddress.address).append("\"").append(Constants.NEWLINE);

    buffer.append("\t").append("esm_class = 0x").append(Hex.toHex(this.esmClass)).append(Constants.NEWLINE);

    buffer.append("\t").append("protocol_id = 0x").append(Hex.toHex(this.protocolId)).append(Constants.NEWLINE);

    buffer.append("\t").append("priority_flag = ").append(this.priorityFlag).append(Constants.NEWLINE);

    buffer.append("\t").append("schedule_delivery_time = \"").append(this.scheduleDeliveryTime).append("\"").append(Constants.NEWLINE);

    buffer.append("\t").append("validity_period = \"").append(this.validityPeriod).append("\"").append(Constants.NEWLINE);

    // The registered_delivery text comes from RegisteredDeliveryText.
    buffer.append("\t").append("registered_delivery = 0x").append(Hex.toHex(this.registeredDelivery)).append(" (").append(RegisteredDeliveryText.receiptText(this.registeredDelivery)).append(")").append(Constants.NEWLINE);

    buffer.append("\t").append("replace_if_present_flag = 0x").append(Hex.toHex(this.replaceIfPresent)).append(Constants.NEWLINE);

    buffer.append("\t").append("data_coding = 0x").append(Hex.toHex(this.dataCoding)).append(Constants.NEWLINE);

    buffer.append("\t").append("sm_default_msg_id = 0x").append(Hex.toHex(this.defaultMessageId)).append(Constants.NEWLINE);

    buffer.append("\t").append("sm_length = ").append(this.messageLength).append(Constants.NEWLINE);

    // The message bytes print as hex, or as the word null when absent.
    buffer.append("\t").append("short_message = ").append(this.shortMessage == null ? "null" : Hex.toHex(this.shortMessage)).append(Constants.NEWLINE);

    // Receipt fields are printed only for a delivery receipt
    if ((this.esmClass & 0x04) != 0) {
      // Only bit 0x04 is tested: esm_class 0x04 or 0x05 prints this line, while 0x00 or 0x40 does
      // not. receiptText itself is not printed.
      buffer.append("\t").append("receipt = id:").append(this.receiptId).append(" sub:").append(this.submitted).append(" dlvrd:").append(this.delivered).append(" submit_date:").append(this.submitDate).append(" done_date:").append(this.doneDate).append(" stat:").append(this.stat).append(" err:").append(this.error).append(Constants.NEWLINE);
    }

    out.print(buffer.toString());
    // The header is printed after the body lines, so it appears below them.
    dumpHeader(out);
  }
}
