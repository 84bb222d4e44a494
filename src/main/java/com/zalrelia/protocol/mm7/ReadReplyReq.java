package com.zalrelia.protocol.mm7;

/**
 * ReadReplyReq: the relay passes on the recipient's read reply (MMStatus Read or Deleted).
 */
public final class ReadReplyReq extends Mm7ServerNotice
{
	public ReadReplyReq()
	{
		super("ReadReplyReq");
	}
}
