package com.zalrelia.model.wpp;

/**
 * Result_Notification_Response: the answer to a result notification, sent with HTTP 200.
 */
public final class NotificationResponseBody extends ResultBody
{
	public NotificationResponseBody()
	{
		super("Result_Notification_Response");
	}
}
