/*
 * Converts between the shared Envelope model and CMPP packets in both directions.
 * fillSubmitRequest and fillDeliverRequest copy envelope fields into an outgoing CmppMessage or
 * CmppDeliver, and fillDeliverMessage and fillSubmitMessage copy a received packet back into an
 * envelope. Every method needs the envelope body to be a MessageBuilder; when it is not, the
 * method returns false with the fields before that check already written. CMPP-only values travel
 * between the two directions as "CMPP.*" entries in the body's MessageSender. The inbound fillers
 * store them, and splitUdh moves a leading concatenation header there. The outbound fillers read
 * them back and then call remove("CMPP").
 */
package com.zalrelia.h.convert;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.TimeUtil;
import com.zalrelia.Validator;
import com.zalrelia.codec.Unicoder;
import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.ReportStatus;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.packet.Address;
import com.zalrelia.cmpp.CmppDeliver;
import com.zalrelia.cmpp.FeeType;
import com.zalrelia.cmpp.FeeUserType;
import com.zalrelia.cmpp.CmppMessage;
import com.zalrelia.cmpp.CmppSequence;

/**
 * CMPP转换. 使用com.zalrelia.message.Envelope来作为转换的中轴
 */
public final class CmppConverter {

    /**
     * 从Envelope填充一个发送请求(CMPPSubmit)
     * @param env Envelope
     * @param req Pdu, 发送请求PDU对象
     * @return boolean, 是否填充成功
     */
    public static boolean fillSubmitRequest(Envelope env, CmppMessage req) {
        // 取出地址
        Address address = req.getAddress();
        // A packet without an address gets a new one attached, so the source and destination below
        // always land in the packet's own Address.
        if (address == null) {
            address = new Address();
            req.setAddress(address);
        } // /if
        address.setSrcAddr(env.srcAddr());
        address.setDestAddr(env.destAddr());

        // 时间
        long at = env.atTime();
        // Zero or negative times mean unset, and the packet's atTime and validTime are then left
        // as they were.
        if (at > 0L) req.atTime = TimeUtil.formatDate(at);
        long vt = env.validTime();
        if (vt > 0L) req.validTime = TimeUtil.formatDate(vt);

        // 源属性
        req.srcTerminalId = env.srcTermId();

        // 目的属性
        req.destUsrTl = (byte) env.destCount();
        // Ids are copied only while the narrowed byte count is positive, so a count of 0 leaves
        // destTerminalIds as it was.
        if (req.destUsrTl > 0) {
            req.destTerminalIds = new String[req.destUsrTl];
            for (int i = 0; i < req.destUsrTl; i++) {
                req.destTerminalIds[i] = env.destTermIdAt(i);
            } // /for
        } // /if

        // 地址
        AddressInfo info = env.addressInfo();
        // The sequence for this commandId is stored in the envelope's AddressInfo first and then
        // read back, so the envelope and the packet carry the same value.
        info.setSequence(CmppSequence.forCommand(req.commandId));
        req.sequence = info.getSequence();

        // 业务信息
        ServiceInfo service = env.serviceInfo();
        req.serviceId = service.serviceId();
        req.msgSrc = service.getFeeUserType();
        // The fixed fee is sent as its decimal string, e.g. 100 becomes "100".
        req.feeType = FeeType.decodeFee(service.feeType());
        req.feeCode = Integer.toString(service.fixedFee());

        // 联动信息
        LinkInfo link = env.linkInfo();
        req.feeUserType = FeeUserType.fromType(link.type());
        req.feeTerminalId = link.value();

        // 状态报告
        req.registeredDelivery = (byte) 0;
        if (env.needReport()) req.registeredDelivery = (byte) 1;
        if (link.isSpecial()) req.registeredDelivery = (byte) 2;

		// 消息
        if (!(env.body() instanceof MessageBuilder)) {
            Logger.warn("CMPPSubmitRequest.getRequest : fail to get SSMP message body !",
                36028805608898560L);
            return false;
        } // /if
        MessageBuilder msg = (MessageBuilder) env.body();
        req.msgFmt = msg.charsetCode();
        req.tpPid = msg.dataCoding();
        // Only bit 0x40 of esmClass becomes tpUdhi: esmClass 0x43 gives 1, while 0x03 gives 0.
        req.tpUdhi = (msg.esmClass() & 0x40) != 0 ? (byte) 1 : (byte) 0;
        req.msgContent = msg.content();
        req.msgLength = req.msgContent != null ? req.msgContent.length : 0;

        // CMPP
        MessageSender sender = (MessageSender) msg.sender(false);
        // Saved CMPP values are applied only when the sender holds a "CMPP" entry. If the packet
        // already has a msgId, it is kept, and a non-zero saved id goes into reserve as hex;
        // otherwise the saved id becomes the msgId.
        if (sender != null && sender.has("CMPP", false)) {
            if (req.msgId != 0L) {
                if (sender.get("CMPP.msg_id", 0L) != 0L)
                    req.reserve = Hex.toHex(sender.get("CMPP.msg_id", 0L));
            } else req.msgId = sender.get("CMPP.msg_id", 0L);
            // Missing or non-positive part counts default to 1, so a single message reads as part
            // 1 of 1.
            req.packTotal = sender.get("CMPP.pk_total", (byte) 0);
            if (req.packTotal <= 0) req.packTotal = 1;
            req.packNumber = sender.get("CMPP.pk_number", (byte) 0);
            if (req.packNumber <= 0) req.packNumber = 1;
            // The high nibble comes from the saved registered_delivery and the low nibble from the
            // flag chosen above: saved 0x21 with a computed 2 gives 0x20 | 0x02 = 0x22.
            req.registeredDelivery = (byte)
                ((sender.get("CMPP.registered_delivery", (byte) 0) & 0xf0) | (req.registeredDelivery & 0x0f));
            req.reserve = sender.get("CMPP.reserve", (String) null);
        } // /if
        // The group is removed whenever a sender exists, even when it held no "CMPP" entry, so
        // these values are not read again from this body.
        if (sender != null) sender.remove("CMPP");

		// 超长处理
        if (req.tpUdhi != 0) {
            if (req.msgFmt == (byte) 0x0f) {
				req.msgFmt = (byte) 0x08;
				if (req.msgContent != null && req.msgContent.length > 0) {
                    req.msgContent = Unicoder.encodeUnicode(req.msgContent, "gb2312");
                    req.msgLength = req.msgContent != null ? req.msgContent.length : 0;
                } // /if 
            } // /if
            
			if (req.msgFmt == (byte) 0x08) {
				// 加上UDHI的信息
                byte msg_ref = 1;
                if (sender != null && sender.get("CMPP.msg_ref", (byte) 0) != 0)
                    msg_ref = sender.get("CMPP.msg_ref", (byte) 0);
                // The six header bytes are length 5, 0, 3, then reference, total and part number.
                // For example, reference 7 and part 2 of 3 give 05 00 03 07 03 02.
                byte[] udhi_j = {0x05, 0x00, 0x03, msg_ref, req.packTotal, req.packNumber};

                // 信息体 = UDHI信息 + 原信息
                byte[] temp = new byte[req.msgLength + udhi_j.length];
				System.arraycopy(udhi_j, 0, temp, 0, udhi_j.length);
				System.arraycopy(req.msgContent, 0, temp, udhi_j.length, req.msgLength);

                // 设置消息体
                req.msgContent = temp;
				req.msgLength = temp.length;
			} // /if
        } // /if

        return true;
    }

