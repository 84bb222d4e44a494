package com.zalrelia.cmpp;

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
 * Connection of the CMPP sessions: frames the byte stream into packets. A frame is
 * Total_Length(4) Command_Id(4) Sequence_Id(4) then the body, big-endian; the command id picks the
 * packet class, whose decodeBody reads the body. Version 0x20 speaks CMPP 2.0, 0x30 picks the 3.0
 * forms of CONNECT_RESP, SUBMIT, DELIVER and their responses.
 */
public class CmppConnection extends Connection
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
		this.version = version;
	}

	/**
	 * Reads one frame and returns its packet, or null for a command id CMPP does not define here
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
				throw new ConnectionException("invalid channel of CMPP connection");
			}
		}
		catch (IOException ex)
		{
			terminate();
			throw ex;
		}
		frame.commandId = frame.readInt();
		frame.sequence = frame.readInt();

		CmppPacket packet = createPacket(frame);
		if (packet == null)
		{
			Logger.log("CMPPConnection.read : unknown command id(0x" + Hex.toHex(frame.commandId) + ") !", 36028797287399424L);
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
		CmppPacket cmpp = (CmppPacket)packet;
		cmpp.clear();
		cmpp.encodeBody();
		cmpp.writeHeaderInt(cmpp.sequence);
		cmpp.writeHeaderInt(cmpp.commandId);
		try
		{
			if (channel instanceof StreamConnection)
			{
				// writeTo puts Total_Length in front
				DataOutputStream output = ((StreamConnection)channel).output();
				cmpp.writeTo(output);
				output.flush();
			}
			else if (channel instanceof PacketTransport)
			{
				cmpp.writeHeaderInt(cmpp.getLength() + 4);
				((PacketTransport)channel).write(cmpp);
			}
			else
			{
				throw new ConnectionException("invalid channel of CMPP connection");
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
	private CmppPacket createPacket(Frame frame)
	{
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
