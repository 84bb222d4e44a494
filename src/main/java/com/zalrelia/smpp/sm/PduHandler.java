/*
 * Copies an SMPP response's sequence, message id and status into the envelope's AddressInfo, with
 * the current time as submit time and ErrorText's description of the status, and always returns
 * true.
 */
package com.zalrelia.smpp.sm;

import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.Envelope;
import com.zalrelia.pdu.ErrorText;
import com.zalrelia.pdu.MessageIdResponse;

/**
 * SMPP PDU Handler 的读取类
 */
public final class PduHandler {


	static public boolean writeMessage(Envelope msg, MessageIdResponse pdu) {

		//地址信息
		AddressInfo info = msg.getAddressInfo();

		info.setSubmitTime(System.currentTimeMillis());

		info.setSequence(pdu.sequence);
		info.setMessageRef(pdu.messageId);
		info.setStatus(pdu.status);
		info.setDescription(ErrorText.describe(pdu.status));

		return true;
	}
}
