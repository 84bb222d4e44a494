/*
 * Puts an in-memory PriorityLevels cache in front of the file-backed FileQueue it extends.
 * writeSlot places an item in the cache unless the cache is full or, with bypassCache on, the file
 * already holds items. take first moves one file item into cache level 0 and then polls the cache.
 * startup fills the cache from the file before the base startup runs, and saveObjects drains the
 * cache into the file at level 15.
 */
package com.zalrelia.queue;

import com.zalrelia.Logger;
import com.zalrelia.storage.memory.PriorityLevels;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/*
 * 有优先级的队列
 */
public class PriorityDirectQueue extends FileQueue
{
	/**
	 * When true, writeSlot sends new items to the file whenever the file still holds items,
	 * instead of adding them to the cache.
	 */
	private boolean bypassCache = true;
	/**
	 * Holds items by level in memory, ahead of the file, and is the only place take returns items
	 * from.
	 */
	protected PriorityLevels cache;

	/* ----------------------------------------------------------------------------------------
	 * Constructor
	 * ----------------------------------------------------------------------------------------
	 */

	public PriorityDirectQueue(File file, int maxcount) throws IOException
	{
		this("queue.direct.priority", file, maxcount);
	}

	protected PriorityDirectQueue(String baseId, File file, int maxcount) throws IOException
	{
		super(baseId, file, maxcount);

		// Marks the queue as not temporary, so the base shutdown logic sees a queue whose file is
		// to be kept.
		setTemporary(false);
		setTypeName("PriorityDirectQueue");

		cache = new PriorityLevels();
	}

	/* ----------------------------------------------------------------------------------------
	 * Create/Dispose
	 * ----------------------------------------------------------------------------------------
	 */

	public void finalize()
	{
		super.finalize();
		cache = null;
	}

	/* ----------------------------------------------------------------------------------------
	 * Counting
	 * ----------------------------------------------------------------------------------------
	 */

	public final void setBypassCache(boolean value)
	{
		this.bypassCache = value;
	}

	public final synchronized int size()
	{
		// Counts items in the cache plus items still in the file.
		return cache.size() + super.size();
	}

	public final synchronized int levelCount(int level)
	{
		return cache.countAtLevel(level) + super.levelCount(level);
	}

	public final synchronized void setCapacity(int value)
	{
		// Only the cache capacity changes. The file's maximum count is the one given to the
		// constructor.
		cache.setCapacity(value);
	}

	/* ----------------------------------------------------------------------------------------
	 * Start Threads
	 * ----------------------------------------------------------------------------------------
	 */

	/* 把内存缓冲中的对象写入文件 */
	protected final synchronized int saveObjects()
	{
		int result = 0;
		try
		{
			while (!cache.isEmpty())
			{
				// As soon as the file queue's isEmpty reports false, saving stops with -1, and
				// items not yet saved stay in the cache.
				if (!super.isEmpty())
				{
					Logger.log("PriorityDirectQueue(" + getId() + ").saveObjects : " + "file is not writable !", 36033195065475072L);
					return -1;
				}

				Object obj = cache.poll();
				if (obj == null)
				{
					Logger.log("PriorityDirectQueue(" + getId() + ").saveObjects : " + "fail to get object !", 36033195065475072L);
					continue;
				}

				// Every saved item goes to file level 15, whatever level it had in the cache.
				super.writeSlot(obj, 15);
				result++;
			}

			Logger.log("PriorityDirectQueue(" + getId() + ").saveObjects : " + result + " object(s) has been saved !", 4507997673881600L);
			return result;
		}
		catch (Exception e)
		{
			Logger.log(e, 36033195065475072L);
			Logger.log("PriorityDirectQueue(" + getId() + ").saveObjects : " + e.getMessage(), 36033195065475072L);
			Logger.log("PriorityDirectQueue(" + getId() + ").saveObjects : " + "unexpected exit !", 36033195065475072L);
		}

		return result;
	}

	/* 启动时把文件中的对象装入内存缓冲 */
	public final boolean startup()
	{
		// Loading stops when the file has no items or the cache is full. Each loaded item enters
		// cache level 0.
		while (super.hasFullSlot() && !cache.isFull())
		{
			Object obj = super.take();
			if (obj != null)
			{
				cache.add(0, obj);
				continue;
			}

			Logger.log("PriorityDirectQueue(" + getId() + ").startup : " + "fail to load object !", 36033195065475072L);
		}

		return super.startup();
	}

	/* ----------------------------------------------------------------------------------------
	 * Status
	 * ----------------------------------------------------------------------------------------
	 */

	public final synchronized long cachedSize()
	{
		// Items in minus items out; for example, 120 in and 100 out give 20.
		return (input.getCount() - output.getCount());
	}

	/* ----------------------------------------------------------------------------------------
	 * Operations
	 * ----------------------------------------------------------------------------------------
	 */

	public final synchronized boolean hasFullSlot()
	{
		// A non-empty cache is enough; only an empty cache defers to the file.
		if (cache.isEmpty())
		{
			return super.hasFullSlot();
		}

		return true;
	}

	public synchronized void writeSlot(Object item, int level)
	{
		input.markFlux();

		// Example: with bypassCache true and one item in the file, a new item goes to the file
		// even if the cache has room. If the file's isEmpty check fails, the item is put in the
		// cache anyway and a warning is logged.
		if (cache.isFull() || (bypassCache && super.hasFullSlot()))
		{
			if (super.isEmpty())
			{
				super.writeSlot(item, level);
			}
			else
			{
				cache.add(level, item);
				Logger.log("PriorityDirectQueue(" + getId() + ").write : " + "file is not writable !", 36033195065475072L);
			}
		}
		else
		{
			cache.add(level, item);
		}
	}

	public final synchronized Object take()
	{
		// At most one file item moves into the cache per call, and it enters at level 0.
		if ((super.hasFullSlot()) && (!cache.isFull()))
		{
			Object obj = super.take();
			if (obj != null)
			{
				cache.add(0, obj);
			}
			else
			{
				Logger.log("PriorityDirectQueue(" + getId() + ").read : " + "fail to load object !", 36033195065475072L);
			}
		}

		if (!cache.isEmpty())
		{
			// The output flux is marked only when an object is actually returned.
			Object obj = cache.poll();
			if (obj != null)
			{
				output.markFlux();
			}
			return obj;
		}

		return null;
	}

	/* ----------------------------------------------------------------------------------------
	 * Print Status
	 * ----------------------------------------------------------------------------------------
	 */

	public final synchronized void fillProperties(Properties p)
	{
		super.fillProperties(p);
		p.put("used output cache", Integer.toString(cache.size()));
		p.put("cached size", Long.toString(this.cachedSize()));
	}
}
