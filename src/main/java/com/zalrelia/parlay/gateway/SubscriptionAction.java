/*
 * Speaks SOAP 1.1 to a CSAPI peer on behalf of the Parlay gateway. Each request builder makes a
 * new Soap11Request and sets the matching body: SMS sends get a NetcomSecurityHeader,
 * notifications a NotifySoapHeader, and subscription calls no header. The matching encoder then
 * fills the request from the Envelope, and a failed encoding gives null. The response getters
 * return new bodies of the matching types; updateStatus builds a provisioning message and hands it
 * to dispatch. Transmitter and receiver peers get CSAPISession channels, and sendToPeer keeps
 * salts in a table keyed by host and port.
 */
package com.zalrelia.parlay.gateway;

import com.zalrelia.Hex;
import com.zalrelia.RandomStrings;
import com.zalrelia.codec.SmsCharsetType;
import com.zalrelia.config.Config;
import com.zalrelia.parlay.types.sms.NotifySmsDeliveryReceiptResponseBase;
import com.zalrelia.parlay.types.sms.NotifySmsReceptionResponseBase;
import com.zalrelia.parlay.types.sms.SendSmsLogoResponseBase;
import com.zalrelia.parlay.types.sms.SendSmsResponseBase;
import com.zalrelia.parlay.types.sms.SendSmsRingtoneResponseBase;
import com.zalrelia.xml.parlay.service.ServiceResponseBody;
import com.zalrelia.soap.NetcomSecurityHeader;
import com.zalrelia.soap.NotifySoapHeader;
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
import com.zalrelia.protocol.soap.subscription.ModifyUserNumber;
import com.zalrelia.protocol.soap.subscription.ModifyUserNumberResponse;
import com.zalrelia.protocol.soap.subscription.SubscriptionUpdateNotify;
import com.zalrelia.protocol.soap.subscription.SubscriptionUpdateNotifyResponse;
import com.zalrelia.protocol.soap.subscription.WithdrawSubscription;
import com.zalrelia.protocol.soap.subscription.WithdrawSubscriptionResponse;
import com.zalrelia.core.auth.Authenticator;
import com.zalrelia.core.auth.Md5Authenticator;
import com.zalrelia.session.AuthenticatedSession;
import com.zalrelia.session.auth.CSAPISession;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.LinkInfo;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;
import com.zalrelia.message.encode.WithdrawSubscriptionEncoder;
import com.zalrelia.message.encode.sms.NotifySmsDeliveryReceiptEncoder;
import com.zalrelia.message.encode.sms.NotifySmsReceptionEncoder;
import com.zalrelia.message.encode.sms.SendSmsEncoder;
import com.zalrelia.message.encode.sms.SendSmsLogoEncoder;
import com.zalrelia.message.encode.sms.SendSmsRingtoneEncoder;
import com.zalrelia.packet.soap.Soap11Request;
import com.zalrelia.packet.soap.Soap11Response;
import com.zalrelia.packet.soap.SoapRequest;
import com.zalrelia.packet.soap.SoapResponse;

import java.io.File;
import java.util.Hashtable;

/** <p>Parlay CSAPI gateway action class.
 *
 */
public class SubscriptionAction extends ParlayGateway {

    /**
     * Salts keyed by "host:Pport". As a Hashtable, its single calls are synchronized and it
     * refuses null keys and values.
     */
    private final Hashtable peerTable = new Hashtable();

    public SubscriptionAction(String id) {
        super("gateway.parlay.csapi", id);
    }

    /**
     * A CSAPI gateway of another type, whose sessions a subclass makes.
     */
    protected SubscriptionAction(String type, String id) {
        super(type, id);
    }

    /**
     * Records a salt for a peer. A null or empty host or port is ignored, and the key joins host,
     * ":P" and port, so host "h" and port "8080" give "h:P8080". The salt is boxed to an Integer,
     * and a second call for the same pair replaces the first.
     */
    public final void sendToPeer(String host, String port, int salt) {

        if (host == null || host.length() <= 0) return;
        if (port == null || port.length() <= 0) return;

        this.getPeerTable().put(host + ":P" + port, salt);
    }

    /**
     * The salts given to sendToPeer, by "host:Pport".
     */
    protected final Hashtable getPeerTable() {
        return this.peerTable;
    }

    /**
     * Sends the update of a user's subscription to the platform: a provisioning message for the
     * user and the service (its configured id, name or productID) with the operation type, which
     * getRequest turns into the SP's withdrawSubscriptionRequest.
     *
     * @return false when the message could not be queued
     */
    public final boolean updateStatus(String userId, String serviceId, int operationType) {

        Envelope message = new Envelope();
        MessageBuilder builder = new MessageBuilder();
        message.setBody(builder);
        // A random 20-character id identifies this message.
        message.setMessageId(RandomStrings.randomString(20));

        // The service id is replaced by what getTransmitted returns for it, when that is not null.
        String productId = this.getTransmitted(serviceId);
        message.getServiceInfo().setServiceId(productId != null ? productId : serviceId);

        // The user is named through the link, with link type OTHERS.
        LinkInfo link = message.getLinkInfo();
        link.setType("OTHERS");
        link.setValue(userId);

        // The body is the fixed text WithdrawSubscription in US-ASCII, and the sender properties
        // carry the PROVISION flag and the operation type.
        builder.setCharset(SmsCharsetType.US_ASCII);
        builder.setContent("WithdrawSubscription".getBytes());
        MessageSender sender = builder.getSender(true);
        sender.put("PROVISION", true);
        sender.setOperationType(operationType);

        // The result is whatever dispatch returns for the message.
        return this.dispatch(message);
    }

