/*
 * Declares the slot and whole-queue operations that subclasses implement, and builds a configured
 * queue from a Config through loadQueueCache. The factory normalizes the type name, checks the
 * block size and creates a subdirectory for directory-backed types. It then picks the class by
 * exact type string and applies the capacity, flux, interval and removable settings. Any failure
 * along the way is logged and yields null instead of an exception. The name accessors here all map
 * onto the single name held by the base class.
 */
package com.zalrelia.queue;

import com.zalrelia.Logger;
import com.zalrelia.cache.AbstractQueue;
import com.zalrelia.cache.QueueTypes;
import com.zalrelia.config.Config;

import java.io.File;
import java.io.PrintWriter;

/**
 * <p>Title: QueueCache</p>
 * <p>Description: 队列缓存基类</p>
 */
public abstract class QueueCache extends AbstractQueue {

    public QueueCache(String type) {
        super(type);
        // The name starts as QueueCache; a later setClassName or setTypeName call replaces it.
        setClassName("QueueCache");
    }

    public abstract boolean isEmpty();

    public abstract boolean isSlotFree(int slot);

    public abstract boolean hasFullSlot();

    public abstract boolean isSlotFull(int slot);

    public abstract void put(Object obj);

    public abstract void writeSlot(Object obj, int slot);

    public abstract Object take();

    public abstract Object readSlot(int slot);

    /**
     * Bounds the memory cache of the queue; queues with a cache override it, the others keep
     * everything in their files.
     */
    public void setCapacity(int capacity) {
    }

    // names the queue classes use for the worker name and the removable flag
    public final void setClassName(String name) { setName(name); }
    /**
     * setClassName and setTypeName both call setName, so whichever runs last decides the name.
     */
    public final void setTypeName(String name) { setName(name); }
    public final String getQueueName() { return getName(); }
    public final String getId() { return getName(); }
    /**
     * Temporary is another name for the removable flag that the shutdown methods check before
     * deleting stored files.
     */
    public final boolean isTemporary() { return isRemovable(); }
    public final void setTemporary(boolean removable) { setRemovable(removable); }

    public void printStatus(String prompt, PrintWriter pw) {
        // Subclasses print their own columns and a line break first, then call this for the
        // indented line of input and output counter dumps.
        pw.print("          ");
        input.dump("I", pw);
        output.dump("O", pw);
    }

