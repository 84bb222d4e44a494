package com.zalrelia.cmpp;

import com.zalrelia.packet.PacketException;

/**
 * CMPP 3.0 CMPP_SUBMIT_RESP (command id 0x80000004): Msg_Id(8) Result(4); 2.0 has a one-byte
 * Result.
 */
public final class Cmpp3SubmitResponse extends CMPPSubmitResponse
{
	public Cmpp3SubmitResponse()
	{
		super();
	}

	/**
	 * The argument is the sequence of the SUBMIT being answered.
	 */
	public Cmpp3SubmitResponse(int sequence)
	{
		super(sequence);
	}

	public Cmpp3SubmitResponse(CmppPacket model)
	{
		super(model);
	}

	public final void encodeBody()
			throws PacketException
	{
		writeLong(msgId);
		writeInt(result);
	}

	public final void decodeBody()
			throws PacketException
	{
		msgId = readLong();
		result = readInt();
	}
}
