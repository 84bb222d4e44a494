package com.zalrelia.session;

/**
 * Session type names.
 */
public final class SessionTypes {
    /**
     * Known session types.
     */
    public static final String[] sessionTypes =
        new String[] {
            "session.server.transmitter",
            "session.server.receiver",
            "session.server.transceiver",
            "session.client.transmitter",
            "session.client.receiver",
            "session.client.transceiver"
        };
}