    /**
     * 从Envelope填充一个上行(DELIVER)
     * @param env Envelope
     * @param req Deliver, 上行PDU对象
     * @return boolean, 是否填充成功
     */
    public static boolean fillDeliverRequest(Envelope env, CmppDeliver req) {
        Address address = req.getAddress();
        if (address == null) {
            address = new Address();
            req.setAddress(address);
        } // /if
        address.setSrcAddr(env.srcAddr());
        address.setDestAddr(env.destAddr());

        // 业务信息
        ServiceInfo service = env.serviceInfo();
        req.serviceId = service.serviceId();
        req.feeType = FeeType.decodeFee(service.feeType());
        req.feeCode = Integer.toString(service.fixedFee());

        // 联动信息
        LinkInfo link = env.linkInfo();
        String imi = link.value();
        // A null or empty link value leaves feeTerminalId as it was.
        if (imi != null && imi.length() > 0)
            req.feeTerminalId = imi;

        // 地址
        AddressInfo info = env.addressInfo();
        info.setSequence(CmppSequence.forCommand(req.commandId));
        req.sequence = info.getSequence();

		// 消息
        if (!(env.body() instanceof MessageBuilder)) {
            Logger.warn("CMPPDeliverRequest.getRequest : fail to get SSMP message body !",
                36028805608898560L);
            return false;
        } // /if
        MessageBuilder msg = (MessageBuilder) env.body();

        // A status report gets flag 1, format 4, no UDH and a length of 60. Its msgId is the
        // envelope's report message id, parsed from hex.
        if (env.isReport()) {
            req.registeredDelivery = 1;
            req.msgId = Hex.parseHexLong(env.reportMsgId());
            req.msgFmt = (byte) 4;
            req.tpPid = (byte) 0;
            req.tpUdhi = (byte) 0;
            req.msgLength = 60;

            // submitId is AddressInfo's report id when the envelope has an alternate address,
            // otherwise the envelope's msgId; both are parsed from hex to long.
            if (env.hasAltAddr())
                req.submitId = Hex.parseHexLong(info.getReportId());
            else req.submitId = Hex.parseHexLong(env.msgId());
            ReportStatus status = env.reportStatus();
            req.stat = status.getStat();
            req.doneTime = TimeUtil.toDate(status.getDoneTime());
            req.submitTime = TimeUtil.toDate(info.getSubmitTime());
            req.smscSequence = status.getSequenceId();
            // In a report the terminals are swapped: the envelope's source becomes destinationId
            // and its destination becomes the packet's srcTerminalId.
            req.destinationId = env.srcTermId();
            req.srcTerminalId = env.destTermId();
        } else {
            req.msgFmt = msg.charsetCode();
            req.tpPid = msg.dataCoding();
            req.tpUdhi = (msg.esmClass() & 0x40) != 0 ? (byte) 1 : (byte) 0;
            req.msgContent = msg.content();
            req.msgLength = req.msgContent != null ? req.msgContent.length : 0;
            req.msgId = Hex.parseHexLong(env.msgId());
            long at = env.atTime();
            // For ordinary messages, positive at-time and valid-time fill submitTime and doneTime.
            if (at > 0L) req.submitTime = TimeUtil.toDate(at);
            long vt = env.validTime();
            if (vt > 0L) req.doneTime = TimeUtil.toDate(vt);

            // 源属性
            req.srcTerminalId = env.srcTermId();

            // 目的属性
            req.destinationId = env.destTermId();
        } // /if

        // 状态报告
        if (link.isSpecial()) req.registeredDelivery = (byte) 2;

        // CMPP
        MessageSender sender = (MessageSender) msg.sender(false);
        // Only the high nibble of the saved registered_delivery is ORed in. The low nibble keeps
        // what was set above: 1 for a report, 2 for a special link, otherwise the packet's
        // existing value.
        if (sender != null && sender.has("CMPP", false)) {
            req.registeredDelivery = (byte) (req.registeredDelivery |
                (sender.get("CMPP.registered_delivery", (byte) 0) & 0xf0));
            req.reserve = sender.get("CMPP.reserve", (String) null);
        } // /if
        if (sender != null) sender.remove("CMPP");

        return true;
    }

