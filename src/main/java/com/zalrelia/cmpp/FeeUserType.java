package com.zalrelia.cmpp;

/**
 * Fee_UserType of a CMPP SUBMIT (who is charged): its text, and its code from the fee payer name
 * of an envelope.
 */
public final class FeeUserType
{
	private FeeUserType()
	{
	}

	/**
	 * 0 the destination, 1 the source, 2 the SP, 3 the fee terminal; any other value reads
	 * "reserved".
	 */
	public static String describe(int type)
	{
		switch (type)
		{
		case 0:
			return "destination";
		case 1:
			return "source";
		case 2:
			return "sp";
		case 3:
			return "fee terminal";
		default:
			return "reserved";
		}
	}

	/**
	 * Fee_UserType code of a fee payer name: SOURCE_PEER 1, SERVICE_PROVIDER 2, OTHERS 3;
	 * DESTINATION_PEERS, null and unknown names 0.
	 */
	public static byte fromType(String type)
	{
		if (type == null)
		{
			return 0;
		}
		if (type.equalsIgnoreCase("SOURCE_PEER"))
		{
			return 1;
		}
		if (type.equalsIgnoreCase("SERVICE_PROVIDER"))
		{
			return 2;
		}
		if (type.equalsIgnoreCase("OTHERS"))
		{
			return 3;
		}
		return 0;
	}
}
