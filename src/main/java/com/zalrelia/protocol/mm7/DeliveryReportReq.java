package com.zalrelia.protocol.mm7;

/**
 * DeliveryReportReq: the relay reports what became of a message (MMStatus).
 */
public final class DeliveryReportReq extends Mm7ServerNotice
{
	public DeliveryReportReq()
	{
		super("DeliveryReportReq");
	}
}
