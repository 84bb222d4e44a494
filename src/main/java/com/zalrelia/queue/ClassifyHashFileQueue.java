/*
 * Queues serialized objects by numeric level, one HashFileStore entry per item. writeSlot and
 * readSlot keep a write and a read counter per level in the store and build each entry name from
 * the level and that counter, so each level is read in the order it was written. The constructor
 * restores the input and output counters from the store, and shutdown writes them back before
 * saving. idle flushes the store between operations. Every store access from the public methods is
 * synchronized on the queue.
 */
package com.zalrelia.queue;

import com.zalrelia.Deserializer;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.storage.hash.HashFileStore;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

public final class ClassifyHashFileQueue extends BaseQueue
{
	/**
	 * Set to true in the constructor and not changed in this class; it gates the input and output
	 * flux marks in writeSlot and readSlot.
	 */
	private boolean logOperations;
	/**
	 * Holds every queued item together with the per-level counters and the in/out counts, so the
	 * queue state lasts across restarts.
	 */
	private HashFileStore store;

	/* ----------------------------------------------------------------------------------------
	 * Constructor
	 * ----------------------------------------------------------------------------------------
	 */

	public ClassifyHashFileQueue(File file, int maxcount) throws IOException
	{
		this("queue.file.hash.classify", file, maxcount);
	}

	private ClassifyHashFileQueue(String baseId, File file, int maxcount) throws IOException
	{
		super(baseId);
		setTypeName("ClassifyHashFileQueue");
		logOperations = true;

		store = new HashFileStore(file, maxcount);
		// The base-class counters continue from the values saved by the last shutdown. They are
		// narrowed to int here.
		input.setCount((int) store.getInCount());
		output.setCount((int) store.getOutCount());
	}

	/* ----------------------------------------------------------------------------------------
	 * Create/Dispose
	 * ----------------------------------------------------------------------------------------
	 */

	public final void finalize()
	{
		super.finalize();
		store = null;
	}

	/* ----------------------------------------------------------------------------------------
	 * Counting
	 * ----------------------------------------------------------------------------------------
	 */

	public final synchronized int size()
	{
		return store.size();
	}

	public final synchronized int capacity()
	{
		return store.count();
	}

	/**
	 * writeSlot puts each item into the store at once, so there is no memory buffer to save and 0
	 * objects are reported.
	 */
	protected final int saveObjects()
	{
		Logger.log("ClassifyHashFileQueue(" + getId() + ").saveObjects : " + "objects have already been saved !", 4507997673881600L);
		return 0;
	}

	protected final synchronized boolean idle()
	{
		// --------------------------------------------------------------------
		try
		{
			// Flushing comes before the base idle step. Any exception is logged and returns false
			// rather than propagating.
			store.flush();
			return super.idle();
		}
		catch (Exception e)
		{
			Logger.log("ClassifyHashFileQueue(" + getId() + ").idle : " + e.getMessage(), 36033195065475072L);
			Logger.log("ClassifyHashFileQueue(" + getId() + ").idle : " + "unexpected exit !", 36033195065475072L);
			return false;
		}
		// --------------------------------------------------------------------
	}

	public final void shutdown()
	{
		// The base shutdown runs first, so the counts copied into the store are the final ones it
		// leaves.
		super.shutdown();

		// -------------------- save store -------------------------
		try
		{
			store.setInCount(input.getCount());
			store.setOutCount(output.getCount());
			store.save();
		}
		catch (Exception e)
		{
			Logger.log("ClassifyHashFileQueue(" + getId() + ").shutdown : " + e.getMessage(), 36033195065475072L);
			Logger.log("ClassifyHashFileQueue(" + getId() + ").shutdown : " + "unexpected exit !", 36033195065475072L);
		}

		// ---------------------------------------------------------

		if (isTemporary())
		{
			// -------------------- remove store -----------------------
			File file = store.getFile();
			// A temporary queue removes its store file. A failed delete is only logged and does
			// not stop shutdown.
			if (file != null)
			{
				if (file.exists() && (!file.delete()))
				{
					Logger.log("ClassifyHashFileQueue(" + getId() + ").shutdown : " + "file(" + file.getName() + ") CANNOT be removed !", 4507997673881600L);
				}
			}
			// ---------------------------------------------------------
		}
	}

	private synchronized int countAtLevel(int level)
	{
		return store.countAtLevel(level);
	}

	/* ----------------------------------------------------------------------------------------
	 * Operations
	 * ----------------------------------------------------------------------------------------
	 */

	public final synchronized boolean isSlotFree(int level)
	{
		// --------------------------------------------------------------------
		return (store.hasRoomAt(level));
		// --------------------------------------------------------------------
	}

	public final synchronized boolean isSlotFull(int level)
	{
		// --------------------------------------------------------------------
		return (store.hasItemsAt(level));
		// --------------------------------------------------------------------
	}

