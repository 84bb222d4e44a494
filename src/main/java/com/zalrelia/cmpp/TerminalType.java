/*
 * Turns a terminal type code into a label: 0 is "real", 1 is "faked" and anything else "reserve".
 */
package com.zalrelia.cmpp;

/**
 * Name: TerminalType
 */

public final class TerminalType
{
	/*
	0：真实号码；1：伪码
	*/
	public TerminalType()
	{
	}

	public static String typeName(int type)
	{
		String ret;
		switch (type)
		{
		case 0: // '\0'
			ret = "real";
			break;

		case 1: // '\001'
			ret = "faked";
			break;

		default:
			ret = "reserve";
			break;
		}
		return ret;
	}
}
