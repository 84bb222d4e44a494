package com.zalrelia.queue;

import com.zalrelia.Logger;
import com.zalrelia.storage.buffer.ObjectBuffer;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * Merges 16 priority input caches into a single output cache, favouring higher priorities.
 */
public final class PriorityQueue extends PriorityBaseQueue {

	/** 存储输入数据的高速缓存 */
	private ObjectBuffer[] inputCaches;
	/** 存储输出数据的高速缓存 */
	private ObjectBuffer priorityCache;

	/**
	 * construct the queue
	 */
	public PriorityQueue() {
		super("queue.priority");
		this.setTypeName("PriorityQueue");
		// Input caches are indexed by priority 0-15. priorityCache holds the merged output.
		this.inputCaches = new ObjectBuffer[16];
		for (int i = 0; i < 16; i++) {
			this.inputCaches[i] = new ObjectBuffer();
		}
		this.priorityCache = new ObjectBuffer();
	}

	/**
	 * destruct the queue
	 */
	public final void finalize() {
		super.finalize();
		for (int i = 0; i < 16; i++) {
			this.inputCaches[i] = null;
		}
		this.inputCaches = null;
		this.priorityCache = null;
	}

	/**
	 * get the counter of used space of the queue ( accurate )
	 * 
	 * @return the counter of space that is in used
	 */
	public final synchronized int size() {
		int count = 0;
		for (int i = 0; i < 16; i++) {
			count += this.inputCaches[i].size();
		}
		count += this.priorityCache.size();
		return count;
	}

	/**
	 * get the counter of available space of the queue <br/>
	 * return -1 if not available ( accurate )
	 * 
	 * @return the counter of space that is available
	 */
	public final synchronized int getAvailable() {
		if (this.inputCaches[0].available() >= 0 && this.priorityCache.available() >= 0) {
			return this.inputCaches[0].available() + this.priorityCache.available();
		}
		return -1;
	}

	/**
	 * set the capacity of each cache
	 */
	public final synchronized void setCapacity(int capacity) {
		for (int i = 0; i < 16; i++) {
			this.inputCaches[i].setCapacity(capacity);
		}
		this.priorityCache.setCapacity(capacity);
	}

	/**
	 * trim the internal caches
	 * 
	 * @param ratio
	 *            trim ratio
	 */
	public final synchronized void trim(int ratio) {
		for (int i = 0; i < 16; i++) {
			this.inputCaches[i].trim(ratio);
		}
		this.priorityCache.trim(ratio);
	}

	/**
	 * merge data (descending as priority)
	 * 
	 * @return true -ok
	 */
	protected final synchronized boolean process() {
		try {
			for (int i = 16; i > 0; i--) { // descending as priority
				// a higher priority moves more objects per call
				for (int j = 0; j < i && !this.priorityCache.isFull(); j++) {
					// An empty input cache simply uses up its turn.
					if (!this.inputCaches[i - 1].isEmpty()) {
						this.priorityCache.put(this.inputCaches[i - 1].take());
					}
				}
			}
			return true;
		} catch (Exception e) {
			Logger.logException(e, 36033195065475072L);
			Logger.log("PriorityQueue(" + this.getQueueName() + ").process : " + e.getMessage(), 36033195065475072L);
			Logger.log("PriorityQueue(" + this.getQueueName() + ").process : unexpected exit !", 36033195065475072L);
		}
		return false;
	}

	/**
	 * get the total size of the space that contains data
	 * 
	 * @return the total size of the space that contains data
	 */
	public final synchronized long getCachedSize() {
		return this.input.getCount() - this.output.getCount();
	}

	/**
	 * whether there is free space to contain data to be mapped
	 * 
	 * @return true -ok
	 */
	public final synchronized boolean isEmpty() {
		// Reports no space if any single priority cache is full, even when the others have room.
		for (int i = 16; i > 0; i--) { // descending as priority
			if (this.inputCaches[i - 1].isFull()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * whether there is free space to contain data to be mapped
	 * 
	 * @param priority
	 *            0-15 0-lowest
	 * @return true -ok
	 */
	public final synchronized boolean isSlotFree(int priority) {
		// There is no range check, so priority must be 0-15.
		if (!this.inputCaches[priority].isFull()) {
			return true;
		}
		return false;
	}

	/**
	 * whether there is data can be taken out
	 * 
	 * @return true-ok
	 */
	public final synchronized boolean hasFullSlot() {
		if (!this.priorityCache.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * save data to be mapped into the cache of the given priority
	 * 
	 * @param obj
	 *            data to be mapped
	 * @param priority
	 *            0-15 0-lowest
	 */
	public final synchronized void writeSlot(Object obj, int priority) {
		// The counter rises before the put. It is matched by outputCounter in takeOutput, which is
		// what getCachedSize relies on.
		this.input.markFlux();
		this.inputCaches[priority].put(obj);
	}

	/**
	 * take out merged data ( if any )
	 * 
	 * @return a mapped data
	 */
	public final synchronized Object take() {
		Object obj = this.priorityCache.take();
		if (obj != null) {
			this.output.markFlux();
		}
		return obj;
	}

	public final synchronized void printStatus(String top, PrintWriter writer) {
		String output = top;
		while (output.length() < 10) {
			output += " ";
		}
		writer.print(output);
		String name = this.getClass().getName();
		output = name.substring(name.lastIndexOf('.') + 1);
		if (output.endsWith("Queue")) {
			output = output.substring(0, output.length() - "Queue".length());
		}
		while (output.length() < 20) {
			output += " ";
		}
		writer.print(output);
		output = "S" + Integer.toString(this.size());// space
		while (output.length() < 10) {
			output += " ";
		}
		writer.print(output);
		output = "C" + Integer.toString(this.getAvailable());// counter
		while (output.length() < 10) {
			output += " ";
		}
		writer.print(output);
		output = "CUI" + Integer.toString(this.inputCaches[0].size());// cache used
																		// input
		while (output.length() < 10) {
			output += " ";
		}
		writer.print(output);
		output = "CUO" + Integer.toString(this.priorityCache.size());// cache used
																		// output
		while (output.length() < 10) {
			output += " ";
		}
		writer.print(output);
		// + binds tighter than >>, so this is (in + out) / 2 rounded down. For example, 10 in and
		// 6 out print 8.
		output = Long.toString(this.input.getCount() + this.output.getCount() >> 1);// current size
		while (output.length() < 9) {
			output += " ";
		}
		writer.print(output);
		writer.println();
		super.printStatus(top, writer);
	}

	public final synchronized void fillProperties(Properties props) {
		super.fillProperties(props);
		props.put("cached size", Long.toString(this.getCachedSize()));
		props.put("used input cache", Integer.toString(this.inputCaches[0].size()));
		props.put("used output cache", Integer.toString(this.priorityCache.size()));
	}

}
