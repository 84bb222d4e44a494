package com.zalrelia.protocol.ppp.pap;

/**
 * PAP codes: which are requests and which are responses.
 */
public final class PapCodes {

	/**
	 * Requests: 1.
	 */
	public static boolean isRequest(int code) {
		switch (code) {
		case 1 :
			return true;
		default :
			return false;
		}
	}

	/**
	 * Responses: 2, 3.
	 */
	public static boolean isResponse(int code) {
		switch (code) {
		case 2 :
		case 3 :
			return true;
		default :
			return false;
		}
	}
}
