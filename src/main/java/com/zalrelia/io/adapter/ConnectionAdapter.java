/*
 * Forwards readiness checks, packet reads and packet writes to a PacketSession channel. Each
 * SQLException becomes a ConnectionException that keeps only the message. With no channel, or a
 * channel of another type, each of these three methods throws. A new adapter goes to the session
 * first and then to the base connection.
 */
package com.zalrelia.io.adapter;

import com.zalrelia.adapter.Adapter;
import com.zalrelia.io.Channel;
import com.zalrelia.net.Connection;
import com.zalrelia.net.ConnectionException;
import com.zalrelia.db.statement.PacketSession;
import com.zalrelia.packet.Packet;

import java.sql.SQLException;

public final class ConnectionAdapter extends Connection {

	public ConnectionAdapter() {
	}

	/**
	 * The methods below work only while the channel returned by getConnection is a PacketSession.
	 */
	public ConnectionAdapter( PacketSession session ) {
		super( session );
	}

	/**
	 * The database connection reads and writes through the same adapter, so it gets it too.
	 */
	public void setAdapter( Adapter adapter ) throws ConnectionException {
		Channel connection = getConnection();
		// instanceof is false for null, so with no channel only the base class gets the adapter,
		// and no exception is raised here.
		if ( connection instanceof PacketSession ) {
			( ( PacketSession ) connection ).setAdapter( adapter );
		}
		super.setAdapter( adapter );
	}

	public final boolean isReadable() throws ConnectionException {
		Channel connection = getConnection();
		if ( connection == null ) {
			throw new ConnectionException( "connnection is null" );
		}

		if ( connection instanceof PacketSession ) {
			try {
				// Only the SQLException message survives the conversion; its type and stack trace
				// are not carried into the ConnectionException.
				return ( ( PacketSession ) connection ).isReady();
			}
			catch ( SQLException ex ) {
				throw new ConnectionException( ex.getMessage() );
			}
		}
		else {
			ConnectionException ex = new ConnectionException( "connection("
					+ connection.getClass().getName() + ") not supported" );
			throw ex;
		}
	}

	public final Packet read() throws ConnectionException {
		Channel connection = getConnection();
		if ( connection == null ) {
			throw new ConnectionException( "connnection is null" );
		}

		if ( connection instanceof PacketSession ) {
			try {
				// The session's packet is returned as is, with none of the unwrapping or tracing
				// that AdapterSession applies.
				return ( ( PacketSession ) connection ).readPacket();
			}
			catch ( SQLException ex ) {
				throw new ConnectionException( ex.getMessage() );
			}
		}
		else {
			ConnectionException ex = new ConnectionException( "connection("
					+ connection.getClass().getName() + ") not supported" );
			throw ex;
		}
	}

	public final void write( Packet packet ) throws ConnectionException {
		Channel connection = getConnection();
		if ( connection == null ) {
			throw new ConnectionException( "connnection is null" );
		}

		if ( connection instanceof PacketSession ) {
			// A failed write surfaces as a ConnectionException, so callers cannot tell a database
			// error from a missing channel except by the message.
			try {
				( ( PacketSession ) connection ).writePacket( packet );
			}
			catch ( SQLException ex ) {
				throw new ConnectionException( ex.getMessage() );
			}

		}
		else {
			ConnectionException ex = new ConnectionException( "connection("
					+ connection.getClass().getName() + ") not supported" );
			throw ex;
		}
	}
}
