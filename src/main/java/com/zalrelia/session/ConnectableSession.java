/*
 * Binds an authenticated session to a network connector. open() asks the session's
 * ConnectionAssistant for an Adapter and passes it to openAdapter(), which attaches it to the
 * connector and then checks the peer's remote address against the session config's remote entries,
 * closing the connector if the peer is refused. The connector is fixed at construction and shared
 * by the liveness, close, logout and reporting methods. The build_when_data_available flag is read
 * from the config on the first query and then cached. Logging out closes the connector unless it
 * is already closed, then deletes the session directory.
 */
package com.zalrelia.session;

import com.zalrelia.FileUtils;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.codec.Keywords;
import com.zalrelia.config.Config;
import com.zalrelia.assistant.ConnectionAssistant;
import com.zalrelia.net.Connector;

import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class ConnectableSession extends AuthenticatedSession {
    private Connector connector;

    /**
     * Cached flag that stays null until isBuildWhenDataAvailable() first reads the config;
     * fillProperties() reports false while it is still null.
     */
    private Boolean buildWhenDataAvailable;

    public ConnectableSession(final String sessionType, final String sessionKey,
        final Connector connector) {
        super(sessionType, sessionKey);
        this.connector = connector;
    }
    /**
     * Drops both references after the superclass cleanup; the flag returns to null, so it no
     * longer holds a cached answer.
     */
    public void finalize() {
        super.finalize();
        this.connector = null;
        this.buildWhenDataAvailable = null;
    }

    public final Connector getConnector() {
        return this.connector;
    }

    public abstract boolean loadUserProfiles();

    public final boolean isBuildWhenDataAvailable() {
        // The config is read only once. With no config at that moment, FALSE is cached and kept
        // even if a config appears later, because the field is no longer null.
        if (this.buildWhenDataAvailable == null) {
            Config config;
            if ((config = getConfig()) != null)
                this.buildWhenDataAvailable = config.getFlag(
                    "build_when_data_available")
                    ? Boolean.TRUE 
                    : Boolean.FALSE;
            else
                this.buildWhenDataAvailable = Boolean.FALSE;
        }
        return this.buildWhenDataAvailable.booleanValue();
    }

    /**
     * Marks the session connected when the connector reports termination, then returns the
     * superclass's processing result.
     */
    protected boolean process() {
        if (this.connector.isTerminated())
            setConnected(true);
        return super.process();
    }

    /**
     * Attaches the adapter to the connector before authenticating, so the connector holds the
     * adapter even when the peer is then refused. Refusal closes the connector, logs the denial
     * and returns false. An exception from setAdapter, getRemote or close is logged twice, once
     * with its message and once as an unexpected exit, and also yields false. True means the
     * adapter is attached and the peer is accepted.
     */
    public final boolean openAdapter(Adapter adapter) {
        try {
            this.connector.setAdapter(adapter);
            if (!authenticate(adapter.getRemote())) {
                this.connector.close();

                Logger.log(
                    new StringBuffer().append(Keywords.MESSAGE_SESSIONDENIED).append(
                            " : ")
                        .append(Keywords.MESSAGE_WRONGAUTHENTICATION)
                        .toString(), 36028797287399424L);
                return false;
            }
        } catch (Exception exception) {
            Logger.log(
                new StringBuffer().append(
                        new StringBuffer().append(
                                new StringBuffer().append("ConnectableSession").append("(").append(
                                        getName())
                                    .append(")"))
                            .append(".").append("open")
                            .append(" : "))
                        .append(exception.getMessage())
                        .toString(), 36028797287399424L);

            Logger.log(
                new StringBuffer().append(
                        new StringBuffer().append(
                                new StringBuffer().append("ConnectableSession").append("(").append(
                                        getName())
                                    .append(")"))
                            .append(".").append("open")
                            .append(" : "))
                        .append(
                            "unexpected exit !")
                        .toString(), 36028797287399424L);

            return false;
        }
        return true;
    }

    /**
     * Accepts or refuses the address of the peer from this session's own config: &lt;remote&gt;
     * children list the allowed addresses (comma-separated); without such a list, or without a
     * config yet, every address is accepted.
     */
    private boolean authenticate(String remote) {
        Config config;
        if ((config = getConfig()) == null)
            return true;
        // Stays false when every remote child has null text or only commas; in that case no
        // address list exists and every peer is accepted.
        boolean listed = false;
        Enumeration hosts = config.getChildren("remote");
        while (hosts.hasMoreElements()) {
            String text = ((Config) hosts.nextElement()).getText();
            if (text == null)
                continue;
            StringTokenizer st = new StringTokenizer(text, ",");
            while (st.hasMoreTokens()) {
                listed = true;
                // Tokens are trimmed before an exact, case-sensitive comparison, so the entry
                // "host-a, host-b" matches the remote "host-b".
                if (st.nextToken().trim().equals(remote))
                    return true;
            }
        }
        // For example, children "host-a,host-b" and remote "host-c" give listed true with no
        // match, so the peer is refused. With no remote children, listed stays false and the peer
        // is accepted.
        return !listed;
    }

    /**
     * Resolves the adapter through the session's assistant, which must be a ConnectionAssistant or
     * the cast throws. A null assistant or a null adapter is logged and returns false without
     * touching the connector; the slot is printed in hex to show which assistant lookup failed.
     */
    public final boolean open() {
        ConnectionAssistant ca;
        if ((ca = (ConnectionAssistant) getAssistant()) == null) {
            Logger.log(
                new StringBuffer().append(
                        new StringBuffer().append(
                                new StringBuffer().append("ConnectableSession")
                                    .append("(")
                                    .append(getName())
                                    .append(")")).append(".")
                            .append("open").append(" : "))
                        .append("fail to get assistant(")
                        .append(Hex.toHex(getSlot()))
                        .append(") !")
                        .toString(), 36028797287399424L);

            return false;
        }
        Adapter adapter;
        if ((adapter = ca.getAdapter()) == null) {
            Logger.log(
                new StringBuffer().append(
                        new StringBuffer().append(
                                new StringBuffer().append("ConnectableSession")
                                    .append("(")
                                    .append(getName())
                                    .append(")")).append(".")
                            .append("open").append(" : "))
                        .append("fail to get adapter !")
                        .toString(), 36028797287399424L);

            return false;
        }
        return openAdapter(adapter);
    }

    /**
     * Returns false for a null connector, otherwise the connector's own liveness.
     */
    public final boolean isConnectorAlive() {
        if (this.connector != null)
            return this.connector.isAlive();
        return false;
    }

    /**
     * Close failures are only logged, never thrown, so callers such as logoutIfAuthenticated() go
     * on with the rest of their cleanup.
     */
    public final void closeConnector() {
        try {
            if (this.connector != null)
                this.connector.close();
        } catch (Exception exception) {
            Logger.log(
                new StringBuffer().append(
                        new StringBuffer().append(
                                new StringBuffer().append(
                                        "ConnectableSession").append(
                                        "(").append(
                                        getName())
                                    .append(
                                        ")"))
                            .append(".").append(
                                "close")
                            .append(" : "))
                        .append(
                            exception.getMessage())
                        .toString(), 36028797287399424L);

            Logger.log(
                new StringBuffer().append(
                        new StringBuffer().append(
                                new StringBuffer().append(
                                        "ConnectableSession").append(
                                        "(").append(
                                        getName())
                                    .append(
                                        ")"))
                            .append(".").append(
                                "close")
                            .append(" : "))
                        .append(
                            "unexpected exit !")
                        .toString(), 36028797287399424L);
        }
    }

    /**
     * Closes the connector if it is still open, and in that case logs out through the superclass
     * first unless the connector is terminated. An already closed connector is only logged. In
     * both cases the session directory is deleted afterwards; a failed deletion is logged but not
     * reported to the caller.
     */
    public final void logoutIfAuthenticated(final boolean flag) {
        if (!this.connector.isClosed()) {
            // A terminated connector skips the superclass logout, but it is still closed on the
            // next line.
            if (!this.connector.isTerminated())
                super.logoutIfAuthenticated(flag);
            closeConnector();
            Logger.log(
                new StringBuffer().append(
                        new StringBuffer().append(
                                new StringBuffer().append(
                                        "ConnectableSession").append(
                                        "(").append(
                                        getName())
                                    .append(
                                        ")"))
                            .append(".").append(
                                "destroy")
                            .append(" : "))
                        .append(
                            "session was closed !")
                        .toString(),
                4503599895805952L);
        } else
            Logger.log(
                new StringBuffer().append(
                        new StringBuffer().append(
                                new StringBuffer().append(
                                        "ConnectableSession").append(
                                        "(").append(
                                        getName())
                                    .append(
                                        ")"))
                            .append(".").append(
                                "destroy")
                            .append(" : "))
                        .append(
                            "session has already been closed !")
                        .toString(),
                4503599895805952L);
        // Runs whether or not the connector was already closed. A null or missing directory is not
        // treated as an error.
        File directory;
        if ((directory = getDirectory()) != null
            && directory.exists()
            && !FileUtils.deleteDirectory(directory)) {
            Logger.log(
                new StringBuffer().append(
                        new StringBuffer().append(
                                new StringBuffer().append(
                                        "ConnectableSession").append(
                                        "(").append(
                                        getName())
                                    .append(
                                        ")"))
                            .append(".").append(
                                "shutdown")
                            .append(" : "))
                        .append(
                            "fail to delete directory !")
                        .toString(), 9007199523176448L);
        }
    }

    /**
     * Adds a second line to the superclass dump: the protocol after "P : ", padded to 10 columns,
     * and the remote after "R : ", padded to 20. For example, "P : tcp" gets three trailing
     * spaces. Without a connector or adapter only the labels and padding are printed, and longer
     * values are not cut.
     */
    public void dump(final PrintWriter pw) {
        super.dump(pw);
        pw.println();
        pw.print("          ");
        StringBuffer val = new StringBuffer("P : ");
        Adapter adapter;
        if (this.connector != null
            && (adapter = this.connector.getAdapter()) != null)
            val
                = val
                    .append(adapter.getProtocol());
        while (val.length() < 10)
            val = val.append(' ');
        pw.print(val.toString());
        val = new StringBuffer("R : ");
        if (this.connector != null
            && (adapter = this.connector.getAdapter()) != null)
            val
                = val
                    .append(adapter.getRemote());
        while (val.length() < 20)
            val = val.append(' ');
        pw.print(val.toString());
    }
    /**
     * Adds "remote" (an empty string when there is no adapter) and the cached build flag. The flag
     * is false if isBuildWhenDataAvailable() has never run, because this method does not read the
     * config itself.
     */
    public void fillProperties(final Properties properties) {
        super.fillProperties(properties);

        StringBuffer val;
        Adapter adapter;
        val
            = new StringBuffer("");
        if (this.connector != null
            && (adapter = this.connector.getAdapter()) != null)
            val = val
                    .append(adapter.getRemote());
        properties.put("remote",
            val.toString());
        properties.put("build when data available",
            Boolean.toString(this.buildWhenDataAvailable != null ? this
                .buildWhenDataAvailable.booleanValue()
                    : false));
    }
}
