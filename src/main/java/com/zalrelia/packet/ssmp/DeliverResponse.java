package com.zalrelia.packet.ssmp;

/**
 * Response to an SSMP deliver (0x80000004).
 */
public class DeliverResponse extends Response
{
	public DeliverResponse()
	{
		this(0);
	}

	/**
	 * @param sequence the request's sequence
	 */
	public DeliverResponse(int sequence)
	{
		super(0x80000004, sequence);
	}
}
