/*
 * Reassembles concatenated short messages before routing them on. Each part is held back in a
 * cache keyed by source address until pk_total parts have arrived. The envelope that arrives last
 * is then routed, carrying the joined payload. Reports, bodies that are not builders, messages
 * without the concatenation flag, single-part messages and badly numbered parts go straight to the
 * inherited preprocess. prepare configures the cache, prepared starts it, and preclosed shuts it
 * down.
 */
package com.zalrelia.router;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.core.PacketCache;
import com.zalrelia.message.Envelope;
import com.zalrelia.message.body.MessageBuilder;
import com.zalrelia.message.body.MessageSender;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** combinate concatenated message. */
public final class SmsCombinatorRouter extends DirectRouter {

	/**
	 * combinator cache.
	 */
	private PacketCache	combinatorCache;

	/** */
	public SmsCombinatorRouter(String type_) {
		super("assistant.router.sms.combinator", type_);
		combinatorCache = null;

		combinatorCache = new PacketCache(type_ + ".combinatorCache");
		// The cache is owned by this router from construction until finalize clears the owner.
		combinatorCache.setOwner(this);
	}

	/** */
	public final void finalize() {
		super.finalize();
		if (combinatorCache != null) {
			combinatorCache.setOwner(null);
			combinatorCache = null;
		}
	}

	/** */
	private static boolean hasPart(MessageBuilder builder_, int part_) {
		// Checks whether a cached part already carries this pk_number; a part without one reads as
		// 0.
		for (int i = 0; i < builder_.partCount(); i++) {
			MessageSender sender = (MessageSender) builder_.getPart(i);
			int pk_number = sender.getByte("CMPP.pk_number", (byte) 0);
			if (pk_number == part_) return true;
		}

		return false;
	}

	/** */
	private byte[] combine(MessageBuilder builder_) {
		// The loop body runs once: it returns the bytes on success, or logs and breaks out to
		// return null on any exception.
		for (;;) try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			// Parts are written in pk_number order from 1 to the part count. Parts that arrived as
			// 2, 1, 3 give the data of 1, then 2, then 3, and a missing number adds nothing.
			for (int i = 0; i < builder_.partCount(); i++) {
				for (int j = 0; j < builder_.partCount(); j++) {
					MessageSender sender = (MessageSender) builder_.getPart(j);
					int pk_number = sender.getByte("CMPP.pk_number", (byte) 0);

					if (pk_number == (i + 1)) {
						bos.write(sender.getData());
						break;
					}
				}
			}

			bos.close();

			return bos.toByteArray();
		} catch (Exception ex) {
			Logger.log("SMSCombinatorRouter(" + getName() + ").getCombinatedData : "
				+ ex.getMessage(), 36028797555834880L);
			Logger.log("SMSCombinatorRouter(" + getName() + ").getCombinatedData : "
				+ "unexpected exit !",
				36028797555834880L);
			break;
		}

