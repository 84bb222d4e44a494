package com.zalrelia.cngp;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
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
 * Connection of the CNGP sessions: frames the byte stream into packets. A frame is
 * Total_Length(4) Command_Id(4) Command_Status(4) Sequence_Id(4) then the body, big-endian; the
 * command id picks the packet class, whose decodeBody reads the body.
 */
public class CngpConnection extends Connection
{
	/**
	 * Reads one frame and returns its packet, or null for a command id CNGP does not define here
	 * (its bytes are consumed, so the stream stays in step).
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
				throw new ConnectionException("invalid channel of CNGP connection");
			}
		}
		catch (IOException ex)
		{
			terminate();
			throw ex;
		}
		frame.commandId = frame.readInt();
		frame.status = frame.readInt();
		frame.sequence = frame.readInt();

		CngpPacket packet = createPacket(frame);
		if (packet == null)
		{
			Logger.log("CNGPConnection.read : unknown command id(0x" + Hex.toHex(frame.commandId) + ") !", 36028797287399424L);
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
		CngpPacket cngp = (CngpPacket)packet;
		cngp.clear();
		cngp.encodeBody();
		cngp.writeHeaderInt(cngp.sequence);
		cngp.writeHeaderInt(cngp.status);
		cngp.writeHeaderInt(cngp.commandId);
		try
		{
			if (channel instanceof StreamConnection)
			{
				// writeTo puts Total_Length in front
				DataOutputStream output = ((StreamConnection)channel).output();
				cngp.writeTo(output);
				output.flush();
			}
			else if (channel instanceof PacketTransport)
			{
				cngp.writeHeaderInt(cngp.getLength() + 4);
				((PacketTransport)channel).write(cngp);
			}
			else
			{
				throw new ConnectionException("invalid channel of CNGP connection");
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
	 * The packet class of the frame's command id, built on the frame so it decodes the body.
	 */
	private CngpPacket createPacket(Frame frame)
	{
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
