/*
 * Static predicates that classify a SOAP operation name. Each checks a few literal names first and
 * otherwise defers to SoapOperationRegistry, and the two combined checks are built from those
 * results. Every method calls equals on its argument, directly or through another check, so a null
 * name throws NullPointerException.
 */
package com.zalrelia.soap.message;

import com.zalrelia.parlay.SoapOperationRegistry;

public final class SoapOperationMatcher {

	public static boolean isSpWithdrawReqPara(String oper) {
		if (oper.equals("spWithdrawSubscriptionReqPara")) {
			return true;
		} else {
			return SoapOperationRegistry.isSpWithdrawReqPara(oper);
		}
	}

	public static boolean isSpWithdrawReturn(String oper) {
		if (oper.equals("spWithdrawSubscriptionReturn")) {
			return true;
		} else {
			return SoapOperationRegistry.isSpWithdrawReturn(oper);
		}
	}

	public static boolean isNotifyResponse(String oper) {
		if (oper.equals("notifyManagementInfoReturn")) {
			return true;
		}
		if (oper.equals("serviceConsumeNotifyReturn")) {
			return true;
		}
		if (oper.equals("orderRelationUpdateNotifyReturn")) {
			return true;
		}
		if (oper.equals("spWithdrawSubscriptionReturn")) {
			return true;
		}
		return SoapOperationRegistry.isNotifyResponse(oper);
	}

	public static boolean isNotifyRequest(String oper) {
		if (oper.equals("notifyManagementInfoReq")) {
			return true;
		}
		if (oper.equals("serviceConsumeNotifyReqPara")) {
			return true;
		}
		if (oper.equals("orderRelationUpdateNotifyReq")) {
			return true;
		}
		if (oper.equals("spWithdrawSubscriptionReqPara")) {
			return true;
		}
		return SoapOperationRegistry.isNotifyRequest(oper);
	}

	// Withdraw returns and notify requests
	public static boolean isSpWithdrawMessage(String oper) {
		// isNotifyRequest also accepts "spWithdrawSubscriptionReqPara", so both withdraw names
		// return true here, as do the notify request names.
		if (isSpWithdrawReturn(oper) || isNotifyRequest(oper)) {
			return true;
		} else {
			return false;
		}
	}

	// Withdraw requests and notify responses
	public static boolean isSpWithdrawOrResponse(String oper) {
		// Likewise, "spWithdrawSubscriptionReturn" passes through isNotifyResponse, so both
		// withdraw names also return true here.
		if (isSpWithdrawReqPara(oper) || isNotifyResponse(oper)) {
			return true;
		} else {
			return false;
		}
	}

}
