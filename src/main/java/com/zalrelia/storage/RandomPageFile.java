/*
 * Gives subclasses stream-style reads and writes on the PageFile's RandomAccessFile, with page
 * offsets measured from the end of the 1392-byte header.
 */
package com.zalrelia.storage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomPageFile extends PageFile 
{
    private RandomAccessFile randomAccess;

    public RandomPageFile(final String s, final File f) throws IOException {
        super(s, f);
        this.randomAccess = super.getRandomAccessFile();
    }

    public void finalize() {
        super.finalize();
        this.randomAccess = null;
    }

    protected final void seekPage(final long n) throws IOException {
                // Page offset 0 lands at file position 1392, the first byte after the header.
                this.randomAccess.seek(n + 1392L);
    }

    protected final int readInt() throws IOException {
        return this.randomAccess.readInt();
    }

    protected final void writeInt(final int n) throws IOException {
        this.randomAccess.writeInt(n);
    }

    protected final void readFully(final byte[] array) throws IOException {
        this.randomAccess.readFully(array);
    }

    protected final void readHeader(final byte[] array, final int n, final int n2) throws IOException {
        // Reads exactly 12 bytes into the start of the array from the current file position, or
        // throws EOFException if fewer remain.
        this.randomAccess.readFully(array, 0, 12);
    }

    protected final void write(final byte[] array) throws IOException {
        this.randomAccess.write(array);
    }
}
