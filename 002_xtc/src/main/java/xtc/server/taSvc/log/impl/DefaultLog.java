/*
 * Every public method synchronizes on the log, so appends, reads and flushes see one consistent
 * end offset. open scans the file for the last whole record and cuts off what follows; append
 * writes at end and advances it; flush forces the channel and moves flushed up to end; read parses
 * one header at the offset lsn - 1. All methods except open, clear and close need an open channel
 * and throw otherwise.
 */
package xtc.server.taSvc.log.impl;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

import xtc.server.taSvc.TxID;
import xtc.server.taSvc.log.Log;
import xtc.server.taSvc.log.LogException;

/**
 * The transaction log in one append-only file {@code <directory>/<basename>.0}. The lsn of a
 * record is its offset in the file plus one. A record is
 * {@code int length, byte kind, TxID, long prevLSN, long undoNextLSN, byte opType, int opSize,
 * op bytes}, where length counts the bytes after it. A torn record at the end (crash during a
 * write) is cut off at open.
 */
public class DefaultLog implements Log {

  /**
   * The fixed bytes before the op payload. The stored length is HEADER_SIZE - 4 + opSize, so a
   * record without an op takes exactly HEADER_SIZE bytes.
   */
  private static final int HEADER_SIZE = 4 + 1 + TxID.getLength() + 8 + 8 + 1 + 4;

  private final File directory;

  private final String basename;

  /** The segment size in bytes; records go to one file, so it is kept for information. */
  private final long segmentSize;

  /**
   * Null while the log is closed; open, close and checkOpen test this.
   */
  private FileChannel channel;

  /** The offset in the file of the next record. */
  private long end;

  /** Every record before this offset is forced to disk. */
  private long flushed;

  public DefaultLog(String directory, String basename, long segmentSize) {
    this.directory = new File(directory);
    this.basename = basename;
    this.segmentSize = segmentSize;
  }

  private File file() {
    return new File(directory, basename + ".0");
  }

  public synchronized void open() throws LogException {
    // A second open keeps the current channel and state.
    if (channel != null) {
      return;
    }
    try {
      directory.mkdirs();
      channel = FileChannel.open(file().toPath(), StandardOpenOption.CREATE,
          StandardOpenOption.READ, StandardOpenOption.WRITE);
      // Truncating at the last whole record drops a torn tail, so the next append starts at a
      // record boundary; what survives the cut counts as already on disk.
      end = validEnd();
      channel.truncate(end);
      flushed = end;
    } catch (IOException e) {
      // The channel is closed and reset so that a later open tries again instead of returning
      // early.
      if (channel != null) {
        try {
          channel.close();
        } catch (IOException closeFailure) {
          e.addSuppressed(closeFailure);
        }
        channel = null;
      }
      throw new LogException(e, "Could not open log %s.", file());
    }
  }

  /** The end of the last complete record. */
  private long validEnd() throws IOException {
    long size = channel.size();
    long pos = 0;
    ByteBuffer length = ByteBuffer.allocate(4);
    // Stops when fewer than HEADER_SIZE bytes remain, when a length is below a bare header, or
    // when a record runs past the file. For example, a length of 40 at offset 0 in a 30-byte file
    // gives next = 44 > 30, so 0 is returned and the file is emptied.
    while (pos + HEADER_SIZE <= size) {
      length.clear();
      readFully(length, pos);
      long next = pos + 4 + length.getInt(0);
      if (length.getInt(0) < HEADER_SIZE - 4 || next > size) {
        break;
      }
      pos = next;
    }
    return pos;
  }

  /**
   * Positional reads leave the channel position alone and may return fewer bytes than asked, hence
   * the loop.
   */
  private void readFully(ByteBuffer buffer, long pos) throws IOException {
    while (buffer.hasRemaining()) {
      int read = channel.read(buffer, pos);
      if (read < 0) {
        throw new IOException("Unexpected end of log at " + pos);
      }
      pos += read;
    }
  }

  private void checkOpen() throws LogException {
    if (channel == null) {
      throw new LogException("Log %s is not open.", file());
    }
  }

