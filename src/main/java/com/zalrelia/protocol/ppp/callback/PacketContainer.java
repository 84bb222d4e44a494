/*
 * Carries a list of callback option packets inside one control packet body. encode turns each
 * non-null option into bytes and joins them in list order, then passes the result to writeBytes.
 * decode reads the body back one generic option header at a time and builds the typed option that
 * the header's code selects. Both directions share the packets Vector, which decode creates on
 * first use and only ever appends to. dumpNamed walks the same list.
 */
package com.zalrelia.protocol.ppp.callback;

import com.zalrelia.Hex;
import com.zalrelia.ppp.options.CallbackOptionPacket;
import com.zalrelia.ppp.options.PacketType4;
import com.zalrelia.ppp.options.PacketType3;
import com.zalrelia.ppp.options.PacketType1;
import com.zalrelia.ppp.options.CallbackUserSpecifiableNumber;
import com.zalrelia.ppp2.ControlPacket;
import com.zalrelia.packet.PacketException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

public class PacketContainer extends ControlPacket
{
	/**
	 * Options in wire order. This is null until decode adds the first one, and null entries are
	 * skipped by encode and dumpNamed.
	 */
	private Vector packets;

	public PacketContainer(int code, int identifier)
	{
		super(0xC029, code, identifier);
	}

	public PacketContainer(ControlPacket packet)
	{
		super(packet);
	}

	public void finalize()
	{
		super.finalize();

		if (packets != null)
		{
			packets.removeAllElements();
			packets = null;
		}
	}

	public final void encode() throws PacketException
	{
		ByteArrayOutputStream byteStream;
		DataOutputStream dataStream;
		CallbackOptionPacket packet;
		int i;

		try
		{
			byteStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(byteStream);

			// The null check in the loop condition lets a container with no options encode to an
			// empty body.
			for (i = 0; packets != null && i < packets.size(); ++i)
			{
				if ((packet = (CallbackOptionPacket)packets.elementAt(i)) != null)
				{
					// Each option builds its own bytes before they are appended, so the body is
					// the options placed end to end in list order.
					packet.encode();
					packet.writeTo(dataStream);
				}
			}

			// Closing the DataOutputStream flushes it before toByteArray reads the buffer.
			dataStream.close();
			byteStream.close();

			writeBytes(byteStream.toByteArray());
		}
		catch (IOException e)
		{
			throw new PacketException(e.getMessage());
		}
	}

	public final void decode() throws PacketException
	{
		byte[] data;
		ByteArrayInputStream byteStream;
		DataInputStream dataStream;
		CallbackOptionPacket header;
		CallbackOptionPacket packet;

		// A null or empty body leaves packets as it was, so an empty body adds no options.
		if ((data = readBytes()) != null && data.length > 0)
		{
			try
			{
				byteStream = new ByteArrayInputStream(data);
				dataStream = new DataInputStream(byteStream);

				// available() on a ByteArrayInputStream counts the unread bytes, so the loop ends
				// at the end of the body. Any IOException from a short option is rethrown as a
				// PacketException that keeps only the message.
				while (dataStream.available() > 0)
				{
					header = new CallbackOptionPacket();
					// The generic header is read first, and its code picks the subclass built from
					// it.
					header.readFrom(dataStream);

					// Only codes 1 to 4 are accepted. Any other code stops decoding with a
					// PacketException, and the options decoded before it stay in packets.
					switch (header.code)
					{
						case 0x01:
							packet = new PacketType1(header);
							break;

						case 0x02:
							packet = new CallbackUserSpecifiableNumber(header);
							break;

						case 0x03:
							packet = new PacketType3(header);
							break;

						case 0x04:
							packet = new PacketType4(header);
							break;

						default:
							throw new PacketException("protocol(0x" + Hex.toHex(protocol) + ") not supported");
					}

					// The typed option parses its own fields from the header it was built from,
					// and only then is it stored.
					packet.decode();

					if (packets == null)
						packets = new Vector();

					packets.addElement(packet);
				}

				dataStream.close();
				byteStream.close();
			}
			catch (IOException e)
			{
				throw new PacketException(e.getMessage());
			}
		}
	}

	public final void dumpNamed(String name, PrintWriter writer)
	{
		int i;
		CallbackOptionPacket packet;

		writer.print(name);
		writer.println(".dump : show parameters !");

		for (i = 0; packets != null && i < packets.size(); ++i)
		{
			if ((packet = (CallbackOptionPacket)packets.elementAt(i)) != null)
				packet.dump(writer);
		}
	}
}
