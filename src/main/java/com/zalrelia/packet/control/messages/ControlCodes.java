package com.zalrelia.packet.control.messages;

/**
 * IPCP codes: which are requests and which are responses.
 */
public final class ControlCodes {

	/**
	 * Requests: 1, 5.
	 */
	public static boolean isRequest(int code) {
		switch (code) {
		case 1 :
		case 5 :
			return true;
		default :
			return false;
		}
	}

	/**
	 * Responses: 2, 3, 4, 6, 7.
	 */
	public static boolean isResponse(int code) {
		switch (code) {
		case 2 :
		case 3 :
		case 4 :
		case 6 :
		case 7 :
			return true;
		default :
			return false;
		}
	}
}
