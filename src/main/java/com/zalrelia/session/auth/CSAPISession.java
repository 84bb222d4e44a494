/*
 * Runs a CSAPI SOAP session over its own CsapiChannel, signing and checking the
 * withdrawSubscriptionRequest operation with an Md5Authenticator. loadUserProfiles stores the
 * authenticator and an optional source device id, then defers to the parent's profile loading. It
 * must succeed before preprocess or postprocess, which dereference the authenticator.
 * processSubscription fills blank request header fields after the parent's own handling.
 * preprocess signs the withdrawal body after the parent runs, and postprocess verifies the
 * signature before the parent runs. matchesRole and matchesReverseRole sort operation names by
 * role with mirrored operation sets.
 */
package com.zalrelia.session.auth;

import com.zalrelia.Logger;
import com.zalrelia.Strings;
import com.zalrelia.TimeUtil2;
import com.zalrelia.codec.TextCodec;
import com.zalrelia.core.auth.Md5Authenticator;
import com.zalrelia.io.channel.soap.CsapiChannel;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.soap.SoapMessageBase;
import com.zalrelia.soap.csapi.CsapiOperations;
import com.zalrelia.protocol.soap.subscription.WithdrawSubscription;
import com.zalrelia.protocol.parlay.subscription.ParlayRequest;

/**
 * The class to deal with authentication procedure for CSAPI.
 */
public final class CSAPISession extends ParlaySession {

    /**
     * The authenticator used by this session.
     */
    private Md5Authenticator authenticator;
    /**
     * The source device id read from the user profile.
     */
    private String sourceDeviceId;

    /**
     * Constructs a CSAPI session with specified name and type.
     *
     * @param name the name of the session
     * @param type the type of the session
     */
    public CSAPISession(String name, String type) {
        // Each session gets a new CsapiChannel instance.
        super(name, type, new CsapiChannel());
    }

    /**
     * Parent cleanup runs first, then the authenticator and source device id are dropped.
     * preprocess and postprocess cannot sign or verify after this.
     */
    @Override
    public void finalize() {
        super.finalize();
        this.authenticator = null;
        this.sourceDeviceId = null;
    }

    @Override
    public boolean loadUserProfiles() {
        // The cast requires an Md5Authenticator. A null authenticator is reported below and fails
        // the load.
        this.authenticator = (Md5Authenticator) this.getAuthenticator();
        if (this.authenticator == null) {
            Logger.log("CSAPISession(" + this.getName()
                    + ").loadUserProfiles : "
                    + "fail to get authenticate !", 36028797287399424L);
            return false;
        } else {
            // The source device id is optional. When it is null or empty, processSubscription
            // leaves the header's device id alone.
            this.sourceDeviceId = this.authenticator.getParameter(
                    "\\src_device_id", null);
            // The parent's profile loading decides the result. The authenticator and device id
            // stay assigned even if it fails.
            return super.loadUserProfiles();
        }
    }

    @Override
    public boolean isExportable(Packet packet) {
        if (packet instanceof SoapMessageBase) {
            String operation =
                ((SoapMessageBase) packet).getOperationName();
            // Non-SOAP packets are never exported. SOAP packets are classified by operation name
            // against this session's role.
            return matchesRole(getType(), operation);
        } else {
            return false;
        }
    }

    @Override
    public boolean isImportable(Packet packet) {
        if (packet instanceof SoapMessageBase) {
            String operation =
                ((SoapMessageBase) packet).getOperationName();
            // Uses the mirrored operation sets, so a client role imports the server operations and
            // a server role the client ones.
            return matchesReverseRole(getType(), operation);
        } else {
            return false;
        }
    }

