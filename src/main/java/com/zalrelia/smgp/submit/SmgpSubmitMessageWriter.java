package com.zalrelia.smgp.submit;

import com.zalrelia.Logger;
import com.zalrelia.TimeUtil;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.smgp.SMGPSubmit;
import com.zalrelia.smgp.SmgpSequence;

/**
 * SMGP 消息提交读取类
 */
final public class SmgpSubmitMessageWriter {

	/**
	 * 提交消息写入
	 *
	 * @param msg 消息对象
	 * @param pdu smgp 提交消息
	 * @return 成功返回 true, 否则返回 false
	 */
	static public boolean writeMessage(Envelope msg, SMGPSubmit pdu) {

		//定时发送时间
		if (pdu.atTime != null && pdu.atTime.length() >= 10) {
			// Values that are null or shorter than 10 characters are skipped.
			msg.setAtTime(TimeUtil.parse(pdu.atTime));
		}//:~
		//有效时间
		if (pdu.validTime != null && pdu.validTime.length() >= 10) {
			msg.setValidTime(TimeUtil.parse(pdu.validTime));
		}//:~
		//SP 的 code
		msg.setSourceTermId(pdu.srcTermId);
		//清除原始的号码
		if (msg.getPendingCount() > 0) {
			// Cleared first so that the destinations are exactly destTermIds. A null array leaves
			// none.
			msg.clearPending();
		}//:~

		//循环目的号码
		for (int index = 0; pdu.destTermIds != null && index < pdu.destTermIds.length; ++index) {
			msg.addDestination(pdu.destTermIds[index]);
		}//:~

		//消息头部
		PacketHeader header = msg.getHeader();
		//消息序号
		header.setSequence(pdu.sequence);
		//消息时间
		header.setTimestamp(System.currentTimeMillis());
		//消息类型
		header.setCommandType(SmgpSequence.forCommand(pdu.commandId));

		//业务信息
		ServiceInfo info = msg.getServiceInfo();
		//业务类型
		info.setServiceId(pdu.serviceId);

		//费用值
		try {
			// A null or non-numeric feeCode makes parseInt throw, and the fee then falls back to
			// 0.
			int feeValue = Integer.parseInt(pdu.feeCode);
			info.setFeeValue(feeValue);
		} catch (Exception ex) {
			info.setFeeValue(0);
		}//:~

		//费用类型
		LinkInfo link = msg.getLinkInfo();
		//是否计算费用
		link.setEnabled(pdu.feeType != null && pdu.feeType.equals("04"));
		//计费方
		link.setChargeTermId(pdu.chargeTermId);

		//是否需要状态报告
		msg.setNeedReport(pdu.needReport != 0);

		//消息体
		if (!(msg.getBody() instanceof MessageBuilder)) {
			Logger.error("SMGPSubmitMessage.getMessage : fail to get SSMP message body !",
					36028805608898560L);
			return false;
		}

		MessageBuilder body = (MessageBuilder) msg.getBody();
		//字符集
		body.setCharset(pdu.msgFmt);
		//消息内容
		body.setMessageBytes(pdu.msgContent);

		//构建消息
		MessageSender sender = (MessageSender) body.build(true);
		if (sender != null) {
			//SMGP 标识
			sender.addParam("SMGP", true);
			//保留字节
			sender.put("SMGP.reserve", pdu.reserve);
			//消息类型
			sender.put("SMGP.msg_type", pdu.msgType);
		}//:~

		// Returns true even when build returns null.
		return true;
	}
}
