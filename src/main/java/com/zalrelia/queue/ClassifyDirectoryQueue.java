/*
 * Stores each queued object as its own file in one directory, named after its slot and position,
 * while a PriorityIndexFile in that directory keeps each slot's read and write positions, the size
 * and the saved traffic counts. writeSlot takes the slot's write position, builds a file name from
 * slot and position, advances the position, then writes the serialized object. readSlot does the
 * reverse with the read position and deletes the file once its bytes are in memory. The
 * constructor restores the input and output counts from the index and shutdown writes them back
 * before closing it, so the counts survive a restart.
 */
package com.zalrelia.queue;

import com.zalrelia.Deserializer;
import com.zalrelia.FileUtils;
import com.zalrelia.Hex;
import com.zalrelia.Logger;
import com.zalrelia.ObjectSerializer;
import com.zalrelia.storage.file.PriorityIndexFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Properties;

/**
 * <p>Title: ClassifyDirectoryQueue</p>
 * <p>Description: 利用目录分类存储的分类队列磁盘操作实现</p>
 */
public final class ClassifyDirectoryQueue extends BaseQueue {
    /**
     * Kept in description.dat inside the storage directory, read and updated by every slot
     * operation and closed in shutdown.
     */
    private PriorityIndexFile index;//索引文件
    private File directory;//存储目录
    /**
     * Set true in the constructor and not changed in this class, so every write and every
     * successful read marks flux on the input or output counter.
     */
    private boolean syncEnabled;//是否更新读写计数

    public ClassifyDirectoryQueue(File directory) throws IOException {
        // Passes the type string that QueueCache.loadQueueCache matches for this class.
        this("queue.directory.classify", directory);
    }

    private ClassifyDirectoryQueue(String type, File directory) throws IOException {
        super(type);
        this.directory = directory;
        setClassName("ClassifyDirectoryQueue");
        syncEnabled = true;
        File indexFile = new File(directory, "description.dat");
        // 64 is the block size handed to the index file.
        index = new PriorityIndexFile(indexFile, 64);
        // The counts are restored from the index and narrowed to int; shutdown writes them back.
        input.setCount((int) index.getInputCount());
        output.setCount((int) index.getOutputCount());
    }

    public final void finalize() {
        super.finalize();
        directory = null;
        index = null;
    }

    public final synchronized int size() {
        return index.getSize();
    }

    public final synchronized int capacity() {
        return index.getCapacity();
    }

    /**
     * There is nothing to flush because writeSlot puts each object on disk at once, so this only
     * logs and reports 0 objects saved.
     */
    protected final int saveObjects() {
        Logger.log(new StringBuffer().append("ClassifyDirectoryQueue(").append(getName()).append(").saveObjects : ").append("objects have already been saved !").toString(), 4507997673881600L);
        return 0;
    }

    public final void shutdown() {
        super.shutdown();
        try {
            // The counts go into the index before it is closed, so the next constructor can read
            // them back.
            index.setInputCount(input.getCount());
            index.setOutputCount(output.getCount());
            index.close();
        } catch (Exception e) {
            Logger.log(new StringBuffer().append("ClassifyDirectoryQueue(").append(getName()).append(").shutdown : ").append(e.getMessage()).toString(), 36033195065475072L);
            Logger.log(new StringBuffer().append("ClassifyDirectoryQueue(").append(getName()).append(").shutdown : ").append("unexpected exit !").toString(), 36033195065475072L);
        }
        // For a removable queue the index file and then the whole storage directory are deleted,
        // after the index has been closed above.
        if (isRemovable()) {
            File descriptionFile;
            if ((descriptionFile = index.getFile()) != null && descriptionFile.exists() && !descriptionFile.delete()) {
                Logger.log(new StringBuffer().append("ClassifyDirectoryQueue(").append(getName()).append(").shutdown : ").append("file(").append(descriptionFile.getName()).append(") CANNOT be removed !").toString(), 4507997673881600L);
            }
            FileUtils.deleteDirectory(directory);
        }
    }

    private synchronized int levelCount(int level) {
        return index.getCount(level);
    }

    public final synchronized boolean isSlotFree(int slot) {
        return index.isWritable(slot);
    }

    public final synchronized boolean isSlotFull(int slot) {
        return index.isReadable(slot);
    }