    /**
     * 从Deliver填充一个信使
     * @param req Deliver, 上行PDU对象
     * @param env Envelope
     * @return boolean, 是否填充成功
     */
    public static boolean fillDeliverMessage(Envelope env, CmppDeliver req) {
        // 包头信息
        PacketHeader hdr = env.header();
        // The header takes the packet's sequence and its long msgId as hex; the time is the moment
        // of conversion.
        hdr.setSequenceId(req.sequence);
        hdr.setTime(System.currentTimeMillis());
        hdr.setCommandSequence(CmppSequence.forCommand(req.commandId));
        hdr.setMsgId(Hex.toHex(req.msgId));
        hdr.setSequence(req.sequence);

        // 业务信息
        ServiceInfo service = env.serviceInfo();
        service.setServiceId(req.serviceId);
        service.setFeeType(FeeType.feeTypeOf(req.feeType));
        service.setFixedFee(Validator.parseInt(req.feeCode));

        // 联动信息
        LinkInfo link = env.linkInfo();
        String imi = req.feeTerminalId;
        // Only a non-empty fee terminal id turns the link into "OTHERS" with that id; otherwise
        // the link is left unchanged.
        if (imi != null && imi.length() > 0) {
            link.setType("OTHERS");
            link.setValue(imi);
        } // /if

        // 状态报告
        env.setReport((req.registeredDelivery & 0x0f) == 1);
        // Only the lower four bits decide: 0x01 means a report, while 0x02 (a special link) or 0x20
        // alone does not.
        if (env.isReport()) {
            // 源属性
            env.setSrcTermId(req.destinationId);

            // 目的属性
            if (env.destCount() > 0) env.nextDest();
            // For a report the packet's terminals are reversed: destinationId is stored as the
            // envelope source and srcTerminalId as its destination.
            env.setDestTermId(req.srcTerminalId);

            // 状态
            AddressInfo addr = env.addressInfo();
            // submitId becomes the report id as hex. Time strings that are null or shorter than 10
            // characters are skipped and leave the envelope's times unchanged.
            addr.setReportId(Hex.toHex(req.submitId));
            if (req.submitTime != null && req.submitTime.length() >= 10)
                addr.setSubmitTime(TimeUtil.parseDate(req.submitTime));

            ReportStatus status = env.reportStatus();
            status.setSequenceId(req.smscSequence);
            status.setMsgId(Hex.toHex(req.msgId));
            status.setStat(req.stat);
            if (req.doneTime != null && req.doneTime.length() >= 10)
                status.setDoneTime(TimeUtil.parseDate(req.doneTime));
        } else {
            // 源属性
            env.setSrcTermId(req.srcTerminalId);

            // 目的属性
            if (env.destCount() > 0) env.nextDest();
            // Ordinary messages keep the packet's direction. submitTime and doneTime are read back
            // as the at-time and valid-time, the reverse of fillDeliverRequest.
            env.setDestTermId(req.destinationId);

            // 时间
            if (req.submitTime != null && req.submitTime.length() >= 10)
                env.setAtTime(TimeUtil.parseDate(req.submitTime));
            if (req.doneTime != null && req.doneTime.length() >= 10)
                env.setValidTime(TimeUtil.parseDate(req.doneTime));

        } // /if

        // 消息
        if (!(env.body() instanceof MessageBuilder)) {
            // Header, service, link and report data are already written into the envelope when
            // this returns false.
            Logger.warn("CMPPDeliverMessage.getMessage : fail to get SSMP message body !",
                36028805608898560L);
            return false;
        } // /if
        MessageBuilder msg = (MessageBuilder) env.body();
        // msgFmt becomes the data coding and tpPid the message level; tpUdhi is widened back to
        // esmClass 0x40, or 0 when it is not set.
        msg.setDataCoding(req.msgFmt);
        msg.setMsgLevel(req.tpPid);
        msg.setEsmClass(req.tpUdhi == 0 ? (byte) 0 : (byte) 0x40);
        msg.setContent(req.msgContent);

        // CMPP
        MessageSender sender = (MessageSender) msg.sender(true);
        // When sender returns null, no CMPP values are saved and the content keeps any leading
        // header bytes.
        if (sender != null) {
            sender.put("CMPP", true);
            sender.put("CMPP.msg_id", req.msgId);
            sender.put("CMPP.reserve", req.reserve);
            // The whole registered_delivery byte is saved; the outbound fillers later take only
            // its high nibble.
            sender.put("CMPP.registered_delivery", req.registeredDelivery);

            // 超长处理,取出UDH信息体
            splitUdh(msg, sender, req.tpUdhi, req.msgContent);
        } // /if

        // 结束
        return true;
    }

