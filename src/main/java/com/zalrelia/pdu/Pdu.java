package com.zalrelia.pdu;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

/**
 * Base of the SMPP 3.3/3.4 PDUs. On the wire every PDU starts with the 16-byte header
 * command_length(4) command_id(4) command_status(4) sequence_number(4), big-endian; commandId,
 * status and sequence hold the last three, SmppConnection writes and reads the length. Strings in
 * the body are C-strings (zero terminated). Subclasses pack and unpack their body in
 * packBody/unpackBody. A response has the top bit 0x80000000 set on its request's command id.
 */
public abstract class Pdu extends Packet
{
  /** length of the header: command_length, command_id, command_status, sequence_number */
  public static final int HEADER_LENGTH = 16;

  public Pdu()
  {
    super();
  }

  /**
   * The second argument is the sequence.
   */
  public Pdu(int id, int number)
  {
    super(id, number);
  }

  /**
   * Takes over the header and the buffer of a decoded header PDU, so the body can be unpacked next.
   */
  public Pdu(Pdu src)
  {
    super(src);
  }

  public abstract void packBody() throws PacketException;

  public abstract void unpackBody() throws PacketException;

  public final void encodeBody() throws PacketException
  {
    packBody();
  }

  public final void decodeBody() throws PacketException
  {
    unpackBody();
  }

  public final void dumpHeader(PrintWriter out)
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("SMPPHeader.dump : show parameters !").append(Constants.NEWLINE);

    buffer.append("\t").append("command_id = 0x").append(Hex.toHex(this.commandId)).append(Constants.NEWLINE);

    buffer.append("\t").append("command_status = 0x").append(Hex.toHex(this.status)).append(" (").append(ErrorText.describe(this.status)).append(")").append(Constants.NEWLINE);

    buffer.append("\t").append("sequence_number = 0x").append(Hex.toHex(this.sequence)).append(Constants.NEWLINE);

    out.print(buffer.toString());
  }
}
