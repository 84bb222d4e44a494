/*
 * Persists a priority queue of 16 levels, 0 to 15, in one PriorityIndexFile. That file holds the
 * serialized objects together with each level's read and write positions, the size and the traffic
 * counts. writeSlot stores an object at a given level and advances its write position. take scans
 * from level 15 downward and reads from the first readable level, so higher numbers are served
 * first. Input and output counts are loaded from the index in the constructor and written back in
 * shutdown, and subclasses supply the type string, file and block size.
 */
package com.zalrelia.queue;

import com.zalrelia.Deserializer;
import com.zalrelia.Logger;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.storage.file.PriorityIndexFile;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

/**
 * <p>Title: PriorityListFileQueue</p>
 * <p>Description: 按优先级读写的磁盘队列实现</p>
 */
public class FileQueue extends PriorityBaseQueue {
    private PriorityIndexFile index;//索引文件
    /**
     * Starts true; once disableSync runs, reads and writes stop marking flux, and nothing in this
     * class turns it back on.
     */
    private boolean syncEnabled;//是否更新读写计数

    protected FileQueue(String type, File file, int blockSize) throws IOException {
        super(type);
        setClassName("PriorityListFileQueue");
        syncEnabled = true;
        // blockSize is passed straight to the index.
        index = new PriorityIndexFile(file, blockSize);
        input.setCount((int) index.getInputCount());
        output.setCount((int) index.getOutputCount());
    }

    public void finalize() {
        super.finalize();
        index = null;
    }

    /**
     * Turns flux counting off for all later reads and writes.
     */
    protected final void disableSync(boolean sync) {
        syncEnabled = false;
    }

    public synchronized int size() {
        return index.getSize();
    }

    public final synchronized int capacity() {
        return index.getCapacity();
    }

    /**
     * Objects are in the index file as soon as writeSlot returns, so there is nothing to save and
     * 0 is reported.
     */
    protected int saveObjects() {
        Logger.log(new StringBuffer().append("PriorityListFileQueue(").append(getName()).append(").saveObjects : ").append("objects have already been saved !").toString(), 4507997673881600L);
        return 0;
    }

    public final void shutdown() {
        super.shutdown();
        try {
            // The counts go into the index before it is closed, so the constructor can restore
            // them.
            index.setInputCount(input.getCount());
            index.setOutputCount(output.getCount());
            index.close();
        } catch (Exception e) {
            Logger.log(new StringBuffer().append("PriorityListFileQueue(").append(getName()).append(").shutdown : ").append(e.getMessage()).toString(), 36033195065475072L);
            Logger.log(new StringBuffer().append("PriorityListFileQueue(").append(getName()).append(").shutdown : ").append("unexpected exit !").toString(), 36033195065475072L);
        }
        // A removable queue deletes only its index file, which holds all the stored objects.
        if (isRemovable()) {
            File descriptionFile;
            if ((descriptionFile = index.getFile()) != null && descriptionFile.exists() && !descriptionFile.delete()) {
                Logger.log(new StringBuffer().append("PriorityListFileQueue(").append(getName()).append(").shutdown : ").append("file(").append(descriptionFile.getName()).append(") CANNOT be removed !").toString(), 4507997673881600L);
            }
        }
    }

    public synchronized int levelCount(int level) {
        return index.getCount(level);
    }

    public synchronized boolean isEmpty() {
        // The queue is empty only when all 16 levels report writable; the first level that does
        // not ends the scan with false.
        for (int i = 16; i > 0; i--) {
            if (!index.isWritable(i - 1)) {
                return false;
            }
        }
        return true;
    }

    public synchronized boolean isSlotFree(int slot) {
        return index.isWritable(slot);
    }

