package com.zalrelia.router;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.assistant.CenterAssistant;
import com.zalrelia.center.AssistantOwner;
import com.zalrelia.config.Config;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.message.Envelope;

import java.io.File;
import java.io.PrintWriter;

/**
 * Base of the center routers. It reads one envelope at a time from the input of the gateway named
 * by "source" and writes it to the gateways set on its ports: 2 gets a copy (the gateway named by
 * "copy", when given), 3 reports, 4 messages. getCount(0) counts reads, getCount(port) writes.
 */
public abstract class Router extends CenterAssistant {

	/** assistant owner. */
	private AssistantOwner	assistant;

	/** gateway associated with. */
	private String			source;
	private GatewayBase		gateway;

	/** target gateway and write count of each port. */
	private String[]		targets;
	private int[]			counts;

	/** envelope read and not written yet. */
	private Envelope		envelope;

	/** */
	public Router(String type_, String name_) {
		super(type_, name_);
		assistant = null;
		source = null;
		gateway = null;
		targets = new String[5];
		counts = new int[5];
		envelope = null;
	}

	/** */
	public void finalize() {
		super.finalize();
		assistant = null;
		source = null;
		gateway = null;
		envelope = null;
	}

	/**
	 * called once for each envelope read; sets the targets.
	 *
	 * @return false when the envelope is not to be written (kept or dropped by the router).
	 */
	protected abstract boolean preprocess(Envelope env_);

	/**
	 * writes the envelope when its targets can take it.
	 *
	 * @return false to try again on the next pass.
	 */
	protected abstract boolean dispatch(Envelope env_);

	/** writes the envelope without waiting; used when the router closes. */
	protected abstract void forward(Envelope env_);

	/** */
	protected final void clearTarget(int port_) {
		targets[port_] = null;
	}

	/** */
	protected final void setTarget(int port_, String gateway_) {
		targets[port_] = gateway_;
	}

	/** */
	protected final boolean hasPort(int port_) {
		return targets[port_] != null && targets[port_].length() > 0;
	}

	/** */
	public final int getCount(int port_) {
		return counts[port_];
	}

	/** a gateway name is valid when the owner has a gateway of that name. */
	protected final boolean isValidAddress(String gateway_) {
		if (gateway_ == null || gateway_.length() <= 0) return false;
		if ( !(getOwner() instanceof AssistantOwner)) return false;
		return ((AssistantOwner) getOwner()).hasGatewayNamed(gateway_);
	}

	/**
	 * A port without target, or with a target that is not a gateway, does not wait: write then
	 * logs and drops the envelope.
	 */
	protected final boolean isWritable(int port_) {
		if ( !hasPort(port_)) return true;
		GatewayBase target = assistant.findGateway(targets[port_]);
		return target == null || target.canOutput();
	}

	/** writes the envelope to the output of the port's gateway and counts it for the day records. */
	protected final void write(int port_, Envelope env_) {
		if ( !hasPort(port_)) {
			Logger.log("Router(" + getName() + ").write : "
				+ (env_.isReport() ? "report" : "message") + "(" + env_.getId() + ") has no route and was discarded !",
				9007199791611904L);
			return;
		}

		GatewayBase target = assistant.findGateway(targets[port_]);
		if (target == null || ! target.dispatch(env_)) {
			Logger.log("Router(" + getName() + ").write : "
				+ "fail to write " + (env_.isReport() ? "report" : "message") + "(" + env_.getId() + ") to gateway(" + targets[port_] + ") !",
				36028797555834880L);
			return;
		}

		counts[port_]++;
		assistant.addRecord(source, targets[port_]);

		Logger.log("Router(" + getName() + ").write : "
			+ (env_.isReport() ? "report" : "message") + "(" + env_.getId() + ") was written to gateway(" + targets[port_] + ") !",
			4503600164241408L);
	}

