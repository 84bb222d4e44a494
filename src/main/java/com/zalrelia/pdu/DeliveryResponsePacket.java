/*
 * Encodes, decodes and prints submit_multi_resp PDUs. After the message_id from MessageIdResponse,
 * the body has a one-byte no_unsuccess count and then the failed destinations. Unpacking reads the
 * count before the list, and dump prints the body and then the header.
 */
package com.zalrelia.pdu;

import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

/**
 * submit_multi_resp (0x80000021): message_id, no_unsuccess and the unsuccess_sme list.
 */
public final class DeliveryResponsePacket extends MessageIdResponse
{
  public int unsuccessCount;
  public UnsuccessSmeAddressList unsuccessAddresses = new UnsuccessSmeAddressList();

  public DeliveryResponsePacket(int sequenceNumber)
  {
    super(0x80000021, sequenceNumber);
  }

  public DeliveryResponsePacket(Pdu src)
  {
    super(src);
  }

  public final void packBody() throws PacketException
  {
    super.packBody();
    // no_unsuccess is written from unsuccessCount, not from the list's size, and a reader sizes
    // its list from this byte.
    writeByte(this.unsuccessCount);
    this.unsuccessAddresses.packBody(this);
  }

  public final void unpackBody() throws PacketException
  {
    super.unpackBody();
    // A body that ends after message_id, as in an error response, gives a count of zero and so an
    // empty list.
    this.unsuccessCount = isEnd() ? 0 : readUnsignedByte();
    // The list is sized to the count just read, before its entries are read from the same buffer.
    this.unsuccessAddresses.resize(this.unsuccessCount);
    this.unsuccessAddresses.unpackBody(this);
  }

  public final void dump(PrintWriter out)
  {
    super.dumpWithTitle("SMPPSubmitMultiResponse", out);
    out.println("\tno_unsuccess = " + this.unsuccessCount);
    this.unsuccessAddresses.dump(out);
    super.dumpHeader(out);
  }
}