    public final synchronized void writeSlot(Object obj, int slot) {
        File objectFile;
        try {
            // This is the slot's current write position; it names the file to create and is
            // advanced before the file is written.
            int index2 = index.getWriteIndex(slot);
            //高32位为分类号，低32位为序号
            long identity = (((long) slot) << 32) + index2;
            // Example: slot 3 and position 5 give identity 3 * 2^32 + 5 = 12884901893, so files of
            // different slots never share a name while positions stay below 2^32.
            String path = Hex.encode(identity);
            objectFile = new File(directory, "" + path + ".obj");
            // Positions wrap from Integer.MAX_VALUE - 1 back to 1 and never reach MAX_VALUE, so
            // position 0 is not used again after a wrap.
            if (++index2 >= Integer.MAX_VALUE) {
                index2 = 1;
            }
            // The position is stored before the object is written, so a failure below still leaves
            // the slot's position advanced, and readSlot later finds no file for that entry.
            index.setWriteIndex(slot, index2);
            if (syncEnabled) {
                input.markFlux();
            }
            // An existing file is only logged; the new object then overwrites it.
            if (objectFile.exists()) {
                Logger.log(new StringBuffer().append("ClassifyDirectoryQueue(").append(getName()).append(").write : ").append("key(").append(path).append(") already exists !").toString(), 9011597301252096L);
            }
            FileOutputStream fos = new FileOutputStream(objectFile);
            try {
                fos.write(ObjectSerializer.serialize(obj));
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            Logger.logException(e, 36033195065475072L);
            Logger.log(new StringBuffer().append("ClassifyDirectoryQueue(").append(getName()).append(").write : ").append(e.getMessage()).toString(), 36033195065475072L);
            Logger.log(new StringBuffer().append("ClassifyDirectoryQueue(").append(getName()).append(").write : ").append("unexpected exit !").toString(), 36033195065475072L);
        }
    }

    /**
     * Returns null when the slot is empty, when its next entry has no usable file, and when an
     * error occurs, so callers see all three cases the same way.
     */
    public final synchronized Object readSlot(int slot) {
        Object body;
        RandomAccessFile raf;
        try {
            int index2 = index.getReadIndex(slot);
            // Equal read and write positions mean every entry written to this slot has been read.
            if (index2 == index.getWriteIndex(slot)) {
                return null;
            }
            //高32位为分类号，低32位为序号
            long identity = (((long) slot) << 32) + index2;
            String path = Hex.encode(identity);
            // This uses the same wrap rule as writeSlot, so read and write positions step through
            // identical sequences.
            if (++index2 >= Integer.MAX_VALUE) {
                index2 = 1;
            }
            // The read position advances before the file is checked, so a missing or empty file is
            // skipped for good and does not block the slot.
            index.setReadIndex(slot, index2);
            File objectFile;
            if (!(objectFile = new File(directory, "" + path + ".obj")).exists()) {
                // The size is lowered by hand for an entry that is skipped here.
                index.setSize(index.getSize() - 1);
                Logger.log(new StringBuffer().append("ClassifyDirectoryQueue(").append(getName()).append(").read : ").append("key(").append(path).append(") not exists !").toString(), 9011597301252096L);
                body = null;
            } else {
                int len;
                if ((len = (int) objectFile.length()) <= 0) {
                    index.setSize(index.getSize() - 1);
                    Logger.log(new StringBuffer().append("ClassifyDirectoryQueue(").append(getName()).append(").read : ").append("invalid length(").append(len).append(") !").toString(), 9011597301252096L);
                    body = null;
                } else {
                    // The whole file is read into memory first, which lets it be deleted before
                    // its bytes are deserialized.
                    byte[] context = new byte[len];
                    raf = new RandomAccessFile(objectFile, "r");
                    try {
                        raf.readFully(context);
                    } finally {
                        raf.close();
                    }
                    objectFile.delete();
                    if (syncEnabled) {
                        output.markFlux();
                    }
                    body = Deserializer.deserialize(context);
                }
            }
        } catch (Exception e) {
            Logger.logException(e, 36033195065475072L);
            Logger.log(new StringBuffer().append("ClassifyDirectoryQueue(").append(getName()).append(").read : ").append(e.getMessage()).toString(), 36033195065475072L);
            Logger.log(new StringBuffer().append("ClassifyDirectoryQueue(").append(getName()).append(").read : ").append("unexpected exit !").toString(), 36033195065475072L);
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

    public final synchronized void printStatus(String prompt, PrintWriter pw) {
        String text;
        // Each column is padded with spaces to 10 characters; the class name column takes 20 and
        // the last column takes 9.
        for (text = prompt; text.length() < 10; text = new StringBuffer().append(text).append(' ').toString()) ;
        pw.print(text);
        String name = getClass().getName();
        // Example: com.zalrelia.queue.ClassifyDirectoryQueue becomes ClassifyDirectory before
        // padding.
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
        // A right shift gives the mean of the input and output counts; for example, 10 and 6 give
        // 8.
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
    public final synchronized void fillProperties(Properties properties) {
        super.fillProperties(properties);
        properties.put("total count", Integer.toString(index.getTotalCount()));
        properties.put("free count", Integer.toString(index.getFreeCount()));
    }
}