  public synchronized void clear() throws LogException {
    try {
      // With the channel open, the file is truncated and forced so the next lsn is 1 again; when
      // closed, the file is deleted and open recreates it.
      if (channel != null) {
        channel.truncate(0);
        channel.force(true);
        end = 0;
        flushed = 0;
      } else {
        File f = file();
        if (f.exists() && !f.delete()) {
          throw new LogException("Could not delete log %s.", f);
        }
      }
    } catch (IOException e) {
      throw new LogException(e, "Could not clear log %s.", file());
    }
  }

  public synchronized void close() throws LogException {
    if (channel == null) {
      return;
    }
    try {
      channel.force(true);
      channel.close();
    } catch (IOException e) {
      throw new LogException(e, "Could not close log %s.", file());
    } finally {
      // The channel is dropped even when force or close fails, so a later open reopens the file.
      channel = null;
    }
  }

  public synchronized void flush(long lsn) throws LogException {
    // flushed is an offset at a record boundary, so lsn <= flushed means the record starts, and
    // therefore ends, before it. A single force covers every appended record: after records at
    // lsns 1 and 51 with end 100, flush(51) sets flushed to 100 and a later flush(1) returns at
    // once.
    if (lsn <= 0 || lsn <= flushed) {
      return;
    }
    checkOpen();
    try {
      channel.force(false);
      flushed = end;
    } catch (IOException e) {
      throw new LogException(e, "Could not flush log %s.", file());
    }
  }

  public synchronized long append(Record record) throws LogException {
    checkOpen();
    int opSize = (record.op != null) ? record.op.getSize() : 0;
    ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + opSize);
    buffer.putInt(HEADER_SIZE - 4 + opSize);
    buffer.put((byte) record.kind.ordinal());
    record.txID.toBytes(buffer);
    buffer.putLong(record.prevLSN);
    buffer.putLong(record.undoNextLSN);
    buffer.put(record.opType);
    // -1 marks a record without an op, so read leaves opBytes null; an op of size 0 writes 0 and
    // reads back as an empty array.
    buffer.putInt((record.op != null) ? opSize : -1);
    if (record.op != null) {
      record.op.toBytes(buffer);
    }
    buffer.flip();
    // Offset plus one, so the first record gets lsn 1 and lsn 0 never names a record.
    long lsn = end + 1;
    try {
      long pos = end;
      while (buffer.hasRemaining()) {
        pos += channel.write(buffer, pos);
      }
    } catch (IOException e) {
      throw new LogException(e, "Could not write log %s.", file());
    }
    // end moves only after the whole buffer is written; after a failed write the next append
    // writes over the same offset.
    end += buffer.limit();
    record.lsn = lsn;
    record.nextLSN = end + 1;
    return lsn;
  }

  public synchronized long getStartLSN() throws LogException {
    checkOpen();
    return 1;
  }

  public synchronized long getEndLSN() throws LogException {
    checkOpen();
    return end + 1;
  }

  public synchronized Record read(long lsn) throws LogException {
    checkOpen();
    // Only the range is checked; the lsn must come from append or a record's nextLSN, since any
    // offset inside the file is parsed as a header.
    if (lsn < 1 || lsn > end) {
      throw new LogException("No log record at lsn %s in %s.", lsn, file());
    }
    try {
      ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE);
      readFully(header, lsn - 1);
      header.flip();
      int length = header.getInt();
      // The kind is stored as its enum ordinal, so reordering Kind changes how existing logs read.
      Kind kind = Kind.values()[header.get()];
      TxID txID = TxID.fromBytes(header);
      long prevLSN = header.getLong();
      long undoNextLSN = header.getLong();
      byte opType = header.get();
      int opSize = header.getInt();
      Record record = new Record(kind, txID, prevLSN, undoNextLSN, null);
      record.opType = opType;
      if (opSize >= 0) {
        ByteBuffer op = ByteBuffer.allocate(opSize);
        readFully(op, lsn - 1 + HEADER_SIZE);
        record.opBytes = op.array();
      }
      record.lsn = lsn;
      // Matches the nextLSN set by append: a record at lsn 1 with length 46 gives 51.
      record.nextLSN = lsn + 4 + length;
      return record;
    } catch (IOException e) {
      throw new LogException(e, "Could not read log %s at lsn %s.", file(), lsn);
    }
  }
}
