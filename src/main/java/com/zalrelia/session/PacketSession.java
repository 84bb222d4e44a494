/*
 * Adds packet handling to a connectable session through a PacketTransactor that prepare() picks
 * from config: an AsynchronizeSession for async, a SynchronizeSession for sync, and failure if
 * neither is set. prepared() names and starts the transactor, and preclosed() shuts it down.
 * process() stops the session when the transactor is no longer running or when the message timer
 * expires while the connector is alive. preprocess() and postprocess() stamp outgoing and incoming
 * packets with this session's address data and filter them with the subclass's role predicates.
 * The count and pending queries delegate to the transactor and return zero, false or null before
 * one exists.
 */
package com.zalrelia.session;

import com.zalrelia.Logger;
import com.zalrelia.SequenceGenerator;
import com.zalrelia.config.Config;
import com.zalrelia.core.Session;
import com.zalrelia.gateway.PacketGateway;
import com.zalrelia.net.Connection;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.Packet;

import java.io.File;
import java.io.PrintWriter;
import java.util.Properties;

public abstract class PacketSession extends ConnectableSession {

    /**
     * Set only by prepare(), and stays null if no sync or async flag is configured.
     */
    private PacketTransactor transactor;

    /**
     * Source of outgoing sequence numbers; setSequence() keeps them non-negative.
     */
    private SequenceGenerator sequence;
    /**
     * Set from check_validation; when true, packets failing isValid() are refused in both
     * directions.
     */
    private boolean checkValidation;
    /**
     * Inactivity timer restarted on every sent or received message; its timeout is configured in
     * seconds as timeout.message.
     */
    private MessageTimer timer;

    public PacketSession(String sessionType, String sessionKey,
        Connection connector) {
        super(sessionType, sessionKey, connector);
        this.sequence = new SequenceGenerator();
        this.timer = new MessageTimer();
    }

    public void finalize() {
        super.finalize();
        this.sequence = null;
        this.transactor = null;
        this.timer = null;
    }

    /**
     * Delegates to retryRequest() only when the owner is a PacketGateway; a missing owner or any
     * other kind of owner yields false.
     */
    final boolean isAccepted(Packet packet) {
        Session gateway;
        if ((gateway = getOwner()) != null
            && gateway instanceof PacketGateway)
            return ((PacketGateway) gateway).retryRequest(packet);
        return false;
    }

    public final PacketTransactor getTransactor() {
        return this.transactor;
    }

    protected final int getSequence() {
        return this.sequence.get();
    }

    protected final void setSequence(int sequence) {
        // The mask clears the sign bit: -1 becomes 2147483647 and 0x80000005 becomes 5.
        this.sequence.set(sequence & 0x7fffffffL);
    }

    /**
     * Counts the message and restarts the countdown, so process() measures time since the last
     * traffic in either direction.
     */
    protected final void markSent() {
        this.timer.countSent();
        this.timer.reset();
    }

    protected final void markReceived() {
        this.timer.countReceived();
        this.timer.reset();
    }

    public abstract boolean isSendable(Packet packet);

    public abstract boolean isReceivable(Packet packet);

    public abstract boolean isExportable(Packet packet);

    public abstract boolean isImportable(Packet packet);

    public abstract boolean isSupported(Packet packet);

    public abstract boolean isAcceptable(Packet packet);

    public abstract boolean isHandled(Packet packet);

