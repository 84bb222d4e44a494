package com.zalrelia.net;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.io.Channel;
import com.zalrelia.io.stream.StreamConnection;
import com.zalrelia.io.transport.PacketTransport;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Connection of the length-prefixed protocols (CMPP, CNGP, SGIP, SMPP, SSMP, SMIAS, MPCP, SMGP):
 * frames the byte stream into packets. A frame is the length(4), the header, then the body,
 * big-endian; the subclass reads and writes its header (readHeader, writeHeader) and its command id
 * picks the packet class (createPacket), whose decodeBody reads the body.
 */
public abstract class FramedConnection extends Connection
{
	// the protocol in the messages, e.g. "CMPP"
	private final String protocol;

	// the class in the log lines, e.g. "CMPPConnection"
	private final String name;

	// whether the frames may also come as datagrams (a PacketTransport channel)
	private final boolean datagrams;

	protected FramedConnection(String protocol, String name, boolean datagrams)
	{
		this.protocol = protocol;
		this.name = name;
		this.datagrams = datagrams;
	}

	/**
	 * Reads one frame and returns its packet, or null for a command id the protocol does not
	 * define here (its bytes are consumed, so the stream stays in step).
	 */
	public Packet read()
			throws ConnectionException, PacketException, IOException
	{
		Channel channel = getConnection();
		if (!datagrams && !(channel instanceof StreamConnection))
		{
			throw new ConnectionException("invalid channel of " + protocol + " connection");
		}
		Packet frame = newFrame();
		try
		{
			if (channel instanceof StreamConnection)
			{
				frame.readFrom(((StreamConnection)channel).input());
			}
			else if (channel instanceof PacketTransport)
			{
				// a datagram holds the whole frame, the length included
				if (!((PacketTransport)channel).read(frame))
				{
					return null;
				}
				frame.rewind();
				frame.readInt();
			}
			else
			{
				throw new ConnectionException("invalid channel of " + protocol + " connection");
			}
		}
		catch (IOException ex)
		{
			terminate();
			throw ex;
		}
		readHeader(frame);

		Packet packet = createPacket(frame);
		if (packet == null)
		{
			Logger.log(name + ".read : unknown command id(0x" + Hex.toHex(frame.commandId) + ") !", 36028797287399424L);
			return null;
		}
		decode(packet);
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
		if (!datagrams && !(channel instanceof StreamConnection))
		{
			throw new ConnectionException("invalid channel of " + protocol + " connection");
		}
		packet.clear();
		encode(packet);
		writeHeader(packet);
		try
		{
			if (channel instanceof StreamConnection)
			{
				// writeTo puts the length in front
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
				throw new ConnectionException("invalid channel of " + protocol + " connection");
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
	 * An empty frame to read into.
	 */
	protected abstract Packet newFrame();

	/**
	 * Reads the header after the length from the frame.
	 */
	protected abstract void readHeader(Packet frame) throws PacketException;

	/**
	 * Puts the header, but the length, in front of the encoded body.
	 */
	protected abstract void writeHeader(Packet packet);

	/**
	 * The packet of the frame's command id, positioned at the body, or null when there is none.
	 */
	protected abstract Packet createPacket(Packet frame);

	/**
	 * Reads the body of a packet just read.
	 */
	protected void decode(Packet packet) throws PacketException
	{
		packet.decodeBody();
	}

	/**
	 * Writes the body of a packet to send.
	 */
	protected void encode(Packet packet) throws PacketException
	{
		packet.encodeBody();
	}
}
