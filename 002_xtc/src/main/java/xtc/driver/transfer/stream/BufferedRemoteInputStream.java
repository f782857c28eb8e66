package xtc.driver.transfer.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A buffered input stream reading its data in chunks from a remote
 * {@link RMIInputStream}. Supports mark and reset.
 */
public class BufferedRemoteInputStream extends InputStream {

    /**
     * The default buffer size.
     */
    private static int defaultBufferSize = 256 * 1024;

    /**
     * The remote input stream
     */
    protected volatile RMIInputStream in;

    /**
     * A null buf marks the stream as closed. It is replaced only by compare-and-set, so a close
     * and a growing fill() cannot both win.
     */
    protected volatile byte buf[];

    /**
     * Its CAS in fill() and close() decides which of a concurrent grow and close takes effect.
     */
    private static final AtomicReferenceFieldUpdater<BufferedRemoteInputStream, byte[]> bufUpdater =
            AtomicReferenceFieldUpdater.newUpdater
                    (BufferedRemoteInputStream.class, byte[].class, "buf");

    /**
     * The index one greater than the index of the last valid byte in
     * the buffer.
     * This value is always in the range <code>0</code> through <code>buf.length</code>;
     * elements <code>buf[0]</code>  through <code>buf[count-1]
     * </code>contain buffered input data obtained
     * from the underlying  input stream.
     */
    protected int count;

    /**
     * The current position in the buffer. This is the index of the next
     * character to be read from the <code>buf</code> array.
     * <blockquote><pre>
     *     buf[pos]</pre></blockquote>
     * is the next byte to be read.
     */
    protected int pos;

    /**
     * The value of the <code>pos</code> field at the time the last
     * <code>mark</code>
     * method was called.
     */
    protected int markpos = -1;

    /**
     * The maximum read ahead allowed after a call to the
     * <code>mark</code> method before subsequent calls to the
     * <code>reset</code> method fail.
     * Whenever the difference between <code>pos</code>
     * and <code>markpos</code> exceeds <code>marklimit</code>, then the  mark
     * may be dropped by setting <code>markpos</code> to <code>-1</code>.
     */
    protected int marklimit;

    /**
     * Byte count the remote side reported as still available after the last transfer. Every remote
     * read updates it, and available() uses it.
     */
    private int remoteAvailable;

    /**
     * Tests if the underlying input stream has been closed, and if so
     * throws an <code>IOException</code>.
     */
    private RMIInputStream getInIfOpen() throws IOException {
        // The volatile field is read once, so a concurrent close cannot null it between the check
        // and the use.
        RMIInputStream input = in;
        if (input == null)
            throw new IOException("Stream closed");
        return input;
    }

    /**
     * Checks to make sure that buffer has not been nulled out due to
     * close
     */
    private byte[] getBufIfOpen() throws IOException {
        byte[] buffer = buf;
        if (buffer == null)
            throw new IOException("Stream closed");
        return buffer;
    }

    /**
     * Creates a {@code BufferedRemoteInputStream}
     * and saves its argument, the input stream
     * {@code in}, for later use. An internal
     * buffer array is created and  stored in {@code buf}.
     *
     * @param in the underlying input stream.
     */
    public BufferedRemoteInputStream(RMIInputStream in) {
        this(in, defaultBufferSize);
    }

