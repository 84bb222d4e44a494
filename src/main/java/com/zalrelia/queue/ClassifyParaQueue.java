package com.zalrelia.queue;

import java.io.File;
import java.io.IOException;

/**
 * Classify list file queue loaded for the type "queue.para.classify".
 */
public final class ClassifyParaQueue extends ParaQueueBase
{
	public ClassifyParaQueue(File file, int levels) throws IOException
	{
		super("queue.para.classify", file, levels);
	}
}
