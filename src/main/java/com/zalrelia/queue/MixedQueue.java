package com.zalrelia.queue;

import com.zalrelia.Logger;
import com.zalrelia.storage.buffer.ObjectBuffer;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * a queue that based on a hash file with input and output caches <br/>
 */

public final class MixedQueue extends HashFileQueue {

	/** 是否进行直接存储(如果可以) */
	private boolean preferDirect = true;
	/** 用于存储输入对象的高速缓存 */
	private ObjectBuffer inputCache;
	/** 用于存储输出对象的高速缓存 */
	private ObjectBuffer outputCache;

	/**
	 * construct an queue using the specified file
	 * 
	 * @param file
	 *            the specified file
	 * @param density
	 *            the density setting of the file queue
	 * @throws IOException
	 *             if fail to construct the queue
	 */
	public MixedQueue(File file, int density) throws IOException {
		// density is passed unchanged to HashFileQueue.
		super("queue.mixed", file, density);
		this.setTypeName("MixedQueue");
		this.inputCache = new ObjectBuffer();
		this.outputCache = new ObjectBuffer();
	}

	/**
	 * destruct the queue
	 */
	public final void finalize() {
		super.finalize();
		this.inputCache = null;
		this.outputCache = null;
	}

	public final void setPreferDirect(boolean direct) {
		this.preferDirect = direct;
	}

	/**
	 * get the counter of used space of the queue ( accurate )
	 * 
	 * @return the counter of space that is in used
	 */
	public final synchronized int size() {
		int counter = 0;
		counter += this.inputCache.size();
		counter += this.outputCache.size();
		// Both caches plus the objects held in the file.
		return counter + super.size();
	}

	/**
	 * set the capacity of both caches; objects beyond it go to the file
	 */
	public final synchronized void setCapacity(int capacity) {
		this.inputCache.setCapacity(capacity);
		this.outputCache.setCapacity(capacity);
	}

	/**
	 * trim the internal caches
	 * 
	 * @param ratio
	 *            trim ratio
	 */
	public final synchronized void trim(int ratio) {
		this.inputCache.trim(ratio);
		this.outputCache.trim(ratio);
	}

	/**
	 * move data from the input cache to the output cache or the file
	 * 
	 * @return true -ok
	 */
	protected final synchronized boolean process() {
		try {
			boolean write2file = false;
			if (!this.inputCache.isEmpty()) {
				Object obj = null;
				if ((obj = this.inputCache.take()) == null) {
					Logger.log("MixedQueue(" + this.getQueueName() + ").process : " + "fail to get object !",
							36033195065475072L);
					// A null take is logged but still returns true, so it does not count as a
					// process failure.
					return true;
				}
				// && binds tighter than ||. write2file is assigned only when the output cache has
				// room and preferDirect is on. When the file already holds data, the new object
				// goes behind it to keep arrival order.
				if (this.outputCache.isFull() || this.preferDirect && (write2file = super.hasFullSlot())) {
					if (!super.isEmpty()) {
						// With no file space, the object is kept in the output cache rather than
						// dropped, even if that cache is full.
						this.outputCache.put(obj); // keep the object in the cache
						Logger.log("MixedQueue(" + this.getQueueName() + ").process : " + "file is not writable !",
								36033195065475072L);
						return true;
					}
					super.put(obj);
				} else {
					this.outputCache.put(obj);
				}
			}
			// Runs whenever the file holds objects and the output cache has room, also with no new
			// input (after a restart). One object is then pulled back from the file, so the output
			// cache keeps being fed in file order.
			if ((write2file || super.hasFullSlot()) && !this.outputCache.isFull()) {
				Object obj;
				if ((obj = super.take()) != null) {
					this.outputCache.put(obj);
				} else {
					Logger.log("MixedQueue(" + this.getQueueName() + ").process : " + "fail to load object !",
							36033195065475072L);
				}
			}
			return true;
		} catch (Exception e) {
			Logger.logException(e, 36033195065475072L);
			Logger.log("MixedQueue(" + this.getQueueName() + ").process : " + e.getMessage(), 36033195065475072L);
			Logger.log("MixedQueue(" + this.getQueueName() + ").process : " + "unexpected exit !", 36033195065475072L);
		}
		return false;
	}

	/**
	 * save cached objects into the file queue
	 * 
	 * @return counter of saved objects, -1 if the file is not writable
	 */
	protected final synchronized int saveObjects() {
		int counter = 0;
		try {
			// The output cache is saved first because its objects left the input cache earlier, so
			// file order follows arrival order.
			while (!this.outputCache.isEmpty()) {
				Object obj = null;
				if ((obj = this.outputCache.take()) == null) {
					Logger.log("MixedQueue(" + this.getQueueName() + ").saveObjects : " + "fail to get object !",
							36033195065475072L);
					continue;
				}
				if (!super.isEmpty()) {
					Logger.log("MixedQueue(" + this.getQueueName() + ").saveObjects : " + "file is not writable !",
							36033195065475072L);
					// Objects written before this point stay in the file. The -1 hides how many
					// were saved.
					return -1;
				}
				super.put(obj);
				counter++;
			}
			while (!this.inputCache.isEmpty()) {
				Object obj = null;
				if ((obj = this.inputCache.take()) == null) {
					Logger.log("MixedQueue(" + this.getQueueName() + ").saveObjects : " + "fail to get object !",
							36033195065475072L);
					continue;
				}
				if (!super.isEmpty()) {
					Logger.log("MixedQueue(" + this.getQueueName() + ").saveObjects : " + "file is not writable !",
							36033195065475072L);
					return -1;
				}
				super.put(obj);
				counter++;
			}
		} catch (Exception e) {
			Logger.logException(e, 36033195065475072L);
			Logger.log("MixedQueue(" + this.getQueueName() + ").saveObjects : " + e.getMessage(), 36033195065475072L);
			Logger.log("MixedQueue(" + this.getQueueName() + ").saveObjects : " + "unexpected exit !",
					36033195065475072L);
		}
		return counter;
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
	 * whether there is free space to contain data
	 * 
	 * @return true -ok
	 */
	public final synchronized boolean isEmpty() {
		// Only the input cache matters here, because write never touches the file directly.
		if (!this.inputCache.isFull()) {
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
		if (!this.outputCache.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * save data into the queue
	 * 
	 * @param obj
	 *            the data to be saved
	 */
	public final synchronized void put(Object obj) {
		this.input.markFlux();
		this.inputCache.put(obj);
	}

	/**
	 * take out data from the queue
	 * 
	 * @return a data ( if any )
	 */
	public final synchronized Object take() {
		Object result = this.outputCache.take();
		if (result != null) {
			this.output.markFlux();
		}
		return result;
	}

	public final synchronized void fillProperties(Properties props) {
		super.fillProperties(props);
		// The null checks allow this to run after finalize has cleared the caches.
		if (this.inputCache != null)
			props.put("used input cache", Integer.toString(this.inputCache.size()));
		if (this.outputCache != null)
			props.put("used output cache", Integer.toString(this.outputCache.size()));
		props.put("cached size", Long.toString(this.getCachedSize()));
	}

}