    /**
     * Creates a {@code BufferedRemoteInputStream}
     * with the specified buffer size,
     * and saves its argument, the input stream
     * {@code in}, for later use.  An internal
     * buffer array of length  {@code size}
     * is created and stored in {@code buf}.
     *
     * @param in   the underlying input stream.
     * @param size the buffer size.
     * @throws IllegalArgumentException if {@code size <= 0}.
     */
    public BufferedRemoteInputStream(RMIInputStream in, int size) {
        this.in = in;
        if (size <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        buf = new byte[size];
    }

    /**
     * Fills the buffer with more data, taking into account
     * shuffling and other tricks for dealing with marks.
     * Assumes that it is being called by a synchronized method.
     * This method also assumes that all data has already been read in,
     * hence pos > count.
     */
    private void fill() throws IOException {
        byte[] buffer = getBufIfOpen();
        if (markpos < 0)
            pos = 0;            /* no mark: throw away the buffer */
        else if (pos >= buffer.length)  /* no room left in buffer */
            if (markpos > 0) {  /* can throw away early part of the buffer */
                // Keeps only the bytes from markpos on: with markpos 100 and pos 1000, 900 bytes
                // move to the front and pos becomes 900.
                int sz = pos - markpos;
                System.arraycopy(buffer, markpos, buffer, 0, sz);
                pos = sz;
                markpos = 0;
            } else if (buffer.length >= marklimit) {
                markpos = -1;   /* buffer got too big, invalidate mark */
                pos = 0;        /* drop buffer contents */
            } else {            /* grow buffer */
                // Growth doubles, capped at marklimit: pos 256K with marklimit 1M gives 512K. This
                // branch is reached only while the buffer is smaller than marklimit.
                int nsz = pos * 2;
                if (nsz > marklimit)
                    nsz = marklimit;
                byte nbuf[] = new byte[nsz];
                System.arraycopy(buffer, 0, nbuf, 0, pos);
                if (!bufUpdater.compareAndSet(this, buffer, nbuf)) {
                    // Can't replace buf if there was an async close.
                    throw new IOException("Stream closed");
                }
                buffer = nbuf;
            }
        // Set before the read, so an empty transfer leaves pos equal to count and callers see end
        // of stream.
        count = pos;
        // Asks only for the free tail of the buffer. RMIInputStreamImpl may return fewer bytes, at
        // most the larger of its available count and 16K.
        Data data = (getInIfOpen()).read(buffer.length - pos);
        int n = data.getLength();
        // Updated even when no bytes arrived, so available() reflects the latest remote answer.
        remoteAvailable = data.getAvailable();
        if (n > 0)
            System.arraycopy(data.getData(), 0, buffer, pos, n);
        if (n > 0)
            count = n + pos;
    }

    /**
     * See
     * the general contract of the <code>read</code>
     * method of <code>InputStream</code>.
     *
     * @return the next byte of data, or <code>-1</code> if the end of the
     * stream is reached.
     * @throws IOException if this input stream has been closed by
     *                     invoking its {@link #close()} method,
     *                     or an I/O error occurs.
     * @see BufferedRemoteInputStream#in
     */
    @Override
    public synchronized int read() throws IOException {
        if (pos >= count) {
            fill();
            if (pos >= count)
                return -1;
        }
        // Masking maps the byte to 0..255, so -1 stays reserved for end of stream.
        return getBufIfOpen()[pos++] & 0xff;
    }

    /**
     * Read bytes into a portion of an array, reading from the underlying
     * stream at most once if necessary.
     */
    private int read1(byte[] b, int off, int len) throws IOException {
        int avail = count - pos;
        if (avail <= 0) {
            /* If the requested length is at least as large as the buffer, and
               if there is no mark/reset activity, do not bother to copy the
               bytes into the local buffer.  In this way buffered streams will
               cascade harmlessly. */
            if (len >= getBufIfOpen().length && markpos < 0) {
                // The remote side may return fewer than len bytes. A length of zero or less is
                // reported as end of stream.
                Data data = getInIfOpen().read(len);
                remoteAvailable = data.getAvailable();
                if (data.getLength() > 0) {
                    System.arraycopy(data.getData(), 0, b, off, data.getLength());
                    return data.getLength();
                } else
                    return -1;
            }
            fill();
            avail = count - pos;
            if (avail <= 0) return -1;
        }
        int cnt = (avail < len) ? avail : len;
        System.arraycopy(getBufIfOpen(), pos, b, off, cnt);
        pos += cnt;
        return cnt;
    }

    /**
     * See the general contract of the <code>read</code>
     * method of <code>InputStream</code>.
     *
     * @param b   destination buffer.
     * @param off offset at which to start storing bytes.
     * @param len maximum number of bytes to read.
     * @return the number of bytes read, or <code>-1</code> if the end of
     * the stream has been reached.
     * @throws IOException if this input stream has been closed by
     *                     invoking its {@link #close()} method,
     *                     or an I/O error occurs.
     */
    @Override
    public synchronized int read(byte b[], int off, int len) throws IOException {
        getBufIfOpen(); // Check for closed stream
        // A single sign test: the result is negative if off or len is negative, if off+len
        // overflows, or if it exceeds b.length.
        if ((off | len | (off + len) | (b.length - (off + len))) < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        int n = 0;
        for (; ; ) {
            int nread = read1(b, off + n, len - n);
            if (nread <= 0)
                return (n == 0) ? nread : n;
            n += nread;
            if (n >= len)
                return n;
            // if not closed but no bytes available, return
            RMIInputStream input = in;
            // Each check is a remote call. It stops with a partial result rather than issuing a
            // read that may wait for data.
            if (input != null && input.available() <= 0)
                return n;
        }
    }

    /**
     * See the general contract of the <code>skip</code>
     * method of <code>InputStream</code>.
     *
     * @throws IOException if the stream does not support seek,
     *                     or if this input stream has been closed by
     *                     invoking its {@link #close()} method, or an
     *                     I/O error occurs.
     */
    @Override
    public synchronized long skip(long n) throws IOException {
        getBufIfOpen(); // Check for closed stream
        if (n <= 0) {
            return 0;
        }
        long avail = count - pos;

        if (avail <= 0) {
            // If no mark position set then don't keep in buffer
            if (markpos < 0)
                return getInIfOpen().skip(n);

            // Fill in buffer to save bytes for reset
            fill();
            avail = count - pos;
            if (avail <= 0)
                return 0;
        }

        // Skips only what is buffered, so callers must loop for more: 10 buffered bytes and n 100
        // returns 10.
        long skipped = (avail < n) ? avail : n;
        pos += skipped;
        return skipped;
    }

    /**
     * Returns an estimate of the number of bytes that can be read from this
     * input stream: the bytes remaining in the buffer
     * (<code>count&nbsp;- pos</code>) plus the number of bytes the remote
     * stream reported as available on the last transfer. If that sum is 0,
     * the buffer is refilled first.
     *
     * @return an estimate of the number of bytes that can be read.
     * @throws IOException if this input stream has been closed by
     *                     invoking its {@link #close()} method,
     *                     or an I/O error occurs.
     */
    @Override
    public synchronized int available() throws IOException {
        int n = remoteAvailable + (count - pos);
        if (n == 0) {
            fill();
            n = remoteAvailable + (count - pos);
        }
        return n;
    }

    /**
     * See the general contract of the <code>mark</code>
     * method of <code>InputStream</code>.
     *
     * @param readlimit the maximum limit of bytes that can be read before
     *                  the mark position becomes invalid.
     * @see #reset()
     */
    @Override
    public synchronized void mark(int readlimit) {
        // The mark is kept only in the local buffer and is never forwarded to the remote stream.
        marklimit = readlimit;
        markpos = pos;
    }

    /**
     * See the general contract of the <code>reset</code>
     * method of <code>InputStream</code>.
     * <p>
     * If <code>markpos</code> is <code>-1</code>
     * (no mark has been set or the mark has been
     * invalidated), an <code>IOException</code>
     * is thrown. Otherwise, <code>pos</code> is
     * set equal to <code>markpos</code>.
     *
     * @throws IOException if this stream has not been marked or,
     *                     if the mark has been invalidated, or the stream
     *                     has been closed by invoking its {@link #close()}
     *                     method, or an I/O error occurs.
     * @see #mark(int)
     */
    @Override
    public synchronized void reset() throws IOException {
        getBufIfOpen(); // Cause exception if closed
        if (markpos < 0)
            throw new IOException("Resetting to invalid mark");
        // The bytes from markpos to pos are still in buf, because fill() keeps them while the mark
        // is valid.
        pos = markpos;
    }

    /**
     * Tests if this input stream supports the <code>mark</code>
     * and <code>reset</code> methods. The <code>markSupported</code>
     * method of <code>BufferedRemoteInputStream</code> returns
     * <code>true</code>.
     *
     * @return a <code>boolean</code> indicating if this stream type supports
     * the <code>mark</code> and <code>reset</code> methods.
     * @see java.io.InputStream#mark(int)
     * @see java.io.InputStream#reset()
     */
    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * Closes this input stream and the remote stream.
     * Once the stream has been closed, further read(), reset(),
     * or skip() invocations will throw an IOException.
     * Closing a previously closed stream has no effect.
     *
     * @throws IOException if an I/O error occurs.
     */
    @Override
    public void close() throws IOException {
        byte[] buffer;
        // Not synchronized, so a close from another thread is not blocked by a read in progress.
        while ((buffer = buf) != null) {
            if (bufUpdater.compareAndSet(this, buffer, null)) {
                // in is cleared after buf, so readers fail on getBufIfOpen first. Only the thread
                // whose CAS succeeded closes the remote stream.
                RMIInputStream input = in;
                in = null;
                if (input != null)
                    input.close();
                return;
            }
            // Else retry in case a new buf was CASed in fill()
        }
    }
}
