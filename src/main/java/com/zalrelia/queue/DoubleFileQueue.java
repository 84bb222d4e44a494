package com.zalrelia.queue;

import java.io.File;
import java.io.IOException;

/**
 * List file queue loaded for the type "queue.file.double".
 */
public final class DoubleFileQueue extends ListFileQueue
{
	public DoubleFileQueue(File file, int pages) throws IOException
	{
		super("queue.file.double", file, pages);
	}
}
