/*
 * A control packet whose body is a single message field. It is written with setPayload, read back
 * with getPayload and dumped as hex under a name the caller supplies. One constructor builds a new
 * message from an explicit code and identifier; the other wraps a packet already received.
 */
package com.zalrelia.protocol.ppp.pap;

import com.zalrelia.Hex;
import com.zalrelia.Constants;
import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public class PapMessage extends ControlPacket
{
	/**
	 * Set only by decode; encode writes whatever it currently holds.
	 */
	private byte[] message;

	public PapMessage(int code, int identifier)
	{
		super(0xC023, code, identifier);
	}

	public PapMessage(ControlPacket packet)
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
		setPayload(message);
	}

	public final void decode() throws PacketException
	{
		message = getPayload();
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
