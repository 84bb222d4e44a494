/*
 * Converts between the shared Envelope model and SMGP packets. fillSubmitRequest and
 * fillDeliverRequest write an Envelope into an outgoing SMGPSubmit or Deliver, and
 * fillDeliverMessage reads a received Deliver back into an Envelope. Both outbound methods take a
 * sequence from SmgpSequence for the packet's commandId and record it in the envelope's
 * AddressInfo. Every method requires the body to be a MessageBuilder and otherwise returns false,
 * with its earlier fields already set. SMGP-only values travel as "SMGP.*" entries in the body's
 * MessageSender. fillDeliverMessage stores report values, and the outbound methods read them back
 * and call remove("SMGP"); fillDeliverRequest does this only for reports.
 */
package com.zalrelia.h.convert;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.TimeUtil;
import com.zalrelia.message.AddressInfo;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.ReportStatus;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.packet.Address;
import com.zalrelia.smgp.Deliver;
import com.zalrelia.smgp.FeeType;
import com.zalrelia.smgp.SMGPSubmit;
import com.zalrelia.smgp.SmgpSequence;

/**
 * SMGP转换. 使用com.zalrelia.message.Envelope来作为转换的中轴
 */
public class SmgpConverter {
    // ==========================
    // REQUEST
    // ==========================

    /**
     * 从Envelope填充一个发送请求(SMGPSubmit)
     * @param env Envelope
     * @param req Pdu, 发送请求PDU对象
     * @return boolean, 是否填充成功
     */
    public static boolean fillSubmitRequest(Envelope env, SMGPSubmit req) {
        Address address = req.address();
        // A packet without an address gets a new one attached before the source and destination
        // are written.
        if (address == null) {
            address = new Address();
            req.setAddress(address);
        }

        // srcaddr
        address.setSrcAddr(env.srcAddr());

        // destAddr
        address.setDestAddr(env.destAddr());

        // 时间
        long at = env.atTime();
        // Zero or negative times are treated as unset and leave the packet's fields unchanged.
        if (at > 0L) req.atTime = TimeUtil.formatDate(at);
        long vt = env.validTime();
        if (vt > 0L) req.validTime = TimeUtil.formatDate(vt);

        // 源属性
        req.srcTermId = env.srcTermId();

        // 目的属性
        req.destTermIdCount = (byte) env.destCount();
        // Ids are copied only for a positive count; otherwise destTermIds keeps its previous
        // value.
        if (req.destTermIdCount > 0) {
            req.destTermIds = new String[req.destTermIdCount];
            for (int i = 0; i < req.destTermIdCount; i++) {
                req.destTermIds[i] = env.destTermIdAt(i);
            } // /for
        } // /if

        // 地址
        AddressInfo info = env.addressInfo();
        info.setSequence(SmgpSequence.forCommand(req.commandId));
        req.sequence = info.getSequence();

        // 业务信息
        ServiceInfo service = env.serviceInfo();
        req.serviceId = service.serviceId();
        // Both fee fields start at "0". The fixed fee goes into fixedFee for MONTHLY_PAYMENT or
        // UPPER_LIMITED and into feeCode for any other non-empty type. For example,
        // MONTHLY_PAYMENT with 500 gives fixedFee "500" and feeCode "0".
        req.fixedFee = "0";
        req.feeCode = "0";
        String feeType = service.feeType();
        if (feeType != null && feeType.length() > 0) {
            if (feeType.equals("MONTHLY_PAYMENT") || feeType.equals("UPPER_LIMITED"))
                req.fixedFee = Integer.toString(service.fixedFee());
            else
                req.feeCode = Integer.toString(service.fixedFee());
        } // /if

        // 联动信息
        LinkInfo link = env.linkInfo();
        // A special link forces fee type "04"; otherwise FeeType.codeOf maps the envelope's fee
        // type name.
        req.feeType = link.isSpecial() ? "04" : FeeType.codeOf(feeType);
        // The charged terminal is the link value when the link type is "OTHERS". Otherwise it is
        // the first destination id, or null when there are no destinations.
        req.chargeTermId = link.type() != null && link.type().equals("OTHERS") ? link.value()
            : (req.destTermIds != null ? req.destTermIds[0] : null);

        // 状态报告
        req.needReport = env.needReport() ? (byte) 1 : (byte) 0;

        // 消息
        if (!(env.body() instanceof MessageBuilder)) {
            Logger.warn("SMGPSubmitRequest.getRequest : fail to get SSMP message body !",
                36028805608898560L);
            return false;
        } // /if
        MessageBuilder msg = (MessageBuilder) env.body();
        req.msgFmt = msg.charsetCode();
        req.msgContent = msg.content();
        req.msgLength = req.msgContent != null ? req.msgContent.length : 0;

        // SMGP
        MessageSender sender = (MessageSender) msg.sender(false);
        // Reserve and message type are read only when the sender holds an "SMGP" entry; a missing
        // msg_type reads as 0.
        if (sender != null && sender.has("SMGP", false)) {
            req.reserve = sender.get("SMGP.reserve", (String) null);
            req.msgType = sender.get("SMGP.msg_type", (byte) 0);
        } // /if
        if (sender != null) sender.remove("SMGP");

        // 结束
        return true;
    }

