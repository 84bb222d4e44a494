package com.zalrelia.queue;

import com.zalrelia.Logger;
import com.zalrelia.storage.buffer.ObjectBuffer;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * a n to n queue with 16 classified input and output caches <br/>
 */

public final class ClassifyQueue extends BaseQueue {

	/** 存储输入数据的高速缓存 */
	private ObjectBuffer[] inputCaches;
	/** 存储输出数据的高速缓存 */
	private ObjectBuffer[] outputCaches;

	/**
	 * construct the queue
	 */
	public ClassifyQueue() {
		super("queue.classify");
		this.setTypeName("ClassifyQueue");
		// One cache per side for each priority 0-15. The array index is the priority, so every
		// loop and range check below depends on the length 16.
		this.inputCaches = new ObjectBuffer[16];
		for (int i = 0; i < 16; i++) {
			this.inputCaches[i] = new ObjectBuffer();
		}
		this.outputCaches = new ObjectBuffer[16];
		for (int i = 0; i < 16; i++) {
			this.outputCaches[i] = new ObjectBuffer();
		}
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
		for (int i = 0; i < 16; i++) {
			this.outputCaches[i] = null;
		}
		this.outputCaches = null;
	}

	/**
	 * get the counter of used space of the queue ( accurate )
	 * 
	 * @return the counter of space that is in used
	 */
	public final synchronized int size() {
		// Adds up both sides for all 16 priorities, so objects waiting to be moved and objects
		// ready to be taken are both counted.
		int count = 0;
		for (int i = 0; i < 16; i++) {
			count += this.inputCaches[i].size();
			count += this.outputCaches[i].size();
		}
		return count;
	}

	/**
	 * get the counter of available space of the queue <br/>
	 * return -1 if not available ( accurate )
	 * 
	 * @return the counter of space that is available
	 */
	public final synchronized int getAvailable() {
		if (this.inputCaches[0].available() >= 0 && this.outputCaches[0].available() >= 0) {
			return this.inputCaches[0].available() + this.outputCaches[0].available();
		}
		return -1;
	}

	/**
	 * set the capacity of each cache
	 */
	public final synchronized void setCapacity(int capacity) {
		for (int i = 0; i < 16; i++) {
			this.inputCaches[i].setCapacity(capacity);
			this.outputCaches[i].setCapacity(capacity);
		}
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
			this.outputCaches[i].trim(ratio);
		}
	}

	/**
	 * move data from the input caches to the output caches
	 * 
	 * @return true -ok
	 */
	protected final synchronized boolean process() {
		try {
			// Runs from priority 15 down to 0, so higher priorities are served first. Each
			// priority moves at most one object per call, and a full output cache for one priority
			// does not hold up the others.
			for (int i = 16; i > 0; i--) { // descending as priority
				if (!this.outputCaches[i - 1].isFull() && !this.inputCaches[i - 1].isEmpty()) {
					this.outputCaches[i - 1].put(this.inputCaches[i - 1].take());
				}
			}
			return true;
		} catch (Exception e) {
			Logger.logException(e, 36033195065475072L);
			Logger.log("ClassifyQueue(" + this.getQueueName() + ").process : " + e.getMessage(), 36033195065475072L);
			Logger.log("ClassifyQueue(" + this.getQueueName() + ").process : unexpected exit !", 36033195065475072L);
		}
		return false;
	}

	/**
	 * get the total size of the space that contains data
	 * 
	 * @return the total size of the space that contains data
	 */
	public final synchronized long getCachedSize() {
		// Objects put in minus objects taken out. Moves inside process change neither counter, so
		// both sides are included. For example, 10 puts and 4 takes give 6.
		return this.input.getCount() - this.output.getCount();
	}

	/**
	 * whether there is free space to contain data to be mapped
	 * 
	 * @param priority
	 *            0-15 0-lowest
	 * @return true -ok
	 */
	public final synchronized boolean isSlotFree(int priority) {
		// A priority outside 0-15 reports no space instead of throwing.
		if (priority >= 0 && priority < 16 && !this.inputCaches[priority].isFull()) {
			return true;
		}
		return false;
	}

	/**
	 * whether there is data can be taken out
	 * 
	 * @param priority
	 *            0-15 0-lowest
	 * @return true-ok
	 */
	public final synchronized boolean isSlotFull(int priority) {
		if (priority >= 0 && priority < 16 && !this.outputCaches[priority].isEmpty()) {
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
		// There is no range check here, so priority must be 0-15. The counter rises before the
		// put.
		this.input.markFlux();
		this.inputCaches[priority].put(obj);
	}

	/**
	 * take out data that mapped from the cache of the given priority ( if
	 * any )
	 * 
	 * @param priority
	 *            0-15 0-lowest
	 * @return a mapped data
	 */
	public final synchronized Object readSlot(int priority) {
		Object obj = this.outputCaches[priority].take();
		// Only a real object is counted, so an empty take leaves getCachedSize unchanged.
		if (obj != null) {
			this.output.markFlux();
		}
		return obj;
	}

	public final synchronized void printStatus(String top, PrintWriter writer) {
		String output = top;
		// Each column is padded to a fixed width (10, 20, 10, ... 9) so that rows for different
		// queues line up.
		while (output.length() < 10) {
			output += " ";
		}
		writer.print(output);
		String name = this.getClass().getName();
		// Drops the package and a trailing "Queue", so "com.zalrelia.queue.ClassifyQueue" prints
		// as "Classify".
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
		output = "CUO" + Integer.toString(this.outputCaches[0].size());// cache used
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
		for (int i = 0; i < 16; i++) {
			props.put("used input cache[" + i + "]", Integer.toString(this.inputCaches[i].size()));
			props.put("used output cache[" + i + "]", Integer.toString(this.outputCaches[i].size()));
		}
		props.put("cached size", Long.toString(this.getCachedSize()));
	}
}
