/*
 * Copies an SMIAS submit packet into an Envelope and returns whether the body could be filled. It
 * writes the two time strings, the source and destination numbers, the header sequence, the
 * current time and the encoded command type, then fee and charging data. Bits of messageMode set
 * three things: 1 asks for a status report, 2 turns charging on, and 8 sets body flag 0x40. For
 * example, messageMode 9 gives a report, no charging and flag 0x40. The body text is built last,
 * and the built sender is tagged with SMIAS params.
 */
package com.zalrelia.smias.submit;

import com.zalrelia.Logger;
import com.zalrelia.TimeUtil;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.smias.PacketTypes;
import com.zalrelia.smias.SubmitPacket;

/**
 * SMIAS 消息提交读取类
 */
final public class SmiasSubmitMessageWriter {

	/**
	 * 提交消息写入
	 *
	 * @param msg 消息对象
	 * @param pdu smias 提交消息
	 * @return 成功返回 true, 否则返回 false
	 */
	static public boolean writeMessage(Envelope msg, SubmitPacket pdu) {

		//目的号码
		if (pdu.schedule != null && pdu.schedule.length() >= 10) {
			// The schedule string is used only when it has at least 10 characters, and is parsed
			// by TimeUtil.parseAddress into the callee address.
			msg.setCalleeAddress(TimeUtil.parseAddress(pdu.schedule));
		}
		//原始号码
		if (pdu.validityPeriod != null && pdu.validityPeriod.length() >= 10) {
			msg.setCallerAddress(TimeUtil.parseAddress(pdu.validityPeriod));
		}
		//源号码
		msg.setSourceTermId(pdu.sourceAddress);
		//清除行原始的号码
		if (msg.getPendingCount() > 0) {
			// Clearing pending numbers first means the destinations come only from this packet,
			// and a null destinationAddresses leaves none.
			msg.clearPending();
		}//:~

		//循环目的号码
		for (int index = 0; pdu.destinationAddresses != null && index < pdu.destinationAddresses.length; ++index) {
			msg.addDestination(pdu.destinationAddresses[index]);
		}//:~

		//消息头部
		PacketHeader header = msg.getHeader();
		//消息序号
		header.setSequence(pdu.sequence);
		//消息时间
		header.setTimestamp(System.currentTimeMillis());
		//消息类型
		header.setCommandType(PacketTypes.encodeType(pdu.commandId));

		//业务信息
		ServiceInfo info = msg.getServiceInfo();
		//业务类型
		info.setServiceType(pdu.serviceType);
		//费用类型
		String feeType = "FREE_OF_CHARGE";
		// Codes 0 to 5 each get a name, and any other code keeps the default FREE_OF_CHARGE, the
		// same as code 1; for example, code 7 gives FREE_OF_CHARGE.
		switch (pdu.feeType) {
			//按条计费
			case 2:
				feeType = "EVERY_PIECE";
				break;
			//用户点播
			case 0:
				feeType = "BILLING";
				break;
			//自收费用
			case 5:
				feeType = "CHARGE_BY_ITSELF";
				break;
			//包月收费
			case 3:
				feeType = "MONTHLY_PAYMENT";
				break;
			//免费
			case 1:
				feeType = "FREE_OF_CHARGE";
				break;
			//封顶扣费
			case 4:
				feeType = "UPPER_LIMITED";
				break;
		}
		info.setFeeType(feeType);
		//费用值
		try {
			info.setFeeValue(pdu.infoFee);
		} catch (Exception ex) {
			// If setting infoFee throws, the fee value falls back to 0.
			info.setFeeValue(0);
		}//:~

		//费用类型
		LinkInfo link = msg.getLinkInfo();
		//计费类型
		String feeUserType = "DESTINATION_PEERS";
		// Codes 1, 2 and 3 map to named payers, while 0 and every other value fall to
		// DESTINATION_PEERS.
		switch (pdu.feeUserType) {
			case 1:
				feeUserType = "SOURCE_PEER";
				break;
			//计费给 SP 公司
			case 2:
				feeUserType = "SERVICE_PROVIDER";
				break;
			case 3:
				feeUserType = "OTHERS";
				break;
			default:
				feeUserType = "DESTINATION_PEERS";
				break;
		}
		link.setFeeUserType(feeUserType);
		//计费方
		link.setChargeTermId(pdu.feeUser);

		//是否需要状态报告
		msg.setNeedReport((pdu.messageMode & 1) != 0);
		//计费
		link.setEnabled((pdu.messageMode & 2) != 0);

		//消息体
		if (!(msg.getBody() instanceof MessageBuilder)) {
			Logger.error("SMIASSubmitMessage.getMessage : fail to get SSMP message body !",
					36028805608898560L);
			// By this point the header, addresses and fee fields are already written, so a false
			// result leaves the envelope partly filled.
			return false;
		}

		MessageBuilder body = (MessageBuilder) msg.getBody();
		//字符集
		body.setCharset(pdu.dataCoding);
		//消息类型
		body.setProtocolId(pdu.protocolId);
		//消息标记
		body.setFlags((pdu.messageMode & 8) == 0 ? (byte) 0 : (byte) 0x40);
		//消息内容
		body.setMessageBytes(pdu.shortMessage);

		//构建消息
		MessageSender sender = (MessageSender) body.build(true);
		// build(true) may return null, and then the SMIAS marker and the raw messageMode are not
		// stored.
		if (sender != null) {
			//SMIAS 标识
			sender.addParam("SMIAS", true);
			//标记
			sender.put("SMIAS.message_mode", pdu.messageMode);
		}//:~

		return true;
	}
}
