package com.zalrelia.packet.ssmp;

/**
 * Response to an SSMP2 multipart submit (0x80000006).
 */
public class SubmitMultipartResponse extends Response
{
	public SubmitMultipartResponse()
	{
		this(0);
	}

	/**
	 * @param sequence the request's sequence
	 */
	public SubmitMultipartResponse(int sequence)
	{
		super(0x80000006, sequence);
	}
}
