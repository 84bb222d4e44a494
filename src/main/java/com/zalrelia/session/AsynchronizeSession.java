/*
 * Runs a packet session through queued components instead of a direct connection: submit hands
 * each preprocessed packet to a writer queue, and getLastPacket takes packets from a reader and
 * postprocesses them. An address list keyed by packet sequence lets send record a packet's address
 * and receive restore it on the packet with the same sequence. The lifecycle runs prepare to
 * configure the three components, prepared to start them, preprocess to check that they still run,
 * and shutdown to stop them.
 */
package com.zalrelia.session;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.core.AddressList;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.Packet;

import java.io.File;
import java.io.PrintWriter;

public final class AsynchronizeSession extends PacketTransactor {
	/**
	 * Maps packet sequence numbers to addresses; it is owned by this transactor, while the reader
	 * and writer are owned by the session.
	 */
	private AddressList addresses;
	private PacketSessionReader reader;
	private PacketSessionWriter writer;
	/**
	 * Read in prepare from auto_synchronize_sequence; when set, receive moves the session sequence
	 * to an unknown sequence it meets.
	 */
	private boolean autoSynchronize;

	public AsynchronizeSession(String id, PacketSession session) {
		super("session.asynchronize", id, session);
		// Each component is named after this id plus a suffix, so an id of s1 yields s1.addresses,
		// s1.reader and s1.writer.
		this.addresses = new AddressList(new StringBuffer().append(id).append(".addresses").toString());

		this.addresses.setOwner(this);

		this.reader = new PacketSessionReader(new StringBuffer().append(id).append(".reader").toString());

		this.reader.setOwner(session);

		this.writer = new PacketSessionWriter(new StringBuffer().append(id).append(".writer").toString());

		this.writer.setOwner(session);
	}

	/**
	 * Detaches each component from its owner and drops the reference; shutdown and print null
	 * check these fields, so they skip what was cleared here.
	 */
	public final void finalize() {
		super.finalize();
		if (this.addresses != null) {
			this.addresses.setOwner(null);
			this.addresses = null;
		}

		if (this.reader != null) {
			this.reader.setOwner(null);
			this.reader = null;
		}

		if (this.writer != null) {
			this.writer.setOwner(null);
			this.writer = null;
		}
	}

	public final AddressList getAddresses() {
		return this.addresses;
	}

	public final PacketSessionReader getReader() {
		return this.reader;
	}

	public final PacketSessionWriter getWriter() {
		return this.writer;
	}

	protected final boolean prepare(Config config, File directory) {
		Config child;
		// When the config has no address child, a default one is built and added to the config, so
		// a later prepare with the same config reuses it.
		if ((child = config.getChild("address")) == null) {
			child = new Config("address");

			child.setString("type", "index.mixed");

			child.setInt("cache", 8);

			child.setString("removable", "true");

			config.addChild(child);
		}

		this.addresses.setConfig(child);

		this.addresses.setDirectory(directory);

		// Reader and writer both get the whole config but separate reader and writer
		// subdirectories, while the address list works in the directory itself.
		this.reader.setConfig(config);

		this.reader.setDirectory(new File(directory, "reader"));

		this.writer.setConfig(config);

		this.writer.setDirectory(new File(directory, "writer"));

		this.autoSynchronize = config.getBoolean("auto_synchronize_sequence");

		return super.prepare(config, directory);
	}

	protected final boolean prepared() {
		// Starts addresses, then writer, then reader, and returns false at the first one that does
		// not start, leaving the base class's prepared uncalled.
		if (!this.addresses.startup()) {
			Logger.log(new StringBuffer().append("AsynchronizePacketTransactor(").append(getName())
					.append(").prepared : ").append("fail to startup addresses !").toString(), 36028797287399424L);

			return false;
		}

		if (!this.writer.startup()) {
			Logger.log(new StringBuffer().append("AsynchronizePacketTransactor(").append(getName())
					.append(").prepared : ").append("fail to startup session writer !").toString(), 36028797287399424L);

			return false;
		}

		if (!this.reader.startup()) {
			Logger.log(new StringBuffer().append("AsynchronizePacketTransactor(").append(getName())
					.append(").prepared : ").append("fail to startup session reader !").toString(), 36028797287399424L);

			return false;
		}

		return super.prepared();
	}

