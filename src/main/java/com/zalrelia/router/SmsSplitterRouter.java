package com.zalrelia.router;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;

import java.io.File;
import java.util.Vector;

/**
 * Splits an SMS message longer than 140 bytes into concatenated parts of at most "length" bytes
 * (default 134, so a part and its 6-byte UDH fit 140), each marked with flag 0x40 and the CMPP
 * msg_ref, pk_total and pk_number that SmsCombinatorRouter joins by, and routes them one by one.
 */
public final class SmsSplitterRouter extends DirectRouter {

	/** part length in bytes. */
	private int		length;

	/** reference shared by the parts of one message. */
	private byte	reference;

	/** parts waiting to be routed. */
	private Vector	parts;

	/** */
	public SmsSplitterRouter(String name_) {
		super("assistant.router.sms.splitter", name_);
		parts = new Vector();
	}

	/** */
	public final void finalize() {
		super.finalize();
		if (parts != null) parts.removeAllElements();
		parts = null;
	}

	/** the parts of the last split message come before new input. */
	@Override
	protected final Envelope read() {
		if ( !parts.isEmpty()) return (Envelope) parts.remove(0);
		return super.read();
	}

	/** */
	@Override
	protected final boolean preprocess(Envelope env_) {
		if (env_.isReport() || ! (env_.getBody() instanceof MessageBuilder)) {
			return super.preprocess(env_);
		}

		MessageBuilder builder = (MessageBuilder) env_.getBody();
		byte[] data = builder.getData();

		// A part of a concatenated message, or a message that fits one SMS, passes unchanged.
		if ((builder.getFlags() & 0x40) != 0 || data == null || data.length <= 140) {
			return super.preprocess(env_);
		}

		int total = (data.length + length - 1) / length;
		if (total > 255) {
			Logger.log("SMSSplitterRouter(" + getName() + ").preprocess : "
				+ "message(" + env_.getId() + ") is too long(" + data.length + ") to split !",
				9007199791611904L);
			return super.preprocess(env_);
		}

		// The copies are taken before the message itself becomes the first part.
		Envelope[] envelopes = new Envelope[total];
		envelopes[0] = env_;
		try {
			for (int i = 1; i < total; i++) envelopes[i] = env_.getCopy();
		} catch (Exception ex) {
			Logger.log("SMSSplitterRouter(" + getName() + ").preprocess : " + ex.getMessage(),
				36028797555834880L);
			Logger.log("SMSSplitterRouter(" + getName() + ").preprocess : "
				+ "fail to split message(" + env_.getId() + ") !", 36028797555834880L);
			return super.preprocess(env_);
		}

		reference++;
		for (int i = 0; i < total; i++) {
			int offset = i * length;
			byte[] part = new byte[Math.min(length, data.length - offset)];
			System.arraycopy(data, offset, part, 0, part.length);

			MessageBuilder partBuilder = (MessageBuilder) envelopes[i].getBody();
			partBuilder.setFlags((byte) 0x40);
			partBuilder.setData(part);

			MessageSender sender = (MessageSender) partBuilder.getMultipart(true);
			sender.put("CMPP", true);
			sender.setMsgRef(reference);
			sender.setPkTotal((byte) total);
			sender.setPkNumber((byte) (i + 1));

			if (i > 0) parts.addElement(envelopes[i]);
		}

		Logger.log("SMSSplitterRouter(" + getName() + ").preprocess : "
			+ "message(" + env_.getId() + ") was split into " + total + " parts !",
			4503600164241408L);

		return super.preprocess(env_);
	}

	/** */
	@Override
	protected final boolean prepare(Config conf_, File wdir_) {
		length = conf_.getInt("\\.length", 134);
		if (length <= 0 || length > 140) {
			Logger.log("SMSSplitterRouter(" + getName() + ").prepare : " + "invalid length(" + length + ") !",
				36028797555834880L);
			return false;
		}

		return super.prepare(conf_, wdir_);
	}

	/** */
	@Override
	protected final void preclosed() {
		super.preclosed();

		// Parts not routed yet are written without waiting, so none is lost with the router.
		while ( !parts.isEmpty()) {
			Envelope part = (Envelope) parts.remove(0);
			if (preprocess(part)) forward(part);
		}
	}
}
