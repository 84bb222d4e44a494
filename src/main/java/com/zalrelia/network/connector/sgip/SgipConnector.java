package com.zalrelia.network.connector.sgip;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.io.Channel;
import com.zalrelia.io.stream.StreamConnection;
import com.zalrelia.net.Connection;
import com.zalrelia.net.ConnectionException;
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

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Connection of the SGIP 1.2 sessions: frames the byte stream into packets. A frame is
 * Message_Length(4) Command_ID(4) Sequence_Number(12: node id, MMDDhhmmss, counter) then the body,
 * big-endian; the command id picks the packet class, whose decodeBody reads the body.
 */
public class SgipConnector extends Connection
{
	public SgipConnector()
	{
	}

	/**
	 * Reads one frame and returns its packet, or null for a command id SGIP does not define here
	 * (its bytes are consumed, so the stream stays in step).
	 */
	public Packet read()
			throws ConnectionException, PacketException, IOException
	{
		Channel channel = getConnection();
		if (!(channel instanceof StreamConnection))
		{
			throw new ConnectionException("invalid channel of SGIP connection");
		}
		Frame frame = new Frame();
		try
		{
			frame.readFrom(((StreamConnection)channel).input());
		}
		catch (IOException ex)
		{
			terminate();
			throw ex;
		}
		frame.commandId = frame.readInt();
		frame.nodeId = frame.readInt();
		frame.seqHigh = frame.readInt();
		frame.sequence = frame.readInt();

		Response packet = createPacket(frame);
		if (packet == null)
		{
			Logger.log("SGIPConnector.read : unknown command id(0x" + Hex.toHex(frame.commandId) + ") !", 36028797287399424L);
			return null;
		}
		packet.decodeBody();
		onReceived();
		return packet;
	}

	/**
	 * Encodes the packet's body, puts the header in front and writes the frame.
	 */
	public synchronized void write(Packet packet)
			throws ConnectionException, PacketException, IOException
	{
		Channel channel = getConnection();
		if (!(channel instanceof StreamConnection))
		{
			throw new ConnectionException("invalid channel of SGIP connection");
		}
		Response sgip = (Response)packet;
		sgip.clear();
		sgip.encodeBody();
		sgip.writeHeaderInt(sgip.sequence);
		sgip.writeHeaderInt(sgip.seqHigh);
		sgip.writeHeaderInt(sgip.nodeId);
		sgip.writeHeaderInt(sgip.commandId);
		try
		{
			// writeTo puts Message_Length in front
			DataOutputStream output = ((StreamConnection)channel).output();
			sgip.writeTo(output);
			output.flush();
		}
		catch (IOException ex)
		{
			terminate();
			throw ex;
		}
		onSent();
	}

	/**
	 * The packet class of the frame's command id, built on the frame so it decodes the body.
	 */
	private Response createPacket(Frame frame)
	{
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
