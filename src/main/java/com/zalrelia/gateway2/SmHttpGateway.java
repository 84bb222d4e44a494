package com.zalrelia.gateway2;

import com.zalrelia.Logger;

public abstract class SmHttpGateway extends HttpGateway {
	// bit 1: submit is exportable, bit 2: deliver is exportable
	private int exportMask;

	public SmHttpGateway(String type, String owner) {
		super(type, owner);
	}

	/**
	 * Returning 0 means nothing is exportable unless a subclass overrides this.
	 */
	protected int getExportableMask() {
		System.out.println((new StringBuffer()).append("SMHTTPGateway(")
				.append(getName()).append(
				").getExportableMask : function not supported !")
				.toString());
		return 0;
	}

	protected final boolean isSubmitEnabled() {
		return (exportMask & 1) != 0;
	}

	protected final boolean isDeliverEnabled() {
		return (exportMask & 2) != 0;
	}

	protected final boolean startManagers() {
		// The mask is read once here, before the superclass starts its managers. Role changes made
		// later are not seen until the next start.
		exportMask = getExportableMask();
		if (exportMask != 0) {
			Logger.log((new StringBuffer()).append("SMHTTPGateway(").append(
					getName()).append(").prepared : ").append(
					"submit mask has ").append(
					(exportMask & 1) == 0 ? "not been" : "been").append(
					" set !").toString(), 4503600701112320L);
			Logger.log((new StringBuffer()).append("SMHTTPGateway(").append(
					getName()).append(").prepared : ").append(
					"deliver mask has ").append(
					(exportMask & 2) == 0 ? "not been" : "been").append(
					" set !").toString(), 4503600701112320L);
		} else {
			Logger.log((new StringBuffer()).append("SMHTTPGateway(").append(
					getName()).append(").prepared : ").append(
					"packet is not exportable !").toString(), 9007200328482816L);
		}
		return super.startManagers();
	}
}