    /**
     * Prepares an outgoing packet by creating an Address if one is missing and filling it from
     * this session, copying the packet's sequence and any positive timestamp. A sendable packet
     * then takes the generator's current sequence in both packet and address, and is handed to the
     * transactor before the filters below run. Returns false when the packet is not supported, not
     * acceptable and not exportable, or when validation is on and the packet is invalid.
     */
    protected boolean preprocess(Packet packet) {
        Address address;
        if ((address = packet.getAddress()) == null) {
            address = new Address();
            packet.setAddress(address);
        }
        address.setSender(getName());
        address.setReceiver(getUser());
        address.setSessionId(getId());
        // The packet's own sequence is copied first; for a sendable packet it is overwritten a few
        // lines below.
        address.setSequence(packet.sequence);
        if (packet.timestamp > 0)
            address.setTimestamp(packet.timestamp);
        if (isSendable(packet)) {
            PacketSession ps = this;
            int sequence = ps.sequence.get();
            packet.sequence = sequence;
            address.setSequence(sequence);
            if (this.transactor != null)
                this.transactor.send(packet);
        }
        // A supported or acceptable packet passes whatever the role; any other packet must be
        // exportable.
        if (!isSupported(packet) && !isAcceptable(packet) && !isExportable(packet)) {
            Logger.log(new StringBuffer().append(
                                    new StringBuffer().append(
                                    new StringBuffer(new StringBuffer().append(
                                    new StringBuffer("PacketSession(").append(
                                    getName())
                                .append(")")).append(".")).append(
                            "preprocess").append(
                        " : "))).append(
                    "packet is not exportable !").toString(), 
                36028797287399424L);
            return false;
        }
        if (((this.checkValidation) && (!packet.isValid()))) {
            Logger.log(new StringBuffer().append(
                                    new StringBuffer().append(
                                    new StringBuffer(new StringBuffer().append(
                                    new StringBuffer("PacketSession(").append(
                                    getName())
                                .append(")")).append(".")).append(
                            "preprocess").append(
                        " : "))).append(
                    "packet is not valid !").toString(), 
                9007199523176448L);
            return false;
        }
        return true;
    }

    /**
     * Mirrors preprocess() for incoming packets. Receivable packets go to the transactor before
     * the address is filled, and the sequence is never replaced. The importable check takes the
     * place of the exportable one.
     */
    protected boolean postprocess(Packet packet) {
        if ((isReceivable(packet))
            && (this.transactor != null))
            this.transactor.receive(packet);
        Address address;
        if ((address = packet.getAddress()) == null) {
            address = new Address();
            packet.setAddress(address);
        }
        address.setSender(getName());
        address.setReceiver(getUser());
        address.setSessionId(getId());
        address.setSequence(packet.sequence);
        if (packet.timestamp > 0)
            address.setTimestamp(packet.timestamp);
        // A link control (supported) or enquire (acceptable) packet passes whatever the role; any
        // other packet passes only when importable.
        if (!isSupported(packet) && !isAcceptable(packet) && !isImportable(packet)) {
            Logger.log(new StringBuffer().append(
                                    new StringBuffer().append(
                                    new StringBuffer(new StringBuffer().append(
                                    new StringBuffer("PacketSession(").append(
                                    getName())
                                .append(")")).append(".")).append(
                            "postprocess").append(
                        " : "))).append(
                    "packet is not importable !").toString(), 
                36028797287399424L);
            return false;
        }
        if (((this.checkValidation) && (!packet.isValid()))) {
            Logger.log(new StringBuffer().append(
                                    new StringBuffer().append(
                                    new StringBuffer(new StringBuffer().append(
                                    new StringBuffer("PacketSession(").append(
                                    getName())
                                .append(")")).append(".")).append(
                            "postprocess").append(
                        " : "))).append(
                    "packet is not valid !").toString(), 
                9007199523176448L);
            return false;
        }
        return true;
    }

    /**
     * Creates the last level of the session directory with mkdir if it is missing, reads the
     * validation flag and the message timeout, and builds the transactor; only then does the
     * superclass prepare run. The timeout is given in seconds, so 30 gives 30000 ms, and an absent
     * key gives -1000.
     */
    protected boolean prepare(Config config, File directory) {
        // The session directory is made here and deleted when the session is destroyed.
        if (directory != null && !directory.exists() && !directory.mkdir()) {
            Logger.log("PacketSession(" + getName() + ").prepare : fail to create directory !",
                36028797287399424L);
            return false;
        }
        this.checkValidation = config.getFlag(
            "check_validation");
        this.timer.setTimeout(
            config.getNumber(
                "\\timeout.message", -1) * 1000L);
        // async is checked first, so when both flags are set the asynchronous transactor is used;
        // keep applies only to the synchronous one.
        if (config.getBoolean("\\.async", false))
            this.transactor 
                = new AsynchronizeSession(getName(), this);
        else if (config.getBoolean("\\.sync", false)) {
            SynchronizeSession ss =
                new SynchronizeSession(getName(), this);
            this.transactor = ss;
            boolean keep =
                config.getBoolean("\\.keep", false);
            ss.setKeepAlive(keep);
        } else {
            Logger.log(new StringBuffer().append(
                                    new StringBuffer().append(
                                    new StringBuffer(new StringBuffer().append(
                                    new StringBuffer("PacketSession(").append(
                                    getName())
                                .append(")")).append(".")).append(
                            "prepare").append(
                        " : "))).append(
                    "fail to create transactor !").toString(), 
                36028797287399424L);
            return false;
        }
        // The transactor gets its config and directory here, before the superclass prepare;
        // prepared() starts it later.
        this.transactor.setConfig(config);
        this.transactor.setDirectory(directory);

        return super.prepare(config, directory);
    }

