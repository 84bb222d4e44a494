package com.zalrelia.queue;

import com.zalrelia.Logger;
import com.zalrelia.storage.buffer.ObjectBuffer;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * a classified queue that based on direct file with cache <br/>
 */

public class ClassifyDirectQueue extends ParaQueueBase {

	/** 是否进行直接存储(如果可以) */
	private boolean preferDirect = true;
	/** 用于存储输入对象的高速缓存 */
	protected ObjectBuffer[] inputCaches;

	/**
	 * construct an queue using the specified file
	 * 
	 * @param file
	 *            the specified file
	 * @param parallel
	 *            the parallel setting of the file queue
	 * @throws IOException
	 *             if fail to construct the queue
	 */
	public ClassifyDirectQueue(File file, int parallel) throws IOException {
		this("queue.direct.classify", file, parallel);
	}

	/**
	 * construct an queue using the specified file
	 * 
	 * @param name
	 *            queue name
	 * @param file
	 *            the specified file
	 * @param parallel
	 *            the parallel setting of the file queue
	 * @throws IOException
	 *             if fail to construct the queue
	 */
	public ClassifyDirectQueue(String name, File file, int parallel) throws IOException {
		super(name, file, parallel);
		this.setAutoFlush(false);
		this.setTypeName("ClassifyDirectQueue");
		// One cache per priority 0-15, in front of the file queue's storage for the same priority.
		this.inputCaches = new ObjectBuffer[16];
		for (int i = 0; i < 16; i++) {
			this.inputCaches[i] = new ObjectBuffer();
		}
	}

	/**
	 * destruct the queue
	 */
	public void finalize() {
		super.finalize();
		for (int i = 0; i < 16; i++) {
			this.inputCaches[i] = null;
		}
		this.inputCaches = null;
	}

	public final synchronized void setPreferDirect(boolean direct) {
		this.preferDirect = direct;
	}

	/**
	 * get the counter of used space of the queue ( accurate )
	 * 
	 * @return the counter of space that is in used
	 */
	public final synchronized int size() {
		int counter = 0;
		for (int i = 0; i < 16; i++) {
			counter += this.inputCaches[i].size();
		}
		// Cached objects plus whatever the file queue reports.
		counter += super.size();
		return counter;
	}

	/**
	 * get the count of objects of the given priority
	 * 
	 * @param priority
	 *            0-15 0-lowest
	 * @return count of objects in the file and in the cache
	 */
	public final synchronized int getItemSize(int priority) {
		return super.getItemSize(priority) + this.inputCaches[priority].size();
	}

	/**
	 * set the capacity of each cache; a cache that is full sends the objects of its priority to
	 * the file
	 */
	public final synchronized void setCapacity(int capacity) {
		for (int i = 0; i < 16; i++) {
			this.inputCaches[i].setCapacity(capacity);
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
		}
	}

	/**
	 * save cached objects into the file queue
	 * 
	 * @return counter of saved objects, -1 if the file is not writable
	 */
	protected final synchronized int saveObjects() {
		int counter = 0;
		try {
			// Flushes the highest priority first. Returns -1 as soon as a priority's file part
			// cannot be written, so objects already saved are not reflected in the result.
			for (int i = 16; i > 0; i--) { // descending as priority
				// The file only holds objects newer than the cached ones; after the cache is
				// written they are read and written again, so they come behind it after a restart.
				int newer = this.inputCaches[i - 1].isEmpty() ? 0 : super.getItemSize(i - 1);
				while (!this.inputCaches[i - 1].isEmpty()) {
					if (!super.isSlotFree(i - 1)) {
						Logger.log("ClassifyDirectQueue(" + this.getQueueName() + ").saveObjects : "
								+ "file is not writable !", 36033195065475072L);
						return -1;
					}
					Object obj = null;
					if ((obj = this.inputCaches[i - 1].take()) == null) {
						Logger.log("ClassifyDirectQueue(" + this.getQueueName() + ").saveObjects : "
								+ "fail to get object !", 36033195065475072L);
						continue;
					}
					// Calls super.writeAt directly, so the object goes straight to the file
					// without raising inputCounter a second time.
					super.writeSlot(obj, i - 1);
					counter++;
				}
				for (; newer > 0; newer--) {
					Object obj = super.readSlot(i - 1);
					if (obj != null) {
						super.writeSlot(obj, i - 1);
					}
				}
			}
			Logger.log("ClassifyDirectQueue(" + this.getQueueName() + ").saveObjects : " + counter
					+ " object(s) has been saved !", 4507997673881600L);
		} catch (Exception e) {
			Logger.logException(e, 36033195065475072L);
			Logger.log("ClassifyDirectQueue(" + this.getQueueName() + ").saveObjects : " + e.getMessage(),
					36033195065475072L);
			Logger.log("ClassifyDirectQueue(" + this.getQueueName() + ").saveObjects : " + "unexpected exit !",
					36033195065475072L);
		}
		return counter;
	}