	/** writes a copy of the envelope, so the original can still be written elsewhere. */
	protected final void copy(int port_, Envelope env_) {
		try {
			write(port_, env_.getCopy());
		} catch (Exception ex) {
			Logger.log("Router(" + getName() + ").copy : " + ex.getMessage(),
				36028797555834880L);
			Logger.log("Router(" + getName() + ").copy : "
				+ "fail to copy " + (env_.isReport() ? "report" : "message") + "(" + env_.getId() + ") !",
				36028797555834880L);
		}
	}

	/** next envelope to route: the source gateway's input. */
	protected Envelope read() {
		return gateway.isReadable() ? gateway.read() : null;
	}

	/** */
	@Override
	protected boolean prepare(Config conf_, File wdir_) {
		// The source gateway name is required; a missing or empty value fails preparation.
		source = conf_.getString("\\.source", null);
		if (source == null || source.length() <= 0) {
			Logger.log("Router(" + getName() + ").prepare : " + "fail to get source name !",
				36028797555834880L);
			return false;
		}

		// The copy gateway is optional; it becomes the target of port 2.
		setTarget(2, conf_.getString("\\.copy", null));

		return super.prepare(conf_, wdir_);
	}

	/** */
	@Override
	protected boolean prepared() {
		if ( !(getOwner() instanceof AssistantOwner)) {
			Logger.log("Router(" + getName() + ").prepared : " + "invalid owner of assistant !",
				36028797555834880L);
			return false;
		}

		assistant = (AssistantOwner) getOwner();
		gateway = assistant.findGateway(source);
		if (gateway == null) {
			Logger.log("Router(" + getName() + ").prepared : " + "fail to get gateway(" + source + ") !",
				36028797555834880L);
			return false;
		}

		if (hasPort(2) && ! isValidAddress(targets[2])) {
			Logger.log("Router(" + getName() + ").prepared : " + "invalid copy gateway(" + targets[2] + ") !",
				36028797555834880L);
			return false;
		}

		return super.prepared();
	}

	/** */
	@Override
	protected boolean preprocess() {
		// A stopped gateway is looked up again by name, so a replacement instance is picked up.
		if (gateway.isStopped()) {
			gateway = assistant.findGateway(source);
			if (gateway == null) {
				Logger.log("Router(" + getName() + ").preprocess : " + "fail to get source gateway(" + source + ") !",
					36028797555834880L);
				return false;
			}
		}

		// A new envelope is read only when the last one was written; a pass that read one runs
		// the next pass at once.
		boolean read = false;
		if (envelope == null) {
			Envelope env = read();
			if (env != null) {
				read = true;
				counts[0]++;
				if (preprocess(env)) envelope = env;
			}
		}
		setIdleTime(read ? -1 : 0);

		return super.preprocess();
	}

	/** */
	@Override
	protected boolean process() {
		if (envelope != null && dispatch(envelope)) envelope = null;

		return super.process();
	}

	/** */
	@Override
	protected void preclosed() {
		super.preclosed();

		// The envelope still held is written without waiting, so it is not lost with the router.
		if (envelope != null) {
			forward(envelope);
			envelope = null;
		}
	}

	/** prints one status row: id, type, source and the read, copy, report and message counts. */
	protected final void describe(String type_, PrintWriter writer_) {
		String name = "r" + Hex.toHex(getId());
		while (name.length() < 10) name += " ";
		writer_.print(name);

		String type = type_;
		while (type.length() < 20) type += " ";
		writer_.print(type);

		String source = "S : " + this.source;
		while (source.length() < 20) source += " ";
		writer_.print(source);

		String count = "R : " + counts[0];
		while (count.length() < 10) count += " ";
		writer_.print(count);

		count = "C : " + counts[2];
		while (count.length() < 10) count += " ";
		writer_.print(count);

		count = "P : " + counts[3];
		while (count.length() < 10) count += " ";
		writer_.print(count);

		writer_.print("M : " + counts[4]);
	}

}
