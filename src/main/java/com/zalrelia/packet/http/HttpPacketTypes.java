package com.zalrelia.packet.http;

/**
 * Command ids of HTTP packets: a request carries its method (GET 1, POST 3), a response
 * 0x80000000.
 */
public final class HttpPacketTypes
{
	public static final int GET = 1;

	public static final int POST = 3;

	public static final int RESPONSE = 0x80000000;

	public static boolean isRequest(int commandId)
	{
		return commandId == GET || commandId == POST;
	}

	public static boolean isResponse(int commandId)
	{
		return commandId == RESPONSE;
	}

	/**
	 * The command id of a method name, 0 for a method not listed.
	 */
	public static int methodOf(String method)
	{
		if (method.equals("GET"))
			return GET;
		if (method.equals("POST"))
			return POST;
		return 0;
	}

	/**
	 * The method name of a request's command id, POST for any other.
	 */
	public static String nameOf(int commandId)
	{
		return (commandId == GET) ? "GET" : "POST";
	}
}