    @Override
    protected boolean needsAuth(String operation) {
        // Exactly three operation names need authentication, compared case-sensitively. A null
        // operation name throws NullPointerException.
        if (operation.equals(
                "modifyUserNumberRequest")) {
            return true;
        } else if (operation.equals(
                   "withdrawSubscriptionRequest")) {
            return true;
        } else if (operation.equals(
                   "subscriptionUpdateNotifyRequest")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void processSubscription(ParlayRequest header) {
        // The parent runs first. The lines below fill only header fields that are still null or
        // empty and never overwrite a supplied value.
        super.processSubscription(header);

        if (this.sourceDeviceId != null
                && this.sourceDeviceId.length() > 0
                && (header.sourceDeviceId == null || header.sourceDeviceId.length() <= 0)) {
            header.sourceDeviceId = this.sourceDeviceId;
        }
        // The enterprise code field is not declared here but inherited.
        if (this.enterpriseCode != null
                && this.enterpriseCode.length() > 0
                && (header.enterpriseCode == null || header.enterpriseCode.length() <= 0)) {
            header.enterpriseCode = this.enterpriseCode;
        }
        // A blank timestamp gets the current date with '-' separators, a literal 'T', the time
        // with ':' separators, and a fixed ".000Z" suffix.
        if (header.timeStamp == null
                || header.timeStamp.length() <= 0) {
            TimeUtil2 now = new TimeUtil2();
            header.timeStamp = now.formatDate("-") + 'T' + now.formatTime(":") + ".000Z";
        }
    }

    @Override
    public boolean preprocess(Packet packet) {
        // Parent handling runs once, first: it fills the request fields the digest covers.
        if (!super.preprocess(packet)) {
            return false;
        }

        if (packet instanceof SoapMessageBase) {
            String operation = ((SoapMessageBase) packet).getOperationName();
            if (operation != null
                    && operation.equals(
                            "withdrawSubscriptionRequest")) {
                WithdrawSubscription request =
                    (WithdrawSubscription) ((SoapMessageBase) packet).getBody();
                // The digest covers phone, userIdType, productId, serviceId, enterpriseCode and
                // timeStamp in this order. postprocess recomputes it with the same order, so the
                // two calls must change together.
                byte[] digest =
                    this.authenticator.computeAuthDigest(
                        request.phone, request.userIdType,
                        request.productId, request.serviceId,
                        request.enterpriseCode, request.timeStamp);
                // A null or empty digest leaves any authenticator already in the request
                // untouched.
                if (digest != null && digest.length > 0) {
                    request.authenticator = TextCodec.encode(digest);
                }
            }
        }

        return true;
    }

    @Override
    public boolean postprocess(Packet packet) {
        // Verification happens before the parent's postprocessing, so a rejected packet never
        // reaches it.
        if (packet instanceof SoapMessageBase) {
            String operation = ((SoapMessageBase) packet).getOperationName();
            if (operation != null
                    && operation.equals(
                            "withdrawSubscriptionRequest")) {
                WithdrawSubscription request =
                    (WithdrawSubscription) ((SoapMessageBase) packet).getBody();
                byte[] digest = this.authenticator.computeAuthDigest(
                        request.phone, request.userIdType,
                        request.productId, request.serviceId,
                        request.enterpriseCode, request.timeStamp);
                String expected = TextCodec.encode(digest);
                // A mismatch between the recomputed digest and the received authenticator is
                // logged with the received value, and the packet is refused.
                if (!Strings.isEqual(
                        expected, request.authenticator, true)) {
                    Logger.log("CSAPISession(" + this.getName()
                            + ").postprocess : "
                            + "invalid authenticator("
                            + request.authenticator + ") !",
                            36028797287399424L);
                    return false;
                }
            }
        }

        return super.postprocess(packet);
    }

    /**
     * Tests if packet with specified operation is for specified session role.
     *
     * @param role the type of current role
     * @param operation the operation to test
     * @return <code>true</code> if packet is for specified role
     */
    public static boolean matchesRole(String role, String operation) {
        // A null or empty operation matches no role. The role itself must match one of the six
        // type strings exactly.
        if (operation == null || operation.length() <= 0) return false;

        if (role.equals("session.client.transmitter")) {
            return CsapiOperations.isClientTransmitterOperation(operation);
        } else if (role.equals(
                 "session.client.receiver")) {
            return CsapiOperations.isClientReceiverOperation(operation);
        } else if (role.equals(
                 "session.client.transceiver")) {
            return CsapiOperations.isClientTransceiverOperation(operation);
        } else if (role.equals(
                 "session.server.transmitter")) {
            return CsapiOperations.isServerTransmitterOperation(operation);
        } else if (role.equals(
                 "session.server.receiver")) {
            return CsapiOperations.isServerReceiverOperation(operation);
        } else if (role.equals(
                 "session.server.transceiver")) {
            return CsapiOperations.isServerTransceiverOperation(operation);
        } else {
            return false;
        }
    }

    /**
     * Tests if packet with specified operation is for specified session role
     * on the reverse side.
     *
     * @param role the type of current role
     * @param operation the operation to test
     * @return <code>true</code> if packet is for specified role
     */
    private static boolean matchesReverseRole(
        String role, String operation) {

        // Each role is tested against the set of its opposite side. For example,
        // "session.client.receiver" checks isServerReceiverOperation.
        if (operation == null || operation.length() <= 0) return false;

        if (role.equals("session.client.transmitter")) {
            return CsapiOperations.isServerTransmitterOperation(operation);
        } else if (role.equals(
                 "session.client.receiver")) {
            return CsapiOperations.isServerReceiverOperation(operation);
        } else if (role.equals(
                 "session.client.transceiver")) {
            return CsapiOperations.isServerTransceiverOperation(operation);
        } else if (role.equals(
                 "session.server.transmitter")) {
            return CsapiOperations.isClientTransmitterOperation(operation);
        } else if (role.equals(
                 "session.server.receiver")) {
            return CsapiOperations.isClientReceiverOperation(operation);
        } else if (role.equals(
                 "session.server.transceiver")) {
            return CsapiOperations.isClientTransceiverOperation(operation);
        } else {
            return false;
        }
    }

}
