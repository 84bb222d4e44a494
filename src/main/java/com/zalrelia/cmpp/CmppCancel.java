/*
 * Carries one CMPP_CANCEL_RESP body byte, Success_Id, through two paths: encodeBody and decodeBody
 * put it on the wire, while writeExternal and readExternal append it after the superclass's
 * serialized fields.
 */
package com.zalrelia.cmpp;

import com.zalrelia.Constants;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * CMPP_CANCEL_RESP (command id 0x80000007): Success_Id(1), 0 success, 1 failure.
 */
public final class CmppCancel extends CmppPacket
{
	public byte successId;

	public CmppCancel()
	{
		super(0x80000007, 0);
	}

	/**
	 * The argument is the sequence of the CANCEL being answered.
	 */
	public CmppCancel(int sequence)
	{
		super(0x80000007, sequence);
	}

	public CmppCancel(CmppPacket model)
	{
		super(model);
	}

	public final void encodeBody()
			throws PacketException
	{
		writeByte(successId);
	}

	public final void decodeBody()
			throws PacketException
	{
		successId = readByte();
	}

	public final void writeExternal(ObjectOutput out)
			throws IOException
	{
		super.writeExternal(out);
		out.writeByte(successId);
	}

	public final void readExternal(ObjectInput in)
			throws IOException
	{
		super.readExternal(in);
		// Reads the byte back in the position writeExternal wrote it, after the superclass's
		// fields, so the two methods must keep the same order.
		successId = in.readByte();
	}

	public final void dump(PrintWriter writer)
	{
		writer.print("CMPPCancelResponse.dump : show parameters !" + Constants.LINE_SEPARATOR
			+ "\tsuccess_id = " + successId + Constants.LINE_SEPARATOR);
	}
}
