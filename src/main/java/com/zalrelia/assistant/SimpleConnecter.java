/*
 * Base for connection assistants that open outgoing sessions. Its thread, ConnecterThread, calls
 * connect. connect has the gateway create a session, gives it the assistant's user and device,
 * loads profiles, and applies the session's config. It then either returns the session unopened
 * when it builds on data arrival, or opens it on the adapter and logs it in. Failures after the
 * profiles are loaded end in logoutIfAuthenticated and null. print and fillProperties report the
 * configured authentication and socket endpoint.
 */
package com.zalrelia.assistant;

import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.adapter.Adapter;
import com.zalrelia.config.Config;
import com.zalrelia.gateway.ConnecterOption;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.session.ConnectableSession;

import java.io.PrintWriter;
import java.util.Properties;

public abstract class SimpleConnecter extends ConnectionAssistant {

	public SimpleConnecter ( String name, String className, ConnecterOption [] options ) {
		super ( name, className, options );
	}

	protected final ConnectionThread createThread ( ) {
		Logger.log (
				"SimpleConnecter("+getName()+").createThread : connecter thread was created !",
				4503600164241408L
		);
		return new ConnecterThread ( this );
	}

	// SimpleConnecter.connect : create new session and make remote connection
	final ConnectableSession connect ( ManagerGateway gateway, String sessionName ) {
		ConnectableSession
				session	= (ConnectableSession)gateway.createSession ( nextId ( ), sessionName );
		if ( session == null ) {
			Logger.log (
					"SimpleConnecter("+getName()+").connect : fail to create session("+sessionName+") !",
					36028797555834880L
			);
			return null;
		}
		session.setOwner ( gateway );
		// The session logs in as the assistant's authenticate user, and is routed by it.
		session.setUser ( getUser ( ) );
		session.setDevice ( getDevice ( ) );
		if ( !session.loadUserProfiles ( ) ) {
			Logger.log (
					"SimpleConnecter("+getName()+").connect : fail to load user profiles of session("+session.getClassName()+") !",
					36028797555834880L
			);
			// A profile load failure returns null here, before the logout used by the later
			// failure paths.
			return null;
		}
		Config		sconfig	= findSessionConfig ( sessionName );
		if ( sconfig != null ) {
			session.setConfig ( sconfig );
			// Sessions that build when data is available are returned without opening the adapter
			// or logging in.
			if ( session.isBuildWhenDataAvailable ( ) ) {
				return session;
			}
			Adapter		adapter	= getAdapter ( );
			if ( adapter != null ) {
				if ( session.openAdapter ( adapter ) ) {
					if ( session.login ( ) ) {
						Logger.log (
								"SimpleConnecter("+getName()+").connect : session login successfully !",
								4503600164241408L
						);
						return session;
					} else {
						Logger.log (
								"SimpleConnecter("+getName()+").connect : fail to login session !",
								36028797555834880L
						);
						// After a failed login the connector is closed, and the adapter is closed
						// below as well.
						session.closeConnector ( );
					}
				} else {
					Logger.log (
							"SimpleConnecter("+getName()+").connect : fail to open session !",
							36028797555834880L
					);
				}
				// The adapter is closed after both an open failure and a login failure. An
				// exception here is only logged, so the logout still runs.
				try {
					adapter.close ( );
				} catch ( Exception ex ) {
					Logger.log (
							"SimpleConnecter("+getName()+").connect : "+ex.getMessage(),
							36028797555834880L
					);
				}
			} else {
				Logger.log (
						"SimpleConnecter("+getName()+").connect : fail to get adapter !",
						36028797555834880L
				);
			}
		} else {
			Logger.log (
					"SimpleConnecter("+getName()+").connect : fail to find config of session("+sessionName+") !",
					36028797555834880L
			);
		}
		// Shared end of every failure after the profiles are loaded: adapter, config or login.
		session.logoutIfAuthenticated ( false );
		return null;
	}

	public void print ( PrintWriter writer ) {
		String		text;
		// The label is right-padded with spaces to at least 10 characters; longer labels are not
		// cut.
		text = "a"+Hex.toHex ( getId ( ) );
		while ( text.length ( ) < 10 ) text += " ";
		writer.print ( text );
		String		className;
		className = getClassName ( );
		// Only the part after the last dot is kept, so "a.b.Foo" gives "connecter.Foo". With no
		// dot, lastIndexOf returns -1 and the whole name is kept.
		text = "connecter."+className.substring ( className.lastIndexOf ( '.' ) + 1 );
		while ( text.length ( ) < 20 ) text += " ";
		writer.print ( text );
		Config		config	= getConfig ( );
		if ( config != null ) {
			String		authmode;
			authmode = "A : "+config.getString ( "\\.authenticate", "UNKNOW" );
			while ( authmode.length ( ) < 15 ) authmode += " ";
			writer.print ( authmode );
			// The socket fields are printed only when the label built from the class name contains
			// "socket".
			if ( text.indexOf ( "socket" ) >= 0 ) {
				String		remoteHost;
				remoteHost = "R : "+config.getString ( "\\socket\\remote.host", "UNKNOW" );
				while ( remoteHost.length ( ) < 20 ) remoteHost += " ";
				writer.print ( remoteHost );
				String		remotePort;
				remotePort = "P : "+config.getString ( "\\socket\\remote.port", "UNKNOW" );
				while ( remotePort.length ( ) < 19 ) remotePort += " ";
				writer.print ( remotePort );
			}
		}
	}

	public void fillProperties ( Properties properties ) {
		super.fillProperties ( properties );
		Config		config;
		config = getConfig ( );
		if ( config != null ) {
			String		type;
			// Unlike print, this decides on the configured ".type" value, defaulting to "unknow",
			// rather than the class name.
			type = config.getString ( "\\.type", "unknow" );
			if ( type.indexOf ( "socket" ) >= 0 ) {
				properties.put ( "remote host", config.getString ( "\\socket\\remote.host", "UNKNOW" ) );
				properties.put ( "remote port", config.getString ( "\\socket\\remote.port", "UNKNOW" ) );
			}
			// The type is always recorded when a config exists, socket or not.
			properties.put ( "type", type );
		}
	}
}
