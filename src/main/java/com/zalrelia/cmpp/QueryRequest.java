package com.zalrelia.cmpp;

import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * CMPP_FWD (command id 9), a message forwarded between ISMGs. Its body starts Source_Id(6)
 * Destination_Id(6) NodesCount(1) Msg_Fwd_Type(1) Msg_Id(8) Pk_total(1) Pk_number(1), followed by
 * the forwarded message; the center reads only the head, which QueryResponse echoes.
 */
public final class QueryRequest extends CmppPacket
{
	/** Msg_Id */
	public long msgId;
	/** Pk_total */
	public byte data;
	/** Pk_number */
	public byte extra;

	public QueryRequest()
	{
		super(9, 0);
	}

	public QueryRequest(CmppPacket model)
	{
		super(model);
	}

	/**
	 * Skips Source_Id, Destination_Id, NodesCount and Msg_Fwd_Type, then reads the message id and
	 * the part numbers.
	 */
	public final void decodeBody()
			throws PacketException
	{
		readBytes(14);
		msgId = readLong();
		data = readByte();
		extra = readByte();
	}

	public final void writeExternal(ObjectOutput out)
			throws IOException
	{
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
		writer.print("CMPPForward.dump : show parameters !" + Constants.LINE_SEPARATOR
			+ "\tmsg_id = 0x" + Hex.toHex(msgId) + Constants.LINE_SEPARATOR
			+ "\tpk_total = " + data + Constants.LINE_SEPARATOR
			+ "\tpk_number = " + extra + Constants.LINE_SEPARATOR);
	}
}
