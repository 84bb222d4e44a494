package com.zalrelia.protocol.ppp.lcp;

/**
 * LCP codes: which are requests and which are responses.
 */
public final class LcpCodes {

	/**
	 * Requests: 1, 5, 9, 11.
	 */
	public static boolean isRequest(int code) {
		switch (code) {
		case 1 :
		case 5 :
		case 9 :
		case 11 :
			return true;
		default :
			return false;
		}
	}

	/**
	 * Responses: 2, 3, 4, 6, 7, 8, 10.
	 */
	public static boolean isResponse(int code) {
		switch (code) {
		case 2 :
		case 3 :
		case 4 :
		case 6 :
		case 7 :
		case 8 :
		case 10 :
			return true;
		default :
			return false;
		}
	}
}