    /**
     * 根据配置和目录构造队列缓存实例对象
     *
     * @param config    配置对象
     * @param directory 队列的存储目录
     * @return 队列缓存对象，失败时返回空对象
     */
    public static QueueCache loadQueueCache(Config config, File directory) {
        QueueCache cache;
        String type;
        // A missing or empty type ends loading with null before any file is touched.
        type = config.getString("\\.type", null);
        if (type == null || type.length() <= 0) {
            Logger.log("QueueCache.loadQueueCache : invalid type !", 36033195065475072L);
            return null;
        }
        // A bare type gets the queue. prefix, so list.double becomes queue.list.double; names that
        // already start with queue are kept.
        if (!type.startsWith("queue")) {
            type = new StringBuffer().append("queue.").append(type).toString();
        }
        try {
            // The block size defaults to 8192, and types that need a block size reject any value
            // below 256.
            int blockSize = config.getInt("\\.size", 8192);
            if (QueueTypes.requiresBlockSize(type) && blockSize < 256) {
                Logger.log("QueueCache.loadQueueCache : block size must not be lesser than 256 !", 36033195065475072L);
                return null;
            }
            String fileName = config.getName();
            // File-backed types store into the config name plus .dat in the given directory.
            File file = new File(directory, new StringBuffer().append(fileName).append(".dat").toString());
            File dir = null;
            // Only the three directory types get a subdirectory named after the config; an
            // existing one is reused, and a failure to create it returns null.
            if (type.equals("queue.directory") || type.equals("queue.directory.priority") || type.equals("queue.directory.classify")) {
                dir = new File(directory, fileName);
                if (!dir.exists() && !dir.mkdir()) {
                    Logger.log(new StringBuffer().append("QueueCache.loadQueueCache : fail to create directory(").append(fileName).append(") !").toString(), 36033195065475072L);
                    return null;
                }
            }
            // Type strings must match exactly; any type not listed is logged as unsupported and
            // gives null.
            if (type.equals("queue.list")) {
                cache = new ListQueue();
            } else if (type.equals("queue.list.double")) {
                cache = new DoubleListQueue();
            } else if (type.equals("queue.priority")) {
                cache = new PriorityQueue();
            } else if (type.equals("queue.list.priority")) {
                cache = new PriorityListQueue();
            } else if (type.equals("queue.safe.priority")) {
                cache = new PrioritySafeQueue(file, blockSize);
            } else if (type.equals("queue.file.hash")) {
                cache = new HashFileQueue(file, blockSize);
            } else if (type.equals("queue.mixed")) {
                // Each mixed and direct variant reads the .order flag, default true, into its own
                // setter.
                cache = new MixedQueue(file, blockSize);
                ((MixedQueue) cache).setPreferDirect(config.getBoolean("\\.order", true));
            } else if (type.equals("queue.direct")) {
                cache = new DirectQueue(file, blockSize);
                ((DirectQueue) cache).setPreferMemory(config.getBoolean("\\.order", true));
            } else if (type.equals("queue.file.double")) {
                cache = new DoubleFileQueue(file, blockSize);
            } else if (type.equals("queue.file.hash.priority")) {
                cache = new PriorityHashFileQueue(file, blockSize);
            } else if (type.equals("queue.mixed.priority")) {
                cache = new PriorityMixedQueue(file, blockSize);
                ((PriorityMixedQueue) cache).setOutputFirst(config.getBoolean("\\.order", true));
            } else if (type.equals("queue.direct.priority")) {
                cache = new PriorityDirectQueue(file, blockSize);
                ((PriorityDirectQueue) cache).setBypassCache(config.getBoolean("\\.order", true));
            } else if (type.equals("queue.directory.priority")) {
                cache = new PriorityDirectoryQueue(dir);
            } else if (type.equals("queue.directory")) {
                cache = new DirectoryQueue(dir);
            } else if (type.equals("queue.classify")) {
                cache = new ClassifyQueue();
            } else if (type.equals("queue.safe.classify")) {
                cache = new SafeClassifyQueue(file, blockSize);
            } else if (type.equals("queue.file.hash.classify")) {
                cache = new ClassifyHashFileQueue(file, blockSize);
            } else if (type.equals("queue.file.list.classify")) {
                cache = new ParaQueueBase(file, blockSize);
            } else if (type.equals("queue.para.classify")) {
                cache = new ClassifyParaQueue(file, blockSize);
            } else if (type.equals("queue.mixed.classify")) {
                cache = new MixedClassifyQueue(file, blockSize);
                ((MixedClassifyQueue) cache).setCheckReadable(config.getBoolean("\\.order", true));
            } else if (type.equals("queue.direct.classify")) {
                cache = new ClassifyDirectQueue(file, blockSize);
                ((ClassifyDirectQueue) cache).setPreferDirect(config.getBoolean("\\.order", true));
            } else if (type.equals("queue.directory.classify")) {
                cache = new ClassifyDirectoryQueue(dir);
            } else {
                Logger.log(new StringBuffer().append("QueueCache.loadQueueCache : queue(type=\"").append(type).append("\") not supported !").toString(), 36033195065475072L);
                return null;
            }
            // Settings are applied after construction, with defaults of cache 256, flux -1, an
            // interval of 1 second turned into 1000 milliseconds, and not removable.
            cache.setCapacity(config.getInt("\\.cache", 256));
            cache.setFlux(config.getInt("\\.flux", -1));
            cache.setInterval(config.getLong("\\.interval", 1L) * 1000L);
            cache.setRemovable(config.getBoolean("\\.removable", false));
        } catch (Exception e) {
            // Any exception, including one from a queue constructor opening its file, is logged
            // and gives null.
            Logger.log(new StringBuffer().append("QueueCache.loadQueueCache : ").append(e.getMessage()).toString(), 36033195065475072L);
            Logger.log("QueueCache.loadQueueCache : unexpected exit !", 36033195065475072L);
            return null;
        }
        return cache;
    }
}
