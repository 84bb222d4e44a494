/*
 * Rewrites submit (command 2) and deliver (command 3) packets so their source terminal id carries
 * a "118" prefix. preprocess adds the prefix after the base session's encoding, and postprocess
 * removes it before the base session's handling.
 */
package com.zalrelia.smgp.session;

import com.zalrelia.smgp.SmgpConnection;
import com.zalrelia.packet.Packet;
import com.zalrelia.smgp.Deliver;
import com.zalrelia.smgp.SMGPSubmit;
import com.zalrelia.util.address.AddressCodec;

public class PrefixedSmgpClientSession extends SmgpClientSession {
	public PrefixedSmgpClientSession(String name, String type) {
		super(name, type, new SmgpConnection());
	}

	public PrefixedSmgpClientSession(String name, String type, SmgpConnection connector) {
		super(name, type, connector);
	}

	/**
	 * The base step runs first, and a false result returns before any prefixing. So the prefix
	 * goes on whatever source id the base encoder left, which for submits may be the service code.
	 * Null ids and ids starting with "106" are skipped.
	 */
	protected final boolean preprocess(Packet packet) {
		if (!super.preprocess(packet)) {
			return false;
		}
		switch (packet.commandId) {
		case 2:
			SMGPSubmit submit = (SMGPSubmit) packet;
			if ((submit.srcTermId != null)
					&& (!submit.srcTermId.startsWith("106")))
				submit.srcTermId = AddressCodec
						.addPrefix("118", submit.srcTermId);
			break;
		case 3:
			Deliver deliver = (Deliver) packet;
			if ((deliver.srcTermId != null)
					&& (!deliver.srcTermId.startsWith("106")))
				deliver.srcTermId = AddressCodec
						.addPrefix("118", deliver.srcTermId);
		}

		return true;
	}

	/**
	 * The prefix comes off before the base step runs, the reverse of preprocess's order. Here no
	 * null or "106" check guards the removePrefix call.
	 */
	protected final boolean postprocess(Packet packet) {
		switch (packet.commandId) {
		case 2:
			SMGPSubmit submit = (SMGPSubmit) packet;
			submit.srcTermId = AddressCodec
					.removePrefix("118", submit.srcTermId);
			break;
		case 3:
			Deliver deliver = (Deliver) packet;
			deliver.srcTermId = AddressCodec
					.removePrefix("118", deliver.srcTermId);
		}

		return super.postprocess(packet);
	}
}
