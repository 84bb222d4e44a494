package com.zalrelia.protocol.mm7;

/**
 * ReadReplyRsp: the status of a ReadReplyReq.
 */
public final class ReadReplyRsp extends StatusResponse
{
	public ReadReplyRsp()
	{
		super("ReadReplyRsp");
	}
}
