/*
 * Answers a deliver with a body of the acknowledged message id as a long followed by one result
 * byte. Both are written and read in that order, on the wire and through externalization after the
 * base state. dump prints both via dumpNamed, which also shows the decoded id and a description of
 * the result.
 */
package com.zalrelia.cmpp;

import com.zalrelia.packet.IdGenerator;
import com.zalrelia.Constants;
import com.zalrelia.Hex;
import com.zalrelia.packet.PacketException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;

/**
 * Name: DeliverResponse
 */

public class DeliverResponse extends CmppPacket
{

	public long msgId;
	public int result;

	public DeliverResponse()
	{
		// CMPP_DELIVER_RESP command id
		super(-2147483643, 0);
	}

	public DeliverResponse(int sequence)
	{
		super(-2147483643, sequence);
	}

	public DeliverResponse(CmppPacket model)
	{
		super(model);
	}

	public void encodeBody()
			throws PacketException
	{
		writeLong(msgId);
		// Only the low 8 bits survive, and decodeBody reads them unsigned, so values 0 to 255
		// round-trip but 300 comes back as 44.
		writeByte((byte)result);
	}

	public void decodeBody()
			throws PacketException
	{
		msgId = readLong();
		result = readUnsignedByte();
	}

	public void writeExternal(ObjectOutput out)
			throws IOException
	{
		super.writeExternal(out);
		out.writeLong(msgId);
		out.writeByte(result);
	}

	public void readExternal(ObjectInput in)
			throws IOException
	{
		super.readExternal(in);
		msgId = in.readLong();
		result = in.readUnsignedByte();
	}

    public void dump(PrintWriter writer)
    {
        dumpNamed("CMPPDeliverResponse", writer);
    }
	/**
	 * Protected and takes the name, so a subclass can print the same two fields under its own
	 * label.
	 */
	protected final void dumpNamed(String s, PrintWriter printwriter)
	{
		StringBuffer printInfo = new StringBuffer();
		printInfo.append(s);
		printInfo.append(".dump : show parameters !").append(Constants.NEWLINE);
		printInfo.append("\tmsg_id = 0x").append(Hex.format(msgId)).append(" (").append(IdGenerator.decode(msgId)).append(")").append(Constants.NEWLINE);
		printInfo.append("\tresult = ");
		printInfo.append(result).append(" (").append(StatusCodes.describe(result)).append(")").append(Constants.NEWLINE);
		printwriter.print(printInfo.toString());
	}
}
