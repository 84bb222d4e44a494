/*
 * MM7 session built on its own charset connector; its prepare sets the charset to the configured
 * value or "utf-8" before Mm7Session's prepare runs, so that class's "utf8" default never applies.
 */
package com.zalrelia.session2;

import com.zalrelia.config.Config;
import com.zalrelia.net.connector.http.Mm7CharsetConnector;

import java.io.File;

public final class Mm7CharsetSession extends Mm7Session {
    public Mm7CharsetSession(String name, String role) {
        super(name, role, new Mm7CharsetConnector());
    }

    protected final boolean prepare(Config config, File temp) {
        if (this.charset == null || this.charset.length() <= 0) {
            this.charset = config.getString("\\charset", "utf-8");
        }

        return super.prepare(config, temp);
    }
}
