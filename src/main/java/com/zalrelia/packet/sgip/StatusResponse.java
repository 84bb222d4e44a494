package com.zalrelia.packet.sgip;

import com.zalrelia.packet.PacketException;

/**
 * Body of every SGIP 1.2 response that answers with a result: Result(1) Reserve(8). The result
 * is the packet status (0 success, see StatusCodes).
 */
public abstract class StatusResponse extends Response
{
	public StatusResponse()
	{
		super();
	}

	/**
	 * The second argument is the counter part of the sequence number of the request answered.
	 */
	public StatusResponse(int commandId, int sequence)
	{
		super(commandId, sequence);
	}

	public StatusResponse(Response packet)
	{
		super(packet);
	}

	public void encodeBody()
			throws PacketException
	{
		writeByte(status);
		writeFixedBytes(8, null);
	}

	public void decodeBody()
			throws PacketException
	{
		status = readUnsignedByte();
		readBytes(8);
	}
}
