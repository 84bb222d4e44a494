package com.zalrelia.protocol.mm7;

/**
 * MM7 status codes (StatusCode of a Status element): 1xxx success, 2xxx client errors, 3xxx
 * server errors, 4xxx service errors.
 */
public final class StatusCode
{
	public static final int SUCCESS = 1000;

	public static final int PARTIAL_SUCCESS = 1100;

	public static final int CLIENT_ERROR = 2000;

	public static final int SERVER_ERROR = 3000;

	public static final int VALIDATION_ERROR = 4004;

	/**
	 * true for the 1xxx codes
	 */
	public static boolean isSuccess(int code)
	{
		return code >= 1000 && code < 2000;
	}

	/**
	 * StatusText of a code; the class of the code for those not listed.
	 */
	public static String textOf(int code)
	{
		switch (code)
		{
		case SUCCESS:
			return "Success";
		case PARTIAL_SUCCESS:
			return "Partial success";
		case CLIENT_ERROR:
			return "Client error";
		case SERVER_ERROR:
			return "Server error";
		case VALIDATION_ERROR:
			return "Validation error";
		}
		if (isSuccess(code))
			return "Success";
		if (code >= 2000 && code < 3000)
			return "Client error";
		if (code >= 3000 && code < 4000)
			return "Server error";
		return "Service error";
	}
}
