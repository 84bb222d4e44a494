/*
 * Runs one accept step per call for a SimpleAccepter. It takes the next slot index and, if that
 * slot needs a session, accepts one for the owning ManagerGateway, starts it and adds it to the
 * gateway. Only then does it pass on to the base process. A missing accepter or gateway, or an
 * exception, ends the step with false.
 */
package com.zalrelia.assistant;

import com.zalrelia.Logger;
import com.zalrelia.gateway.ManagerGateway;
import com.zalrelia.session.ConnectableSession;

import java.util.Vector;

public final class AccepterThread extends ConnectionThread {

	private Vector		sessions	= new Vector ( );

	public AccepterThread ( SimpleAccepter accepter ) {
		super ( accepter );
	}

	public final void finalize ( ) {
		super.finalize ( );
		sessions.removeAllElements ( );
		sessions = null;
	}

	protected final boolean process ( ) {
		ConnectionAssistant
				assistant	= getAssistant ( );
		// The casts below are valid only for a SimpleAccepter, so any other assistant type stops
		// this step with false.
		if ( ! ( assistant instanceof SimpleAccepter ) ) {
			Logger.log (
					"AccepterThread("+getName()+").process : fail to get accepter !",
					4503600164241408L
			);
			return false;
		}
		SimpleAccepter
				accepter	= (SimpleAccepter)assistant;
		try {
			int			index;
			// The same index is used for needsSession and sessionName, so both refer to one slot.
			index = advanceIndex ( );
			if ( !accepter.needsSession ( index ) ) {
				return true;
			}
			ManagerGateway
					gateway	= (ManagerGateway)accepter.getOwner ( );
			if ( gateway == null ) {
				Logger.log (
						"AccepterThread("+getName()+").process : fail to get transferable gateway !",
						4503600164241408L
				);
				return false;
			}
			String		sessionName;
			sessionName = accepter.sessionName ( index );
			ConnectableSession
					session	= accepter.acceptSession ( gateway, sessionName );
			// A null session means nothing was accepted this round, so the step returns true
			// without calling the base process.
			if ( session == null ) {
				return true;
			}
			if ( !session.startup ( ) ) {
				Logger.log (
						"AccepterThread("+getName()+").process : fail to startup session("+sessionName+") !",
						36028797555834880L
				);
				// A session that fails startup is logged out if it was authenticated and is never
				// added to the gateway.
				session.logoutIfAuthenticated ( false );
				return true;
			}
			gateway.addSession ( session );
			Logger.log (
					"AccepterThread("+getName()+").process : session("+sessionName+") was accepted !",
					4503600164241408L
			);
			// The base process runs only after a session was accepted, started and added.
			return super.process ( );
		} catch ( Exception ex ) {
			Logger.log (
					ex,
					36028797555834880L
			);
			Logger.log (
					"AccepterThread("+getName()+").process : "+ex.getMessage(),
					36028797555834880L
			);
			Logger.log (
					"AccepterThread("+getName()+").process : unexpected exit !",
					36028797555834880L
			);
		}
		// Reached only when an exception was caught and logged above.
		return false;
	}
}