	public final synchronized void writeSlot(Object item, int level)
	{
		// --------------------------------------------------------------------
		try
		{
			// ----------------------------------------------------
			int counter = store.getWriteIndex(level);
			// The level takes the high 32 bits and the counter the low 32 bits. For example, level
			// 3 with counter 7 gives 3 * 4294967296 + 7 = 12884901895, so entries on different
			// levels get different keys.
			long key = (((long) level) << 32) + counter;
			String name = Hex.toHex(key);

			// ----------------------------------------------------
			byte[] buffer = ObjectSerializer.serialize(item);
			// ----------------------------------------------------
			store.put(name, buffer, null);

			// The counter wraps back to 1 instead of reaching Integer.MAX_VALUE, so it never
			// overflows into the level bits.
			if (++counter >= Integer.MAX_VALUE)
			{
				counter = 1;
			}

			// This runs only after put has succeeded. If serialization or put throws, the write
			// index stays where it was and the slot is reused.
			store.setWriteIndex(level, counter);

			if (logOperations)
			{
				input.markFlux();
			}
		}
		catch (Exception e)
		{
			Logger.log(e, 36033195065475072L);
			Logger.log("ClassifyHashFileQueue(" + getId() + ").write : " + e.getMessage(), 36033195065475072L);
			Logger.log("ClassifyHashFileQueue(" + getId() + ").write : " + "unexpected exit !", 36033195065475072L);
		}
		// --------------------------------------------------------------------
	}

	public final synchronized Object readSlot(int level)
	{
		Object obj = null;

		// --------------------------------------------------------------------

		try
		{
			// ----------------------------------------------------
			int counter = store.getReadIndex(level);
			// Equal read and write counters mean the level is empty, so this returns null without
			// moving the read index.
			if (counter == store.getWriteIndex(level))
			{
				return null;
			}
			long key = (((long) level) << 32) + counter;
			String name = Hex.toHex(key);

			byte[] buffer = (byte[]) store.get(name);

			// The read index moves before the buffer is checked, so a missing or empty entry is
			// skipped and the next read goes on to the following counter.
			if (++counter >= Integer.MAX_VALUE)
			{
				counter = 1;
			}

			store.setReadIndex(level, counter);

			if ((buffer == null) || (buffer.length <= 0))
			{
				Logger.log("ClassifyHashFileQueue(" + getId() + ").read : " + "fail to get file bytes (key = 0x" + Hex.toHex(key) + ") !", 36033195065475072L);
				return null;
			}

			if (logOperations)
			{
				output.markFlux();
			}

			// If deserialization throws, the catch returns null, and the read index has already
			// moved past this entry.
			obj = Deserializer.deserialize(buffer);
		}
		catch (Exception e)
		{
			Logger.log(e, 36033195065475072L);
			Logger.log("ClassifyHashFileQueue(" + getId() + ").read : " + e.getMessage(), 36033195065475072L);
			Logger.log("ClassifyHashFileQueue(" + getId() + ").read : " + "unexpected exit !", 36033195065475072L);
			return null;
		}
		// --------------------------------------------------------------------

		return obj;

		// --------------------------------------------------------------------
	}

	/* ----------------------------------------------------------------------------------------
	 * Print Status
	 * ----------------------------------------------------------------------------------------
	 */

	private void printLevels(PrintWriter out)
	{
		final int len = 10;
		String s;

		out.println();
		out.print("          ");

		// Levels 0 to 5 are printed, each as its label followed by its count and padded to 10
		// characters; for example, level 1 holding 12 items prints "NR12" and six spaces.
		for (int i = 0; i < 6; i++)
		{
			switch (i)
			{
			case 0:
				s = "NM";
				break;

			case 1:
				s = "NR";
				break;

			case 2:
				s = "EM";
				break;

			case 3:
				s = "EP";
				break;

			case 4:
				s = "FM";
				break;

			case 5:
				s = "FP";
				break;

			default:
				s = "D";
				break;
			}

			s += Integer.toString(countAtLevel(i));

			while (s.length() < len)
			{
				s += " ";
			}

			out.print(s);
		}

	}

	public final synchronized void printStatus(String prefix, PrintWriter out)
	{
		final int len1 = 10, len2 = 20;
		String padded = prefix;
		while (padded.length() < len1)
		{
			padded += " ";
		}

		out.print(padded);

		String className = this.getClass().getName();
		// The package and a trailing "Queue" are stripped, so ClassifyHashFileQueue prints as
		// "ClassifyHashFile", padded to 20 characters.
		className = className.substring(className.lastIndexOf('.') + 1);
		if (className.endsWith("Queue"))
		{
			className = className.substring(0, className.length() - "Queue".length());
		}

		while (className.length() < len2)
		{
			className += " ";
		}

		out.print(className);

		// -------------------- size count ---------------------------
		final int len3 = 10;
		String s = "S" + Integer.toString(store.size());
		while (s.length() < len3)
		{
			s += " ";
		}

		out.print(s);

		// -------------------- count ----------------------------
		s = "C" + Integer.toString(store.count());
		while (s.length() < len3)
		{
			s += " ";
		}

		out.print(s);

		// -------------------- total count ----------------------------
		s = "#" + Long.toString(store.getTotalCount());
		while (s.length() < len3)
		{
			s += " ";
		}

		out.print(s);

		// -------------------- free count ----------------------------
		s = "*" + Integer.toString(store.getFreeCount());
		while (s.length() < len3)
		{
			s += " ";
		}

		out.print(s);

		// -------------------- in/out counter ----------------------------
		final int len4 = 9;
		// This prints the mean of the input and output counts; for example, 10 in and 6 out give
		// (16 >> 1) = 8.
		s = Long.toString((input.getCount() + output.getCount()) >> 1);
		while (s.length() < len4)
		{
			s += " ";
		}

		out.print(s);

		out.println();
		super.printStatus(prefix, out);
		printLevels(out);
	}

	public final synchronized void fillProperties(Properties p)
	{
		super.fillProperties(p);
		p.put("total count", Integer.toString(store.getTotalCount()));
		p.put("free count", Integer.toString(store.getFreeCount()));
	}

}
