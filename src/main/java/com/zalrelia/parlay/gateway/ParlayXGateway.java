/*
 * Adapts ParlayGateway to the CTCC dialect, whose messages travel in a CtccEnvelope. createSession
 * gives transmitter and receiver peers a ParlayXSession and leaves every other peer type to the
 * base gateway. Each get...Request factory builds a request from a new body and header, then lets
 * the matching encoder fill it from the internal Envelope message; when the encoder returns false,
 * the factory returns null. Each get...Response factory returns a new, empty body for the base
 * gateway to fill. The SMS send requests and the withdrawal take the RequestSoapHeader, and the
 * notifications take the NotifySoapHeader, both from the a.ctcc package.
 */
package com.zalrelia.parlay.gateway;

import com.zalrelia.Hex;
import com.zalrelia.a.ctcc.CtccEnvelope;
import com.zalrelia.a.ctcc.NotifySoapHeader;
import com.zalrelia.a.ctcc.RequestSoapHeader;
import com.zalrelia.cuc.soap.message.NotifyMessageDeliveryReceiptResponse;
import com.zalrelia.cuc.soap.message.NotifyMessageReceptionResponse;
import com.zalrelia.cuc.soap.message.SendMessageResponse;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.encode.WithdrawSubscriptionEncoder;
import com.zalrelia.message.encode.sms.NotifySmsDeliveryReceiptEncoder;
import com.zalrelia.message.encode.sms.NotifySmsReceptionEncoder;
import com.zalrelia.message.encode.sms.SendSmsEncoder;
import com.zalrelia.message.encode.sms.SendSmsLogoEncoder;
import com.zalrelia.message.encode.sms.SendSmsRingtoneEncoder;
import com.zalrelia.model.Message;
import com.zalrelia.packet.soap.SoapRequest;
import com.zalrelia.packet.soap.SoapResponse;
import com.zalrelia.parlay.SoapHeader;
import com.zalrelia.parlay.types.message.NotifyMessageDeliveryReceiptResponseBase;
import com.zalrelia.parlay.types.message.NotifyMessageReceptionResponseBase;
import com.zalrelia.parlay.types.message.SendMessageResponseBase;
import com.zalrelia.parlay.types.sms.NotifySmsDeliveryReceiptResponseBase;
import com.zalrelia.parlay.types.sms.NotifySmsReceptionResponseBase;
import com.zalrelia.parlay.types.sms.SendSmsLogoResponseBase;
import com.zalrelia.parlay.types.sms.SendSmsResponseBase;
import com.zalrelia.parlay.types.sms.SendSmsRingtoneResponseBase;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.auth.ParlayXSession;
import com.zalrelia.soap.ctcc.ismp.NotifyManagementInfoReq;
import com.zalrelia.soap.ctcc.ismp.NotifyManagementInfoReturn;
import com.zalrelia.soap.ctcc.ismp.OrderRelationUpdateNotifyReq;
import com.zalrelia.soap.ctcc.ismp.OrderRelationUpdateNotifyReturn;
import com.zalrelia.soap.ctcc.ismp.ServiceConsumeNotifyReq;
import com.zalrelia.soap.ctcc.ismp.ServiceConsumeNotifyReturn;
import com.zalrelia.soap.ctcc.ismp.SpWithdrawSubscriptionReq;
import com.zalrelia.soap.ctcc.ismp.SpWithdrawSubscriptionReturn;
import com.zalrelia.soap.sms.NotifySmsDeliveryReceipt;
import com.zalrelia.soap.sms.NotifySmsDeliveryReceiptResponse;
import com.zalrelia.soap.sms.NotifySmsReception;
import com.zalrelia.soap.sms.NotifySmsReceptionResponse;
import com.zalrelia.soap.sms.SendSms;
import com.zalrelia.soap.sms.SendSmsLogo;
import com.zalrelia.soap.sms.SendSmsLogoResponse;
import com.zalrelia.soap.sms.SendSmsResponse;
import com.zalrelia.soap.sms.SendSmsRingtone;
import com.zalrelia.soap.sms.SendSmsRingtoneResponse;
import com.zalrelia.xml.parlay.service.ServiceResponseBody;

import java.io.File;

/**
 * Parlay X gateway of the CTCC dialect (CtccEnvelope, ParlayXSession): the SMS operations, the
 * ISMP notices to the SP and the SP's subscription withdrawal. Requests of the SP carry a
 * RequestSOAPHeader, notifications a NotifySOAPHeader.
 */
public final class ParlayXGateway extends ParlayGateway {

    public ParlayXGateway(String id) {
        // The fixed gateway name string goes to ParlayGateway together with the instance id.
        super("gateway.parlay.ctcc", id);
    }

    /**
     * Transmitter and receiver peers get a ParlayXSession named and homed by the hex id; all
     * other peers are handled by the base gateway.
     */
    public final AuthenticatedSession createSession(int id, String type) {

        // The same Hex.fromInt text of the id is used for the session name and for its directory,
        // so the two always correspond.
        String sessionId = getName() + ".session[" + Hex.fromInt(id) + "]";

        // The suffix test is case-sensitive: a type ending in "transmitter" or "receiver" gets a
        // ParlayXSession, while "transceiver" matches neither word and goes to the base gateway.
        if (type.endsWith("transmitter") || type.endsWith("receiver")) {
            ParlayXSession session = new ParlayXSession(type, sessionId);
            // The id is set and the session's home becomes a hex-named child of the gateway home
            // before the session is handed back.
            session.setId(id); session.setDirectory(new File(this.getHome(), Hex.fromInt(id)));

            return session;

        } else return super.createSession(id, type);
    }

