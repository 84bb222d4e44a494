package com.zalrelia.packet.ssmp;

/**
 * Response to an SSMP submit (0x80000003).
 */
public class SubmitResponse extends Response
{
	public SubmitResponse()
	{
		this(0);
	}

	/**
	 * @param sequence the request's sequence
	 */
	public SubmitResponse(int sequence)
	{
		super(0x80000003, sequence);
	}
}
