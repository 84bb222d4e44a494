/*
 * Adapts ParlayGateway to a dialect whose messages travel in a SoapEnvelope. createSession gives
 * transmitter and receiver peers a CSAPIAltSession. Each get...Request factory builds a new
 * request from a body and a header, then lets an encoder fill it from the internal Envelope
 * message. Each get...Response factory returns a new, empty body of this dialect under the base
 * type the method declares. A request factory returns null whenever its encoder returns false, so
 * a failed encode never yields a half-filled request.
 */
package com.zalrelia.parlay.gateway;

import com.zalrelia.Hex;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.encode.WithdrawSubscriptionEncoder;
import com.zalrelia.message.encode.sms.NotifySmsDeliveryReceiptEncoder;
import com.zalrelia.message.encode.sms.NotifySmsReceptionEncoder;
import com.zalrelia.model.Message;
import com.zalrelia.packet.soap.SoapRequest;
import com.zalrelia.packet.soap.SoapResponse;
import com.zalrelia.parlay.SoapHeader;
import com.zalrelia.parlay.types.sms.NotifySmsDeliveryReceiptResponseBase;
import com.zalrelia.parlay.types.sms.NotifySmsReceptionResponseBase;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.auth.CSAPIAltSession;
import com.zalrelia.sms.ns3.NotifySmsDeliveryReceiptRequest;
import com.zalrelia.sms.ns3.NotifySmsDeliveryReceiptResponse;
import com.zalrelia.sms.ns3.NotifySmsReceptionRequest;
import com.zalrelia.sms.ns3.NotifySmsReceptionResponse;
import com.zalrelia.soap.ctcc.ismp.NotifyManagementInfoReq;
import com.zalrelia.soap.ctcc.ismp.NotifyManagementInfoReturn;
import com.zalrelia.soap.ctcc.ismp.OrderRelationUpdateNotifyReq;
import com.zalrelia.soap.ctcc.ismp.OrderRelationUpdateNotifyReturn;
import com.zalrelia.soap.ctcc.ismp.ServiceConsumeNotifyReturn;
import com.zalrelia.soap.ctcc.ismp.SpWithdrawSubscriptionReturn;
import com.zalrelia.soap.message.NotifySoapHeader;
import com.zalrelia.soap.message.RequestSoapHeader;
import com.zalrelia.soap.message.SoapEnvelope;
import com.zalrelia.soap.message.sp.ServiceConsumeNotifyRequest;
import com.zalrelia.soap.message.sp.SpWithdrawSubscriptionRequest;
import com.zalrelia.xml.parlay.service.ServiceResponseBody;

import java.io.File;

/**
 * Parlay gateway of the SBELL dialect (soap.message.SoapEnvelope, CSAPIAltSession with the
 * digest password): the ISMP notices and the SMS notifications to the SP, and the SP's
 * subscription withdrawal, which are the operations the session's role table lets through.
 */
public final class CsapiAltGateway extends ParlayGateway {

    public CsapiAltGateway(String id) {
        // The fixed gateway name string goes to ParlayGateway together with the instance id.
        super("gateway.parlay.csapi.alt", id);
    }

    /**
     * Transmitter and receiver peers get a CSAPIAltSession named and homed by the hex id; all
     * other peers are handled by the base gateway.
     */
    public final AuthenticatedSession createSession(int id, String type) {

        // The same Hex.fromInt text of the id names the session and its subdirectory, so the
        // session's name and its directory always match.
        String sessionId = getName() + ".session[" + Hex.fromInt(id) + "]";

        // This is a case-sensitive suffix test: a type ending in "transmitter" or "receiver" is
        // matched, while "transceiver" ends in neither word and falls through to the base gateway.
        if (type.endsWith("transmitter") || type.endsWith("receiver")) {
            CSAPIAltSession session = new CSAPIAltSession(type, sessionId);
            // The session's home is a child of the gateway home, named by the hex id.
            session.setId(id); session.setDirectory(new File(this.getHome(), Hex.fromInt(id)));

            return session;

        } else return super.createSession(id, type);
    }

    /**
     * A request in a SoapEnvelope with the body and the header.
     */
    private static SoapRequest newRequest(Message body, SoapHeader header) {

        // Each call builds a new SoapEnvelope, so no two requests share envelope state.
        SoapRequest request = new SoapRequest(new SoapEnvelope());
        request.setBody(body);
        request.setHeader(header);

        return request;
    }

    protected final SoapRequest getNotifySmsReceptionRequest(Envelope message) {
        // The SMS notification carries a NotifySoapHeader. The encoder fills both the body and the
        // header from the message, and a false result discards the request.
        SoapRequest request = newRequest(new NotifySmsReceptionRequest(), new NotifySoapHeader());
        return NotifySmsReceptionEncoder.encode(message, request) ? request : null;
    }

    protected final SoapRequest getNotifySmsDeliveryReceiptRequest(Envelope message) {
        SoapRequest request = newRequest(new NotifySmsDeliveryReceiptRequest(), new NotifySoapHeader());
        return NotifySmsDeliveryReceiptEncoder.encode(message, request) ? request : null;
    }

    protected final SoapRequest getServiceConsumeNotifyRequest(Envelope message) {
        // The ServiceConsume, ManagementInfo and OrderRelationUpdate notices all reuse
        // WithdrawSubscriptionEncoder, and only the request body differs between them.
        SoapRequest request = newRequest(new ServiceConsumeNotifyRequest(), new NotifySoapHeader());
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
        // The SP's withdrawal is the only request here with a RequestSoapHeader; every
        // notification factory uses a NotifySoapHeader.
        SoapRequest request = newRequest(new SpWithdrawSubscriptionRequest(), new RequestSoapHeader());
        return WithdrawSubscriptionEncoder.encode(message, request) ? request : null;
    }

    protected final SoapResponse getParlayResponse(boolean success) {
        // The result does not depend on success: both outcomes get a new, empty response in a
        // SoapEnvelope.
        return new SoapResponse(new SoapEnvelope());
    }

    protected final NotifySmsReceptionResponseBase getNotifySmsReceptionResponse() {
        // Each response factory returns a new instance, so callers can fill it without affecting
        // another response.
        return new NotifySmsReceptionResponse();
    }

    protected final NotifySmsDeliveryReceiptResponseBase getNotifySmsDeliveryReceiptResponse() {
        return new NotifySmsDeliveryReceiptResponse();
    }

    /**
     * The three notice responses and the withdrawal response share the ServiceResponseBody return
     * type, and each is a distinct class of the ismp package.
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
