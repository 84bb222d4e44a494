package com.zalrelia.mpcp.submit;

import com.zalrelia.Logger;
import com.zalrelia.TimeUtil;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.mpcp.CommandIds;
import com.zalrelia.mpcp.MpcpSubmitMessage;

/**
 * MPCP 消息提交读取类
 */
final public class MpcpSubmitMessageWriter {

	/**
	 * 提交消息写入
	 *
	 * @param msg 消息对象
	 * @param pdu mpcp 提交消息
	 * @return 成功返回 true, 否则返回 false
	 */
	static public boolean writeMessage(Envelope msg, MpcpSubmitMessage pdu) {

		//源号码
		if (pdu.scheduleTime != null && pdu.scheduleTime.length() >= 10) {
			msg.setCalleeAddress(TimeUtil.parseAddress(pdu.scheduleTime));
		}
		//源号码
		if (pdu.expireTime != null && pdu.expireTime.length() >= 10) {
			msg.setCallerAddress(TimeUtil.parseAddress(pdu.expireTime));
		}
		//源号码
		msg.setSourceTermId(pdu.sourceAddress);
		//清除原始的号码
		if (msg.getPendingCount() > 0) {
			msg.clearPending();
		}//:~

		//目的号码
		if (pdu.destinationAddress != null && pdu.destinationAddress.length() > 0) {
			// A null or empty destinationAddress leaves the envelope with no destinations after the clear.
			msg.addDestination(pdu.destinationAddress);
		}//:~

		//消息头部
		PacketHeader header = msg.getHeader();
		//消息序号
		header.setSequence(pdu.sequence);
		//消息时间
		header.setTimestamp(System.currentTimeMillis());
		//消息类型
		header.setCommandType(CommandIds.encodeCommandId(pdu.commandId));

		//业务信息
		ServiceInfo info = msg.getServiceInfo();
		//费用值
		info.setFeeValue(pdu.feeCode);
		//业务类型
		info.setServiceType(pdu.serviceType);
		//费用类型
		String feeType = "FREE_OF_CHARGE";
		// Codes outside 0 to 5 keep the FREE_OF_CHARGE default, which code 1 also maps to.
		switch (pdu.feeType) {
			case 2:
				feeType = "EVERY_PIECE";
				break;
			case 0:
				feeType = "BILLING";
				break;
			case 5:
				feeType = "CHARGE_BY_ITSELF";
				break;
			case 3:
				feeType = "MONTHLY_PAYMENT";
				break;
			case 1:
				feeType = "FREE_OF_CHARGE";
				break;
			case 4:
				feeType = "UPPER_LIMITED";
				break;
		}
		info.setFeeType(feeType);
		//费用值
		try {
			// Replaces the fee value set above from feeCode, so fixedFee is what remains.
			info.setFeeValue(pdu.fixedFee);
		} catch (Exception ex) {
			info.setFeeValue(0);
		}//:~

		//费用类型
		LinkInfo link = msg.getLinkInfo();
		//计费类型
		String feeUserType = "DESTINATION_PEERS";
		// Any code other than 1, 2 or 3 counts as DESTINATION_PEERS.
		switch (pdu.payerType) {
			case 1:
				feeUserType = "SOURCE_PEER";
				break;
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
		link.setChargeTermId(pdu.payerAddress);

		//是否需要状态报告
		msg.setNeedReport((pdu.flags & 1) != 0);
		//计费
		link.setEnabled((pdu.flags & 2) != 0);

		//消息体
		if (!(msg.getBody() instanceof MessageBuilder)) {
			// The envelope is left partly filled: header, fees and destinations are already set.
			Logger.error("MPCPSubmitMessage.getMessage : fail to get SSMP message body !",
					36028805608898560L);
			return false;
		}

		MessageBuilder body = (MessageBuilder) msg.getBody();
		//字符集
		body.setCharset(pdu.messageCoding);
		//消息类型
		body.setProtocolId(pdu.protocolId);
		//消息标记
		body.setFlags((pdu.flags & 8) == 0 ? (byte) 0 : (byte) 0x40);
		//消息内容
		body.setMessageBytes(pdu.shortMessage);

		//构建消息
		MessageSender sender = (MessageSender) body.build(true);
		if (sender != null) {
			//MPCP 标识
			sender.addParam("MPCP", true);
			//标记
			sender.put("MPCP.message_mode", pdu.flags);
		}//:~

		// Returns true even when build returns null.
		return true;
	}
}
