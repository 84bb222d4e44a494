/*
 * Holds a value and a name as raw byte arrays in a control packet body. encode stores value with
 * setPayload and then the name with writeBytes, and decode reads them back in that same order, so
 * the two methods must stay in step.
 */
package com.zalrelia.protocol.ppp.chap;

import com.zalrelia.Hex;
import com.zalrelia.Constants;
import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public class NamedValue extends ControlPacket
{
	private byte[] value;
	private byte[] name;

	public NamedValue(ControlPacket packet)
	{
		super(packet);
	}

	public void finalize()
	{
		super.finalize();

		value = null;
		name = null;
	}

	public final void encode() throws PacketException
	{
		setPayload(value);
		writeBytes(name);
	}

	public final void decode() throws PacketException
	{
		value = getPayload();
		name = readBytes();
	}

	public final void dumpNamed(String name, PrintWriter writer)
	{
		StringBuffer builder;

		builder = new StringBuffer();

		builder.append(name);
		builder.append(".dump : show parameters !");
		builder.append(Constants.LINE_SEPARATOR);
		// Both fields print as hex, so the name shows as bytes rather than as text.
		builder.append("\tvalue = 0x").append(Hex.toHex(value));
		builder.append(Constants.LINE_SEPARATOR);
		builder.append("\tname = 0x").append(Hex.toHex(this.name));
		builder.append(Constants.LINE_SEPARATOR);

		writer.print(builder.toString());
	}
}
