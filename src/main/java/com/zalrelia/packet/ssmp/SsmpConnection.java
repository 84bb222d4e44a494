package com.zalrelia.packet.ssmp;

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
 * Connection of the SSMP sessions: frames the byte stream into packets. A frame is
 * Total_Length(4) Command_Id(4) Sequence(4) Status(4) then the body, big-endian; the command id
 * picks the packet class, whose decodeBody reads the body.
 */
public class SsmpConnection extends Connection
{
	public SsmpConnection()
	{
	}

	/**
	 * Reads one frame and returns its packet, or null for a command id SSMP does not define (its
	 * bytes are consumed, so the stream stays in step).
	 */
	public Packet read()
			throws ConnectionException, PacketException, IOException
	{
		Channel channel = getConnection();
		Frame frame = new Frame();
		try
		{
			if (channel instanceof StreamConnection)
			{
				frame.readFrom(((StreamConnection)channel).input());
			}
			else if (channel instanceof PacketTransport)
			{
				// a datagram holds the whole frame, Total_Length included
				if (!((PacketTransport)channel).read(frame))
				{
					return null;
				}
				frame.rewind();
				frame.readInt();
			}
			else
			{
				throw new ConnectionException("invalid channel of SSMP connection");
			}
		}
		catch (IOException ex)
		{
			terminate();
			throw ex;
		}
		frame.commandId = frame.readInt();
		frame.sequence = frame.readInt();
		frame.status = frame.readInt();

		BasePacket packet = createPacket(frame.commandId);
		if (packet == null)
		{
			Logger.log("SSMPConnection.read : unknown command id(0x" + Hex.toHex(frame.commandId) + ") !", 36028797287399424L);
			return null;
		}
		// takes over the header and the buffer, positioned at the body
		packet.copyFrom(frame);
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
		packet.clear();
		packet.encodeBody();
		packet.writeHeaderInt(packet.status);
		packet.writeHeaderInt(packet.sequence);
		packet.writeHeaderInt(packet.commandId);
		try
		{
			if (channel instanceof StreamConnection)
			{
				// writeTo puts Total_Length in front
				DataOutputStream output = ((StreamConnection)channel).output();
				packet.writeTo(output);
				output.flush();
			}
			else if (channel instanceof PacketTransport)
			{
				packet.writeHeaderInt(packet.getLength() + 4);
				((PacketTransport)channel).write(packet);
			}
			else
			{
				throw new ConnectionException("invalid channel of SSMP connection");
			}
		}
		catch (IOException ex)
		{
			terminate();
			throw ex;
		}
		onSent();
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
