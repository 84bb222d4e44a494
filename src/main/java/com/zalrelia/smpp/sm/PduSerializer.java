/*
 * Turns an incoming SMPP AddressablePdu into an Envelope. It copies the times and header, then
 * marks the message extended from esm_class bit 4. For an extended message, the source and
 * destination are swapped and the submit time, receipt id, done time and stat go to AddressInfo
 * and ReportStatus. The body is then filled and built. The sender gets the SMPP marker, esm_class
 * and only the receipt values that differ from the defaults, which PduSender later reads back with
 * those same defaults.
 */
package com.zalrelia.smpp.sm;

import com.zalrelia.Logger;
import com.zalrelia.TimeUtil;
import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.ReportStatus;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.pdu.AddressablePdu;
import com.zalrelia.pdu.PduTypeChecker;

/**
 * SMPP PDU 到 SSMP 消息的转换类
 */
final public class PduSerializer {

	static public boolean writeMessage(Envelope msg, AddressablePdu pdu) {
		//源号码
		if (pdu.validityPeriod != null && pdu.validityPeriod.length() >= 10) {
			// validityPeriod is parsed only when it has at least 10 characters and becomes the
			// caller address; scheduleDeliveryTime below becomes the callee address.
			msg.setCallerAddress(TimeUtil.parseAddress(pdu.validityPeriod));
		}//:~
		//目的号码
		if (pdu.scheduleDeliveryTime != null && pdu.scheduleDeliveryTime.length() >= 10) {
			msg.setCalleeAddress(TimeUtil.parseAddress(pdu.scheduleDeliveryTime));
		}//:~

		//消息头部
		PacketHeader header = msg.getHeader();
		//消息序号
		header.setSequenceId(pdu.sequence);
		//消息时间
		header.setTimestamp(System.currentTimeMillis());
		//消息类型
		header.setCommandType(PduTypeChecker.encodeCommandId(pdu.commandId));
		//消息序号
		header.setMessageSeq(pdu.sequence);

		//是否为扩展消息
		msg.setReport((pdu.esmClass & 4) != 0);

		// The branch is chosen by msg.isExtended(), read after setReport has been called with
		// esm_class bit 4.
		if (msg.isExtended()) {
			//源号码 (取自目的地址)
			msg.setSourceTermId(pdu.destinationAddress.address);
			//清除原始的号码
			if (msg.getPendingCount() > 0) {
				// Clearing pending numbers before the add leaves exactly one destination, taken
				// from the pdu's source address.
				msg.clearPending();
			}//:~
			//目的号码 (取自源地址)
			msg.addDestination(pdu.sourceAddress.address);
			//地址信息
			AddressInfo info = msg.getAddressInfo();
			//源号码
			if (pdu.submitDate != null && pdu.submitDate.length() > 0) {
				// Unlike the 10-character checks above, any non-empty submitDate is parsed.
				info.setSubmitTime(TimeUtil.parseAddress(pdu.submitDate));
			}//:~
			//消息标示
			info.setMessageRef(pdu.receiptId);

			//状态信息
			ReportStatus rs = msg.getReportStatus();
			//源号码
			if (pdu.doneDate != null && pdu.doneDate.length() > 0) {
				rs.setDoneTime(TimeUtil.parseAddress(pdu.doneDate));
			}//:~
			// stat is copied even when doneDate is empty.
			rs.setStat(pdu.stat);
		} else {
			//源号码
			msg.setSourceTermId(pdu.sourceAddress.address);
			//清除原始的号码
			if (msg.getPendingCount() > 0) {
				msg.clearPending();
			}//:~
			//目的号码
			msg.addDestination(pdu.destinationAddress.address);
		}

		//业务信息
		ServiceInfo info = msg.getServiceInfo();
		//业务类型
		info.setServiceType(pdu.serviceType);

		//消息体
		if (!(msg.getBody() instanceof MessageBuilder)) {
			Logger.error("SMPPSMMessage.getMessage : fail to get SSMP message body !",
					36028805608898560L);
			// The header and addresses are already written when this returns false.
			return false;
		}

		MessageBuilder body = (MessageBuilder) msg.getBody();
		//字符集
		body.setCharset(pdu.dataCoding);
		//消息类型
		body.setProtocolId(pdu.protocolId);
		//消息标记
		body.setFlags((pdu.esmClass & 0x40) == 0 ? (byte) 0 : (byte) 0x40);

		//消息内容
		body.setMessageBytes(pdu.shortMessage);

		//构建消息
		MessageSender sender = (MessageSender) body.build(true);
		if (sender != null) {

			//SMPP 标识
			sender.addParam("SMPP", true);

			//SMPP 的相关消息类型
			byte smppEsmClass = pdu.esmClass;
			if (smppEsmClass != 0) {
				// An esm_class of zero is not stored, and PduSender then falls back to 0.
				sender.addParam("SMPP.esm_class", smppEsmClass);
			}//:~

			//如果不为 extend 消息
			if (!msg.isExtended()) {
				// A non-extended message stops here, so no receipt params are added.
				return true;
			}

			//扩展参数
			String smppSub = pdu.submitted;
			// "001" is left out because PduSender puts "001" in place of a missing value; dlvrd
			// and err below do the same with "001" and "000".
			if (smppSub != null && smppSub.length() > 0 && !smppSub.equals("001")) {
				sender.addParam("SMPP.sub", smppSub);
			}//:~

			//扩展参数
			String smppDlvrd = pdu.delivered;
			if (smppDlvrd != null && smppDlvrd.length() > 0 && !smppDlvrd.equals("001")) {
				sender.addParam("SMPP.dlvrd", smppDlvrd);
			}//:~

			//扩展参数
			String smppErr = pdu.error;
			if (smppErr != null && smppErr.length() > 0 && !smppErr.equals("000")) {
				sender.addParam("SMPP.err", smppErr);
			}//:~

			//截取部分消息
			if (pdu.receiptText == null && pdu.shortMessage != null) {
				//截取前 20 字节
				int length = (pdu.shortMessage.length > 20) ? 20 : pdu.shortMessage.length;
				// The copy is kept in pdu.receiptText, so the pdu itself changes; a 30-byte
				// message gives 20 bytes.
				pdu.receiptText = new byte[length];
				System.arraycopy(pdu.shortMessage, 0, pdu.receiptText, 0, length);
			}
			if (pdu.receiptText != null && pdu.receiptText.length > 0) {
				// An empty receipt text is not stored.
				sender.put("SMPP.text", pdu.receiptText);
			}//:~

		}//:~

		// Returns true whether or not build produced a sender.
		return true;
	}
}
