package com.zalrelia.packet.ssmp;

/**
 * SSMP2 multipart deliver (7); a report when the low four bits of registers are set.
 */
public class DeliverMultipartPacket extends MessageRecord
{
	public DeliverMultipartPacket()
	{
		this(0);
	}

	/**
	 * @param sequence the sequence (the sid of a table row)
	 */
	public DeliverMultipartPacket(int sequence)
	{
		super(7, sequence);
	}
}