    /**
     * 从Submit填充一个信使 (ISMG侧收到的SP提交)
     * @param env Envelope
     * @param req CmppMessage, 发送请求PDU对象
     * @return boolean, 是否填充成功
     */
    public static boolean fillSubmitMessage(Envelope env, CmppMessage req) {
        // 包头信息
        PacketHeader hdr = env.header();
        // Only the time and sequence are set here; sequenceId, command sequence and msgId on the
        // header are left as they were.
        hdr.setTime(System.currentTimeMillis());
        hdr.setSequence(req.sequence);

        // 时间
        if (req.atTime != null && req.atTime.length() >= 10)
            env.setAtTime(TimeUtil.parseDate(req.atTime));
        if (req.validTime != null && req.validTime.length() >= 10)
            env.setValidTime(TimeUtil.parseDate(req.validTime));

        // 源属性
        env.setSrcTermId(req.srcTerminalId);

        // 目的属性
        if (env.destCount() > 0) env.nextDest();
        // The loop stops at the smaller of destUsrTl and the array length, and a null array sets
        // none. For example, destUsrTl 3 with two ids sets two.
        for (int i = 0; i < req.destUsrTl && req.destTerminalIds != null && i < req.destTerminalIds.length; i++) {
            env.setDestTermId(req.destTerminalIds[i]);
        } // /for

        // 业务信息 (the fields fillSubmitRequest writes, read back)
        ServiceInfo service = env.serviceInfo();
        service.setServiceId(req.serviceId);
        service.setFeeUserType(req.msgSrc);
        service.setFeeType(FeeType.feeTypeOf(req.feeType));
        service.setFixedFee(Validator.parseInt(req.feeCode));

        // 联动信息
        LinkInfo link = env.linkInfo();
        String imi = req.feeTerminalId;
        if (imi != null && imi.length() > 0) {
            link.setType("OTHERS");
            link.setValue(imi);
        } // /if

        // 状态报告: 1 asks for a report, 2 marks a special (billing) link
        env.setNeedReport((req.registeredDelivery & 0x0f) == 1);
        // For example, 0x21 gives needReport true, while 0x02 enables the link and leaves
        // needReport false.
        if ((req.registeredDelivery & 0x0f) == 2) link.setEnabled(true);

        // 消息
        if (!(env.body() instanceof MessageBuilder)) {
            Logger.warn("CMPPSubmitMessage.getMessage : fail to get SSMP message body !",
                36028805608898560L);
            return false;
        } // /if
        MessageBuilder msg = (MessageBuilder) env.body();
        msg.setDataCoding(req.msgFmt);
        msg.setMsgLevel(req.tpPid);
        msg.setEsmClass(req.tpUdhi == 0 ? (byte) 0 : (byte) 0x40);
        msg.setContent(req.msgContent);

        // CMPP
        MessageSender sender = (MessageSender) msg.sender(true);
        if (sender != null) {
            sender.put("CMPP", true);
            sender.put("CMPP.msg_id", req.msgId);
            sender.put("CMPP.reserve", req.reserve);
            sender.put("CMPP.registered_delivery", req.registeredDelivery);
            // These part counts come from the packet fields; splitUdh may overwrite them from the
            // content's own header.
            sender.setPkTotal(req.packTotal);
            sender.setPkNumber(req.packNumber);

            // 超长处理,取出UDH信息体
            splitUdh(msg, sender, req.tpUdhi, req.msgContent);
        } // /if

        // 结束
        return true;
    }

