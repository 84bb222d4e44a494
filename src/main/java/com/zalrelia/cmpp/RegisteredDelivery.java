package com.zalrelia.cmpp;

/**
 * Text of the Registered_Delivery flag (low four bits).
 */
public final class RegisteredDelivery
{
	private RegisteredDelivery()
	{
	}

	/**
	 * 0 no report, 1 status report, 2 SMC billing; any other value reads "reserved".
	 */
	public static String describe(int flag)
	{
		switch (flag & 0x0f)
		{
		case 0:
			return "no report";
		case 1:
			return "status report";
		case 2:
			return "billing";
		default:
			return "reserved";
		}
	}
}
