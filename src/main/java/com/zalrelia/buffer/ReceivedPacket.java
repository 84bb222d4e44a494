/*
 * Holds packet bytes as a singly linked chain of segments, each a window data[start, start+size)
 * over its own array, and offers offset-based big-endian reads and writes that walk the chain. An
 * offset at or past a segment's size is passed to next after subtracting that size, so callers
 * address the whole chain as one run of bytes whose length() is the sum of all segment sizes. pull
 * and unpull move the front of the windows, truncate, appendBytes and appendBuffer change the end,
 * and toByteArray flattens the chain. Owner and listener lookups also walk the chain and return
 * the first one set.
 */
package com.zalrelia.buffer;

import com.zalrelia.Logger;
import com.zalrelia.buffer.socket.BufferOwner;

public final class ReceivedPacket {
    /**
     * May be null while start and size are both zero; resize allocates it when a positive size is
     * first needed.
     */
    private byte[] data  ;
    /**
     * Count of valid bytes in this segment alone; length() sums the counts along the chain.
     */
    private int       size  ;
    /**
     * Index in data of this segment's first valid byte; the bytes before it are headroom that
     * prepend and unpull reuse.
     */
    private int       start ;
    /**
     * Following segment, or null at the tail; appendBytes only ever writes into the tail.
     */
    private ReceivedPacket        next  ;
    /**
     * Set per segment; getOwner returns the first non-null one from this segment toward the tail.
     */
    private BufferOwner   owner ;
    /**
     * Set per segment; getListener returns the first non-null one from this segment toward the
     * tail.
     */
    private BufferWriter listener;

    /**
     * Leaves data null with zero start and size; the first appendBytes or prepend allocates the
     * array through resize.
     */
    public ReceivedPacket() {}

    /**
     * The second argument is not read; the array starts zero-filled with start and size at zero,
     * so length() is 0 until bytes are added.
     */
    public ReceivedPacket(int capacity, byte zero) {
        this(capacity);
    }

    private ReceivedPacket(int capacity) {
        this.data = new byte[capacity];
    }

    /**
     * Copies the whole chain of sbuffer into one flat segment with no headroom; owner and listener
     * stay null in the copy.
     */
    public ReceivedPacket(ReceivedPacket sbuffer) {
        this.start = 0                   ;
        this.size  = sbuffer.length() ;
        this.data  = sbuffer.toByteArray();
        this.next  = null                ;
    }

    /**
     * Wraps buffer as given, without copying it; validate throws if offset or size is negative or
     * offset+size passes buffer.length.
     */
    public ReceivedPacket(byte[] buffer, int offset, int size) {
        this.data    = buffer;
        this.start  = offset;
        this.size   = size  ;

        validate();
    }

    /**
     * Opens size zeroed bytes in front of this segment only. With enough headroom, start just
     * moves back; otherwise resize grows the array and the bytes already held are shifted right by
     * size.
     */
    public final void prepend(int size) {
        if (start < size) {
            resize(this.size + size);

            // The shift runs from the high end so no byte is overwritten before it moves. Example:
            // start 0, size 10, prepend(4) resizes to 14, moves bytes 0..9 to 4..13, then zeroes
            // 0..3.
            for (int i = this.size - 1; i >= size; i--)
                this.data[start + i] = this.data[start + i - size];
        } else {
            start -= size;
            this.size   += size;
        }

        for (int i = 0; i < size; i++)
            this.data[start + i] = 0;

        validate();
    }

    /**
     * Drops size bytes from the front by advancing start; a segment holding fewer bytes is emptied
     * and the remainder is pulled from next. Example: sizes 4 and 10, pull(6) leaves sizes 0 and
     * 8. Throws only when the tail holds fewer bytes than asked.
     */
    public final void pull(int size) {
        if (size > this.size) {
            if (next == null)
                throw new IllegalArgumentException(new StringBuffer().append("Cannot pull ")
                                                                     .append(size)
                                                                     .append(" bytes (")
                                                                     .append(start)
                                                                     .append(",")
                                                                     .append(this.size)
                                                                     .append(")")
                                                                     .toString());

            int remainder = size - this.size;
            // start moves past every byte so the emptied window still lies inside data with size
            // 0.
            start  += this.size;
            this.size    = 0;

            next.pull(remainder);
        } else {
            start += size;
            this.size   -= size;
        }

        validate();
    }

