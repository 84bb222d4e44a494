/*
 * Base for assistants that need an AssistantOwner. prepared fails with a log entry for any other
 * owner; otherwise it defers to SimpleAssistant, and refresh only delegates.
 */
package com.zalrelia.assistant;

import com.zalrelia.Logger;
import com.zalrelia.center.AssistantOwner;

public abstract class CenterAssistant extends SimpleAssistant {

	public CenterAssistant ( String name, String className ) {
		super ( name, className );
	}

	protected boolean prepared ( ) {
		if ( !( getOwner ( ) instanceof AssistantOwner ) ) {
			Logger.log (
					"CenterAssistant("+getName()+").prepared : invalid owner of assistant !",
					36028797555834880L
			);
			return false;
		}
		return super.prepared ( );
	}

	protected void refresh ( ) {
		super.refresh ( );
	}
}
