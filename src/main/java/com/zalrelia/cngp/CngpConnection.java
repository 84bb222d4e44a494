package com.zalrelia.cngp;

import com.zalrelia.cngp.message.CngpActiveTest;
import com.zalrelia.cngp.message.CngpActiveTestResponse;
import com.zalrelia.cngp.message.CngpDeliver;
import com.zalrelia.cngp.message.CngpDeliverResponse;
import com.zalrelia.cngp.message.CngpExit;
import com.zalrelia.cngp.message.CngpExitResponse;
import com.zalrelia.cngp.message.CngpLogin;
import com.zalrelia.cngp.message.CngpLoginResponse;
import com.zalrelia.cngp.message.CngpPacket;
import com.zalrelia.cngp.message.CngpSubmit;
import com.zalrelia.cngp.message.CngpSubmitResponse;
import com.zalrelia.net.FramedConnection;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;

/**
 * Connection of the CNGP sessions: frames the byte stream into packets. A frame is
 * Total_Length(4) Command_Id(4) Command_Status(4) Sequence_Id(4) then the body, big-endian; the
 * command id picks the packet class, whose decodeBody reads the body.
 */
public class CngpConnection extends FramedConnection
{
	public CngpConnection()
	{
		super("CNGP", "CNGPConnection", true);
	}

	protected Packet newFrame()
	{
		return new Frame();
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

	/**
	 * The packet class of the frame's command id, built on the frame so it decodes the body.
	 */
	protected Packet createPacket(Packet packet)
	{
		CngpPacket frame = (CngpPacket)packet;
		switch (frame.commandId)
		{
		case 1:
			return new CngpLogin(frame);
		case 0x80000001:
			return new CngpLoginResponse(frame);
		case 2:
			return new CngpSubmit(frame);
		case 0x80000002:
			return new CngpSubmitResponse(frame);
		case 3:
			return new CngpDeliver(frame);
		case 0x80000003:
			return new CngpDeliverResponse(frame);
		case 4:
			return new CngpActiveTest(frame);
		case 0x80000004:
			return new CngpActiveTestResponse(frame);
		case 6:
			return new CngpExit(frame);
		case 0x80000006:
			return new CngpExitResponse(frame);
		default:
			return null;
		}
	}

	/**
	 * A frame as read, before its command id gives it a class.
	 */
	private static final class Frame extends CngpPacket
	{
	}
}