    public synchronized boolean hasFullSlot() {
        // True as soon as any of the 16 levels is readable.
        for (int i = 16; i > 0; i--) {
            if (index.isReadable(i - 1)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void writeSlot(Object obj, int slot) {
        try {
            int index2 = index.getWriteIndex(slot);
            // The bytes are stored before the write position advances; if put throws, the position
            // stays unchanged and the exception is only logged.
            index.put(slot, ObjectSerializer.serialize(obj));
            // Positions wrap from Integer.MAX_VALUE - 1 back to 1.
            if (++index2 >= Integer.MAX_VALUE) {
                index2 = 1;
            }
            index.setWriteIndex(slot, index2);
            if (syncEnabled) {
                input.markFlux();
            }
        } catch (Exception e) {
            Logger.logException(e, 36033195065475072L);
            Logger.log(new StringBuffer().append("PriorityListFileQueue(").append(getName()).append(").write : ").append(e.getMessage()).toString(), 36033195065475072L);
            Logger.log(new StringBuffer().append("PriorityListFileQueue(").append(getName()).append(").write : ").append("unexpected exit !").toString(), 36033195065475072L);
        }
    }

    public synchronized Object take() {
        Object body;
        try {
            int level;
            //从最高优先级开始查找可读的级别
            for (level = 15; level >= 0; level--) {
                if (index.isReadable(level)) {
                    break;
                }
            }
            // level is -1 only when no level was readable, and then the result is null.
            if (level < 0) {
                body = null;
            } else {
                // The read position is fetched before the entry and advanced only after the object
                // is deserialized, so a failure in get or deserialize leaves it unchanged.
                int index2 = index.getReadIndex(level);
                body = Deserializer.deserialize(index.get(level));
                if (++index2 >= Integer.MAX_VALUE) {
                    index2 = 1;
                }
                index.setReadIndex(level, index2);
                if (syncEnabled) {
                    output.markFlux();
                }
            }
        } catch (Exception e) {
            Logger.logException(e, 36033195065475072L);
            Logger.log(new StringBuffer().append("PriorityListFileQueue(").append(getName()).append(").read : ").append(e.getMessage()).toString(), 36033195065475072L);
            Logger.log(new StringBuffer().append("PriorityListFileQueue(").append(getName()).append(").read : ").append("unexpected exit !").toString(), 36033195065475072L);
            body = null;
        }
        return body;
    }

    /**
     * Prints a second status line with the entry counts of levels 0 to 6 only, each shown as P
     * plus the count, padded to 10 characters.
     */
    private void printSlots(PrintWriter pw) {
        String prompt;
        pw.println();
        pw.print("          ");
        for (int i = 0; i < 7; i++) {
            for (prompt = new StringBuffer().append('P').append(Integer.toString(levelCount(i))).toString(); prompt.length() < 10; ) {
                prompt = new StringBuffer().append(prompt).append(' ').toString();
            }
            pw.print(prompt);
        }
    }

    /**
     * The columns are the padded prompt, the class name without its Queue suffix in 20 characters,
     * then S size, C capacity, # total count, * free count, and the mean of the input and output
     * counts.
     */
    public final synchronized void printStatus(String prompt, PrintWriter pw) {
        String text;
        for (text = prompt; text.length() < 10; text = new StringBuffer().append(text).append(' ').toString()) ;
        pw.print(text);
        String name = getClass().getName();
        String className = name.substring(name.lastIndexOf('.') + 1);
        if (className.endsWith("Queue")) {
            className = className.substring(0, className.length() - "Queue".length());
        }
        for (; className.length() < 20; className = new StringBuffer().append(className).append(' ').toString()) ;
        pw.print(className);

        for (text = new StringBuffer().append('S').append(Integer.toString(index.getSize())).toString(); text.length() < 10; ) {
            text = new StringBuffer().append(text).append(' ').toString();
        }
        pw.print(text);
        for (text = new StringBuffer().append('C').append(Integer.toString(index.getCapacity())).toString(); text.length() < 10; ) {
            text = new StringBuffer().append(text).append(' ').toString();
        }
        pw.print(text);
        for (text = new StringBuffer().append('#').append(Long.toString(index.getTotalCount())).toString(); text.length() < 10; ) {
            text = new StringBuffer().append(text).append(' ').toString();
        }
        pw.print(text);
        for (text = new StringBuffer().append('*').append(Integer.toString(index.getFreeCount())).toString(); text.length() < 10; ) {
            text = new StringBuffer().append(text).append(' ').toString();
        }
        pw.print(text);
        // A right shift halves the sum; for example, counts 10 and 6 print 8.
        text = Long.toString((input.getCount() + output.getCount()) >> 1);
        for (; text.length() < 9; text = new StringBuffer().append(text).append(' ').toString()) ;
        pw.print(text);

        pw.println();
        super.printStatus(prompt, pw);
        printSlots(pw);
    }

    /**
     * Adds the index's total and free counts to the base properties.
     */
    public synchronized void fillProperties(Properties properties) {
        super.fillProperties(properties);
        properties.put("total count", Integer.toString(index.getTotalCount()));
        properties.put("free count", Integer.toString(index.getFreeCount()));
    }
}
