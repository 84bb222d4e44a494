package com.zalrelia.packet.sgip;

/**
 * SGIP 1.2 Deliver_Resp (0x80000004): Result(1) Reserve(8).
 */
public class DeliverResponse extends StatusResponse
{
	public DeliverResponse()
	{
		super(0x80000004, 0);
	}

	/**
	 * The argument is the counter part of the sequence number of the request answered.
	 */
	public DeliverResponse(int sequence)
	{
		super(0x80000004, sequence);
	}

	public DeliverResponse(Response packet)
	{
		super(packet);
	}
}
