/*
 * Holds a CMPP_FWD_RESP, whose 11-byte body (8 + 1 + 1 + 1) echoes the Msg_Id and part numbers of
 * the forwarded message and carries the result in the base class's status field.
 */
package com.zalrelia.cmpp;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * CMPP_FWD_RESP (command id 0x80000009): Msg_Id(8) Pk_total(1) Pk_number(1) Result(1); the result
 * is the packet status.
 */
public final class QueryResponse extends CmppPacket
{
	/** Msg_Id */
	public long msgId;
	/** Pk_total */
	public byte data;
	/** Pk_number */
	public byte extra;

	public QueryResponse()
	{
		super(0x80000009, 0);
	}

	/**
	 * The argument is the sequence of the FWD being answered.
	 */
	public QueryResponse(int sequence)
	{
		super(0x80000009, sequence);
	}

	public QueryResponse(CmppPacket model)
	{
		super(model);
	}

	public final void encodeBody()
			throws PacketException
	{
		writeLong(msgId);
		writeByte(data);
		writeByte(extra);
		// Result is taken from the base class's status field, so that field must be set before
		// encoding.
		writeByte(status);
	}

	public final void decodeBody()
			throws PacketException
	{
		msgId = readLong();
		data = readByte();
		extra = readByte();
		// Read unsigned, so the result ranges 0 to 255; dump looks it up with StatusCodes.
		status = readUnsignedByte();
	}

	public final void writeExternal(ObjectOutput out)
			throws IOException
	{
		// Only the echoed head follows the base state here, and readExternal reads the same three
		// fields back in this order.
		super.writeExternal(out);
		out.writeLong(msgId);
		out.writeByte(data);
		out.writeByte(extra);
	}

	public final void readExternal(ObjectInput in)
			throws IOException
	{
		super.readExternal(in);
		msgId = in.readLong();
		data = in.readByte();
		extra = in.readByte();
	}

	public final void dump(PrintWriter writer)
	{
		writer.print("CMPPForwardResponse.dump : show parameters !" + Constants.LINE_SEPARATOR
			+ "\tmsg_id = 0x" + Hex.toHex(msgId) + Constants.LINE_SEPARATOR
			+ "\tpk_total = " + data + Constants.LINE_SEPARATOR
			+ "\tpk_number = " + extra + Constants.LINE_SEPARATOR
			+ "\tresult = " + status + " (" + StatusCodes.describe(status) + ")" + Constants.LINE_SEPARATOR);
	}
}
