package com.zalrelia.core.gateway.cngp;

import com.zalrelia.Logger;
import com.zalrelia.TimeUtil;
import com.zalrelia.Validator;
import com.zalrelia.cngp.CngpCommandType;
import com.zalrelia.cngp.message.CngpSubmit;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.PacketHeader;
import com.zalrelia.message.ServiceInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;

/**
 * Fills an Envelope from a received CNGP submit (the ISMG side of an SP's submit), the reverse of
 * the submit branch of CngpGateway.getRequest.
 */
public final class CngpDecoder
{
    private CngpDecoder()
    {
    }

    /**
     * @return false when the envelope has no MessageBuilder body
     */
    public static boolean decode(Envelope message, CngpSubmit submit)
    {
        PacketHeader header = message.getHeader();
        header.setTime(System.currentTimeMillis());
        header.setSequence(submit.sequence);
        header.setType(CngpCommandType.toMessageType(submit.commandId));
        header.setTag(submit.tag);

        // Times shorter than 10 characters are not parsed and stay unset.
        if (submit.atTime != null && submit.atTime.length() >= 10)
            message.setAtTime(TimeUtil.parse(submit.atTime));
        if (submit.validTime != null && submit.validTime.length() >= 10)
            message.setValidTime(TimeUtil.parse(submit.validTime));

        message.setSourceTerminal(submit.srcTermId);

        message.clearDestinations();
        for (int i = 0; i < submit.destTermIdCount && submit.destTermIds != null && i < submit.destTermIds.length; i++)
            message.addDestination(submit.destTermIds[i]);

        ServiceInfo serviceInfo = message.getServiceInfo();
        serviceInfo.setServiceId(submit.serviceId);
        serviceInfo.setServiceCode(submit.spId);
        serviceInfo.setFeeValue(Validator.parseInt(submit.feeCode));

        LinkInfo linkInfo = message.getLinkInfo();
        // The names getRequest maps to the codes; "04" marks the special (overridden) fee.
        String feeType = submit.feeType;
        if ("05".equals(feeType)) serviceInfo.setFeeType("BILLING");
        else if ("01".equals(feeType)) serviceInfo.setFeeType("EVERY_PIECE");
        else if ("02".equals(feeType)) serviceInfo.setFeeType("MONTHLY_PAYMENT");
        else if ("03".equals(feeType)) serviceInfo.setFeeType("UPPER_LIMITED");
        else if ("04".equals(feeType)) linkInfo.setEnabled(true);
        else serviceInfo.setFeeType("FREE_OF_CHARGE");

        switch (submit.feeUserType)
        {
        case 1:
            linkInfo.setType("SOURCE_PEER"); break;
        case 2:
            linkInfo.setType("SERVICE_PROVIDER"); break;
        case 3:
            linkInfo.setType("OTHERS"); break;
        default:
            linkInfo.setType("DESTINATION_PEERS"); break;
        }
        linkInfo.setValue(submit.chargeTermId);

        message.setNeedReport(submit.needReport == 1);

        if (!(message.getBody() instanceof MessageBuilder))
        {
            Logger.log("CNGPSubmitMessage.getMessage : fail to get SSMP message body !", 36028805608898560L);
            return false;
        }
        MessageBuilder messageBody = (MessageBuilder) message.getBody();
        messageBody.setCharset(submit.msgFmt);
        messageBody.setContent(submit.msgContent);

        // The sub type goes with the message, so getRequest sends the same one on.
        MessageSender messageSender = messageBody.getProperties(true);
        if (messageSender != null)
        {
            messageSender.put("CNGP", true);
            messageSender.put("CNGP.sub_type", submit.subType);
        }
        return true;
    }
}
