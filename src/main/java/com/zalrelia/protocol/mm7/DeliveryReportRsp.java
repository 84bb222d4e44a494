package com.zalrelia.protocol.mm7;

/**
 * DeliveryReportRsp: the status of a DeliveryReportReq.
 */
public final class DeliveryReportRsp extends StatusResponse
{
	public DeliveryReportRsp()
	{
		super("DeliveryReportRsp");
	}
}
