/*
 * Carries an identification body: an int magic number followed by an optional message. encode
 * writes the int and then the message only if it is non-empty. decode reads the int and takes what
 * readBytes returns as the message. dump shows both values in hex.
 */
package com.zalrelia.protocol.ppp.lcp;

import com.zalrelia.Hex;
import com.zalrelia.Constants;
import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public final class LcpIdentification extends ControlPacket
{
	private int magicNumber;
	private byte[] message;

	public LcpIdentification(ControlPacket packet)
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

		// A null or empty message adds nothing after the magic number.
		if (message != null && message.length > 0)
			writeBytes(message);
	}

	public final void decode() throws PacketException
	{
		magicNumber = readInt();
		message = readBytes();
	}

	public final void dump(PrintWriter writer)
	{
		StringBuffer builder;

		builder = new StringBuffer();

		builder.append("LCPIdentification.dump : show parameters !");
		builder.append(Constants.LINE_SEPARATOR);
		builder.append("\tmagic_number = 0x").append(Hex.toHex(magicNumber));
		builder.append(Constants.LINE_SEPARATOR);
		builder.append("\tmessage = 0x").append(Hex.toHex(message));
		builder.append(Constants.LINE_SEPARATOR);

		writer.print(builder.toString());
	}
}
