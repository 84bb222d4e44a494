/*
 * Passes a control packet body through without parsing it. decode stores what readBytes returns in
 * the inherited data field, and encode writes it back only when it holds at least one byte. The
 * constructor takes the protocol, code and identifier directly, so this class serves any protocol.
 */
package com.zalrelia.protocol.ppp.raw;

import com.zalrelia.Hex;
import com.zalrelia.Constants;
import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public class RawPacket extends ControlPacket
{
	public RawPacket(int protocol, int code, int identifier)
	{
		super(protocol, code, identifier);
	}

	public RawPacket(ControlPacket packet)
	{
		super(packet);
	}

	public void finalize()
	{
		super.finalize();

		data = null;
	}

	public final void encode() throws PacketException
	{
		// A null or empty data array leaves the body with nothing written.
		if (data != null && data.length > 0)
			writeBytes(data);
	}

	public final void decode() throws PacketException
	{
		data = readBytes();
	}

	public final void dumpNamed(String name, PrintWriter writer)
	{
		StringBuffer builder;

		builder = new StringBuffer();

		builder.append(name);
		builder.append(".dump : show parameters !");
		builder.append(Constants.LINE_SEPARATOR);
		builder.append("\tdata = 0x").append(Hex.toHex(data));
		builder.append(Constants.LINE_SEPARATOR);

		writer.print(builder.toString());
	}
}
