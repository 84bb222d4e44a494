/*
 * Fills an outgoing SMPP AddressablePdu from an Envelope. It sets addresses, times, sequence,
 * service type, the report flag and esm_class, then the body fields. For an extended message it
 * also sets the receipt fields and swaps source and destination. It reads the "SMPP.*" params that
 * PduSerializer stores, using the same defaults ("001", "001", "000") that PduSerializer leaves
 * out. It returns false only when the body is not a MessageBuilder.
 */
package com.zalrelia.smpp.sm;

import com.zalrelia.Logger;
import com.zalrelia.TimeUtil;
import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.ReportStatus;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.packet.Address;
import com.zalrelia.pdu.AddressablePdu;
import com.zalrelia.pdu.PduTypeChecker;

/**
 * SMPP PDU 提交的写入类
 */
final public class PduSender {

	static public boolean readMessage(Envelope msg, AddressablePdu pdu) {

		//地址 ton 和 npi
		Address addr = pdu.getAddress();
		// A missing Address is created and attached so the setters below always have an object to
		// fill.
		if (addr == null) {
			addr = new Address();
			pdu.setAddress(addr);
		}//:~
		//ton 和 npi
		addr.setSource(msg.getOrigin());
		addr.setDestination(msg.getDestination());

		//被叫号码
		long callee = msg.getAtTime();
		// A time of zero or less leaves the pdu's scheduleDeliveryTime unchanged; the same holds
		// for validityPeriod below.
		if (callee > 0) {
			pdu.scheduleDeliveryTime = TimeUtil.formatAddress(callee);
		}

		//主叫号码
		long caller = msg.getValidTime();
		if (caller > 0) {
			pdu.validityPeriod = TimeUtil.formatAddress(caller);
		}

		//地址信息
		AddressInfo info = msg.getAddressInfo();

		info.setCommandType(PduTypeChecker.encodeCommandId(pdu.commandId));

		//消息标识
		pdu.sequence = info.getSequence();

		//业务类型
		pdu.serviceType = msg.getServiceInfo().getServiceType();

		//接收标记
		pdu.registeredDelivery = msg.isNeedReport() ? (byte) 1 : (byte) 0;

		//扩展消息
		if (msg.isExtended()) {
			//扩展
			pdu.esmClass |= 4;

			//消息标识
			if (msg.hasAltAddr()) {
				// hasAltAddr makes the receipt id come from AddressInfo rather than from the
				// envelope's own message reference.
				pdu.receiptId = info.getMessageRef();
			} else {
				pdu.receiptId = msg.getMessageRef();
			}//:~

			//状态信息
			ReportStatus rs = msg.getReportStatus();
			//段序号
			pdu.stat = rs.getStat();
			//段地址
			pdu.doneDate = TimeUtil.format(rs.getDoneTime());
			//段名称
			pdu.submitDate = TimeUtil.format(info.getSubmitTime());

			//目的号码 (取自源号码)
			pdu.destinationAddress.address = msg.getSourceTermId();
			//源号码 (取自目的号码)
			pdu.sourceAddress.address = msg.getDestination();

		} else {
			//消息标识
			pdu.receiptId = msg.getMessageRef();
			//源号码
			pdu.sourceAddress.address = msg.getSourceTermId();
			//目的号码
			pdu.destinationAddress.address = msg.getDestination();
		}//:~

		//消息体
		if (!(msg.getBody() instanceof MessageBuilder)) {
			// The addresses, times and receipt fields set above stay in the pdu even though this
			// returns false.
			Logger.error("SSMPSMRequest.getRequest : fail to get SSMP message body !",
					36028805608898560L);

			//错误的消息类型
			return false;
		}

		MessageBuilder body = (MessageBuilder) msg.getBody();
		//字符集
		pdu.dataCoding = body.getCharset();
		//消息类型
		pdu.protocolId = body.getProtocolId();
		//标记
		pdu.esmClass |= (body.getFlags() & 0x40) != 0 ? 0x40 : 0;

		//消息内容
		pdu.shortMessage = body.getContent();
		//消息长度
		pdu.messageLength = (pdu.shortMessage != null) ? pdu.shortMessage.length : 0;

		//Smpp 消息
		MessageSender sender = (MessageSender) body.build(false);

		//处理特殊处理的
		if (sender != null && sender.hasParam("SMPP", false)) {
			// Keeps the high nibble of the stored esm_class and ORs in the bits already set here;
			// for example, stored 0x43 & 0xf0 gives 0x40, and OR with 0x04 gives 0x44.
			pdu.esmClass = (byte) (sender.getParam("SMPP.esm_class", (byte) 0) & 0xf0 | pdu.esmClass);

			//如果不为 extend 消息
			if (!msg.isExtended()) {
				// A non-extended message returns here, before the receipt params and before the
				// SMPP marker is removed below.
				return true;
			}

			//扩展参数
			pdu.submitted = sender.getParam("SMPP.sub", "001");

			//扩展参数
			pdu.delivered = sender.getParam("SMPP.dlvrd", "001");

			//扩展参数
			pdu.error = sender.getParam("SMPP.err", "000");

			//消息文本
			pdu.receiptText = sender.getParam("SMPP.text", (byte[]) null);

			//截取部分消息
			if (pdu.receiptText == null && pdu.shortMessage != null) {
				//截取前 10 字节
				int length = (pdu.shortMessage.length > 10) ? 10 : pdu.shortMessage.length;
				// With no stored text, the receipt text is the first bytes of the short message,
				// up to 10; a 25-byte message gives 10 bytes and a 6-byte one gives 6.
				pdu.receiptText = new byte[length];
				System.arraycopy(pdu.shortMessage, 0, pdu.receiptText, 0, length);
			}//:~
		}

		//避免再次处理
		if (sender != null) {
			// Removing the marker stops a later pass from treating this sender as SMPP-tagged
			// again.
			sender.removeParam("SMPP");
		}

		return true;
	}
}
