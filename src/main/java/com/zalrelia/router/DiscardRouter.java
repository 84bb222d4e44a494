/*
 * Takes envelopes from one configured source gateway and drops them, logging each one. prepare
 * reads the gateway name from the .source key, and prepared resolves that name through the owning
 * AssistantOwner. preprocess looks the gateway up again whenever the one it holds has stopped, and
 * process reads at most one envelope per call. prepared sets the assistant and gateway fields, and
 * preprocess and process rely on them.
 */
package com.zalrelia.router;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.assistant.CenterAssistant;
import com.zalrelia.center.AssistantOwner;
import com.zalrelia.gateway.GatewayBase;
import com.zalrelia.config.Config;
import com.zalrelia.message.Envelope;

import java.io.File;
import java.io.PrintWriter;

/**
 * dicard incoming message/receipt.
 */
public final class DiscardRouter extends CenterAssistant {

	/** assistant owner. */
	private AssistantOwner	assistant;

	/** gateway associated with. */
	private String			source;
	private GatewayBase		gateway;

	/** */
	public DiscardRouter(String type_) {
		super("assistant.router.discard", type_);
		assistant = null;
		source = null;
		gateway = null;
	}

	/** */
	@Override
	public final void finalize() {
		super.finalize();
		assistant = null;
		source = null;
		gateway = null;
	}

	/** */
	@Override
	protected final boolean prepare(Config conf_, File wdir_) {
		source = conf_.getString("\\.source", null);
		// A missing or empty name fails prepare before the base prepare runs.
		if (source == null || source.length() <= 0) {
			Logger.log("DiscardRouter(" + getName() + ").prepare : " + "fail to get source name !",
				36028797555834880L);
			return false;
		}

		return super.prepare(conf_, wdir_);
	}

	/** */
	@Override
	protected final boolean prepared() {
		// The owner must be an AssistantOwner, since gateways are looked up through it here and in
		// preprocess.
		if ( !(getOwner() instanceof AssistantOwner)) {
			Logger.log("DiscardRouter(" + getName() + ").prepared : " + "invalid owner of assistant !",
				36028797555834880L);
			return false;
		}

		assistant = (AssistantOwner) getOwner();
		gateway = assistant.findGateway(source);
		if (gateway == null) {
			Logger.log("DiscardRouter(" + getName() + ").prepared : " + "fail to get gateway(" + source + ") !",
				36028797555834880L);
			return false;
		}

		return super.prepared();
	}

	/** */
	@Override
	protected final boolean preprocess() {
		if (gateway.isStopped()) {
			// A stopped gateway is replaced by whatever the owner now returns for the same name;
			// if it returns none, this cycle fails.
			gateway = assistant.findGateway(source);
			if (gateway == null) {
				Logger.log("DiscardRouter(" + getName() + ").preprocess : " + "fail to get source gateway(" + source + ") !",
					36028797555834880L);
				return false;
			}
		}

		return super.preprocess();
	}

	/** */
	@Override
	protected final boolean process() {
		// Nothing is read when the gateway is not readable, but the base process still runs.
		if (gateway.isReadable())
		{
			Envelope envelope = gateway.read();
			if (envelope != null) {
				Logger.log("DiscardRouter(" + getName() + ").process : " +
					(envelope.isReport() ? "report" : "message") + "(" + envelope.getId() + ") was discarded !",
					4503600164241408L);
			}
		}

		return super.process();
	}

	/** */
	@Override
	public final void print(PrintWriter writer_) {
		// The columns have fixed widths: the id is padded to 10 characters, and the type and
		// source to 20 each. Longer values are not cut, and no line end is written.
		String name = "r" + Hex.toHex(getId());
		while (name.length() < 10) name += " ";
		writer_.print(name);

		String type = "discard";
		while (type.length() < 20) type += " ";
		writer_.print(type);

		String source = "S : " + this.source;
		while (source.length() < 20) source += " ";
		writer_.print(source);
	}

}
