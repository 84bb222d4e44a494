/*
 * Runs a packet session directly on its connection, one request and one response per cycle. Each
 * side has a state: hasPendingReceives claims the write side and hasPendingSends the read side,
 * moving them from ready to claimed; submit and getLastPacket mark them done after writing or
 * reading; process then either resets both to ready under keep alive or ends the session. Two flux
 * controllers, started in prepared and stopped in shutdown, count the packets the session deems
 * sendable in each direction.
 */
package com.zalrelia.session;

import com.zalrelia.FluxController;
import com.zalrelia.Lifecycle;
import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.net.Connection;
import com.zalrelia.packet.Address;
import com.zalrelia.packet.Packet;

import java.io.File;
import java.io.PrintWriter;
import java.util.Properties;

public final class SynchronizeSession extends PacketTransactor {
	/**
	 * Address of the last packet passed to send, given to the next packet passed to receive.
	 */
	private Address lastAddress;
	private boolean keepAlive;
	// 1 = ready, 2 = claimed, 3 = done
	private int readState;
	private int writeState;
	private FluxController inputBuffer;
	private FluxController outputBuffer;
	/**
	 * The session's connector, cast once in the constructor; every read, write, liveness check and
	 * disconnect goes through it.
	 */
	private Connection connection;

	public SynchronizeSession(String id, PacketSession session) {
		super("session.synchronize", id, session);

		this.readState = 1;
		this.writeState = 1;

		this.inputBuffer = new FluxController();
		this.outputBuffer = new FluxController();

		this.connection = ((Connection) session.getConnector());
	}

	public final void finalize() {
		super.finalize();
		this.lastAddress = null;
		this.connection = null;
		if (this.inputBuffer != null) {
			Lifecycle.stop(this.inputBuffer);

			this.inputBuffer = null;
		}
		if (this.outputBuffer != null) {
			Lifecycle.stop(this.outputBuffer);

			this.outputBuffer = null;
		}
	}

	public final void setKeepAlive(boolean isAlive) {
		this.keepAlive = isAlive;
	}

	protected final boolean process() {
		// With keep alive, a finished cycle resets both sides to ready; without it, a finished
		// cycle ends the session (marked connected, so the gateway closes it).
		if (this.keepAlive) {
			if ((this.readState == 3) && (this.writeState == 3)) {
				this.readState = 1;

				this.writeState = 1;
			}
		} else {
			if ((this.readState == 3) && (this.writeState == 3)) {
				this.session.setConnected(true);
			}
		}

		return super.process();
	}

	protected final boolean prepare(Config config, File directory) {
		// Both controllers read the same key with -1 as default, so input and output share one
		// limit.
		this.inputBuffer.setLimit(config.getInt("\\.flux", -1));

		this.outputBuffer.setLimit(config.getInt("\\.flux", -1));

		return super.prepare(config, directory);
	}

	protected final boolean prepared() {
		Lifecycle.start(this.inputBuffer);
		Lifecycle.start(this.outputBuffer);
		return super.prepared();
	}

	public final void shutdown() {
		super.shutdown();
		Lifecycle.stop(this.inputBuffer);
		Lifecycle.stop(this.outputBuffer);
	}

	public final int getReceivedCount() {
		// Counts come from the output controller only while the write side is ready, and are 0
		// once it is claimed or done.
		return ((this.writeState == 1) ? this.outputBuffer.getCount() : 0);
	}

	public final int getSentCount() {
		return ((this.writeState == 1) ? this.outputBuffer.getLimit() : 0);
	}

	public final void send(Packet packet) {
		this.lastAddress = packet.getAddress();
	}

	public final void receive(Packet packet) {
		packet.setAddress(this.lastAddress);
	}

	/**
	 * Synchronized so only one caller can claim the ready write side; later callers get false
	 * until the state is back at 1, which only process does, and only under keep alive.
	 */
	public final synchronized boolean hasPendingReceives() {
		if (this.writeState == 1) {
			this.writeState = 2;

			return true;
		}

		return false;
	}

	public final synchronized boolean hasPendingSends() {
		try {
			// The read side is claimed only when it is ready and the connection is both readable
			// and alive; an exception from these checks is logged and yields false with the state
			// unchanged.
			if ((this.readState != 1)
					|| (!this.connection.isReadable())
					|| (!this.connection.isAlive())) {
				return false;
			}

			this.readState = 2;

			return true;
		} catch (Exception ex) {
			Logger.log(new StringBuffer().append("SynchronizePacketTransactor(")
					.append(getName()).append(").isReadable : ").append(ex.getMessage())
					.toString(), 36028797287399424L);

			Logger.log(new StringBuffer().append("SynchronizePacketTransactor(")
					.append(getName()).append(").isReadable : ").append("unexpected exit !")
					.toString(), 36028797287399424L);
		}

		return false;
	}

