/*
 * Carries a time-remaining body in a fixed order: magic number, seconds remaining, then an
 * optional message. decode must read the two ints in the order encode writes them, because they
 * carry no tags to tell them apart.
 */
package com.zalrelia.protocol.ppp.lcp;

import com.zalrelia.Hex;
import com.zalrelia.Constants;
import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public final class LcpTimeRemaining extends ControlPacket
{
	private int magicNumber;
	/**
	 * dump prints this in decimal, while the magic number is printed as hex.
	 */
	private int secondsRemaining;
	private byte[] message;

	public LcpTimeRemaining(ControlPacket packet)
	{
		super(packet);
	}

	public final void finalize()
	{
		super.finalize();

		message = null;
	}

	public final void encode() throws PacketException
	{
		writeInt(magicNumber);
		writeInt(secondsRemaining);

		// When the message is null or empty, the body ends after the second int.
		if (message != null && message.length > 0)
			writeBytes(message);
	}

	public final void decode() throws PacketException
	{
		magicNumber = readInt();
		secondsRemaining = readInt();

		message = readBytes();
	}

	public final void dump(PrintWriter writer)
	{
		StringBuffer builder;

		builder = new StringBuffer();

		builder.append("LCPTimeRemaining.dump : show parameters !");
		builder.append(Constants.LINE_SEPARATOR);
		builder.append("\tmagic_number = 0x").append(Hex.toHex(magicNumber));
		builder.append(Constants.LINE_SEPARATOR);
		builder.append("\tseconds_remaining = ").append(secondsRemaining);
		builder.append(Constants.LINE_SEPARATOR);
		builder.append("\tmessage = 0x").append(Hex.toHex(message));
		builder.append(Constants.LINE_SEPARATOR);

		writer.print(builder.toString());
	}
}