    // ==========================
    // MESSAGE
    // ==========================

    /**
     * 从Envelope填充一个上行(DELIVER)
     * @param env Envelope
     * @param req Deliver, 上行PDU对象
     * @return boolean, 是否填充成功
     */
    public static boolean fillDeliverRequest(Envelope env, Deliver req) {
        // srcaddr
        Address address = req.address();
        if (address == null) {
            address = new Address();
            req.setAddress(address);
        } // /if

        address.setSrcAddr(env.srcAddr());

        // destAddr
        address.setDestAddr(env.destAddr());

        // 地址
        AddressInfo info = env.addressInfo();
        info.setSequence(SmgpSequence.forCommand(req.commandId));
        req.sequence = info.getSequence();

        // 时间
        PacketHeader hdr = env.header();
        // The header time becomes receiveTime; a value of 0 means unset and falls back to the
        // current time.
        long time = hdr.getTime();
        if (time != 0L) req.receiveTime = TimeUtil.toTimestamp(time);
        else req.receiveTime = TimeUtil.toTimestamp(System.currentTimeMillis());

        // 状态报告
        if (env.isReport()) {
            // A report starts with isReport 1 and a msgId made from the envelope's report message
            // id as hex bytes.
            req.isReport = 1;
            req.msgId = Hex.toBytes(env.reportMsgId());
            req.msgLength = 60;
            req.msgFmt = 0;

            // With an alternate address the report id comes from AddressInfo, otherwise from the
            // envelope's own message id (as the admin page's report names it).
            if (env.hasAltAddr()) req.reportId = Hex.toBytes(info.getReportId());
            else req.reportId = Hex.toBytes(env.msgId());

            // 取出状态
            ReportStatus status = env.reportStatus();
            req.stat = status.getStat();
            req.doneDate = TimeUtil.toDate(status.getDoneTime());
            req.submitDate = TimeUtil.toDate(info.getSubmitTime());
            // Report terminals are swapped: the envelope's source becomes destTermId and its
            // destination becomes srcTermId.
            req.destTermId = env.srcTermId();
            req.srcTermId = env.destTermId();
        } else {
            req.msgId = Hex.toBytes(env.msgId());
            req.srcTermId = env.srcTermId();
            req.destTermId = env.destTermId();
        } // /if

        // 消息
        if (!(env.body() instanceof MessageBuilder)) {
            Logger.warn("SMGPDeliverRequest.getRequest : fail to get SSMP message body !",
                36028805608898560L);
            return false;
        } // /if
        MessageBuilder msg = (MessageBuilder) env.body();
        // These replace the report's length and format set above, so the body decides both for
        // reports too.
        req.msgFmt = msg.charsetCode();
        req.msgContent = msg.content();
        req.msgLength = req.msgContent != null ? req.msgContent.length : 0;

        // SMGP
        if (!env.isReport()) return true;

        // reports
        MessageSender sender = (MessageSender) msg.sender(false);
        // Only reports reach this point. Absent sub, err and dlvrd default to "001", "000" and
        // "001", the same defaults fillDeliverMessage leaves out.
        if (sender != null && sender.has("SMGP", false)) {
            req.sub = sender.get("SMGP.sub", "001");
            req.errCode = sender.get("SMGP.err", "000");
            req.txt = sender.get("SMGP.text", (byte[]) null);
            req.dlvrd = sender.get("SMGP.dlvrd", "001");

            // 没能取出状态体
            if (req.txt == null && req.msgContent != null) {
                // Without stored text, the first 10 content bytes are used, or all of them if the
                // content is shorter; a 60-byte body gives 10 bytes.
                int tl = req.msgContent.length > 10 ? 10 : req.msgContent.length;
                req.txt = new byte[tl];
                System.arraycopy(req.msgContent, 0, req.txt, 0, tl);
            } // /if
        } // /if
        // Ordinary messages return earlier, so the group is removed only for reports.
        if (sender != null) sender.remove("SMGP");

        // 结束
        return true;
    }

