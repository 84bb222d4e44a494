/*
 * Picks an outbound gateway for each envelope and writes the envelope there, with an optional copy
 * on port 2. Reports keep their recorded route, or fall back to their origin when they did not
 * come from a local source; messages get whatever gateway the subclass's route returns. preprocess
 * sets the target, and then dispatch or forward writes to port 3 for reports or port 4 for
 * messages.
 */
package com.zalrelia.router;

import com.zalrelia.Logger;
import com.zalrelia.message.Envelope;

/**
 * base class : conditional router.
 * reports go to port 3, messages to port 4, port 2 gets a copy when present.
 */
public abstract class ConditionalRouter extends Router {

	public ConditionalRouter(String name_, String type_) {
		super(name_, type_);
	}

	/**
	 * routing target. <br>
	 * 本函数要在子类中实现并且定制以完成业务路由的选择.
	 *
	 * @return gateway号.
	 */
	public abstract String route(Envelope env_);

	/** */
	@Override
	protected boolean preprocess(Envelope env_) {
		// Only the port this envelope will be written to is cleared: 3 for a report, 4 for a
		// message.
		clearTarget(env_.isReport() ? 3 : 4);

		Logger.log("ConditonalRouter(" + getName() + ").preprocess : "
			+ (env_.isReport() ? "report" : "message")
			+ "(" + env_.getId() + ") was read(" + getCount(0) + ") !",
			4503600164241408L);

		if (env_.isReport()) {
			String gateway = env_.getRoute();
			if (gateway == null || gateway.length() <= 0) {
				// A local report with an empty route gets no target on port 3.
				if ( !env_.isLocal()) gateway = env_.getOrigin();
			}
			if (gateway != null && gateway.length() > 0) {
				setTarget(3, gateway);
			}
		} else {
			// A null or empty result sets no target, yet preprocess still returns true.
			String gateway = route(env_);
			if (gateway != null && gateway.length() > 0) {
				setTarget(4, gateway);
			}
		}

		return true;
	}

	/** */
	@Override
	protected final boolean dispatch(Envelope env_) {
		// With port 2 present, nothing is written unless both port 2 and the target port are
		// writable, so the copy and the write go out together; otherwise the method returns false.
		if (hasPort(2)) {
			if (isWritable(env_.isReport() ? 3 : 4)
				&& isWritable(2))
			{
				copy(2, env_);

				write(env_.isReport() ? 3 : 4, env_);

				return true;
			}
		} else {
			if (isWritable(env_.isReport() ? 3 : 4)) {
				write(env_.isReport() ? 3 : 4, env_);
				return true;
			}
		}

		return false;
	}

	/** */
	@Override
	protected final void forward(Envelope env_) {
		// Unlike dispatch, nothing here checks whether the ports are writable.
		if (hasPort(2)) {
			copy(2, env_);
		}

		write(env_.isReport() ? 3 : 4, env_);
	}

}
