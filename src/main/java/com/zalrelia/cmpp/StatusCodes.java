package com.zalrelia.cmpp;

/**
 * Text of the Result of CMPP SUBMIT_RESP and DELIVER_RESP.
 */
public final class StatusCodes
{
	private StatusCodes()
	{
	}

	/**
	 * 0 to 9 have text; any other value reads "reserved".
	 */
	public static String describe(int result)
	{
		switch (result)
		{
		case 0:
			return "O.K";
		case 1:
			return "invalid message structure";
		case 2:
			return "invalid command id";
		case 3:
			return "duplicated sequence";
		case 4:
			return "invalid message length";
		case 5:
			return "invalid fee code";
		case 6:
			return "message too long";
		case 7:
			return "invalid service id";
		case 8:
			return "flow control error";
		case 9:
			return "other error";
		default:
			return "reserved";
		}
	}
}
