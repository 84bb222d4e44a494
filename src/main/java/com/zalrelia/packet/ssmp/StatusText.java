package com.zalrelia.packet.ssmp;

/**
 * Texts of the SSMP status codes: 0 success, 1 request not accepted, 2 invalid system id,
 * 3 invalid password, -1 too many sessions.
 */
public final class StatusText
{
	/** status of a data packet the receiving gateway did not accept */
	public static final int NOT_ACCEPTED = 1;

	public static String describe(int status)
	{
		switch (status)
		{
		case 0:
			return "success";
		case NOT_ACCEPTED:
			return "request not accepted";
		case 2:
			return "invalid system id";
		case 3:
			return "invalid password";
		case -1:
			return "too many sessions";
		default:
			return "unknown status(" + status + ")";
		}
	}
}
