package com.zalrelia.packet.ssmp;

/**
 * Response to an SSMP unbind (0x80000002). No body.
 */
public class TerminateNotice extends BasePacket
{
	public TerminateNotice()
	{
		this(0);
	}

	/**
	 * @param sequence the sequence (a response takes its request's)
	 */
	public TerminateNotice(int sequence)
	{
		super(0x80000002, sequence);
	}
}
