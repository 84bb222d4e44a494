/*
 * Wraps a control packet whose body is one opaque message. decode stores what readBytes returns in
 * message, encode writes it back, and dumpNamed prints it in hex under a name the caller chooses.
 */
package com.zalrelia.protocol.ppp.chap;

import com.zalrelia.Hex;
import com.zalrelia.Constants;
import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public class Payload extends ControlPacket
{
	/**
	 * Set only by decode; there is no setter, so encode writes whatever decode last stored.
	 */
	private byte[] message;

	public Payload(ControlPacket packet)
	{
		super(packet);
	}

	public void finalize()
	{
		super.finalize();

		message = null;
	}

	public final void encode() throws PacketException
	{
		writeBytes(message);
	}

	public final void decode() throws PacketException
	{
		message = readBytes();
	}

	public final void dumpNamed(String name, PrintWriter writer)
	{
		StringBuffer builder;

		builder = new StringBuffer();

		builder.append(name);
		builder.append(".dump : show parameters !");
		builder.append(Constants.LINE_SEPARATOR);
		builder.append("\tmessage = 0x").append(Hex.toHex(message));
		builder.append(Constants.LINE_SEPARATOR);

		writer.print(builder.toString());
	}
}
