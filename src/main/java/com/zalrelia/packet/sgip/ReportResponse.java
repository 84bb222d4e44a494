package com.zalrelia.packet.sgip;

/**
 * SGIP 1.2 Report_Resp (0x80000005): Result(1) Reserve(8).
 */
public class ReportResponse extends StatusResponse
{
	public ReportResponse()
	{
		super(0x80000005, 0);
	}

	/**
	 * The argument is the counter part of the sequence number of the request answered.
	 */
	public ReportResponse(int sequence)
	{
		super(0x80000005, sequence);
	}

	public ReportResponse(Response packet)
	{
		super(packet);
	}
}