    /**
     * The transactor is named after the session plus ".PT", e.g. "gw1.PT". If startup fails, false
     * is returned and the superclass's prepared() is skipped.
     */
    protected final boolean prepared() {
        // With no transactor, the superclass prepared() still runs.
        if (this.transactor != null) {
            this.transactor.setName(
                new StringBuffer().append(
                        getName()).append(".PT")
                    .toString());
            if (!this.transactor.startup()) {
                Logger.log(new StringBuffer().append(
                                        new StringBuffer().append(
                                        new StringBuffer(new StringBuffer().append(
                                        new StringBuffer("PacketSession(").append(
                                        getName())
                                    .append(")")).append(".")).append(
                                "prepared").append(
                            " : "))).append(
                        "fail to startup transactor !").toString(), 
                    36028797287399424L);

                return false;
            }
        }
        return super.prepared();
    }

    protected final void preclosed() {
        // The superclass pre-close work runs before the transactor is shut down.
        super.preclosed();
        if (this.transactor != null)
            this.transactor.shutdown();
    }

    protected final boolean process() {
        // Returns false to stop the session when the transactor has stopped, or when no message
        // has arrived or left within the timeout while the connector is alive.
        if (!this.transactor.isRunning()) {
            Logger.log(new StringBuffer().append(
                                    new StringBuffer().append(
                                    new StringBuffer(new StringBuffer().append(
                                    new StringBuffer("PacketSession(").append(
                                    getName())
                                .append(")")).append(".")).append(
                            "preprocess").append(
                        " : "))).append(
                    "transactor stopped unexpectedly !").toString(), 
                18014398777917440L);
            return false;
        }
        // While the connector is not alive the timer keeps being restarted, so time with a dead
        // link never counts as message inactivity.
        if (!isConnectorAlive())
            this.timer.reset();
        else if (this.timer.isExpired()) {
            Logger.log(new StringBuffer().append(
                                    new StringBuffer().append(
                                    new StringBuffer(new StringBuffer().append(
                                    new StringBuffer("PacketSession(").append(
                                    getName())
                                .append(")")).append(".")).append(
                            "preprocess").append(
                        " : "))).append(
                    "no messages for a long time !").toString(), 
                9007199523176448L);
            return false;
        }
        return super.process();
    }

    /**
     * Package-private; has no effect until prepare() has created a transactor.
     */
    final void startTransactor() {
        if (this.transactor != null)
            this.transactor.activate();
    }

    /**
     * The counts come from the transactor, not from the MessageTimer counters.
     */
    public final int getSentCount() {
        if (this.transactor != null)
            return this.transactor.getSentCount();
        return 0;
    }

    public final int getReceivedCount() {
        if (this.transactor != null)
            return this.transactor.getReceivedCount();
        return 0;
    }

    public final boolean hasPendingSends() {
        if (this.transactor != null)
            return this.transactor.hasPendingSends();
        return false;
    }

    public final boolean hasPendingReceives() {
        if (this.transactor != null)
            return this.transactor.hasPendingReceives();
        return false;
    }

    public final Packet getLastPacket() {
        if (this.transactor != null)
            return this.transactor.getLastPacket();
        return null;
    }

    /**
     * Returns false without queuing when there is no transactor; otherwise returns the
     * transactor's own result.
     */
    public final boolean submit(Packet packet) {
        if (this.transactor != null)
            return this.transactor.submit(packet);
        return false;
    }

    public final void fillProperties(Properties properties) {
        super.fillProperties(properties);
        if (this.transactor != null)
            this.transactor.fillProperties(properties);
        properties.put(
            "check validation",
            this.checkValidation ? "true"
                : "false");
        // The timeout is shown in whole seconds, so 30000 ms appears as "30s" and the unset -1000
        // appears as "-1s".
        properties.put(
            "message timeout",
            new StringBuffer().append(
                    Long.toString(this.timer.getTimeout()
                        / 1000L))
                .append("s").toString());
    }

    public final void dump(PrintWriter pw) {
        super.dump(pw);
        // The transactor's printout follows the session's dump lines.
        if (this.transactor != null)
            this.transactor.print(pw);
    }
}
