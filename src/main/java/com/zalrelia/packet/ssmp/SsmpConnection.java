package com.zalrelia.packet.ssmp;

import com.zalrelia.net.FramedConnection;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;

/**
 * Connection of the SSMP sessions: frames the byte stream into packets. A frame is
 * Total_Length(4) Command_Id(4) Sequence(4) Status(4) then the body, big-endian; the command id
 * picks the packet class, whose decodeBody reads the body.
 */
public class SsmpConnection extends FramedConnection
{
	public SsmpConnection()
	{
		super("SSMP", "SSMPConnection", true);
	}

	protected Packet newFrame()
	{
		return new Frame();
	}

	/**
	 * Command_Id, Sequence, Status.
	 */
	protected void readHeader(Packet frame)
			throws PacketException
	{
		frame.commandId = frame.readInt();
		frame.sequence = frame.readInt();
		frame.status = frame.readInt();
	}

	protected void writeHeader(Packet packet)
	{
		packet.writeHeaderInt(packet.status);
		packet.writeHeaderInt(packet.sequence);
		packet.writeHeaderInt(packet.commandId);
	}

	protected Packet createPacket(Packet frame)
	{
		BasePacket packet = createPacket(frame.commandId);
		if (packet != null)
		{
			// takes over the header and the buffer, positioned at the body
			packet.copyFrom(frame);
		}
		return packet;
	}

	/**
	 * The packet class of a command id.
	 */
	private static BasePacket createPacket(int commandId)
	{
		switch (commandId)
		{
		case 1:
			return new BindRequest();
		case 0x80000001:
			return new BindResponse();
		case 2:
			return new UnbindRequest();
		case 0x80000002:
			return new TerminateNotice();
		case 3:
			return new SubmitPacket();
		case 0x80000003:
			return new SubmitResponse();
		case 4:
			return new DeliverPacket();
		case 0x80000004:
			return new DeliverResponse();
		case 5:
			return new RoutedPacket();
		case 0x80000005:
			return new StatusPacket();
		case 6:
			return new SubmitMultipartPacket();
		case 0x80000006:
			return new SubmitMultipartResponse();
		case 7:
			return new DeliverMultipartPacket();
		case 0x80000007:
			return new DeliverMultipartResponse();
		default:
			return null;
		}
	}

	/**
	 * A frame as read, before its command id gives it a class.
	 */
	private static final class Frame extends BasePacket
	{
	}
}
