package com.zalrelia.queue;

import java.io.File;
import java.io.IOException;

/**
 * Priority queue with a memory cache in front of its file, loaded for "queue.mixed.priority".
 */
public final class PriorityMixedQueue extends PriorityDirectQueue
{
	public PriorityMixedQueue(File file, int maxcount) throws IOException
	{
		super("queue.mixed.priority", file, maxcount);
	}

	/**
	 * When true, objects wait behind those already in the file, so they leave in write order.
	 */
	public final void setOutputFirst(boolean outputFirst)
	{
		setBypassCache(outputFirst);
	}
}