    /**
     * Gives back up to start bytes of this segment's headroom; whatever is still owed is taken
     * from next's headroom. Example: start 2, unpull(5) sets start to 0, grows size by 2 and calls
     * next.unpull(3).
     */
    public final void unpull(int size) {
        if (start >= size) {
            start -= size;
            this.size   += size;
        } else {
            if (next == null)
                throw new IllegalArgumentException(new StringBuffer().append("Cannot unpull ")
                                                                     .append(size)
                                                                     .append(" bytes (")
                                                                     .append(start)
                                                                     .append(",")
                                                                     .append(this.size)
                                                                     .append(")")
                                                                     .toString());

            int remainder = size - start;

            this.size += start;
            start  = 0;

            next.unpull(remainder);
        }

        validate();
    }

    /**
     * Keeps the first size bytes of the chain: a cut inside or at the end of this segment shortens
     * it and unlinks every later segment, while a larger size is passed on reduced by this
     * segment's size. A size past the whole length changes nothing, and validate is not called
     * here.
     */
    public final void truncate(int size) {
        if (size < this.size) {
            this.size = size;
            next   = null;
        } else if (size == this.size) {
            next = null;
        } else if (next != null) {
            next.truncate(size - this.size);
        }
    }

    /**
     * Copies bytes onto the tail segment only, growing its array through resize; endPos is taken
     * before resize because resize overwrites this.size.
     */
    private void appendBytes(byte[] buffer, int offset, int size) {
        if (next != null) {
            this.next.appendBytes(buffer, offset, size);
        } else {
            int endPos = start + this.size;

            resize(this.size + size);
            // Empty input skips the copy; with a null array and zero new size, resize allocates
            // nothing either.
            if (size > 0)
                System.arraycopy(buffer, offset, data, endPos, size);
        }

        validate();
    }

    /**
     * Links buffer itself, not a copy, after the tail, so later changes to buffer show through
     * this chain and its own following segments come along.
     */
    public final void appendBuffer(ReceivedPacket buffer) {
        if (next != null) {
            this.next.appendBuffer(buffer);
        } else
            this.next = buffer;

        validate();
    }

    /**
     * Flattens buffer, then appends its bytes from offset to the end onto this chain's tail;
     * offset indexes the source, not this chain.
     */
    public final void putBuffer(int offset, ReceivedPacket buffer) {
        byte[] temp = buffer.toByteArray();

        appendBytes(temp, offset, temp.length - offset);
    }

    /**
     * Returns the byte at a chain-wide offset as an unsigned 0..255; past this segment the offset
     * is retried on next less this size, and past the tail it throws.
     */
    public final int getByte(int offset) {
        if (offset >= size) {
            if (next != null)
                return next.getByte(offset - size);
            else
                throw new IndexOutOfBoundsException(new StringBuffer().append("at index ")
                                                                     .append(offset)
                                                                     .toString());
        }

        return data[start + offset] & 0xFF;
    }

    /**
     * Big-endian 16-bit read giving an unsigned 0..65535, forwarded to next like getByte.
     */
    public final int getShort(int offset) {
        if (offset >= size) {
            if (next != null)
                return next.getShort(offset - size);
            else
                throw new IndexOutOfBoundsException(new StringBuffer().append("at index ")
                                                                     .append(offset)
                                                                     .toString());
        }

        // Both bytes inside this segment are read directly; otherwise getByte fetches each, so a
        // value split across segments still reads. Example: size 3, getShort(2) takes byte 2 here
        // and byte 0 of next.
        if ((offset + 1) < size) {
            return ((data[start + offset] & 0xFF) << 8)
                   | (data[start + offset + 1] & 0xFF);
        } else {
            return (getByte(offset) << 8) | getByte(offset + 1);
        }
    }

    /**
     * Big-endian 32-bit read; the result is negative when the first byte is 0x80 or more.
     */
    public final int getInt(int offset) {
        if (offset >= size) {
            if (next != null)
                return next.getInt(offset - size);
            else
                throw new IndexOutOfBoundsException(new StringBuffer().append("at index ")
                                                                     .append(offset)
                                                                     .toString());
        }

        // Same split as getShort: one direct read when all four bytes fit here, else four getByte
        // calls that may cross into next.
        if ((offset + 3) < size) {
            return ((data[start + offset] & 0xFF) << 24)
                   | ((data[start + offset + 1] & 0xFF) << 16)
                   | ((data[start + offset + 2] & 0xFF) << 8)
                   | (data[start + offset + 3] & 0xFF);
        } else {
            return (getByte(offset) << 24)
                   | (getByte(offset + 1) << 16)
                   | (getByte(offset + 2) << 8)
                   | (getByte(offset + 3));
        }
    }

