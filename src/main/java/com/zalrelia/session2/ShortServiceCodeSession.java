/*
 * MM7 session whose service code comes from each Mm7ServiceMessage's own service id, not from
 * configuration. Mm7Session still prefixes transaction ids with the configured code.
 */
package com.zalrelia.session2;

import com.zalrelia.protocol.mm7.Mm7Message;
import com.zalrelia.protocol.mm7.Mm7ServiceMessage;

public final class ShortServiceCodeSession extends Mm7Session {
    public ShortServiceCodeSession(String name, String role) {
        super(name, role);
    }

    /**
     * uses the message's own service id, cut to 8 characters, as service code
     */
    @Override
    protected final void applyServiceCode(Mm7Message message) {
        if (message instanceof Mm7ServiceMessage) {
            String code = ((Mm7ServiceMessage) message).getServiceId();
            if (code != null && code.length() > 0) {
                // Longer ids are cut, so "ABCDEFGHIJ" becomes "ABCDEFGH"; other message types and
                // empty ids keep their code.
                if (code.length() > 8) {
                    code = code.substring(0, 8);
                }

                message.setServiceCode(code);
            }
        }
    }
}
