/*
 * Keeps a file that begins with a 1392-byte header; its first 368 bytes are mirrored in a buffer
 * holding capacity, size, page size, two reserved longs and five 16-entry int tables indexed by
 * slot. The constructor writes a fresh header or validates an existing one, then loads those 368
 * bytes. Setters change only the buffer until writeHeader or close. The freed-page head and count
 * are kept in fields and reach the disk only in close.
 */
package com.zalrelia.storage;

import com.zalrelia.Hex;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class PageFile {
        private File file;
    private FileChannel channel;
    private RandomAccessFile raf;
    private long fileLength;
    private int freedCount = 0;
    private int freedPage = -1;
    private ByteBuffer header;
    public PageFile(final String s, final File f) throws IOException {
        this.file = f;
        this.header = ByteBuffer.allocate(368);
        final boolean flag = f.exists();
        this.raf = new RandomAccessFile(f, "rw");
        // A new file gets capacity -1, size 0, page size -1, every write and read counter set to
        // 1, the other three slot tables filled with -1, then the type string and padding up to
        // 1392 bytes.
        if (!flag) {
            this.raf.writeInt(427102724);
            this.raf.writeInt(1392);
            this.raf.writeInt(12288);
            this.raf.writeInt(-1);
            this.raf.writeInt(0);
            this.raf.writeInt(-1);
            this.raf.writeInt(this.freedPage);
            this.raf.writeInt(this.freedCount);
            this.raf.writeLong(0L);
            this.raf.writeLong(0L);
            for (int i = 0; i < 32; ++i) {
                this.raf.writeInt(1);
            }
            for (int i = 0; i < 48; ++i) {
                this.raf.writeInt(-1);
            }
            this.raf.write(new byte[368 - (int)this.raf.length()]);
            this.raf.writeUTF(s);
            this.raf.writeUTF("All rights reserved by www.vendor.example. Copyright (c) 2004 ~ 2012");
            this.raf.write(new byte[1392 - (int)this.raf.length()]);
        }
        else {
            try {
                int int1;
                // Magic number, header size and version must match exactly before any later field
                // is read.
                if ((int1 = this.raf.readInt()) != 427102724) {
                    throw new IOException("invalid magic number(" + Hex.toHex(int1) + ")");
                }
                if ((int1 = this.raf.readInt()) != 1392) {
                    throw new IOException("invalid header size(" + int1 + ")");
                }
                if ((int1 = this.raf.readInt()) != 12288) {
                    throw new IOException("not compatiable version(12288)");
                }
                int int2;
                // A negative stored capacity means unlimited and becomes Integer.MAX_VALUE here,
                // so any non-negative size passes the capacity check.
                if ((int2 = this.raf.readInt()) < 0) {
                    int2 = Integer.MAX_VALUE;
                }
                if (int2 >= 0 && (int1 = this.raf.readInt()) > int2) {
                    throw new IOException("invalid size(" + int1 + ") with capacity(" + int2 + ")");
                }
                if (int1 < 0) {
                    throw new IOException("invalid size(" + int1 + ") with capacity(" + int2 + ")");
                }
                if ((int1 = this.raf.readInt()) <= 0) {
                    throw new IOException("invalid page size(" + int1 + ")");
                }
                if ((this.freedPage = this.raf.readInt()) < -1) {
                    throw new IOException("invalid freed page(" + this.freedPage + ")");
                }
                if ((this.freedCount = this.raf.readInt()) < 0) {
                    throw new IOException("invalid freed count(" + this.freedCount + ")");
                }
                this.raf.seek(368L);
                final String type = this.raf.readUTF();
                if (!s.equals(type)) {
                    throw new IOException("not compatiable type(\"" + type + "\")");
                }
                final String copyRight = this.raf.readUTF();
                if (!"All rights reserved by www.vendor.example. Copyright (c) 2004 ~ 2012".equals(copyRight)) {
                    throw new IOException("invalid copywrite(\"" + copyRight + "\")");
                }
                // the freed list on disk stays reset while open; close() writes the real values back
                this.raf.seek(24L);
                this.raf.writeInt(-1);
                this.raf.writeInt(0);
            } catch (final IOException e) {
                // The file is closed before rethrowing, so a rejected file does not keep its
                // handle open.
                this.raf.close();
                throw e;
            }
        }
        this.fileLength = this.raf.length();
        this.channel = this.raf.getChannel();
        // The buffer is loaded in both cases, so for an existing file it also holds the -1 and 0
        // just written at offset 24.
        this.header.clear();
        this.channel.position(0L);
        this.channel.read(this.header);
    }
    public void finalize() {
        this.file = null;
        this.header = null;
        this.raf = null;
        this.channel = null;
    }
    public final void writeHeader() throws IOException {
        this.header.position(0);
        this.channel.position(0L);
        this.channel.write(this.header);
    }
    public final void close() throws IOException {
        // writeHeader must run first: it rewrites offsets 24 to 31 from the buffer's stale copy,
        // and the freed fields are then written over them; the reverse order would lose them.
        this.writeHeader();
        this.raf.seek(24L);
        this.raf.writeInt(this.freedPage);
        this.raf.writeInt(this.freedCount);
        this.channel.close();
        this.raf.close();
    }
    public final File getFile() {
        return this.file;
    }
    protected final void extend(final int n) {
        // Only the tracked length changes; nothing is written to the file.
        this.fileLength += n;
    }
    protected final FileChannel getChannel() {
        return this.channel;
    }
    protected final RandomAccessFile getRandomAccessFile() {
        return this.raf;
    }
    protected final int getPageCount(final int n) {
        // Counts whole pages after the header, so 1392 + 3000 bytes with page size 1000 gives 3,
        // and a partial trailing page is not counted.
        return (int)((this.fileLength - 1392L) / n);
    }
    public final int getCapacity() {
        final int int1 = this.header.getInt(12);
        // Both a negative stored value and Integer.MAX_VALUE come back as -1, the single marker
        // for unlimited.
        int n = (int1 < 0) ? Integer.MAX_VALUE : int1;
        if (n == Integer.MAX_VALUE) {
            n = -1;
        }
        return n;
    }
    public final int getSize() {
        return this.header.getInt(16);
    }
    public final void setSize(final int n) {
        this.header.putInt(16, n);
    }
    protected final void incrementSize() {
        this.setSize(this.getSize() + 1);
    }
    protected final int getPageSize() {
        return this.header.getInt(20);
    }
    protected final void setPageSize(final int n) {
        this.header.putInt(20, n);
    }
    protected final int getFreedPage() {
        return this.freedPage;
    }
    protected final void setFreedPage(final int freedPage) {
        this.freedPage = freedPage;
    }
    public final int getFreedCount() {
        return this.freedCount;
    }
    protected final void setFreedCount(final int freedCount) {
        this.freedCount = freedCount;
    }
    public final long getReserved1() {
        return this.header.getLong(32);
    }
    public final void setReserved1(final long n) {
        this.header.putLong(32, n);
    }
    public final long getReserved2() {
        return this.header.getLong(40);
    }
    public final void setReserved2(final long n) {
        this.header.putLong(40, n);
    }
    public final int getWriteCount(final int n) {
        // Entries are 4 bytes apart, so slot 2 is at offset 56; an index outside 0 to 15 reaches a
        // neighbouring table or falls outside the buffer.
        return this.header.getInt(48 + (n << 2));
    }
    public final void setWriteCount(final int n, final int n2) {
        this.header.putInt(48 + (n << 2), n2);
    }
    public final int getReadCount(final int n) {
        return this.header.getInt(112 + (n << 2));
    }
    public final void setReadCount(final int n, final int n2) {
        this.header.putInt(112 + (n << 2), n2);
    }
    /**
     * A negative difference after wrap-around is raised by Integer.MAX_VALUE - 1.
     */
    public final int getPending(final int n) {
        int n2;
        if ((n2 = this.getWriteCount(n) - this.getReadCount(n)) < 0) {
            // For example, write count 5 and read count Integer.MAX_VALUE - 3 differ by 8 -
            // Integer.MAX_VALUE, which the correction raises to 7.
            n2 += Integer.MAX_VALUE - 1;
        }
        return n2;
    }
    protected final void setSlotAlpha(final int n, final int n2) {
        this.header.putInt(176 + (n << 2), n2);
    }
    protected final int getSlotBeta(final int n) {
        return this.header.getInt(240 + (n << 2));
    }
    protected final void setSlotBeta(final int n, final int n2) {
        this.header.putInt(240 + (n << 2), n2);
    }
    protected final int getSlotGamma(final int n) {
        return this.header.getInt(304 + (n << 2));
    }
    protected final void setSlotGamma(final int n, final int n2) {
        this.header.putInt(304 + (n << 2), n2);
    }
    public final boolean canAdvance(final int n) {
        int n2;
        // The next write count wraps from Integer.MAX_VALUE - 1 to 1, and advancing is refused
        // when it would equal the read count, so a full ring never looks empty to hasData.
        if ((n2 = this.getWriteCount(n) + 1) >= Integer.MAX_VALUE) {
            n2 = 1;
        }
        return n2 != this.getReadCount(n);
    }
    public final boolean hasData(final int n) {
        // Equal counters mean nothing is pending for that slot; a new file starts both at 1.
        return this.getWriteCount(n) != this.getReadCount(n);
    }
}
