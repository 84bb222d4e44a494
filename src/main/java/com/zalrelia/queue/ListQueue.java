/*
 * Queues objects in memory in an ObjectBuffer, with every access synchronized on the queue. put
 * and take add to and poll the buffer and mark the input and output flux counters that printStatus
 * later averages. Nothing is written to disk, and capacity and total counts come from the buffer.
 */
package com.zalrelia.queue;

import com.zalrelia.storage.buffer.ObjectBuffer;

import java.io.PrintWriter;
import java.util.Properties;

public final class ListQueue extends AbstractQueue
{
	/**
	 * This is the only storage, so its contents are lost when the queue object is dropped.
	 */
	private ObjectBuffer list = new ObjectBuffer();

	public ListQueue()
	{
		super("queue.list");
	}

	public final void finalize()
	{
		super.finalize();
		list = null;
	}

	public final synchronized int size()
	{
		return list.size();
	}

	public final synchronized int capacity()
	{
		return list.getCapacity();
	}

	public final synchronized void setCapacity(int value)
	{
		list.setCapacity(value);
	}

	public final synchronized boolean isEmpty()
	{
		return !list.isFull();
	}

	public final synchronized boolean hasFullSlot()
	{
		return !list.isEmpty();
	}

	public final synchronized void put(Object item)
	{
		// The input flux is marked before the add, so each put call is counted.
		input.markFlux();
		list.add(item);
	}

	public final synchronized Object take()
	{
		Object o = list.poll();
		// A null poll means nothing was taken, so only real removals mark the output flux.
		if (o != null)
		{
			output.markFlux();
		}

		return o;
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
		// The columns are S for size, C for capacity, T for the buffer's total count and R for its
		// available count, each padded to 10 characters.
		String s = "S" + Integer.toString(this.size());
		while (s.length() < len3)
		{
			s += " ";
		}

		out.print(s);

		// -------------------- count ----------------------------
		s = "C" + Integer.toString(this.capacity());
		while (s.length() < len3)
		{
			s += " ";
		}

		out.print(s);

		// -------------------- total count ----------------------------
		final int capacity = list.getTotalCount();
		s = "T" + Integer.toString(capacity);
		while (s.length() < len3)
		{
			s += " ";
		}

		out.print(s);

		s = "R" + Integer.toString(list.available());
		while (s.length() < len3)
		{
			s += " ";
		}

		out.print(s);

		// -------------------- in/out counter ----------------------------
		final int len4 = 9;
		// This is the mean of the input and output counts; for example, 7 in and 5 out print 6.
		s = Long.toString((input.getCount() + output.getCount()) >> 1);
		while (s.length() < len4)
		{
			s += " ";
		}

		out.print(s);

		out.println();
		super.printStatus(prefix, out);

	}

	public final synchronized void fillProperties(Properties p)
	{
		super.fillProperties(p);
		final int capacity = list.getTotalCount();
		p.put("total count", Integer.toString(capacity));
	}
}
