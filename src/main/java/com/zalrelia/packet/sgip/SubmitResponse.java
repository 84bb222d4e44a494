package com.zalrelia.packet.sgip;

/**
 * SGIP 1.2 Submit_Resp (0x80000003): Result(1) Reserve(8).
 */
public class SubmitResponse extends StatusResponse
{
	public SubmitResponse()
	{
		super(0x80000003, 0);
	}

	/**
	 * The argument is the counter part of the sequence number of the request answered.
	 */
	public SubmitResponse(int sequence)
	{
		super(0x80000003, sequence);
	}

	public SubmitResponse(Response packet)
	{
		super(packet);
	}
}