	/**
	 * startup the queue
	 * 
	 * @return true - successful
	 */
	public final boolean startup() {
		// Fills each cache from the file, highest priority first, until the cache is full or the
		// file has nothing left for that priority. Base startup runs only after this.
		for (int i = 16; i > 0; i--) { // descending as priority
			while (super.isSlotFull(i - 1) && !this.inputCaches[i - 1].isFull()) {
				Object obj;
				if ((obj = super.readSlot(i - 1)) != null) {
					this.inputCaches[i - 1].put(obj);
				} else {
					Logger.log("ClassifyDirectQueue(" + this.getQueueName() + ").startup : " + "fail to load object !",
							36033195065475072L);
				}
			}
		}
		return super.startup();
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
	 * whether there is data can be taken out
	 * 
	 * @param priority
	 *            0-15 0-lowest
	 * @return true-ok
	 */
	public final synchronized boolean isSlotFull(int priority) {
		// Cached objects make a priority readable even when its file part is empty.
		if (this.inputCaches[priority].isEmpty()) {
			return super.isSlotFull(priority);
		}
		return true;
	}

	/**
	 * save data into the cache or the file of the given priority
	 * 
	 * @param obj
	 *            data to be saved
	 * @param priority
	 *            0-15 0-lowest
	 */
	public synchronized void writeSlot(Object obj, int priority) {
		this.input.markFlux();
		// With preferDirect on, the cache takes the object only while the file holds nothing for
		// this priority. Once the file has data, new objects go to the file behind it, which keeps
		// order within a priority. With preferDirect off, the cache is filled first.
		if (!this.inputCaches[priority].isFull()
				&& (!this.preferDirect || this.preferDirect && !super.isSlotFull(priority))) {
			this.inputCaches[priority].put(obj);
			return;
		}
		if (!super.isSlotFree(priority)) {
			// The object is kept rather than dropped, even when the first branch was skipped
			// because the cache was full.
			this.inputCaches[priority].put(obj); // keep the object in the cache
			Logger.log("ClassifyDirectQueue(" + this.getQueueName() + ").write : " + "file is not writable !",
					36033195065475072L);
			return;
		}
		super.writeSlot(obj, priority);
	}

	/**
	 * take out data of the given priority ( if any )
	 * 
	 * @param priority
	 *            0-15 0-lowest
	 * @return a data
	 */
	public final synchronized Object readSlot(int priority) {
		// Moves one object from the file into the cache before taking, so file data enters behind
		// what is already cached.
		if (super.isSlotFull(priority) && !this.inputCaches[priority].isFull()) {
			Object obj;
			if ((obj = super.readSlot(priority)) != null) {
				this.inputCaches[priority].put(obj);
			} else {
				Logger.log("ClassifyDirectQueue(" + this.getQueueName() + ").read : " + "fail to load object !",
						36033195065475072L);
			}
		}
		Object result = this.inputCaches[priority].take();
		// Only a real object counts as output.
		if (result != null) {
			this.output.markFlux();
		}
		return result;
	}

	public final synchronized void fillProperties(Properties props) {
		super.fillProperties(props);
		for (int i = 0; i < 16; i++) {
			props.put("used output cache[" + i + "]", Integer.toString(this.inputCaches[i].size()));
		}
		props.put("cached size", Long.toString(this.getCachedSize()));
	}

}
