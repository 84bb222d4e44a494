/*
 * Sends and receives single strings over a stream connection through the library serializer and
 * deserializer, and can close the modem adapter behind that stream. Setting a ModemAdapter first
 * installs a new StreamConnection as the channel before the base class receives the adapter. Other
 * adapters leave the current channel unchanged. readString, writeString and closeAdapter throw
 * ConnectionException when there is no channel or when the channel is not a StreamConnection.
 */
package com.zalrelia.io.adapter;

import com.zalrelia.Deserializer;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.adapter.modem.ModemAdapter;
import com.zalrelia.io.Channel;
import com.zalrelia.io.stream.StreamConnection;
import com.zalrelia.net.ConnectionException;
import com.zalrelia.net.Connector;

import java.io.IOException;

public final class TextAdapter extends Connector {

	public final void setAdapter( Adapter adapter ) throws ConnectionException {
		if ( adapter instanceof ModemAdapter ) {
			// Every ModemAdapter set replaces any existing channel with a fresh StreamConnection.
			setConnection( new StreamConnection() );
		}

		super.setAdapter( adapter );
	}
	
	public final String readString() throws ConnectionException, IOException {
		String result = null;
		
		Channel connection = getConnection();
		if ( connection == null ) {
			throw new ConnectionException( "connection is null" );
		}
		
		if ( connection instanceof StreamConnection ) {
			StreamConnection stream = ( StreamConnection ) connection;
			
			// Returns whatever deserialize yields from the stream input, with no further checks.
			result = Deserializer.deserialize( stream.input() );	
		}
		else {
			ConnectionException ex = new ConnectionException( 
					"connection(" + connection.getClass().getName() + ") not supported !" );
			throw ex;
		}
		
		return result;
	}
	
	public final void writeString( String value ) throws ConnectionException, IOException {
		Channel connection = getConnection();
		if ( connection == null ) {
			throw new ConnectionException( "connection is null" );
		}
		
		if ( connection instanceof StreamConnection ) {
			StreamConnection stream = ( StreamConnection ) connection;
			
			// The string is written to the stream output in the serializer's format, so the reader
			// must use the matching deserializer.
			ObjectSerializer.serialize( stream.output(), value );
		}
		else {
			ConnectionException ex = new ConnectionException( 
					"connection(" + connection.getClass().getName() + ") not supported !" );
			throw ex;
		}
	}
	
	public final void closeAdapter() throws ConnectionException, IOException {
		Channel connection = getConnection();
		if ( connection == null ) {
			throw new ConnectionException( "connection is null" );
		}
		
		if ( connection instanceof StreamConnection ) {
			StreamConnection stream = ( StreamConnection ) connection;
			// The adapter comes from the stream itself, not from this connector, so it is the one
			// the stream was bound to.
			Adapter adapter = stream.getAdapter();
			
			if ( adapter instanceof ModemAdapter ) {
				ModemAdapter serial = ( ModemAdapter ) adapter; 
				serial.close();
			}
			else {
				// A non-modem adapter raises IOException rather than ConnectionException, so
				// callers must catch both.
				throw new IOException( "unsupported adapter" );
			}
		}
		else {
			ConnectionException ex = new ConnectionException( 
					"connection(" + connection.getClass().getName() + ") not supported !" );
			throw ex;
		}
	}
}