    /**
     * Stores the low 8 bits of value at a chain-wide index, forwarding past this segment the way
     * getByte does.
     */
    public final void putByte(int index, int value) {
        if (index >= size) {
            if (next != null)
                next.putByte(index - size, value);
            else
                throw new IndexOutOfBoundsException(new StringBuffer().append("at index ")
                                                                     .append(index)
                                                                     .toString());
        } else
            data[start + index] = (byte)value;
    }

    /**
     * Big-endian 16-bit write; the return after forwarding keeps the write from also landing in
     * this segment.
     */
    public final void putShort(int index, int val) {
        if (index >= size) {
            if (next != null) {
                next.putShort(index - size, val);
                return;
            } else
                throw new IndexOutOfBoundsException(new StringBuffer().append("at index ")
                                                                     .append(index)
                                                                     .toString());
        }

        // A value straddling the segment end goes through putByte so its second byte lands in
        // next.
        if ((index + 1) < size) {
            data[start + index]     = (byte)(val >> 8);
            data[start + index + 1] = (byte)val;
        } else {
            putByte(index, (val >> 8) & 0xFF);
            putByte(index + 1, val & 0xFF);
        }
    }

    /**
     * Big-endian 32-bit write with the same forwarding and straddling rules as putShort.
     */
    public final void putInt(int index, int val) {
        if (index >= size) {
            if (next != null) {
                next.putInt(index - size, val);
                return;
            } else
                throw new IndexOutOfBoundsException(new StringBuffer().append("at index ")
                                                                     .append(index)
                                                                     .toString());
        }

        if ((index + 3) < size) {
            data[start + index]     = (byte)(val >>> 24);
            data[start + index + 1] = (byte)(val >> 16);
            data[start + index + 2] = (byte)(val >> 8);
            data[start + index + 3] = (byte)val;
        } else {
            putByte(index, (val >>> 24));
            putByte(index + 1, (val >> 16) & 0xFF);
            putByte(index + 2, (val >> 8) & 0xFF);
            putByte(index + 3, val & 0xFF);
        }
    }

    /**
     * Copies size bytes from buffer into the chain at index, splitting them across segments when
     * they do not fit. Example: this.size 10, index 8, size 5 writes 2 bytes here and 3 at the
     * start of next.
     */
    public final void putBytes(int index, byte[] buffer, int bufferIndex, int size) {
        if (index >= this.size) {
            if (next != null)
                next.putBytes(index - this.size, buffer, bufferIndex, size);
            else
                throw new IndexOutOfBoundsException(new StringBuffer().append("at index ")
                                                                     .append(index)
                                                                     .toString());
        } else if (index + size <= this.size)
            System.arraycopy(buffer, bufferIndex, data,
                             start + index, size);
        else if (next != null) {
            int toCopy = this.size - index;

            System.arraycopy(buffer, bufferIndex, data,
                             start + index, toCopy);
            // the rest continues at the beginning of the next segment
            next.putBytes(0, buffer, bufferIndex + toCopy, size - toCopy);
        } else
            throw new IndexOutOfBoundsException(new StringBuffer().append("at index ")
                                                                 .append(index)
                                                                 .toString());
    }

    /**
     * Reads size bytes of the chain starting at index into buffer at bufferIndex, splitting across
     * segments the same way putBytes does.
     */
    public final void getBytes(byte[] buffer, int bufferIndex, int index, int size) {
        try {
            if (index >= this.size) {
                if (next != null)
                    next.getBytes(buffer, bufferIndex, index - this.size, size);
                else
                    throw new IndexOutOfBoundsException(new StringBuffer()
                                                       .append("at index ")
                                                       .append(index)
                                                       .toString());
            } else if ((index + size) <= this.size)
                System.arraycopy(data, start + index, buffer, bufferIndex, size);
            else if (next != null) {
                int toCopy = this.size - index;

                System.arraycopy(data, start + index, buffer, bufferIndex, toCopy);
                // the rest is read from the beginning of the next segment
                next.getBytes(buffer, bufferIndex + toCopy, 0, size - toCopy);
            } else
                throw new IndexOutOfBoundsException(new StringBuffer().append("at index ")
                                                                     .append(index)
                                                                     .toString());
        } catch (IndexOutOfBoundsException e) {
            // Each level of the recursion catches, logs its own start and size, and throws a new
            // exception with the same message, so one failure deep in the chain is logged once per
            // segment passed; out-of-range array copies land here too.
            Logger.log(new StringBuffer().append("SocketBuffer.get : get(dst, ")
                                     .append(bufferIndex)
                                     .append(", ")
                                     .append(index)
                                     .append(", ")
                                     .append(size)
                                     .append(") start=")
                                     .append(start)
                                     .append(", size=")
                                     .append(this.size)
                                     .toString(), 9042383626829824L);

            throw new IndexOutOfBoundsException(e.getMessage());
        }
    }

