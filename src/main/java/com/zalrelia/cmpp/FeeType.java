package com.zalrelia.cmpp;

/**
 * Name: FeeType
 */

public final class FeeType
{
	public FeeType()
	{
	}

	/**
	 * Only the exact codes "00" to "05" have names, and everything else gives "reserved". A null
	 * argument throws NullPointerException.
	 */
	public static String feeTypeName(String feeTerminalType)
	{
		String ret;
		if(feeTerminalType.equals("00"))
			ret = "billing";
		else
		if(feeTerminalType.equals("01"))
			ret = "free";
		else
		if(feeTerminalType.equals("02"))
			ret = "every piece";
		else
		if(feeTerminalType.equals("03"))
			ret = "monthly payment";
		else
		if(feeTerminalType.equals("04"))
			ret = "upper limited";
		else
		if(feeTerminalType.equals("05"))
			ret = "self charge";
		else
			ret = "reserved";
		return ret;
	}
}
