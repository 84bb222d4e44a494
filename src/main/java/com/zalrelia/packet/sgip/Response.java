package com.zalrelia.packet.sgip;

import com.zalrelia.packet.Packet;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base of the SGIP 1.2 packets. On the wire every packet starts with the 20-byte header
 * Message_Length(4) Command_ID(4) Sequence_Number(12), big-endian. The sequence number is three
 * ints: the node id of the node that made the request, its time as MMDDhhmmss (seqHigh) and a
 * running counter (sequence). commandId and the sequence triple are the header; SgipConnector
 * writes and reads the length. A response carries the triple of its request and has the top bit
 * 0x80000000 set on the request's command id.
 */
public abstract class Response extends Packet
{
	/** first part of the sequence number: node id */
	public int nodeId;

	/** second part of the sequence number: MMDDhhmmss */
	public int seqHigh;

	public Response()
	{
		super();
	}

	/**
	 * The second argument is the counter part of the sequence number.
	 */
	public Response(int commandId, int sequence)
	{
		super(commandId, sequence);
	}

	/**
	 * Takes over the header and the buffer of a decoded header packet, so the body can be decoded
	 * next.
	 */
	public Response(Response packet)
	{
		super(packet);
		this.nodeId = packet.nodeId;
		this.seqHigh = packet.seqHigh;
	}

	public void writeExternal(ObjectOutput out)
			throws IOException
	{
		super.writeExternal(out);
		out.writeInt(nodeId);
		out.writeInt(seqHigh);
	}

	public void readExternal(ObjectInput in)
			throws IOException
	{
		super.readExternal(in);
		nodeId = in.readInt();
		seqHigh = in.readInt();
	}
}
