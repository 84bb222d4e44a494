package com.zalrelia.smias;

/**
 * Text of the command_status of SMIAS and MPCP responses: 0 success, 9 a request the center did
 * not take, and the connect refusals 16 (enterprise code), 17 (key) and 20 (session limit).
 */
public final class StatusCodes
{
	private StatusCodes()
	{
	}

	public static String getDescription(int status)
	{
		switch (status)
		{
		case 0:
			return "success";
		case 9:
			return "system error";
		case 16:
			return "invalid enterprise code";
		case 17:
			return "authentication failed";
		case 20:
			return "too many sessions";
		default:
			return "unknown error";
		}
	}
}