    /**
     * Moves a concatenation header (05 00 03 REF TOTAL NUMBER) at the start of the content into
     * the sender and leaves the rest as the content.
     */
    private static void splitUdh(MessageBuilder msg, MessageSender sender, byte tpUdhi, byte[] content) {
        byte[] bt = content;
        // Nothing changes without tpUdhi or with null or empty content.
        if (tpUdhi != 0 && bt != null && bt.length > 0) {
            int tl = bt.length;
				int udhi_l = bt[0] & 0xff;
				// The first byte is the header length. It must be at least 5, and the content must
				// be longer than it.
				if (udhi_l >= 5 && bt.length > udhi_l) {
					// hd includes the length byte itself, so a header length of 5 strips 6 bytes.
					int hd = udhi_l + 1;
					// Only a header whose second and third bytes are 0 and 3 is split; any other
					// header stays in the content, and the sender is left untouched.
					if (bt[1] == 0 && bt[2] == 3) {
						// UDHI分割机制, LEN + 00 + 03 + REF + TL + P#
						sender.setMsgRef(bt[3]);
						sender.setPkTotal(bt[4]);
						sender.setPkNumber(bt[5]);

						// 剥离UDHI头
						byte[] temp = new byte[tl - hd];
						System.arraycopy(content, hd, temp, 0, tl - hd);
						msg.setContent(temp);
					} // /if
				} // /if
        } // /if
    }
}
