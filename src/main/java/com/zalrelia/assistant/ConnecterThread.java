/*
 * Runs one connect step per call for a SimpleConnecter. It takes the next index, asks the
 * connecter to activate it, and when that returns false it creates a session through
 * SimpleConnecter.connect. The session is then started and added to the owning ManagerGateway. A
 * missing connecter or gateway, or an exception, ends the step with false.
 */
package com.zalrelia.assistant;

import com.zalrelia.Logger;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.session.ConnectableSession;

public final class ConnecterThread extends ConnectionThread {

	public ConnecterThread ( SimpleConnecter connecter ) {
		super ( connecter );
	}

	protected final boolean process ( ) {
		ConnectionAssistant
				assistant	= getAssistant ( );
		if ( ! ( assistant instanceof SimpleConnecter ) ) {
			Logger.log (
					"ConnecterThread("+getName()+").process : fail to get connecter !",
					4503600164241408L
			);
			return false;
		}
		SimpleConnecter
				connecter	= (SimpleConnecter)assistant;
		try {
			int			index;
			index = advanceIndex ( );
			// A true result from activate ends the step with true; a connection is attempted only
			// when it returns false.
			if ( connecter.activate ( index ) ) {
				return true;
			}
			ManagerGateway
					gateway	= (ManagerGateway)connecter.getOwner ( );
			if ( gateway == null ) {
				Logger.log (
						"ConnecterThread("+getName()+").process : fail to get transferable gateway !",
						4503600164241408L
				);
				return false;
			}
			String		sessionName;
			sessionName = connecter.sessionName ( index );
			ConnectableSession
					session	= connecter.connect ( gateway, sessionName );
			// A failed connect is only logged, and the step still reaches the base process.
			if ( session == null ) {
				Logger.log (
						"ConnecterThread("+getName()+").process : fail to connect session("+sessionName+") !",
						36028797555834880L
				);
			} else {
				if ( !session.startup ( ) ) {
					// A session that fails startup is stopped and never added to the gateway.
					session.stop ( );
					Logger.log (
							"ConnecterThread("+getName()+").process : fail to startup session("+sessionName+") !",
							36028797555834880L
					);
				} else {
					gateway.addSession ( session );
					Logger.log (
							"ConnecterThread("+getName()+").process : session("+sessionName+") was connected !",
							4503600164241408L
					);
				}
			}
			// Reached after any connect outcome except an exception or a missing gateway.
			return super.process ( );
		} catch ( Exception ex ) {
			Logger.log (
					ex,
					36028797555834880L
			);
			Logger.log (
					"ConnecterThread("+getName()+").process : "+ex.getMessage(),
					36028797555834880L
			);
			Logger.log (
					"ConnecterThread("+getName()+").process : unexpected exit !",
					36028797555834880L
			);
		}
		// Reached only when an exception was caught and logged above.
		return false;
	}
}
