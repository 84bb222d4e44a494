package com.zalrelia.storage.file;

import com.zalrelia.storage.RandomPageFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Page file with 16 FIFO levels of byte records. A record fills a chain of pages; every page starts
 * with four ints: kind, next page of the chain, bytes used and next record of its level. The first
 * and last record of each level are kept in the header tables, and freed pages are reused. The
 * write and read counters of each level belong to the caller, which moves them after put and get.
 */
public class PriorityIndexFile extends RandomPageFile
{
    protected static final int FREE = 0;
    protected static final int RECORD = 1;
    protected static final int FOLLOW = 2;
    private static final int PAGE_HEADER = 16;

    /**
     * @param pageSize bytes of one page; a reopened file keeps the page size it was made with
     */
    public PriorityIndexFile(final File file, final int pageSize) throws IOException {
        this("PriorityIndexFile", file, pageSize);
    }

    protected PriorityIndexFile(final String type, final File file, final int pageSize) throws IOException {
        super(type, file);
        if (getPageSize() <= 0) {
            setPageSize(pageSize);
            writeHeader();
        }
    }

    /**
     * Appends a record to the level.
     */
    public synchronized void put(final int level, final byte[] data) throws IOException {
        final int page = writeChain(RECORD, data);
        final int last = getSlotGamma(level);
        if (last < 0) {
            setSlotBeta(level, page);
        } else {
            seekPage((long) last * getPageSize() + 12);
            writeInt(page);
        }
        setSlotGamma(level, page);
        incrementSize();
    }

    /**
     * Removes and returns the oldest record of the level, or null when the level holds none.
     */
    public synchronized byte[] get(final int level) throws IOException {
        final int page = getSlotBeta(level);
        if (page < 0) {
            return null;
        }
        final byte[] data = readChain(page);
        seekPage((long) page * getPageSize() + 12);
        final int next = readInt();
        setSlotBeta(level, next);
        if (next < 0) {
            setSlotGamma(level, -1);
        }
        freeChain(page);
        setSize(getSize() - 1);
        return data;
    }

    /**
     * Writes the header, so the levels and counters on disk match memory.
     */
    public synchronized void flush() throws IOException {
        writeHeader();
    }

    /**
     * Pages in the file, used and freed.
     */
    public final int getTotalCount() {
        return getPageCount(getPageSize());
    }

    /**
     * Writes the bytes into a new chain of pages and returns its first page.
     */
    protected final int writeChain(final int kind, final byte[] data) throws IOException {
        final int pageSize = getPageSize();
        final int room = pageSize - PAGE_HEADER;
        final int count = Math.max(1, (data.length + room - 1) / room);
        final int[] pages = new int[count];
        for (int i = 0; i < count; i++) {
            pages[i] = allocate();
        }
        for (int i = 0; i < count; i++) {
            final int offset = i * room;
            final int used = Math.min(room, data.length - offset);
            final ByteBuffer page = ByteBuffer.allocate(pageSize);
            page.putInt(i == 0 ? kind : FOLLOW).putInt(i + 1 < count ? pages[i + 1] : -1).putInt(used).putInt(-1);
            page.put(data, offset, used);
            seekPage((long) pages[i] * pageSize);
            write(page.array());
        }
        return pages[0];
    }

    /**
     * Reads the bytes of the chain that starts at the page.
     */
    protected final byte[] readChain(int page) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (page >= 0) {
            seekPage((long) page * getPageSize() + 4);
            final int next = readInt();
            final byte[] bytes = new byte[readInt()];
            readInt();
            readFully(bytes);
            out.write(bytes);
            page = next;
        }
        return out.toByteArray();
    }

    /**
     * Puts every page of the chain on the freed list.
     */
    protected final void freeChain(int page) throws IOException {
        while (page >= 0) {
            seekPage((long) page * getPageSize() + 4);
            final int next = readInt();
            seekPage((long) page * getPageSize());
            writeInt(FREE);
            writeInt(getFreedPage());
            setFreedPage(page);
            setFreedCount(getFreedCount() + 1);
            page = next;
        }
    }

    /**
     * Reads the kind of the page.
     */
    protected final int getKind(final int page) throws IOException {
        seekPage((long) page * getPageSize());
        return readInt();
    }

    /**
     * Takes a freed page, or a new one at the end of the file.
     */
    private int allocate() throws IOException {
        int page = getFreedPage();
        if (page >= 0) {
            seekPage((long) page * getPageSize() + 4);
            setFreedPage(readInt());
            setFreedCount(getFreedCount() - 1);
            return page;
        }
        page = getPageCount(getPageSize());
        extend(getPageSize());
        return page;
    }

    // names the queue classes use for the PageFile members
    public final int size() { return getSize(); }
    public final int count() { return getCapacity(); }
    public final int getCount() { return getCapacity(); }
    public final int getCount(final int level) { return getPending(level); }
    public final int countAtLevel(final int level) { return getPending(level); }
    public final int getFreeCount() { return getFreedCount(); }
    public final boolean isWritable(final int level) { return canAdvance(level); }
    public final boolean hasRoomAt(final int level) { return canAdvance(level); }
    public final boolean isReadable(final int level) { return hasData(level); }
    public final boolean hasItemsAt(final int level) { return hasData(level); }
    public final int getWriteIndex(final int level) { return getWriteCount(level); }
    public final void setWriteIndex(final int level, final int value) { setWriteCount(level, value); }
    public final int getReadIndex(final int level) { return getReadCount(level); }
    public final void setReadIndex(final int level, final int value) { setReadCount(level, value); }
    public final long getInputCount() { return getReserved1(); }
    public final void setInputCount(final long value) { setReserved1(value); }
    public final long getOutputCount() { return getReserved2(); }
    public final void setOutputCount(final long value) { setReserved2(value); }
    public final long getInCount() { return getReserved1(); }
    public final void setInCount(final long value) { setReserved1(value); }
    public final long getOutCount() { return getReserved2(); }
    public final void setOutCount(final long value) { setReserved2(value); }
    public final void save() throws IOException { close(); }
}
