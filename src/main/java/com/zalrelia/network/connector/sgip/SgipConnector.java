package com.zalrelia.network.connector.sgip;

import com.zalrelia.net.FramedConnection;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;
import com.zalrelia.packet.sgip.BindRequest;
import com.zalrelia.packet.sgip.BindResponse;
import com.zalrelia.packet.sgip.DeliverRequest;
import com.zalrelia.packet.sgip.DeliverResponse;
import com.zalrelia.packet.sgip.ReportRequest;
import com.zalrelia.packet.sgip.ReportResponse;
import com.zalrelia.packet.sgip.Response;
import com.zalrelia.packet.sgip.SubmitRequest;
import com.zalrelia.packet.sgip.SubmitResponse;
import com.zalrelia.packet.sgip.UnbindMessage;
import com.zalrelia.packet.sgip.UnbindRequest;

/**
 * Connection of the SGIP 1.2 sessions: frames the byte stream into packets. A frame is
 * Message_Length(4) Command_ID(4) Sequence_Number(12: node id, MMDDhhmmss, counter) then the body,
 * big-endian; the command id picks the packet class, whose decodeBody reads the body.
 */
public class SgipConnector extends FramedConnection
{
	public SgipConnector()
	{
		super("SGIP", "SGIPConnector", false);
	}

	protected Packet newFrame()
	{
		return new Frame();
	}

	/**
	 * Command_ID, Sequence_Number.
	 */
	protected void readHeader(Packet packet)
			throws PacketException
	{
		Response frame = (Response)packet;
		frame.commandId = frame.readInt();
		frame.nodeId = frame.readInt();
		frame.seqHigh = frame.readInt();
		frame.sequence = frame.readInt();
	}

	protected void writeHeader(Packet packet)
	{
		Response sgip = (Response)packet;
		sgip.writeHeaderInt(sgip.sequence);
		sgip.writeHeaderInt(sgip.seqHigh);
		sgip.writeHeaderInt(sgip.nodeId);
		sgip.writeHeaderInt(sgip.commandId);
	}

	/**
	 * The packet class of the frame's command id, built on the frame so it decodes the body.
	 */
	protected Packet createPacket(Packet packet)
	{
		Response frame = (Response)packet;
		switch (frame.commandId)
		{
		case 1:
			return new BindRequest(frame);
		case 0x80000001:
			return new BindResponse(frame);
		case 2:
			return new UnbindRequest(frame);
		case 0x80000002:
			return new UnbindMessage(frame);
		case 3:
			return new SubmitRequest(frame);
		case 0x80000003:
			return new SubmitResponse(frame);
		case 4:
			return new DeliverRequest(frame);
		case 0x80000004:
			return new DeliverResponse(frame);
		case 5:
			return new ReportRequest(frame);
		case 0x80000005:
			return new ReportResponse(frame);
		default:
			return null;
		}
	}

	/**
	 * A frame as read, before its command id gives it a class.
	 */
	private static final class Frame extends Response
	{
	}
}
