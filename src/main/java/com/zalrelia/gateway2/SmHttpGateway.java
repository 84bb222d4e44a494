package com.zalrelia.gateway2;

public abstract class SmHttpGateway extends HttpGateway {
	public SmHttpGateway(String type, String owner) {
		super(type, owner);
	}

	/** isSubmitMaskSet of BaseGateway, under the name the HTTP gateways use */
	protected final boolean isSubmitEnabled() {
		return isSubmitMaskSet();
	}

	/** isDeliverMaskSet of BaseGateway, under the name the HTTP gateways use */
	protected final boolean isDeliverEnabled() {
		return isDeliverMaskSet();
	}
}
