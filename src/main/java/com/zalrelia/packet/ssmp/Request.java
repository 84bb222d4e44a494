package com.zalrelia.packet.ssmp;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base of the SSMP data packets: submit (3), deliver (4) and their multipart forms (6, 7). The
 * fields carry the names of the columns of the JSSMP/JSMIL tables, which hold one packet a row:
 * tid is the id the sender gave the message, cid the id of the message it refers to (for a report
 * the reported message), lid the link id, registers the flags (low four bits: report on a deliver,
 * report request on a submit), serviceId, otherPeer (charged or linked terminal), actType and
 * actCode (fee type and value), sourcePeer and destinationPeers, coding and content, state (the
 * report state, column "status") and options (the "key=value;" parameters). The sequence is the
 * table's sid.
 */
public abstract class Request extends BasePacket
{
	public String tid;

	public String cid;

	public String lid;

	public int registers;

	public String serviceId;

	public String otherPeer;

	public int actType;

	public int actCode;

	public String sourcePeer;

	public String[] destinationPeers;

	public int coding;

	public byte[] content;

	public String state;

	public String options;

	public Request(int commandId, int sequence)
	{
		super(commandId, sequence);
	}

	public void encodeBody()
			throws PacketException
	{
		writeText(tid);
		writeText(cid);
		writeText(lid);
		writeInt(registers);
		writeText(serviceId);
		writeText(otherPeer);
		writeInt(actType);
		writeInt(actCode);
		writeText(sourcePeer);
		int count = (destinationPeers != null) ? destinationPeers.length : 0;
		if (count > 255)
		{
			throw new PacketException(count, 255);
		}
		writeByte(count);
		for (int i = 0; i < count; i++)
		{
			writeText(destinationPeers[i]);
		}
		writeText(state);
		writeText(options);
		writeByte(coding);
		writeInt((content != null) ? content.length : 0);
		writeBytes(content);
	}

	public void decodeBody()
			throws PacketException
	{
		tid = readText();
		cid = readText();
		lid = readText();
		registers = readInt();
		serviceId = readText();
		otherPeer = readText();
		actType = readInt();
		actCode = readInt();
		sourcePeer = readText();
		int count = readUnsignedByte();
		destinationPeers = (count > 0) ? new String[count] : null;
		for (int i = 0; i < count; i++)
		{
			destinationPeers[i] = readText();
		}
		state = readText();
		options = readText();
		coding = readUnsignedByte();
		int length = readInt();
		content = (length > 0) ? readBytes(length) : null;
	}

	public void writeExternal(ObjectOutput out)
			throws IOException
	{
		super.writeExternal(out);
		ObjectSerializer.write(out, tid);
		ObjectSerializer.write(out, cid);
		ObjectSerializer.write(out, lid);
		out.writeInt(registers);
		ObjectSerializer.write(out, serviceId);
		ObjectSerializer.write(out, otherPeer);
		out.writeInt(actType);
		out.writeInt(actCode);
		ObjectSerializer.write(out, sourcePeer);
		ObjectSerializer.write(out, destinationPeers);
		out.writeInt(coding);
		ObjectSerializer.write(out, content);
		ObjectSerializer.write(out, state);
		ObjectSerializer.write(out, options);
	}

	public void readExternal(ObjectInput in)
			throws IOException
	{
		super.readExternal(in);
		tid = (String)Deserializer.read(in);
		cid = (String)Deserializer.read(in);
		lid = (String)Deserializer.read(in);
		registers = in.readInt();
		serviceId = (String)Deserializer.read(in);
		otherPeer = (String)Deserializer.read(in);
		actType = in.readInt();
		actCode = in.readInt();
		sourcePeer = (String)Deserializer.read(in);
		destinationPeers = (String[])Deserializer.read(in);
		coding = in.readInt();
		content = (byte[])Deserializer.read(in);
		state = (String)Deserializer.read(in);
		options = (String)Deserializer.read(in);
	}
}
