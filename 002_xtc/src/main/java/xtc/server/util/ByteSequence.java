/*
 * Holds a growable byte buffer with a separate valid length and reads or writes bytes, ints and
 * longs at one shared cursor. Writes that start exactly at the end extend the length, and reads
 * stop at it. The position and truncate methods move the cursor or cut the data so it can be
 * rewritten in place.
 */
package xtc.server.util;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public final class ByteSequence {
    private ByteBuffer buffer;
    /**
     * Count of valid bytes, often less than the buffer's capacity.
     */
    private int length;
    private final int initialCapacity;
    private final int growSize;
    
    public ByteSequence(int initialCapacity, int growSize) {
        this.initialCapacity = initialCapacity;
        this.growSize = growSize;
        this.buffer = ByteBuffer.allocate(this.initialCapacity);
        this.length = 0;
    }

    public int getLength() {
        return this.length;
    }

    public void position(int position) {
        if (position < 0) {
            throw new BufferUnderflowException();
        } else if (position > length) {
            throw new BufferOverflowException();
        }

        this.buffer.position(position);
    }

    public int get(byte[] dst) {
        // Reads stop at the valid length: with 10 valid bytes, position 4 and a 16-byte dst, 6
        // bytes are copied.
        int max = Math.min(this.length - this.buffer.position(), dst.length);
        this.buffer.get(dst, 0, max);
        return max;
    }

    public void put(byte[] bytes) {
        int length = bytes.length;
        ensureCapacity(length);

        // Length grows only when appending at the end; writing at an earlier position overwrites
        // bytes in place.
        if (this.buffer.position() == this.length) {
            this.length += length;
        }
        this.buffer.put(bytes);
    }

    public void truncate(int length) {
        if (this.buffer.position() > length) {
            // Pulls the cursor back so it never sits past the new length.
            this.buffer.position(length);
        }
        this.length = length;
    }

    // Grows the buffer when writing the needed bytes at the current position would overflow it
    private void ensureCapacity(int needed) {
        if ((this.buffer.position() + needed) > this.buffer.capacity()) {
            // Capacity grows by at least growSize: capacity 16, position 14, growSize 8 and 4
            // needed give 16 + max(8, 4) = 24.
            ByteBuffer buffer = ByteBuffer.allocate(this.buffer.capacity() + Math.max(this.growSize, needed));
            buffer.put(this.buffer.array());
            // Copying the whole old array leaves the cursor at the old capacity, so it is restored
            // here.
            buffer.position(this.buffer.position());
            this.buffer = buffer;
        }
    }

    public int position() {
        return buffer.position();
    }

    public int getInt() {
        // Refuses to read bytes beyond the valid length even when the buffer still holds them.
        if ((length - buffer.position()) < Integer.BYTES) {
            throw new BufferUnderflowException();
        }
        return buffer.getInt();
    }

    public void putInt(int value) {
        ensureCapacity(Integer.BYTES);
        if (buffer.position() == length) {
            length += Integer.BYTES;
        }
        buffer.putInt(value);
    }

    public void putLong(long value) {
        ensureCapacity(Long.BYTES);
        if (buffer.position() == length) {
            length += Long.BYTES;
        }
        buffer.putLong(value);
    }

    public long getLong() {
        if ((length - buffer.position()) < Long.BYTES) {
            throw new BufferUnderflowException();
        }
        return buffer.getLong();
    }
}