    /**
     * A request in a CtccEnvelope with the body and the header.
     */
    private static SoapRequest newRequest(Message body, SoapHeader header) {

        // A new CtccEnvelope for every request keeps envelope state from leaking between requests;
        // the body and header passed in become the request's own.
        SoapRequest request = new SoapRequest(new CtccEnvelope());
        request.setBody(body);
        request.setHeader(header);

        return request;
    }

    protected final SoapRequest getSendSmsRequest(Envelope message) {
        // The three send requests differ only in body class and encoder, and all of them use
        // RequestSoapHeader. A false result from SendSmsEncoder discards the request, and null is
        // returned.
        SoapRequest request = newRequest(new SendSms(), new RequestSoapHeader());
        return SendSmsEncoder.encode(message, request) ? request : null;
    }

    protected final SoapRequest getSendSmsLogoRequest(Envelope message) {
        SoapRequest request = newRequest(new SendSmsLogo(), new RequestSoapHeader());
        return SendSmsLogoEncoder.encode(message, request) ? request : null;
    }

    protected final SoapRequest getSendSmsRingtoneRequest(Envelope message) {
        SoapRequest request = newRequest(new SendSmsRingtone(), new RequestSoapHeader());
        return SendSmsRingtoneEncoder.encode(message, request) ? request : null;
    }

    protected final SoapRequest getNotifySmsReceptionRequest(Envelope message) {
        // The network-to-SP notifications use NotifySoapHeader. The reception and delivery-receipt
        // encoders each fill their own body class.
        SoapRequest request = newRequest(new NotifySmsReception(), new NotifySoapHeader());
        return NotifySmsReceptionEncoder.encode(message, request) ? request : null;
    }

    protected final SoapRequest getNotifySmsDeliveryReceiptRequest(Envelope message) {
        SoapRequest request = newRequest(new NotifySmsDeliveryReceipt(), new NotifySoapHeader());
        return NotifySmsDeliveryReceiptEncoder.encode(message, request) ? request : null;
    }

    protected final SoapRequest getServiceConsumeNotifyRequest(Envelope message) {
        // The three ISMP notices share WithdrawSubscriptionEncoder, and each wraps its own request
        // body with a NotifySoapHeader.
        SoapRequest request = newRequest(new ServiceConsumeNotifyReq(), new NotifySoapHeader());
        return WithdrawSubscriptionEncoder.encode(message, request) ? request : null;
    }

    protected final SoapRequest getNotifyManagementInfoRequest(Envelope message) {
        SoapRequest request = newRequest(new NotifyManagementInfoReq(), new NotifySoapHeader());
        return WithdrawSubscriptionEncoder.encode(message, request) ? request : null;
    }

    protected final SoapRequest getOrderRelationUpdateNotifyRequest(Envelope message) {
        SoapRequest request = newRequest(new OrderRelationUpdateNotifyReq(), new NotifySoapHeader());
        return WithdrawSubscriptionEncoder.encode(message, request) ? request : null;
    }

    protected final SoapRequest getWithdrawSubscriptionRequest(Envelope message) {
        // The withdrawal comes from the SP, so it takes the RequestSoapHeader like the send
        // requests rather than the notify header.
        SoapRequest request = newRequest(new SpWithdrawSubscriptionReq(), new RequestSoapHeader());
        return WithdrawSubscriptionEncoder.encode(message, request) ? request : null;
    }

    protected final SoapResponse getParlayResponse(boolean success) {
        // The result does not depend on success: both outcomes get a new, empty response in a
        // CtccEnvelope.
        return new SoapResponse(new CtccEnvelope());
    }

    /**
     * The SMS response bodies come from the soap.sms classes, each a new instance under the base
     * type this method declares.
     */
    protected final SendSmsResponseBase getSendSmsResponse() {
        return new SendSmsResponse();
    }

    protected final SendSmsLogoResponseBase getSendSmsLogoResponse() {
        return new SendSmsLogoResponse();
    }

    protected final SendSmsRingtoneResponseBase getSendSmsRingtoneResponse() {
        return new SendSmsRingtoneResponse();
    }

    protected final NotifySmsReceptionResponseBase getNotifySmsReceptionResponse() {
        return new NotifySmsReceptionResponse();
    }

    protected final NotifySmsDeliveryReceiptResponseBase getNotifySmsDeliveryReceiptResponse() {
        return new NotifySmsDeliveryReceiptResponse();
    }

    /**
     * The three MMS response factories return the cuc.soap.message classes under the parlay
     * message base types, unlike the SMS responses above.
     */
    protected final SendMessageResponseBase getSendMmsResponse() {
        return new SendMessageResponse();
    }

    protected final NotifyMessageReceptionResponseBase getNotifyMmsReceptionResponse() {
        return new NotifyMessageReceptionResponse();
    }

    protected final NotifyMessageDeliveryReceiptResponseBase getNotifyMmsDeliveryReceiptResponse() {
        return new NotifyMessageDeliveryReceiptResponse();
    }

    /**
     * The notice and withdrawal responses all come from the ismp package and are returned as
     * ServiceResponseBody, a new instance on every call.
     */
    protected final ServiceResponseBody getServiceConsumeNotifyResponse() {
        return new ServiceConsumeNotifyReturn();
    }

    protected final ServiceResponseBody getNotifyManagementInfoResponse() {
        return new NotifyManagementInfoReturn();
    }

    protected final ServiceResponseBody getOrderRelationUpdateNotifyResponse() {
        return new OrderRelationUpdateNotifyReturn();
    }

    protected final ServiceResponseBody getWithdrawSubscriptionResponse() {
        return new SpWithdrawSubscriptionReturn();
    }
}
