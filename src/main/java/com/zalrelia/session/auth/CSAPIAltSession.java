package com.zalrelia.session.auth;

import com.zalrelia.Strings;
import com.zalrelia.codec.TextCodec;
import com.zalrelia.io.channel.soap.CsapiAltChannel;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.soap.SoapMessageBase;
import com.zalrelia.soap.message.SoapOperationMatcher;

/**
 * The class to deal with authentication procedure for CSAPI
 * with digest authentication.
 */
public final class CSAPIAltSession extends ParlaySession {

    /**
     * Constructs a CSAPI session with specified name and type.
     *
     * @param name the name of the session
     * @param type the type of the session
     */
    public CSAPIAltSession(
        String name, String type) {
        // Every session gets its own new CsapiAltChannel instance.
        super(name, type,
                new CsapiAltChannel());
    }

    @Override
    public boolean isExportable(Packet packet) {
        if (packet instanceof SoapMessageBase) {
            String operation =
                ((SoapMessageBase) packet).getOperationName();
            // Exporting uses the session's own role in matchesRole.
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
            // Importing uses matchesReverseRole, so a packet one side exports is the kind the
            // opposite role imports.
            return matchesReverseRole(getType(), operation);
        } else {
            return false;
        }
    }

    @Override
    protected boolean needsAuth(String operation) {
        // Only these four operation names need authentication. The match is exact, and a null
        // operation throws NullPointerException.
        if (operation.equals(
                "notifyManagementInfoReq")) {
            return true;
        } else if (operation.equals(
                   "serviceConsumeNotifyReqPara")) {
            return true;
        } else if (operation.equals(
                   "orderRelationUpdateNotifyReq")) {
            return true;
        } else if (operation.equals(
                   "spWithdrawSubscriptionReqPara")) {
            return true;
        } else return false;
    }

    @Override
    protected String encodePassword(String text) {
        // The password is sent as the encoded digest of the account and the given text, not as the
        // text itself.
        byte[] digest = this.computeDigest(this.account, text);
        return TextCodec.encode(digest);
    }

    @Override
    protected boolean isValidSignature(String signature, String text) {
        // The signature is decoded back to bytes and compared with a digest recomputed from the
        // account and text. Both ends must use the same account for the values to match.
        byte[] received = TextCodec.decode(signature);
        byte[] expected = this.computeDigest(this.account, text);
        return Strings.isEqual(
                received, expected, true);
    }

    /**
     * Tests if packet with specified operation is for specified session role.
     *
     * @param role the type of current role
     * @param operation the operation to test
     * @return <code>true</code> if packet is for specified role
     */
    public static boolean matchesRole(String role, String operation) {
        if (operation == null || operation.length() <= 0) return false;

        // This table pairs with matchesReverseRole. Example: a client transmitter exports
        // SpWithdrawReqPara, and a server transmitter imports it.
        if (role.equals("session.client.transmitter")) {
            return SoapOperationMatcher.isSpWithdrawReqPara(operation);
        } else if (role.equals(
                 "session.client.receiver")) {
            return SoapOperationMatcher.isNotifyRequest(operation);
        } else if (role.equals(
                 "session.client.transceiver")) {
            return SoapOperationMatcher.isSpWithdrawOrResponse(operation);
        } else if (role.equals(
                 "session.server.transmitter")) {
            return SoapOperationMatcher.isSpWithdrawReturn(operation);
        } else if (role.equals(
                 "session.server.receiver")) {
            return SoapOperationMatcher.isNotifyResponse(operation);
        } else if (role.equals(
                 "session.server.transceiver")) {
            return SoapOperationMatcher.isSpWithdrawMessage(operation);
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

        // Each role here uses the export rule of the opposite side's role of the same kind.
        // Example: a client transmitter imports what a server transmitter exports.
        if (operation == null || operation.length() <= 0) return false;

        if (role.equals("session.client.transmitter")) {
            return SoapOperationMatcher.isSpWithdrawReturn(operation);
        } else if (role.equals(
                 "session.client.receiver")) {
            return SoapOperationMatcher.isNotifyResponse(operation);
        } else if (role.equals(
                 "session.client.transceiver")) {
            return SoapOperationMatcher.isSpWithdrawMessage(operation);
        } else if (role.equals(
                 "session.server.transmitter")) {
            return SoapOperationMatcher.isSpWithdrawReqPara(operation);
        } else if (role.equals(
                 "session.server.receiver")) {
            return SoapOperationMatcher.isNotifyRequest(operation);
        } else if (role.equals(
                 "session.server.transceiver")) {
            return SoapOperationMatcher.isSpWithdrawOrResponse(operation);
        } else {
            return false;
        }
    }

}
