package com.zalrelia.packet.ssmp;

/**
 * Response to an SSMP2 multipart deliver (0x80000007).
 */
public class DeliverMultipartResponse extends Response
{
	public DeliverMultipartResponse()
	{
		this(0);
	}

	/**
	 * @param sequence the request's sequence
	 */
	public DeliverMultipartResponse(int sequence)
	{
		super(0x80000007, sequence);
	}
}