    /**
     * Peer names ending in transmitter or receiver get a CSAPISession, with the role as its id and
     * a hex-named directory under the home; other peers go to the base class. A null peer throws
     * NullPointerException at endsWith.
     */
    public AuthenticatedSession createSession(int role, String peer) {

        String sessionId = getName() + ".session[" + Hex.fromInt(role) + "]";

        if (peer.endsWith("transmitter") || peer.endsWith("receiver")) {
            CSAPISession channel = new CSAPISession(peer, sessionId);
            channel.setId(role); channel.setDirectory(new File(this.getHome(), Hex.fromInt(role)));

            return channel;

        } else return super.createSession(role, peer);
    }

    /**
     * Logins are checked by an Md5Authenticator built from the handler configuration.
     */
    public final Authenticator createAuthentication(Config handlerConfig) {
        return new Md5Authenticator(handlerConfig);
    }

    /**
     * A null result means SendSmsEncoder could not fill the request; the logo and ringtone
     * builders below work the same way with their own encoders.
     */
    protected final SoapRequest getSendSmsRequest(Envelope message) {

        Soap11Request soap11 = new Soap11Request();
        soap11.setBody(new SendSms());
        soap11.setHeader(new NetcomSecurityHeader());

        return SendSmsEncoder.encode(message, soap11) ? soap11 : null;
    }

    protected final SoapRequest getSendSmsLogoRequest(Envelope message) {

        Soap11Request soap11 = new Soap11Request();
        soap11.setBody(new SendSmsLogo());
        soap11.setHeader(new NetcomSecurityHeader());

        return SendSmsLogoEncoder.encode(message, soap11) ? soap11 : null;
    }

    protected final SoapRequest getSendSmsRingtoneRequest(Envelope message) {

        Soap11Request soap11 = new Soap11Request();
        soap11.setBody(new SendSmsRingtone());
        soap11.setHeader(new NetcomSecurityHeader());

        return SendSmsRingtoneEncoder.encode(message, soap11) ? soap11 : null;
    }

    /**
     * Notification requests set a NotifySoapHeader instead, before the body.
     */
    protected final SoapRequest getNotifySmsReceptionRequest(Envelope message) {

        Soap11Request soap11 = new Soap11Request();
        soap11.setHeader(new NotifySoapHeader());
        soap11.setBody(new NotifySmsReception());

        return NotifySmsReceptionEncoder.encode(message, soap11) ? soap11 : null;
    }

    protected final SoapRequest getNotifySmsDeliveryReceiptRequest(Envelope message) {

        Soap11Request soap11 = new Soap11Request();
        soap11.setHeader(new NotifySoapHeader());
        soap11.setBody(new NotifySmsDeliveryReceipt());

        return NotifySmsDeliveryReceiptEncoder.encode(message, soap11) ? soap11 : null;
    }

    /**
     * Subscription requests set no header; this builder and the two below all use
     * WithdrawSubscriptionEncoder, each on its own body type.
     */
    protected final SoapRequest getModifyUserNumberRequest(Envelope message) {

        Soap11Request soap11 = new Soap11Request();
        soap11.setBody(new ModifyUserNumber());

        return WithdrawSubscriptionEncoder.encode(message, soap11) ? soap11 : null;
    }

    /**
     * The subscription update notice to the SP, made from an OrderRelationUpdateNotify message.
     */
    protected final SoapRequest getOrderRelationUpdateNotifyRequest(Envelope message) {

        Soap11Request soap11 = new Soap11Request();
        soap11.setBody(new SubscriptionUpdateNotify());

        return WithdrawSubscriptionEncoder.encode(message, soap11) ? soap11 : null;
    }

    protected final SoapRequest getWithdrawSubscriptionRequest(Envelope message) {

        Soap11Request soap11 = new Soap11Request();
        soap11.setBody(new WithdrawSubscription());

        return WithdrawSubscriptionEncoder.encode(message, soap11) ? soap11 : null;
    }

    /**
     * The success flag is not consulted; every call returns a new Soap11Response.
     */
    protected final SoapResponse getParlayResponse(boolean success) {
        return new Soap11Response();
    }

    /**
     * Each getter from here down returns a new, empty response body of the type that matches its
     * request.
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

    protected final ServiceResponseBody getOrderRelationUpdateNotifyResponse() {
        return new SubscriptionUpdateNotifyResponse();
    }

    protected final ServiceResponseBody getWithdrawSubscriptionResponse() {
        return new WithdrawSubscriptionResponse();
    }

    protected final ServiceResponseBody getModifyUserNumberResponse() {
        return new ModifyUserNumberResponse();
    }
}
