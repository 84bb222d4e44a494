package com.zalrelia.cmpp;

import com.zalrelia.net.FramedConnection;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;

/**
 * Connection of the CMPP sessions: frames the byte stream into packets. A frame is
 * Total_Length(4) Command_Id(4) Sequence_Id(4) then the body, big-endian; the command id picks the
 * packet class, whose decodeBody reads the body. Version 0x20 speaks CMPP 2.0, 0x30 picks the 3.0
 * forms of CONNECT_RESP, SUBMIT, DELIVER and their responses.
 */
public class CmppConnection extends FramedConnection
{
	// protocol version: 0x20 or 0x30
	private final int version;

	/**
	 * A CMPP 2.0 connection.
	 */
	public CmppConnection()
	{
		this(0x20);
	}

	/**
	 * @param version 0x20 for CMPP 2.0, 0x30 for CMPP 3.0
	 */
	public CmppConnection(int version)
	{
		super("CMPP", "CMPPConnection", true);
		this.version = version;
	}

	protected Packet newFrame()
	{
		return new Frame();
	}

	/**
	 * Command_Id, Sequence_Id.
	 */
	protected void readHeader(Packet frame)
			throws PacketException
	{
		frame.commandId = frame.readInt();
		frame.sequence = frame.readInt();
	}

	protected void writeHeader(Packet packet)
	{
		packet.writeHeaderInt(packet.sequence);
		packet.writeHeaderInt(packet.commandId);
	}

	/**
	 * The packet class of the frame's command id, built on the frame so it decodes the body.
	 */
	protected Packet createPacket(Packet packet)
	{
		CmppPacket frame = (CmppPacket)packet;
		boolean cmpp3 = (version == 0x30);
		switch (frame.commandId)
		{
		case 1:
			return new CMPPConnect(frame);
		case 0x80000001:
			return cmpp3 ? new CmppConnectResponse(frame) : new CmppStatusResponse(frame);
		case 2:
			return new Terminate(frame);
		case 0x80000002:
			return new TerminateResponse(frame);
		case 4:
			return cmpp3 ? new Cmpp3Submit(frame) : new CmppMessage(frame);
		case 0x80000004:
			return cmpp3 ? new Cmpp3SubmitResponse(frame) : new CMPPSubmitResponse(frame);
		case 5:
			return cmpp3 ? new Deliver3(frame) : new CmppDeliver(frame);
		case 0x80000005:
			return cmpp3 ? new DeliverReport(frame) : new DeliverResponse(frame);
		case 6:
			return new CmppQueryRequest(frame);
		case 7:
			return new CancelRequest(frame);
		case 0x80000007:
			return new CmppCancel(frame);
		case 8:
			return new CMPPActiveTest(frame);
		case 0x80000008:
			return new CMPPActiveTestResponse(frame);
		case 9:
			return new QueryRequest(frame);
		case 0x80000000:
			return new CMPPNackResponse(frame);
		default:
			return null;
		}
	}

	/**
	 * A frame as read, before its command id gives it a class.
	 */
	private static final class Frame extends CmppPacket
	{
	}
}
