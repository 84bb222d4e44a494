package com.zalrelia.cmpp;

import com.zalrelia.protocol.PacketException;

/**
 * Connect body holds the authenticator digest followed by the version.
 */
public final class CMPPConnect extends CmppMessage {
    public CMPPConnect() {
        // Default command id is 0.
        super(0);
    }

    public CMPPConnect(final int commandId) {
        super(commandId);
    }

    public CMPPConnect(final CmppPacket parent) {
        super(parent);
    }

    /**
     * decodeBody reads these two fields in the same order.
     */
    public final void encodeBody() throws PacketException {
        writeDigest(this.authenticatorSource);

        writeUnsignedInt(this.version);
    }

    public final void decodeBody() throws PacketException {
        this.authenticatorSource = readDigest();

        this.version = readInt();

    }

}
