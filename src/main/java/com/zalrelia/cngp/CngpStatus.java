/*
 * Turns a numeric Command_Status into readable text with a single switch and keeps no state, so it
 * can be called from any thread; any code it does not list gives a text that carries the number
 * itself.
 */
package com.zalrelia.cngp;

/**
 * Texts of the CNGP Command_Status codes, as the public CNGP specification lists them.
 */
public final class CngpStatus
{
	/**
	 * Private, so the class is only used through its static method.
	 */
	private CngpStatus()
	{
	}

	public static String describe(int status)
	{
		// The codes are sparse: 0 to 2, 10 to 12, 20 to 22 and 30 to 49, so values such as 5 or 25
		// fall to the default.
		switch (status)
		{
		case 0:
			return "success";
		case 1:
			return "system busy";
		case 2:
			return "exceed max connection";
		case 10:
			return "invalid message structure";
		case 11:
			return "invalid command id";
		case 12:
			return "duplicate sequence id";
		case 20:
			return "invalid ip address";
		case 21:
			return "authenticate error";
		case 22:
			return "version too high";
		case 30:
			return "invalid sub_type";
		case 31:
			return "invalid priority";
		case 32:
			return "invalid fee_type";
		case 33:
			return "invalid fee_code";
		case 34:
			return "invalid msg_format";
		case 35:
			return "invalid time format";
		case 36:
			return "invalid msg_length";
		case 37:
			return "validity expired";
		case 38:
			return "invalid query_type";
		case 39:
			return "route error";
		case 40:
			return "invalid fixed_fee";
		case 41:
			return "invalid update_type";
		case 42:
			return "invalid route_id";
		case 43:
			return "invalid service_id";
		case 44:
			return "invalid valid_time";
		case 45:
			return "invalid at_time";
		case 46:
			return "invalid src_term_id";
		case 47:
			return "invalid dest_term_id";
		case 48:
			return "invalid charge_term_id";
		case 49:
			return "invalid sp_code";
		default:
			// Unlike the CMPP tables' "reserved", keeps the raw value, e.g. 50 gives "unknown
			// status(50)".
			return "unknown status(" + status + ")";
		}
	}
}
