/*
 * Maps a numeric status to a short English label: codes 0 to 4 have their own text, and every
 * other value, negatives included, gives "reserved".
 */
package com.zalrelia.cmpp;

/**
 * Name: CmppStatusText
 */

public final class CmppStatusText
{

	public CmppStatusText()
	{
	}

	public static String statusText(int errStatus)
	{
		String str;
		switch(errStatus)
		{
		case 0: // '\0'
			str = "O.K";
			break;
		case 1: // '\001'
			str = "invalid message body";
			break;
		case 2: // '\002'
			str = "invalid sp id";
			break;
		case 3: // '\003'
			str = "error on authenticated sp";
			break;
		case 4: // '\004'
			str = "invalid version";
			break;
		default:
			str = "reserved";
			break;
		}
		return str;
	}
}
