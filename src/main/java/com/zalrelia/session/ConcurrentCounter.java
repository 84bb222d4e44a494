/*
 * Counts acquire and release calls under the object lock and reports the absolute difference of
 * the two counts as the number in use.
 */
package com.zalrelia.session;

import com.zalrelia.Timer;

public final class ConcurrentCounter extends Timer {
	private int acquired;
	private int released;

	public ConcurrentCounter() {
		this.acquired = 0;
		this.released = 0;
	}

	public final synchronized void acquire() {
		this.acquired += 1;
	}

	public final synchronized void release() {
		this.released += 1;
	}

	public final synchronized int getInUse() {
		return Math.abs(this.acquired - this.released);
	}
}
