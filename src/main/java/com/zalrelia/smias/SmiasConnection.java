package com.zalrelia.smias;

import com.zalrelia.net.FramedConnection;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;

/**
 * Connection of the SMIAS sessions: frames the byte stream into packets. A frame is
 * Total_Length(4) Command_Id(4) Command_Status(4) Sequence_Id(4) then the body, big-endian; the
 * command id picks the packet class (createPacket), whose decodeBody reads the body. MPCP frames
 * the same way and only brings its own packet classes.
 */
public class SmiasConnection extends FramedConnection
{
	public SmiasConnection()
	{
		super("SMIAS", "SMIASConnection", false);
	}

	protected Packet newFrame()
	{
		return new Packet();
	}

	/**
	 * Command_Id, Command_Status, Sequence_Id.
	 */
	protected void readHeader(Packet frame)
			throws PacketException
	{
		frame.commandId = frame.readInt();
		frame.status = frame.readInt();
		frame.sequence = frame.readInt();
	}

	protected void writeHeader(Packet packet)
	{
		packet.writeHeaderInt(packet.sequence);
		packet.writeHeaderInt(packet.status);
		packet.writeHeaderInt(packet.commandId);
	}

	protected Packet createPacket(Packet frame)
	{
		Packet packet = createPacket(frame.commandId);
		if (packet != null)
		{
			// takes over the header and the buffer, positioned at the body
			packet.copyFrom(frame);
		}
		return packet;
	}

	/**
	 * An empty packet of the class of the command id, or null when there is none.
	 */
	protected Packet createPacket(int commandId)
	{
		switch (commandId)
		{
		case 1:
			return new BindRequestPacket();
		case 0x80000001:
			return new SmiasConnectResponse();
		case 2:
			return new LogoutRequestPacket();
		case 0x80000002:
			return new TerminateRequestPacket();
		case 4:
			return new SubmitPacket();
		case 0x80000004:
			return new SmiasSubmitResponse();
		case 5:
			return new SmiasDeliver();
		case 0x80000005:
			return new SmiasDeliverResponse();
		case 6:
			return new SmiasQuery();
		case 0x80000006:
			return new SmiasQueryResponse();
		case 7:
			return new SmiasCancel();
		case 0x80000007:
			return new SMIASCancelResponse();
		case 8:
			return new ProfilePacket();
		case 0x80000008:
			return new SmiasActiveTestResponse();
		case 0x80000000:
			return new SmiasNackResponse();
		default:
			return null;
		}
	}
}
