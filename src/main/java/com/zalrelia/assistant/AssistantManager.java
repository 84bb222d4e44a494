/*
 * Holds the SimpleAssistant components of one owning Session. loadAssistants creates instances
 * from the "assistant" children of the group config. startupAssistants starts each of them before
 * the group itself. On each pass, process checks the current assistant. If it has stopped, process
 * removes it, stops it and loads a fresh instance with the same id and config, adding it back only
 * if it starts. shutdownAssistants reverses startup, shutting the group down before stopping each
 * assistant.
 */
package com.zalrelia.assistant;

import com.zalrelia.Logger;
import com.zalrelia.config.Config;
import com.zalrelia.core.ComponentGroup;
import com.zalrelia.core.Session;

import java.io.PrintWriter;
import java.util.Enumeration;

public final class AssistantManager extends ComponentGroup {

	/**
	 * Source of assistant identities; it is pre-incremented for each new instance and masked to a
	 * non-negative int.
	 */
	private int			sequence;

	public AssistantManager ( Session owner ) {
		super ( owner );
	}

	protected final boolean process ( ) {
		// Only the current member is examined per call, so one stopped assistant is handled per
		// pass.
		SimpleAssistant		assistant	= (SimpleAssistant)getCurrent ( );
		if ( assistant != null ) {
			if ( !assistant.isRunning ( ) ) {
				Logger.log (
						"AssistantManager("+getName()+").checkAssistant : assistant("+assistant.getClassName()+") stopped unexpectedly !",
						4503600164241408L
				);
				// The dead assistant is removed from the group before stopping, so the group never
				// holds it while it is being replaced.
				remove ( assistant );
				Logger.log (
						"AssistantManager("+getName()+").checkAssistant : assistant("+assistant.getClassName()+") was removed !",
						4503600164241408L
				);
				assistant.stop ( );
				Logger.log (
						"AssistantManager("+getName()+").checkAssistant : assistant("+assistant.getClassName()+") was shutdown !",
						4503600164241408L
				);
				// The old id is reused so the replacement keeps the same identity.
				int			identity	= assistant.getId ( );
				SimpleAssistant
						reloadit = SimpleAssistant.loadAssistant (
								getName(),
								identity,
								assistant.getConfig(),
								assistant.getDirectory()
						);
				// If loading fails, the stopped assistant stays removed and the group is one
				// member short.
				if ( reloadit == null ) {
					Logger.log (
							"AssistantManager("+getName()+").checkAssistant : fail to load assistant("+assistant.getClassName()+") !",
							36028797555834880L
					);
				} else {
					reloadit.setId ( identity );
					reloadit.setDevice ( getDevice ( ) );
					if ( !reloadit.startup ( ) ) {
						Logger.log (
								"AssistantManager("+getName()+").checkAssistant : fail to startup assistant("+reloadit.getClassName()+") !",
								36028797555834880L
						);
					} else {
						// The replacement joins the group only after its startup succeeds.
						add ( reloadit );
						Logger.log (
								"AssistantManager("+getName()+").checkAssistant : assistant("+reloadit.getClassName()+") was reloaded !",
								4503600164241408L
						);
					}
				}
			}
		}
		return super.process ( );
	}

	public final boolean loadAssistants ( ) {
		Config		config	= getConfig ( );
		Enumeration
				items	= null;
		if ( config != null ) {
			// With no config the enumeration stays null, the loop is skipped and the method
			// returns true.
			items = config.getChildren ( "assistant" );
		}
		while ( ( items != null ) && ( items.hasMoreElements ( ) ) ) {
			config = (Config)items.nextElement ( );
			// The default count is 1; a count of zero or less creates no instance for that entry.
			int			count	= config.getInt ( "\\.count", 1 );
			for ( int i = 0 ; i < count ; i++ ) {
				// For example, sequence 0 gives identity 1. At Integer.MAX_VALUE the increment
				// wraps to Integer.MIN_VALUE, and the mask turns that into 0.
				int			identity	= ++sequence & 0x7fffffff;
				SimpleAssistant
						assistant	= SimpleAssistant.loadAssistant (
								getName ( ),
								identity,
								config,
								getDirectory ( )
						);
				if ( assistant == null ) {
					Logger.log (
							"AssistantManager("+getName()+").loadAssistants : fail to load assistant !",
							36028797555834880L
					);
					// This stops at the first failure; assistants added before it stay in the
					// group.
					return false;
				} else {
					assistant.setId ( identity );
					assistant.setDevice ( getDevice ( ) );
					add ( assistant );
				}
			}
		}
		return true;
	}

	public final boolean startupAssistants ( ) {
		// This stops at the first startup failure, leaving earlier assistants started. The group's
		// own startup runs only if all of them succeed.
		for ( int i = 0 ; i < size ( ) ; i++ ) {
			SimpleAssistant
					assistant	= (SimpleAssistant)get ( i );
			if ( assistant != null ) {
				if ( !assistant.startup ( ) ) {
					Logger.log (
							"AssistantManager("+getName()+").startup : fail to startup assistants !",
							36028797555834880L
					);
					return false;
				}
			}
		}
		return super.startup ( );
	}

	public final void shutdownAssistants ( ) {
		// The group is shut down first, then every member is stopped.
		super.shutdown ( );
		for ( int i = 0 ; i < size ( ) ; i++ ) {
			SimpleAssistant
					assistant	= (SimpleAssistant)get ( i );
			if ( assistant != null ) {
				assistant.stop ( );
			}
		}
	}

	public final int countActive ( ) {
		int			count	= 0;
		for ( int i = 0 ; i < size ( ) ; i++ ) {
			SimpleAssistant
					assistant	= (SimpleAssistant)get ( i );
			if ( assistant != null ) {
				// Classification goes by class name through AssistantType. An assistant that
				// matches neither type is counted by neither method.
				if ( AssistantType.isActive ( assistant.getClassName ( ) ) ) {
					count++;
				}
			}
		}
		return count;
	}

	public final int countInactive ( ) {
		int			count	= 0;
		for ( int i = 0 ; i < size ( ) ; i++ ) {
			SimpleAssistant
					assistant	= (SimpleAssistant)get ( i );
			if ( assistant != null ) {
				if ( AssistantType.isInactive ( assistant.getClassName ( ) ) ) {
					count++;
				}
			}
		}
		return count;
	}

	public final void dumpAssistants ( PrintWriter writer ) {
		// The loop walks backwards, so the last added assistant is printed first.
		for ( int i = ( size ( ) ) ; i > 0 ; i-- ) {
			SimpleAssistant
					assistant	= (SimpleAssistant)get ( i - 1 );
			if ( assistant != null ) {
				assistant.print ( writer );
				writer.println ( );
				writer.println ( "-------------------------------------------------------------------------------" );
			}
		}
	}
}
