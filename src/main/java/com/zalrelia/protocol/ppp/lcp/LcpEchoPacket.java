/*
 * Models an echo packet whose body is an int magic number followed by optional free data. encode
 * writes the int and then data only when data is non-empty. decode reads the int and then takes
 * what readBytes returns as data.
 */
package com.zalrelia.protocol.ppp.lcp;

import com.zalrelia.Hex;
import com.zalrelia.Constants;
import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.packet.PacketException;

import java.io.PrintWriter;

public class LcpEchoPacket extends ControlPacket
{
	/**
	 * Public and set directly by callers, since there is no setter; encode writes the current
	 * value as it is.
	 */
	public int magicNumber;
	public byte[] data;

	public LcpEchoPacket(int code, int identifier)
	{
		// 0xC021 is the PPP protocol number for LCP; code is 9 (Echo-Request) or 10 (Echo-Reply).
		super(0xC021, code, identifier);
	}

	public LcpEchoPacket(ControlPacket packet)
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
		writeInt(magicNumber);

		// Skipping null or empty data leaves the body as the magic number alone.
		if (data != null && data.length > 0)
			writeBytes(data);
	}

	public final void decode() throws PacketException
	{
		magicNumber = readInt();
		data = readBytes();
	}

	public void dump(PrintWriter writer)
	{
		StringBuffer builder;

		builder = new StringBuffer();

		builder.append("LCPEchoPacket.dump : show parameters !");
		builder.append(Constants.LINE_SEPARATOR);
		builder.append("\tmagic_number = 0x").append(Hex.toHex(magicNumber));
		builder.append(Constants.LINE_SEPARATOR);
		builder.append("\tdata = 0x").append(Hex.toHex(data));
		builder.append(Constants.LINE_SEPARATOR);

		writer.print(builder.toString());
	}
}
