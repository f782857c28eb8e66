package xtc.server.taSvc.log;

import xtc.server.taSvc.TxID;

/**
 * The transaction log. Records get increasing log sequence numbers (LSN) greater than 0.
 */
public interface Log {

  /** The kinds of log records. */
  public enum Kind {
    /** An update of a transaction. */
    UPDATE,
    /** A compensation log record written while undoing an update. */
    CLR,
    /** A compensation log record without an operation. */
    DUMMY_CLR,
    /** The commit of a transaction. */
    COMMIT,
    /** The end of a rolled back transaction. */
    END
  }

  /** A log record. */
  public static class Record {
    public final Kind kind;
    public final TxID txID;
    /** The lsn of the previous record of the same transaction, -1 if none. */
    public final long prevLSN;
    /** For compensation records, the lsn of the record to undo next; else -1. */
    public final long undoNextLSN;
    /** The operation, null for records without one or before decoding. */
    public LogOperation op;
    /** The type byte of the operation as read from the log. */
    public byte opType;
    /** The bytes of the operation as read from the log, null for records without one. */
    public byte[] opBytes;
    /** The lsn of this record, set by append and read. */
    public long lsn;
    /** The lsn following this record, set by read. */
    public long nextLSN;

    /**
     * Used by callers before append; the lsn and nextLSN fields stay 0 until append or read sets
     * them.
     */
    public Record(Kind kind, TxID txID, long prevLSN, long undoNextLSN, LogOperation op) {
      this.kind = kind;
      this.txID = txID;
      this.prevLSN = prevLSN;
      this.undoNextLSN = undoNextLSN;
      this.op = op;
      // Records without an operation get opType 0. Read passes a null op, so it sets opType itself
      // afterwards.
      this.opType = (op != null) ? op.getType() : 0;
    }

    @Override
    public String toString() {
      // Prints lsn as 0 for a record not yet appended or read; the op shows as null when read left
      // it undecoded.
      return String.format("%s[lsn=%s, tx=%s, prev=%s, undoNext=%s, op=%s]", kind, lsn, txID,
          prevLSN, undoNextLSN, op);
    }
  }

  /** Open the log, creating it if missing. Appending continues after the existing records. */
  public void open() throws LogException;

  /** Delete all records. The lsns start again. */
  public void clear() throws LogException;

  /** Force and close the log. */
  public void close() throws LogException;

  /** Make every record up to the given lsn durable. */
  public void flush(long lsn) throws LogException;

  /** Append the record, set its lsn and return it. */
  public long append(Record record) throws LogException;

  /** The lsn of the first record. */
  public long getStartLSN() throws LogException;

  /** The lsn the next appended record will get. */
  public long getEndLSN() throws LogException;

  /** Read the record with the given lsn (op not decoded). */
  public Record read(long lsn) throws LogException;
}