	public final boolean submit(Packet packet) {
		try {
			// A closed connection is reopened through the session's open and login; failing either
			// disconnects and returns false before onInput sees the packet.
			if (this.connection.isClosed()) {
				if (!this.session.open()) {
					this.connection.disconnect();

					Logger.log(new StringBuffer().append("SynchronizePacketTransactor(")
							.append(getName()).append(").writePacket : ")
							.append("fail to open session !").toString(), 36028797287399424L);

					return false;
				}

				if (!this.session.login()) {
					this.connection.disconnect();

					Logger.log(new StringBuffer().append("SynchronizePacketTransactor(")
							.append(getName()).append(").writePacket : ")
							.append("fail to login session !").toString(), 36028797287399424L);

					return false;
				}

			}

			onInput(packet);

			// Only after a successful write is the write side marked done; a failed preprocess or
			// any exception falls through to the disconnect below, leaving the write state as it
			// was.
			if (this.session.preprocess(packet)) {
				this.connection.write(packet);

				this.writeState = 3;

				resetOutput();

				this.session.markSent();

				// The output controller is charged only for packets the session counts as
				// sendable.
				if (this.session.isSendable(packet)) {
					this.outputBuffer.consume();
				}

				return true;
			}

			Logger.log(new StringBuffer().append("SynchronizePacketTransactor(")
					.append(getName()).append(").writePacket : ").append("fail to preprocess packet !")
					.toString(), 36028797287399424L);
		} catch (Exception ex) {
			Logger.log(ex, 36028797287399424L);

			Logger.log(new StringBuffer().append("SynchronizePacketTransactor(")
					.append(getName()).append(").writePacket : ").append(ex.getMessage()).toString(), 36028797287399424L);

			Logger.log(new StringBuffer().append("SynchronizePacketTransactor(")
					.append(getName()).append(").writePacket : ").append("unexpected exit !")
					.toString(), 36028797287399424L);
		}

		this.connection.disconnect();

		Logger.log(new StringBuffer().append("SynchronizePacketTransactor(")
				.append(getName()).append(").writePacket : ").append("connection was terminated !")
				.toString(), 36028797287399424L);

		return false;
	}

	public final Packet getLastPacket() {
		try {
			Packet packet;
			// A null read is logged with a different level but still ends in the disconnect below,
			// as do an exception and a failed postprocess.
			if ((packet = this.connection.read()) != null) {
				resetInput();

				this.session.markReceived();

				if (this.session.isSendable(packet)) {
					this.inputBuffer.consume();
				}

				// The read side is marked done before postprocessing, so a packet that postprocess
				// rejects still leaves it done when the connection is dropped.
				this.readState = 3;

				onOutput(packet);

				if (this.session.postprocess(packet))
					return packet;
				Logger.log(new StringBuffer().append("SynchronizePacketTransactor(")
						.append(getName()).append(").readPacket : ")
						.append("fail to postprocess packet !").toString(), 36028797287399424L);
			} else {
				Logger.log(new StringBuffer().append("SynchronizePacketTransactor(")
						.append(getName()).append(").readPacket : ").append("fail to read packet !")
						.toString(), 4503599895805952L);
			}
		} catch (Exception ex) {
			Logger.log(ex, 36028797287399424L);

			Logger.log(new StringBuffer().append("SynchronizePacketTransactor(")
					.append(getName()).append(").readPacket : ").append(ex.getMessage()).toString(), 36028797287399424L);

			Logger.log(new StringBuffer().append("SynchronizePacketTransactor(")
					.append(getName()).append(").readPacket : ").append("unexpected exit !")
					.toString(), 36028797287399424L);
		}

		this.connection.disconnect();

		Logger.log(new StringBuffer().append("SynchronizePacketTransactor(")
				.append(getName()).append(").readPacket : ").append("connection was terminated !")
				.toString(), 36028797287399424L);

		return null;
	}

	/**
	 * Exposes keep alive and both raw state numbers under the readable and writable keys.
	 */
	public final void fillProperties(Properties out) {
		super.fillProperties(out);
		out.put("keep alive", Boolean.toString(this.keepAlive));
		out.put("readable", Integer.toString(this.readState));
		out.put("writable", Integer.toString(this.writeState));
	}

	public final void print(PrintWriter out) {
		// Prints the base state, then the input and output controllers after a new, indented line.
		super.print(out);
		out.println();
		out.print("          ");

		this.inputBuffer.dump("I", out);
		this.outputBuffer.dump("O", out);
	}
}
