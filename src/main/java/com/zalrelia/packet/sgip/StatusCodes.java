/*
 * Maps an SGIP 1.2 Result or Report ErrorCode number to a short English text through one switch;
 * the class holds no state and only offers the static lookup.
 */
package com.zalrelia.packet.sgip;

/**
 * Text of the SGIP 1.2 Result of the responses and of the ErrorCode of a Report.
 */
public final class StatusCodes
{
	/**
	 * The private constructor keeps the class from being instantiated.
	 */
	private StatusCodes()
	{
	}

	/**
	 * 0 to 11 and 21 to 33 have text; any other value reads "unknown error".
	 */
	public static String getMessage(int status)
	{
		switch (status)
		{
		// Result 0 is the success code; every other listed value names a failure.
		case 0:
			return "O.K";
		case 1:
			return "invalid login";
		case 2:
			return "repeated login";
		case 3:
			return "too many connections";
		case 4:
			return "invalid login type";
		case 5:
			return "invalid parameter format";
		case 6:
			return "invalid mobile number";
		case 7:
			return "invalid message id";
		case 8:
			return "invalid message length";
		case 9:
			return "invalid sequence number";
		case 10:
			return "invalid GNS operation";
		case 11:
			return "node busy";
		case 21:
			return "destination unreachable";
		case 22:
			return "routing error";
		case 23:
			return "route does not exist";
		case 24:
			return "invalid charge number";
		case 25:
			return "user cannot communicate";
		case 26:
			return "handset memory full";
		case 27:
			return "handset does not support short messages";
		case 28:
			return "handset error receiving short message";
		case 29:
			return "unknown user";
		case 30:
			return "function not provided";
		case 31:
			return "invalid device";
		case 32:
			return "system failure";
		case 33:
			return "SMSC queue full";
		// Gaps such as 12 to 20, negative numbers and anything above 33 land here, so getMessage
		// never returns null; for example, 15 yields "unknown error".
		default:
			return "unknown error";
		}
	}
}
