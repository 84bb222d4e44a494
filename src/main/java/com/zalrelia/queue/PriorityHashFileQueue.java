package com.zalrelia.queue;

import java.io.File;
import java.io.IOException;

/**
 * Priority file queue loaded for the type "queue.file.hash.priority".
 */
public final class PriorityHashFileQueue extends FileQueue
{
	public PriorityHashFileQueue(File file, int blockSize) throws IOException
	{
		super("queue.file.hash.priority", file, blockSize);
	}
}
