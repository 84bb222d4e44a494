package com.zalrelia.packet.sgip;

/**
 * SGIP 1.2 Bind_Resp (0x80000001): Result(1) Reserve(8).
 */
public class BindResponse extends StatusResponse
{
	public BindResponse()
	{
		super(0x80000001, 0);
	}

	/**
	 * The argument is the counter part of the sequence number of the request answered.
	 */
	public BindResponse(int sequence)
	{
		super(0x80000001, sequence);
	}

	public BindResponse(Response packet)
	{
		super(packet);
	}
}
