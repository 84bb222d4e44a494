package com.zalrelia.smias;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.io.Channel;
import com.zalrelia.io.stream.StreamConnection;
import com.zalrelia.net.Connection;
import com.zalrelia.net.ConnectionException;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Connection of the SMIAS sessions: frames the byte stream into packets. A frame is
 * Total_Length(4) Command_Id(4) Command_Status(4) Sequence_Id(4) then the body, big-endian; the
 * command id picks the packet class (createPacket), whose decodeBody reads the body. MPCP frames
 * the same way and only brings its own packet classes.
 */
public class SmiasConnection extends Connection
{
	/**
	 * Reads one frame and returns its packet, or null for a command id the protocol does not
	 * define (its bytes are consumed, so the stream stays in step).
	 */
	public Packet read()
			throws ConnectionException, PacketException, IOException
	{
		Channel channel = getConnection();
		if (!(channel instanceof StreamConnection))
		{
			throw new ConnectionException("invalid channel of SMIAS connection");
		}
		Packet frame = new Packet();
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
		frame.status = frame.readInt();
		frame.sequence = frame.readInt();

		Packet packet = createPacket(frame.commandId);
		if (packet == null)
		{
			Logger.log("SMIASConnection.read : unknown command id(0x" + Hex.toHex(frame.commandId) + ") !", 36028797287399424L);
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
		if (!(channel instanceof StreamConnection))
		{
			throw new ConnectionException("invalid channel of SMIAS connection");
		}
		packet.clear();
		packet.encodeBody();
		packet.writeHeaderInt(packet.sequence);
		packet.writeHeaderInt(packet.status);
		packet.writeHeaderInt(packet.commandId);
		try
		{
			// writeTo puts Total_Length in front
			DataOutputStream output = ((StreamConnection)channel).output();
			packet.writeTo(output);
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
