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

	/**
	 * CMPP FeeType code of a fee type name: FREE_OF_CHARGE "01", EVERY_PIECE "02",
	 * MONTHLY_PAYMENT "03", UPPER_LIMITED "04", CHARGE_BY_ITSELF "05", BILLING "00"; a null,
	 * empty or unknown name is free ("01").
	 */
	public static String decodeFee(String name)
	{
		if(name == null)
			return "01";
		else
		if(name.equalsIgnoreCase("BILLING"))
			return "00";
		else
		if(name.equalsIgnoreCase("EVERY_PIECE"))
			return "02";
		else
		if(name.equalsIgnoreCase("MONTHLY_PAYMENT"))
			return "03";
		else
		if(name.equalsIgnoreCase("UPPER_LIMITED"))
			return "04";
		else
		if(name.equalsIgnoreCase("CHARGE_BY_ITSELF"))
			return "05";
		else
			return "01";
	}

	/**
	 * Fee type name of a CMPP FeeType code (inverse of decodeFee); null for any other code.
	 */
	public static String feeTypeOf(String code)
	{
		if(code == null)
			return null;
		else
		if(code.equals("00"))
			return "BILLING";
		else
		if(code.equals("01"))
			return "FREE_OF_CHARGE";
		else
		if(code.equals("02"))
			return "EVERY_PIECE";
		else
		if(code.equals("03"))
			return "MONTHLY_PAYMENT";
		else
		if(code.equals("04"))
			return "UPPER_LIMITED";
		else
		if(code.equals("05"))
			return "CHARGE_BY_ITSELF";
		else
			return null;
	}
}
