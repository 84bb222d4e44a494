package com.zalrelia.packet.ssmp;

/**
 * SSMP2 multipart submit (6).
 */
public class SubmitMultipartPacket extends MessageRecord
{
	public SubmitMultipartPacket()
	{
		this(0);
	}

	/**
	 * @param sequence the sequence (the sid of a table row)
	 */
	public SubmitMultipartPacket(int sequence)
	{
		super(6, sequence);
	}
}
