/*
 * Keeps each queued object as its own file in a directory, with a PriorityIndexFile named
 * description.dat holding the per-level read and write counters, the size and the in/out counts.
 * writeSlot names the file from the level and that level's write counter. take scans levels 15
 * down to 0, reads the oldest file of the first level with items, deletes it and deserializes it.
 * The constructor restores the in/out counts from the index, and shutdown saves them back and
 * removes the index and directory when the queue is temporary.
 */
package com.zalrelia.queue;

import com.zalrelia.FileUtils;
import com.zalrelia.Hex;
import com.zalrelia.Deserializer;
import com.zalrelia.Logger;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.storage.file.PriorityIndexFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Properties;

/*
 * 有优先级的队列；（16级优先级）
 */
public final class PriorityDirectoryQueue extends PriorityBaseQueue
{
	private boolean logOperations;
	/**
	 * Object files are written here next to the index file.
	 */
	private File directory;
	private PriorityIndexFile index;

	/* ----------------------------------------------------------------------------------------
	 * Constructor
	 * ----------------------------------------------------------------------------------------
	 */

	public PriorityDirectoryQueue(File file) throws IOException
	{
		this("queue.directory.priority", file);
	}

	private PriorityDirectoryQueue(final String baseId, File file) throws IOException
	{
		super(baseId);
		directory = file;
		setTypeName("PriorityDirectoryQueue");

		logOperations = true;

		// -------------------------------------------------------------------------
		file = new File(file, "description.dat");
		// The index lives inside the queue directory, so deleting the directory also removes it.
		index = new PriorityIndexFile(file, 64);
		// The in/out counters continue from the values saved by the last shutdown, narrowed to
		// int.
		input.setCount((int) index.getInCount());
		output.setCount((int) index.getOutCount());
		// -------------------------------------------------------------------------
	}

	/* ----------------------------------------------------------------------------------------
	 * Create/Dispose
	 * ----------------------------------------------------------------------------------------
	 */

	public final void finalize()
	{
		super.finalize();
		directory = null;
		index = null;
	}

	/* ----------------------------------------------------------------------------------------
	 * Counting
	 * ----------------------------------------------------------------------------------------
	 */

	public final synchronized int size()
	{
		return index.size();
	}

	public final synchronized int capacity()
	{
		return index.count();
	}

	/**
	 * writeSlot writes each object straight to its own file, so nothing needs saving and 0 is
	 * reported.
	 */
	protected final int saveObjects()
	{
		Logger.log("PriorityDirectoryQueue(" + getId() + ").saveObjects : " + "objects have already been saved !", 4507997673881600L);
		return 0;
	}

	public final void shutdown()
	{
		// The base shutdown runs first, so the counts stored in the index are its final values.
		super.shutdown();

		// -------------------- save index -------------------------
		try
		{
			index.setInCount(input.getCount());
			index.setOutCount(output.getCount());
			index.save();
		}
		catch (Exception e)
		{
			Logger.log("PriorityDirectoryQueue(" + getId() + ").shutdown : " + e.getMessage(), 36033195065475072L);
			Logger.log("PriorityDirectoryQueue(" + getId() + ").shutdown : " + "unexpected exit !", 36033195065475072L);
		}

		// ---------------------------------------------------------

		if (isTemporary())
		{
			// -------------------- remove index -----------------------
			File file = index.getFile();
			if (file != null)
			{
				// A failed delete is only logged. Directory removal still follows.
				if (file.exists() && (!file.delete()))
				{
					Logger.log("PriorityDirectoryQueue(" + getId() + ").shutdown : " + "file(" + file.getName() + ") CANNOT be removed !", 4507997673881600L);
				}
			}
			// ---------------------------------------------------------
			FileUtils.deleteDirectory(directory);
		}
	}

	private synchronized int countAtLevel(int level)
	{
		return index.countAtLevel(level);
	}

	/* ----------------------------------------------------------------------------------------
	 * Operations
	 * ----------------------------------------------------------------------------------------
	 */

	public final synchronized boolean isEmpty()
	{
		// --------------------------------------------------------------------
		for (int i = 16; i > 0; i--)
		{
			// Levels 15 down to 0 are checked, and the result is false as soon as any level has no
			// room.
			if (!index.hasRoomAt(i - 1))
			{
				return false;
			}
		}
		// --------------------------------------------------------------------
		return true;
	}

	public final synchronized boolean isSlotFree(int level)
	{
		// --------------------------------------------------------------------
		return (index.hasRoomAt(level));
		// --------------------------------------------------------------------
	}

	public final synchronized boolean hasFullSlot()
	{
		// --------------------------------------------------------------------
		for (int i = 16; i > 0; i--)
		{
			// Returns true at the first level, from 15 down, that holds items, and false only if
			// all 16 levels are empty.
			if (index.hasItemsAt(i - 1))
			{
				return true;
			}
		}
		// --------------------------------------------------------------------
		return false;
	}

