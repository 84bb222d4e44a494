package com.zalrelia.packet.http;

/**
 * Descriptions of the HTTP status codes the gateways answer and read.
 */
public final class ErrorCodes
{
	/**
	 * The reason phrase of a status code; "Error" for another code of 400 or more, "OK" below.
	 */
	public static String getDescription(int status)
	{
		switch (status)
		{
		case 200:
			return "OK";
		case 202:
			return "Accepted";
		case 400:
			return "Bad Request";
		case 401:
			return "Unauthorized";
		case 500:
			return "Internal Server Error";
		}
		return (status < 400) ? "OK" : "Error";
	}
}
