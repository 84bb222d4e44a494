package com.zalrelia.queue;

import java.io.File;
import java.io.IOException;

/**
 * a priority queue that keeps written objects in its cache <br/>
 */
public final class PrioritySafeQueue extends PriorityDirectQueue
{
	public PrioritySafeQueue(File file, int maxcount) throws IOException
	{
		super("queue.safe.priority", file, maxcount);
	}

	/**
	 * always ok if the cache is not full
	 */
	public final synchronized boolean isSlotFree(int level)
	{
		return !cache.isFull();
	}

	/**
	 * Always goes to the cache; the file receives these objects only through saveObjects.
	 */
	public final synchronized void writeSlot(Object item, int level)
	{
		input.markFlux();
		cache.add(level, item);
	}
}
