package com.zalrelia.queue;

import java.io.File;
import java.io.IOException;

/**
 * a classified queue that keeps written objects in its caches <br/>
 */

public final class SafeClassifyQueue extends ClassifyDirectQueue {

	/**
	 * construct an queue using the specified file
	 * 
	 * @param file
	 *            the specified file
	 * @param parallel
	 *            the parallel setting of the file queue
	 * @throws IOException
	 *             if fail to construct the queue
	 */
	public SafeClassifyQueue(File file, int parallel) throws IOException {
		super("queue.safe.classify", file, parallel);
	}

	/**
	 * always ok if inputCache is not full
	 */
	public final synchronized boolean isSlotFree(int priority) {
		// Writability depends only on this priority's cache, never on the file.
		if (!this.inputCaches[priority].isFull()) {
			return true;
		}
		return false;
	}

	public final synchronized void writeSlot(Object obj, int priority) {
		this.input.markFlux();
		// Always goes to the cache, ignoring preferDirect and the file. The file receives these
		// objects only through saveObjects.
		this.inputCaches[priority].put(obj);
	}

}