    // ==========================
    // BUILDER
    // ==========================

    /**
     * 从Deliver填充一个信使
     * @param req Deliver, 上行PDU对象
     * @param env Envelope
     * @return boolean, 是否填充成功
     */
    public static boolean fillDeliverMessage(Envelope env, Deliver req) {
        // 包头信息
        PacketHeader hdr = env.header();
        // The command sequence is drawn for command 3 rather than for the packet's commandId.
        hdr.setSequenceId(req.sequence);
        hdr.setCommandSequence(SmgpSequence.forCommand(3));
        hdr.setMsgId(Hex.toHex(req.msgId));
        hdr.setSequence(req.sequence);
        String rt = req.receiveTime;
        // receiveTime must be exactly 14 characters, and its first two and last two characters are
        // dropped before parsing; any other length uses the current time.
        if (rt != null && rt.length() == 14) {
            hdr.setTime(TimeUtil.parseDate(rt.substring(2, 12)));
        } else hdr.setTime(System.currentTimeMillis());
        // Any non-zero isReport counts as a report.
        env.setReport(req.isReport != 0);

        // 状态报告
        if (env.isReport()) {
            AddressInfo addr = env.addressInfo();
            // 状态
            addr.setReportId(Hex.toHex(req.reportId));
            if (req.submitDate != null && req.submitDate.length() >= 10) {
                addr.setSubmitTime(TimeUtil.parseDate(req.submitDate));
            } // /if

            ReportStatus status = env.reportStatus();
            // The packet's own sequence is stored as the status sequence id.
            status.setSequenceId(req.sequence);
            status.setMsgId(Hex.toHex(req.msgId));
            status.setStat(req.stat);
            if (req.doneDate != null && req.doneDate.length() >= 10)
                status.setDoneTime(TimeUtil.parseDate(req.doneDate));

            // 报告的 S/D 是反过来的
            env.setSrcTermId(req.destTermId);
            if (env.destCount() > 0) env.nextDest();
            env.setDestTermId(req.srcTermId);
        } else {
            // 源属性
            env.setSrcTermId(req.srcTermId);

            // 目的属性
            if (env.destCount() > 0) env.nextDest();
            env.setDestTermId(req.destTermId);
        } // /if


        // 消息
        if (!(env.body() instanceof MessageBuilder)) {
            Logger.warn("SMGPDeliverMessage.getMessage : fail to get SSMP message body !",
                36028805608898560L);
            return false;
        } // /if
        MessageBuilder msg = (MessageBuilder) env.body();
        // msgFmt becomes the data coding; no esmClass or message level is set here.
        msg.setDataCoding(req.msgFmt);
        msg.setContent(req.msgContent);

        // SMGP
        if (env.isReport()) {
            // Only reports store SMGP values. Empty values, and values equal to their defaults
            // ("001" for sub and dlvrd, "000" for err), are left out, and fillDeliverRequest
            // restores those defaults.
            MessageSender sender = (MessageSender) msg.sender(true);
            if (sender != null) {
                sender.put("SMGP", true);

                // 报告内容
                String s = req.sub;
                if (s != null && s.length() > 0 && !s.equals("001")) sender.put("SMGP.sub", s);
                s = req.errCode;
                if (s != null && s.length() > 0 && !s.equals("000")) sender.put("SMGP.err", s);
                s = req.dlvrd;
                if (s != null && s.length() > 0 && !s.equals("001")) sender.put("SMGP.dlvrd", s);

                // 没能取出状态体
                if (req.txt == null && req.msgContent != null) {
                    // A missing txt is filled in on the packet itself from the first 10 content
                    // bytes before being saved, so this method also changes req.
                    int tl = req.msgContent.length > 10 ? 10 : req.msgContent.length;
                    req.txt = new byte[tl];
                    System.arraycopy(req.msgContent, 0, req.txt, 0, tl);
                } // /if
                byte[] t = req.txt;
                // Empty text is not stored.
                if (t != null && t.length > 0) sender.put("SMGP.text", t);
            } // /if
        } // /if

        // 结束
        return true;
    }
}
