package com.zalrelia.session.auth;

import com.zalrelia.Strings;
import com.zalrelia.io.channel.soap.CsapiBasicChannel;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.soap.SoapMessageBase;
import com.zalrelia.parlay.SoapOperationRegistry;

/**
 * The class to deal with authentication procedure for CSAPI
 * with basic authentication.
 */
public final class CSAPIBasicSession extends ParlaySession {

    /**
     * Constructs a CSAPI session with specified name and type.
     *
     * @param name the name of the session
     * @param type the type of the session
     */
    public CSAPIBasicSession(
        String name, String type) {
        // Every session gets its own new CsapiBasicChannel instance.
        super(name, type,
                new CsapiBasicChannel());
    }

    /**
     * Only exporting is overridden here; import checks stay with ParlaySession.
     */
    @Override
    public boolean isExportable(Packet packet) {
        if (packet instanceof SoapMessageBase) {
            String operation =
                ((SoapMessageBase) packet).getOperationName();
            return matchesRole(getType(), operation);
        } else {
            return false;
        }
    }

    @Override
    protected boolean needsAuth(String operation) {
        // No operation requires authentication in this session.
        return false;
    }

    @Override
    protected boolean isValidSignature(String signature, String text) {
        // The signature is expected to be the configured password itself; the text is not used.
        return Strings.isEqual(signature, this.password, true);
    }

    @Override
    protected String encodePassword(String text) {
        // The password goes out unchanged, whatever text is given.
        return this.password;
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

        if (role.equals("session.client.transmitter")) {
            return SoapOperationRegistry.isClientTransmitter(operation);
        } else if (role.equals(
                 "session.client.receiver")) {
            return SoapOperationRegistry.isClientReceiver(operation);
        } else if (role.equals(
                 "session.client.transceiver")) {
            // A client transceiver exports what a client transmitter sends and also what a server
            // receiver takes.
            return (SoapOperationRegistry.isClientTransmitter(operation)
                    || SoapOperationRegistry.isServerReceiver(operation));
        } else if (role.equals(
                 "session.server.transmitter")) {
            return SoapOperationRegistry.isServerTransmitter(operation);
        } else if (role.equals(
                 "session.server.receiver")) {
            return SoapOperationRegistry.isServerReceiver(operation);
        } else if (role.equals(
                 "session.server.transceiver")) {
            // A server transceiver exports what a server transmitter sends and also what a client
            // receiver takes.
            return (SoapOperationRegistry.isServerTransmitter(operation)
                    || SoapOperationRegistry.isClientReceiver(operation));
        } else {
            return false;
        }
    }

}