	protected final boolean preprocess() {
		// A connected session ends preprocessing here with false and no log entry, before any
		// component is checked.
		if ((this.session != null) && (this.session.isConnected())) {
			return false;
		}

		if (!this.addresses.isRunning()) {
			Logger.log(new StringBuffer().append("AsynchronizePacketTransactor(").append(getName())
					.append(").preprocess : ").append("addresses stopped unexpectedly !").toString(), 36028797287399424L);

			return false;
		}

		if (!this.reader.isRunning()) {
			Logger.log(new StringBuffer().append("AsynchronizePacketTransactor(").append(getName())
					.append(").preprocess : ").append("reader stopped unexpectedly !").toString(), 36028797287399424L);

			return false;
		}

		if (!this.writer.isRunning()) {
			Logger.log(new StringBuffer().append("AsynchronizePacketTransactor(").append(getName())
					.append(").preprocess : ").append("writer stopped unexpectedly !").toString(), 36028797287399424L);

			return false;
		}

		return super.preprocess();
	}

	public final void shutdown() {
		// Stops the base first, then reader, writer and addresses, each only if still present.
		super.shutdown();
		if (this.reader != null) {
			this.reader.shutdown();
		}

		if (this.writer != null) {
			this.writer.shutdown();
		}

		if (this.addresses != null)
			this.addresses.shutdown();
	}

	public final int getReceivedCount() {
		// Unlike the flux limit, this does not check whether the writer is running.
		return ((this.writer == null) ? 0 : this.writer.getFluxCount());
	}

	public final int getSentCount() {
		// Reports the writer's flux limit, and 0 when the writer is gone or not running.
		return ((this.writer == null) || (!this.writer.isRunning()) ? 0 : this.writer.getFluxLimit());
	}

	public final void send(Packet packet) {
		Address address;
		// Stores the address under the packet's sequence so that receive can give it back to the
		// packet carrying the same sequence; a packet without an address is only logged.
		if ((address = packet.getAddress()) != null)
			this.addresses.put(packet.sequence, address, null);
		else
			Logger.log(new StringBuffer().append("AsynchronizePacketTransactor(").append(getName())
					.append(").saveAddress : ").append("fail to save address(0x")
					.append(Hex.toHex(packet.sequence)).append(") !").toString(), 36028797287399424L);
	}

	public final void receive(Packet packet) {
		Address address;
		// An unknown sequence leaves the packet's address unset; with auto synchronization the
		// session sequence is then set to this packet's sequence.
		if ((address = this.addresses.get(packet.sequence)) != null) {
			packet.setAddress(address);
		} else {
			Logger.log(new StringBuffer().append("AsynchronizePacketTransactor(").append(getName())
					.append(").loadAddress : ").append("invalid sequence (0x")
					.append(Hex.toHex(packet.sequence)).append(") !").toString(), 36028797287399424L);

			if (this.autoSynchronize) {
				this.session.setSequence(packet.sequence);

				Logger.log(new StringBuffer().append("AsynchronizePacketTransactor(").append(getName())
						.append(").loadAddress : ").append("try auto synchronization !").toString(), 9007199523176448L);
			}
		}
	}

	public final boolean hasPendingReceives() {
		// True only when the writer runs and holds queued packets; hasPendingSends makes the same
		// test on the reader.
		return ((this.writer != null) && (this.writer.isRunning()) ? this.writer.hasPackets() : false);
	}

	public final boolean hasPendingSends() {
		return ((this.reader != null) && (this.reader.isRunning()) ? this.reader.hasPackets() : false);
	}

	public final boolean submit(Packet packet) {
		if (packet == null) {
			return false;
		}

		// onInput runs before preprocessing, so it also sees packets that preprocess then rejects
		// and that are never queued.
		onInput(packet);

		if (!this.session.preprocess(packet)) {
			Logger.log(new StringBuffer().append("AsynchronizePacketTransactor(").append(getName())
					.append(").writePacket : ").append("fail to preprocess packet !").toString(), 36028797287399424L);

			return false;
		}

		this.writer.enqueue(packet);

		resetOutput();

		return true;
	}

	public final Packet getLastPacket() {
		Packet packet;
		// A null from the reader means nothing is queued; otherwise the packet is already taken,
		// so a postprocess failure drops it and returns null.
		if ((packet = this.reader.takePacket()) == null) {
			return null;
		}

		resetInput();

		onOutput(packet);

		if (!this.session.postprocess(packet)) {
			Logger.log(new StringBuffer().append("AsynchronizePacketTransactor(").append(getName())
					.append(").readPacket : ").append("fail to postprocess packet !").toString(), 36028797287399424L);

			return null;
		}

		return packet;
	}

	public final void print(PrintWriter out) {
		super.print(out);
		if (this.addresses != null) {
			out.println();

			this.addresses.dump("addresses", out);
		}

		if (this.writer != null) {
			out.println();

			this.writer.print(out);
		}

		if (this.reader != null) {
			out.println();

			this.reader.print(out);
		}
	}
}
