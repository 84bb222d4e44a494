package com.zalrelia.smgp;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.io.Channel;
import com.zalrelia.io.stream.StreamConnection;
import com.zalrelia.io.transport.PacketTransport;
import com.zalrelia.net.Connection;
import com.zalrelia.net.ConnectionException;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Connection of the SMGP sessions: frames the byte stream into packets. A frame is
 * Packet_Length(4) Request_ID(4) Sequence_ID(4), the body, then (3.0) the optional parameters,
 * big-endian; the command id picks the packet class, whose decodeBody reads the body. Version
 * 0x13 speaks SMGP 2.0, 0x30 picks the 3.0 forms of SUBMIT and DELIVER.
 */
public class SmgpConnection extends Connection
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
    this.version = version;
  }

  /**
   * Reads one frame and returns its packet, or null for a command id SMGP does not define here
   * (its bytes are consumed, so the stream stays in step).
   */
  public Packet read()
         throws ConnectionException, PacketException, IOException {
    Channel channel = getConnection();
    Frame frame = new Frame();
    try {
      if ( channel instanceof StreamConnection ) {
        frame.readFrom(((StreamConnection)channel).input());
      }
      else if ( channel instanceof PacketTransport ) {
        // a datagram holds the whole frame, Packet_Length included
        if ( ! ((PacketTransport)channel).read(frame) ) {
          return null;
        }
        frame.rewind();
        frame.readInt();
      }
      else {
        throw new ConnectionException("invalid channel of SMGP connection");
      }
    }
    catch (IOException ex) {
      terminate();
      throw ex;
    }
    // the header: Request_ID, Sequence_ID
    frame.decodeBody();

    SmgpPacket packet = createPacket(frame);
    if ( packet == null ) {
      Logger.log("SMGPConnection.read : unknown command id(0x" + Hex.toHex(frame.commandId) + ") !", 36028797287399424L);
      return null;
    }
    packet.decodeBody();
    packet.readOptionalParams();
    onReceived();
    return packet;
  }

  /**
   * Encodes the packet's body and optional parameters, puts the header in front and writes the
   * frame.
   */
  public synchronized void write(Packet packet)
         throws ConnectionException, PacketException, IOException {
    Channel channel = getConnection();
    SmgpPacket smgp = (SmgpPacket)packet;
    smgp.clear();
    smgp.encodeBody();
    smgp.addOptionalParams();
    smgp.writeHeaderInt(smgp.sequence);
    smgp.writeHeaderInt(smgp.commandId);
    try {
      if ( channel instanceof StreamConnection ) {
        // writeTo puts Packet_Length in front
        DataOutputStream output = ((StreamConnection)channel).output();
        smgp.writeTo(output);
        output.flush();
      }
      else if ( channel instanceof PacketTransport ) {
        smgp.writeHeaderInt(smgp.getLength() + 4);
        ((PacketTransport)channel).write(smgp);
      }
      else {
        throw new ConnectionException("invalid channel of SMGP connection");
      }
    }
    catch (IOException ex) {
      terminate();
      throw ex;
    }
    onSent();
  }

  /**
   * The packet class of the frame's command id, built on the frame so it decodes the body.
   */
  private SmgpPacket createPacket(Frame frame) {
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
