package com.zalrelia.smgp;

import com.zalrelia.net.FramedConnection;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;

/**
 * Connection of the SMGP sessions: frames the byte stream into packets. A frame is
 * Packet_Length(4) Request_ID(4) Sequence_ID(4), the body, then (3.0) the optional parameters,
 * big-endian; the command id picks the packet class, whose decodeBody reads the body. Version
 * 0x13 speaks SMGP 2.0, 0x30 picks the 3.0 forms of SUBMIT and DELIVER.
 */
public class SmgpConnection extends FramedConnection
{
  // protocol version: 0x13 or 0x30
  private final int version;

  /**
   * An SMGP 2.0 connection.
   */
  public SmgpConnection() {
    this(0x13);
  }

  /**
   * @param version 0x13 for SMGP 2.0, 0x30 for SMGP 3.0
   */
  public SmgpConnection(int version) {
    super("SMGP", "SMGPConnection", true);
    this.version = version;
  }

  protected Packet newFrame() {
    return new Frame();
  }

  /**
   * Request_ID, Sequence_ID.
   */
  protected void readHeader(Packet frame)
         throws PacketException {
    frame.decodeBody();
  }

  protected void writeHeader(Packet packet) {
    packet.writeHeaderInt(packet.sequence);
    packet.writeHeaderInt(packet.commandId);
  }

  /**
   * The body, then the optional parameters.
   */
  protected void decode(Packet packet)
         throws PacketException {
    packet.decodeBody();
    ((SmgpPacket)packet).readOptionalParams();
  }

  /**
   * The body, then the optional parameters.
   */
  protected void encode(Packet packet)
         throws PacketException {
    packet.encodeBody();
    ((SmgpPacket)packet).addOptionalParams();
  }

  /**
   * The packet class of the frame's command id, built on the frame so it decodes the body.
   */
  protected Packet createPacket(Packet packet) {
    SmgpPacket frame = (SmgpPacket)packet;
    boolean smgp3 = (version == 0x30);
    switch (frame.commandId) {
      case 1:
        return new SMGPLogin(frame);
      case 0x80000001:
        return new LoginResponse(frame);
      case 2:
        return smgp3 ? new SMGP3Submit(frame) : new SMGPSubmit(frame);
      case 0x80000002:
        return new SubmitResponse(frame);
      case 3:
        return smgp3 ? new Deliver3(frame) : new Deliver(frame);
      case 0x80000003:
        return new DeliverResponse(frame);
      case 4:
        return new ActiveTest(frame);
      case 0x80000004:
        return new ActiveTestResponse(frame);
      case 6:
        return new SMGPExit(frame);
      case 0x80000006:
        return new ExitResponse(frame);
      case 7:
        return new SMGPQuery(frame);
      case 0x80000007:
        return new SMGPQueryResponse(frame);
      default:
        return null;
    }
  }

  /**
   * A frame as read, before its command id gives it a class.
   */
  private static final class Frame extends SmgpPacket
  {
  }
}
