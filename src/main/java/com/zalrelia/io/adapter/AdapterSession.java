/*
 * Reads and writes packets over the channel held by the inherited connection, which must be a
 * stream connection or a packet transport; any other channel makes both directions throw. Inbound
 * bytes land in a reused inBuffer and are copied into plainBuffer. They are then handed to unwrap,
 * which rejects every packet by default, so a subclass supplies the decoding. Outbound packets are
 * finished and copied into wireBuffer with flag 0 set, then copied into outBuffer and put on the
 * channel. The accept filter decides whether onReceived or onSent fires. wireBuffer and
 * plainBuffer are not assigned here, so a subclass must set them before the first read or write.
 */
package com.zalrelia.io.adapter;

import com.zalrelia.Hex;
import com.zalrelia.io.Channel;
import com.zalrelia.io.stream.StreamConnection;
import com.zalrelia.io.transport.PacketTransport;
import com.zalrelia.net.Connection;
import com.zalrelia.net.ConnectionException;
import com.zalrelia.packet.ByteWriter;
import com.zalrelia.packet.Packet;
import com.zalrelia.packet.PacketException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class AdapterSession extends Connection {

	/**
	 * One instance reused by every read; each call clears it before refilling it.
	 */
	private Packet inBuffer = new Packet();

	private Packet outBuffer = new Packet();

	protected Packet wireBuffer;

	protected Packet plainBuffer;

	public void finalize() {
		super.finalize();

		inBuffer = null;
		outBuffer = null;
		wireBuffer = null;
		plainBuffer = null;
	}

	/**
	 * The default rejects every packet, so onReceived and onSent never fire unless a subclass
	 * overrides this.
	 */
	protected boolean accept( Packet packet ) {
		return false;
	}

	/**
	 * The default always throws, naming the packet code in hex; an override turns the plain copy
	 * into the packet that read returns, and returning null makes read throw.
	 */
	protected Packet unwrap( Packet packet ) throws PacketException {
		PacketException ex = new PacketException( "packet(0x"
				+ Hex.toHex( packet.code ) + ") not supported" );
		throw ex;
	}

	public final Packet read() throws PacketException, ConnectionException,
			IOException {
		Packet result = null;

		Channel connection = getConnection();
		if ( connection == null ) {
			throw new ConnectionException( "connnection is null" );
		}

		if ( connection instanceof StreamConnection ) {
			// The stream branch sets result before reading, so it always goes on to unwrap unless
			// readFrom throws; the transport branch does so only when read reports a packet, and
			// otherwise read returns null.
			result = inBuffer;
			inBuffer.clear();

			DataInputStream input = ( DataInputStream ) ( ( StreamConnection ) connection ).input();
			inBuffer.readFrom( input );
		}
		else if ( connection instanceof PacketTransport ) {
			inBuffer.clear();

			PacketTransport transport = ( PacketTransport ) connection;
			if ( transport.read( inBuffer ) ) {
				result = inBuffer;
			}
		}
		else {
			ConnectionException ex = new ConnectionException( "connection("
					+ connection.getClass().getName() + ") not supported" );
			throw ex;
		}

		if ( result != null ) {
			ByteWriter.trace( result, 34359738368L );

			plainBuffer.copyFrom( result );
			// Flip after the copy so unwrap reads plainBuffer from its start.
			plainBuffer.flip();

			Packet.trace( plainBuffer, 17179869184L );

			result = unwrap( plainBuffer );
			if ( result == null ) {
				throw new PacketException( "fail to unwrap packet(0x"
						+ Hex.toHex( plainBuffer.protocol ) + ")" );
			}
			result.flip();
			result.prepare();

			Packet.trace( result, 17179869184L );

			// protocol is overwritten with the identifier before accept sees the packet.
			result.protocol = result.identifier;
			if ( accept( result ) ) {
				onReceived();
			}
		}

		return result;
	}

	public final void write( Packet packet ) throws PacketException,
			ConnectionException, IOException {
		Packet.trace( packet, 17179869184L );

		packet.rewind();
		packet.finish();

		wireBuffer.copyFrom( packet );

		wireBuffer.rewind();
		// The flag is set on the wire copy, so the caller's packet keeps its own flags.
		wireBuffer.setFlag( true, 0 );

		Packet.trace( wireBuffer, 17179869184L );

		wireBuffer.finish();
		outBuffer.copyFrom( wireBuffer );

		Packet result = outBuffer;
		if ( result == null ) {
			throw new PacketException( "fail to wrap packet(0x"
					+ Hex.toHex( result.protocol ) + ")" );
		}

		ByteWriter.trace( result, 34359738368L );

		Channel connection = getConnection();
		if ( connection == null ) {
			throw new ConnectionException( "connection is null" );
		}

		if ( connection instanceof StreamConnection ) {
			DataOutputStream output = ( DataOutputStream ) ( ( StreamConnection ) connection ).output();
			result.writeTo( output );
		}
		else if ( connection instanceof PacketTransport ) {
			PacketTransport transport = ( PacketTransport ) connection;
			transport.write( result );
		}
		else {
			ConnectionException ex = new ConnectionException( "connection("
					+ connection.getClass().getName() + ") not supported" );
			throw ex;
		}

		// accept is given outBuffer, the copy that went on the wire, not the caller's packet.
		if ( accept( result ) ) {
			onSent();
		}
	}
}