	public final synchronized void writeSlot(Object item, int level)
	{
		// --------------------------------------------------------------------
		try
		{
			// ----------------------------------------------------
			int counter = index.getWriteIndex(level);
			// The level fills the high 32 bits and the counter the low 32 bits; for example, level
			// 2 with counter 5 gives key 8589934597, and ".obj" is appended to its hex form to
			// make the file name.
			long key = (((long) level) << 32) + counter;
			String name = Hex.toHex(key) + ".obj";

			File file = new File(directory, name);
			// The counter wraps to 1 before reaching Integer.MAX_VALUE, so it never overflows into
			// the level bits.
			if (++counter >= Integer.MAX_VALUE)
			{
				counter = 1;
			}

			// The write index advances before the file is written. If serialization or the write
			// throws afterwards, that counter value is used up even though no object was stored
			// under it.
			index.setWriteIndex(level, counter);

			if (logOperations)
			{
				input.markFlux();
			}

			// An existing file with this name is only logged. FileOutputStream then truncates and
			// overwrites it.
			if (file.exists())
			{
				Logger.log("PriorityDirectoryQueue(" + getId() + ").write : " + "key(" + name.substring(0, name.indexOf('.')) + ") already exists !", 9011597301252096L);
			}

			// ----------------------------------------------------
			FileOutputStream os = new FileOutputStream(file);
			try
			{
				byte[] buffer = ObjectSerializer.serialize(item);
				os.write(buffer);
			}
			finally
			{
				// Closing in finally releases the stream even when serialization or the write
				// throws.
				os.close();
			}
			// ----------------------------------------------------
		}
		catch (Exception e)
		{
			Logger.log(e, 36033195065475072L);
			Logger.log("PriorityDirectoryQueue(" + getId() + ").write : " + e.getMessage(), 36033195065475072L);
			Logger.log("PriorityDirectoryQueue(" + getId() + ").write : " + "unexpected exit !", 36033195065475072L);
		}
		// --------------------------------------------------------------------
	}

	public final synchronized Object take()
	{
		Object obj = null;
		byte[] buffer = null;

		// --------------------------------------------------------------------

		try
		{
			// Higher level numbers are served first; for example, if only levels 2 and 9 hold
			// items, level 9 is read.
			int level = 15;
			do
			{
				if (index.hasItemsAt(level))
				{
					break;
				}
			}
			while (--level >= 0);

			// The loop ends with level -1 only when no level holds items.
			if (level < 0)
			{
				return null;
			}

			// ----------------------------------------------------
			int counter = index.getReadIndex(level);
			long key = (((long) level) << 32) + counter;
			String name = Hex.toHex(key) + ".obj";

			if (++counter >= Integer.MAX_VALUE)
			{
				counter = 1;
			}

			// The read index advances before the file is checked, so a missing or empty file is
			// skipped rather than retried.
			index.setReadIndex(level, counter);

			File file = new File(directory, name);
			if (!file.exists())
			{
				// Each skipped file lowers the index size by one, so size keeps matching the items
				// still readable.
				index.setSize(index.size() - 1);
				Logger.log("PriorityDirectoryQueue(" + getId() + ").read : " + "key(" + name.substring(0, name.indexOf('.')) + ") not exists !", 9011597301252096L);
				return null;
			}

			// The file length is narrowed to int to size the read buffer.
			int itemLength = (int) file.length();

			if (itemLength <= 0)
			{
				index.setSize(index.size() - 1);
				Logger.log("PriorityDirectoryQueue(" + getId() + ").read : " + "invalid length(" + itemLength + ") !", 9011597301252096L);
				return null;
			}

			buffer = new byte[itemLength];

			// --------------------------------------------------------------------
			RandomAccessFile do_save = new RandomAccessFile(file, "r");
			try
			{
				do_save.readFully(buffer);
			}
			finally
			{
				do_save.close();
			}
			// --------------------------------------------------------------------

			file.delete();

			if (logOperations)
			{
				output.markFlux();
			}

			obj = Deserializer.deserialize(buffer);
		}
		catch (Exception e)
		{
			Logger.log(e, 36033195065475072L);
			Logger.log("PriorityDirectoryQueue(" + getId() + ").read : " + e.getMessage(), 36033195065475072L);
			Logger.log("PriorityDirectoryQueue(" + getId() + ").read : " + "unexpected exit !", 36033195065475072L);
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

		// Only levels 0 to 6 are printed, each as "P" followed by its count and padded to 10
		// characters.
		for (int i = 0; i < 7; i++)
		{
			s = "P" + Integer.toString(countAtLevel(i));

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
		String s = "S" + Integer.toString(index.size());
		while (s.length() < len3)
		{
			s += " ";
		}

		out.print(s);

		// -------------------- count ----------------------------
		s = "C" + Integer.toString(index.count());
		while (s.length() < len3)
		{
			s += " ";
		}

		out.print(s);

		// -------------------- total count ----------------------------
		s = "#" + Long.toString(index.getTotalCount());
		while (s.length() < len3)
		{
			s += " ";
		}

		out.print(s);

		// -------------------- free count ----------------------------
		s = "*" + Integer.toString(index.getFreeCount());
		while (s.length() < len3)
		{
			s += " ";
		}

		out.print(s);

		// -------------------- in/out counter ----------------------------
		final int len4 = 9;
		// This is the mean of the input and output counts; for example, 9 in and 3 out print 6.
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
		// Both values come from the index file rather than from scanning the directory.
		p.put("total count", Integer.toString(index.getTotalCount()));
		p.put("free count", Integer.toString(index.getFreeCount()));
	}

}
