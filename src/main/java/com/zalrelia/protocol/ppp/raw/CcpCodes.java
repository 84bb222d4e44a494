package com.zalrelia.protocol.ppp.raw;

/**
 * CCP codes: which are requests and which are responses.
 */
public final class CcpCodes {

	/**
	 * Requests: 1, 5, 14.
	 */
	public static boolean isRequest(int code) {
		switch (code) {
		case 1 :
		case 5 :
		case 14 :
			return true;
		default :
			return false;
		}
	}

	/**
	 * Responses: 2, 3, 4, 6, 7, 15.
	 */
	public static boolean isResponse(int code) {
		switch (code) {
		case 2 :
		case 3 :
		case 4 :
		case 6 :
		case 7 :
		case 15 :
			return true;
		default :
			return false;
		}
	}
}
