/*
 * Carries a cancel request whose body is one long message id. encodeBody writes the id and
 * decodeBody reads it back. writeExternal and readExternal do the same for Java externalization
 * after the base class state, and dump prints the id in hex.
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
 * Name: CancelRequest
 */

public final class CancelRequest extends CmppPacket
{

	/**
	 * Id of the message to cancel; it is the only body field.
	 */
	private long msgId;

	public CancelRequest()
	{
		// CMPP_CANCEL command id
		super(7, 0);
	}

	public CancelRequest(CmppPacket model)
	{
		super(model);
	}

	public final void encodeBody()
			throws PacketException
	{
		writeLong(msgId);
	}

	public final void decodeBody()
			throws PacketException
	{
		msgId = readLong();
	}

	/**
	 * Base class state must go first, because readExternal reads it back in the same order.
	 */
	public final void writeExternal(ObjectOutput out)
			throws IOException
	{
		super.writeExternal(out);
		out.writeLong(msgId);
	}

	public final void readExternal(ObjectInput in)
			throws IOException
	{
		super.readExternal(in);
		msgId = in.readLong();
	}

	public final void dump(PrintWriter writer)
	{
		StringBuffer printInfo = new StringBuffer();
		printInfo.append("CMPPCancel.dump : show parameters !").append(Constants.NEWLINE);
		printInfo.append("\tmsg_id = 0x").append(Hex.format(msgId)).append(Constants.NEWLINE);
		writer.print(printInfo.toString());
	}
}