    /**
     * Copies every segment in order into a new array of length() bytes.
     */
    public final byte[] toByteArray() {
        byte[]  combined     = new byte[length()];
        int     currentPos   = 0;
        ReceivedPacket sb           = this;

        // The do-while visits at least this segment; a segment of size 0 copies nothing.
        do {
            if (sb.size > 0)
                System.arraycopy(sb.data, sb.start, combined, currentPos,
                                 sb.size);
            currentPos += sb.size;
            sb          = sb.next;
        } while (sb != null);

        return combined;
    }

    /**
     * Sums the sizes recursively, using one stack frame per segment.
     */
    public final int length() {
        if (next != null)
            return size + next.length();
        else
            return size;
    }

    /**
     * Sets this segment's size, growing data only when start+size exceeds its length, so shrinking
     * just lowers size. The copy keeps bytes at the same start index so the headroom survives. A
     * null array is allocated, rounded and at least 256 long, only for a positive size.
     */
    private void resize(int size) {
        if (data == null) {
            if (size > 0) {
                data = new byte[alignSize(Math.max(size, 256))];
                this.size  = size;
            }
        } else {
            if (data.length < (start + size)) {
                byte[] tempBuffer = new byte[alignSize(start + size)];

                System.arraycopy(data, start, tempBuffer, start, this.size);
                data = tempBuffer;
            }

            this.size = size;
        }

        validate();
    }

    // rounds up to the next multiple of 256
    private static int alignSize(int val) {
        // Example: 300+255=555, masked to 512; 256 stays 256.
        return (val + 0xFF) & 0xFFFFFF00;
    }

    /**
     * Enforces the window rule: with no array, start and size must be 0; otherwise both are
     * non-negative and start+size fits in data.
     */
    private final void validate() {
        if (data == null) {
            if (size != 0)
                throw new RuntimeException(new StringBuffer().append("size(")
                                                             .append(size)
                                                             .append(") must be 0 when data is null")
                                                             .toString());
            else if (start != 0)
                throw new RuntimeException(new StringBuffer().append("start(")
                                                             .append(start)
                                                             .append(") must be 0 when data is null")
                                                             .toString());
        } else {
            if (size < 0)
                throw new RuntimeException(new StringBuffer().append("size(")
                                                             .append(size)
                                                             .append(") must be >= 0")
                                                             .toString());
            else if (start < 0)
                throw new RuntimeException(new StringBuffer().append("start(")
                                                             .append(start)
                                                             .append(") must be >= 0")
                                                             .toString());
            else if ((start + size) > data.length)
                throw new RuntimeException(new StringBuffer().append("start(")
                                                             .append(start)
                                                             .append(")+size(")
                                                             .append(size)
                                                             .append(") must be <= data.length(")
                                                             .append(data.length)
                                                             .append(")")
                                                             .toString());
        }
    }

    /**
     * Walks toward the tail and returns the first owner set, or null when no segment has one.
     */
    public final BufferOwner getOwner() {
        if (owner != null)
            return owner;
        else if (next != null)
            return next.getOwner();
        else
            return null;
    }

    /**
     * Same chain walk as getOwner, applied to the listener.
     */
    public final BufferWriter getListener() {
        if (listener != null)
            return listener;
        else if (next != null)
            return next.getListener();
        else
            return null;
    }

    /**
     * Sets the owner on this segment only; later segments keep their own.
     */
    public final void setOwner(BufferOwner owner) {
        this.owner = owner;
    }

    public final void setListener(BufferWriter listener) {
        this.listener = listener;
    }

}