		return null;
	}

	/** */
	@Override
	protected final boolean preprocess(Envelope env_) {
		if (env_.isReport()) {
			return super.preprocess(env_);
		}

		/* SMS message body must be a message builder. */
		if ( !(env_.getBody() instanceof MessageBuilder)) {
			Logger.log("SMSCombinatorRouter(" + getName() + ").preprocess : "
				+ "fail to get SSMP message body !", 36028797555834880L);
			return super.preprocess(env_);
		}

		MessageBuilder builder = (MessageBuilder) env_.getBody();

		/* only parts of a concatenated message carry flag 0x40. */
		int flags = (builder.getFlags() & 0xFF);
		// The mask turns the signed flag byte into 0..255 before the 0x40 bit is tested.
		if ((flags & 0x40) == 0) {
			return super.preprocess(env_);
		}

		MessageSender sender = (MessageSender) builder.getMultipart(false);
		// Only a multipart that is present and marked CMPP is combined; anything else is routed as
		// it is.
		if (sender == null || ! sender.getBoolean("CMPP", false)) {
			Logger.log("SMSCombinatorRouter(" + getName() + ").preprocess : "
				+ "fail to get SSMP multipart !",
				9007199791611904L);
			return super.preprocess(env_);
		}

		/* get and check pk_total and pk_number. */
		int pk_total = sender.getByte("CMPP.pk_total", (byte) 0);
		int pk_number = sender.getByte("CMPP.pk_number", (byte) 0);

		if (pk_total == 1 && pk_number == 1) {
			Logger.log("SMSCombinatorRouter(" + getName() + ").preprocess : "
				+ "single concatenated message("
				+ pk_total + "," + pk_number + ") was received !",
				4503600164241408L);
			return super.preprocess(env_);
		}

		// Numbering such as a total of 3 with a number of 4, or any zero value, is logged and
		// routed without combining.
		if (pk_total < 1 || pk_number < 1 || pk_total < pk_number) {
			Logger.log("SMSCombinatorRouter(" + getName() + ").preprocess : "
				+ "invalid pk_total(" + pk_total + ") and pk_number(" + pk_number + ") !",
				36028797555834880L);
			return super.preprocess(env_);
		}

		String source = env_.getSource();
		if (source == null || source.length() <= 0) {
			Logger.log("SMSCombinatorRouter(" + getName() + ").preprocess : "
				+ "fail to get source peer address !",
				9007199791611904L);
			return super.preprocess(env_);
		}

		// The part's payload is copied into its sender so that combine can read it later from the
		// cached parts.
		sender.setData(builder.getData());

		/* put into combinator cache and return. */
		Envelope cachedEnvelope = this.combinatorCache.get(source);
		// An expired cached envelope is not reused; the part then starts a new cache entry under
		// the same source.
		if (cachedEnvelope != null && ! cachedEnvelope.isExpired(30000L)) {
			MessageBuilder cachedBuilder = (MessageBuilder) cachedEnvelope
				.getBody();

			// A repeated part number stores the cache entry back unchanged and returns false, so
			// the duplicate is never added.
			if (hasPart(cachedBuilder, pk_number)) {
				Logger.log("SMSCombinatorRouter(" + getName() + ").preprocess : "
					+ "concatenated message("
					+ pk_total + "," + pk_number + "," + source + ")"
					+ " was received again !",
					9007199791611904L);
				this.combinatorCache.store(source, cachedEnvelope, null);
				return false;
			}
			cachedBuilder.addPart(sender);

			// Until partCount reaches pk_total, the part stays cached and this envelope is held
			// back.
			if (cachedBuilder.partCount() < pk_total) {
				/* put it back to combinator cache. */
				this.combinatorCache.store(source, cachedEnvelope, null);

				Logger.log("SMSCombinatorRouter(" + getName() + ").preprocess : "
					+ "concatenated message("
					+ pk_total + "," + pk_number + "," + source + ")"
					+ " was cached again !",
					4503600164241408L);

				return false;
			}

			/* turn off the gather flag and set the combined data. */
			builder.setFlags((byte) 0);
			builder.setData(combine(cachedBuilder));

			Logger.log("SMSCombinatorRouter(" + getName() + ").preprocess : "
				+ "concatenated message("
				+ pk_total + "," + pk_number + "," + source + ")"
				+ " was recombinated !",
				4503600164241408L);

			return super.preprocess(env_);
		}

		// For the first part from this source, the envelope itself becomes the cache entry and
		// holds its own part.
		builder.addPart(sender);
		this.combinatorCache.store(source, env_, null);

		Logger.log("SMSCombinatorRouter(" + getName() + ").preprocess : "
			+ "concatenated message("
			+ pk_total + "," + pk_number + "," + source + ")"
			+ " was cached !",
			4503600164241408L);

		return false;
	}

	@Override
	protected final boolean prepare(Config conf_, File wdir_) {
		/* combinator cache directory. */
		File dir = new File(wdir_, "router" + Hex.toHex((short) getId()));

		// The work directory is wdir_ plus "router" and the hex of the id cut to a short. mkdir
		// creates only this last level, so wdir_ must already exist.
		if ( !dir.exists()) {
			if ( !dir.mkdir()) {
				Logger.log("SMSCombinatorRouter(" + getName() + ").prepare : "
					+ "fail to create work directory !",
					36028797555834880L);
				return false;
			}
		}

		combinatorCache.setDirectory(dir);

		/* check index configuration. */
		Config config = conf_.getSection("index");
		// Without an index section, a default one is built and also added to conf_.
		if (config == null) {
			config = new Config("index");

			config.set("type", "index.mixed");
			config.set("cache", "8");
			config.set("size", "8192");
			config.set("removable", "false");

			conf_.addSection(config);
		}

		combinatorCache.setConfig(config);

		/* call super's prepare. */
		return super.prepare(conf_, wdir_);
	}

	@Override
	protected final boolean prepared() {
		// Startup uses the directory and config set in prepare; if it fails, prepared fails.
		if ( !combinatorCache.startup()) {
			Logger.log("SMSCombinatorRouter(" + getName() + ").prepared : "
				+ "fail to startup combinator cache !",
				36028797555834880L);
			return false;
		}

		return super.prepared();
	}

	@Override
	protected final boolean preprocess() {
		if ( !combinatorCache.isRunning()) {
			Logger.log("SMSCombinatorRouter(" + getName() + ").preprocess : "
				+ "combinator cache stopped unexpectedly !",
				36028797555834880L);
			return false;
		}

		return super.preprocess();
	}

	@Override
	protected final void preclosed() {
		super.preclosed();
		if (combinatorCache != null) {
			combinatorCache.shutdown();

			Logger.log("SMSCombinatorRouter(" + getName() + ").preclosed : "
				+ "combinator cache was shutodwn !",
				4503600164241408L);
		}
	}
}
