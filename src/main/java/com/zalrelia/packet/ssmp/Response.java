package com.zalrelia.packet.ssmp;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base of the responses to the SSMP data packets: the status (0 = accepted) travels in the header,
 * the body holds tid, the id the message is known by from now on (the new id the answering side
 * gave a submit, the echoed id of a deliver). The sequence is the request's (the sid of its row).
 */
public abstract class Response extends BasePacket
{
	public String tid;

	public Response(int commandId, int sequence)
	{
		super(commandId, sequence);
	}

	public void encodeBody()
			throws PacketException
	{
		writeText(tid);
	}

	public void decodeBody()
			throws PacketException
	{
		tid = readText();
	}

	public void writeExternal(ObjectOutput out)
			throws IOException
	{
		super.writeExternal(out);
		ObjectSerializer.write(out, tid);
	}

	public void readExternal(ObjectInput in)
			throws IOException
	{
		super.readExternal(in);
		tid = (String)Deserializer.read(in);
	}
}
