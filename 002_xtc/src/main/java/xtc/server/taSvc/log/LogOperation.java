package xtc.server.taSvc.log;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtransaction;

/**
 * An operation written to the transaction log. It knows how to write itself, how to undo itself
 * during a rollback and how to redo itself during recovery.
 */
public abstract class LogOperation {

  /**
   * Rebuilds a logged operation from its bytes, needed to recover from a log written before a
   * restart. Registered per type byte with {@link LogOperation#registerDecoder}.
   */
  public interface Decoder {
    /**
     * @param bufferManager The buffer manager of the recovering transaction manager.
     * @param payload The bytes written by {@link LogOperation#toBytes}.
     * @return The operation.
     */
    public LogOperation decode(BufferManager bufferManager, ByteBuffer payload) throws LogException;
  }

  /**
   * A concurrent map, so decoders may be registered on one thread while recovery decodes on
   * another.
   */
  private static final Map<Byte, Decoder> decoders = new ConcurrentHashMap<Byte, Decoder>();

  /** The type byte of this operation. */
  private final byte type;

  /**
   * The type must equal the byte its decoder is registered under, since recovery looks the decoder
   * up by the opType stored in the log.
   */
  protected LogOperation(byte type) {
    this.type = type;
  }

  /** Register the decoder for the operations of the given type byte. */
  public static void registerDecoder(byte type, Decoder decoder) {
    // A second registration for the same type byte replaces the first; no duplicate is detected.
    decoders.put(type, decoder);
  }

  /**
   * Rebuild an operation from its type byte and bytes.
   *
   * @throws LogException if no decoder is registered for the type.
   */
  public static LogOperation decode(byte type, BufferManager bufferManager, ByteBuffer payload)
    throws LogException {
    // The byte is boxed to Byte to match the keys.
    Decoder decoder = decoders.get(type);
    if (decoder == null) {
      throw new LogException("No decoder registered for log operation type %s.", type);
    }
    // The payload is passed on as given; the decoder reads from its current position.
    return decoder.decode(bufferManager, payload);
  }

  /** Get the type byte of this operation. */
  public byte getType() {
    return type;
  }

  /** Write the payload of this operation, exactly {@link #getSize()} bytes. */
  public abstract void toBytes(ByteBuffer bb);

  /** Get the length of the payload written by {@link #toBytes}. */
  public abstract int getSize();

  /**
   * Undo this operation for the given transaction, logging a CLR with
   * {@code tx.logCLR(this, undoNextLSN)}.
   *
   * @param tx The transaction being rolled back.
   * @param undoNextLSN The lsn of the record to undo next.
   */
  public abstract void undo(XTCtransaction tx, long undoNextLSN) throws TransactionException;

  /**
   * Redo this operation during recovery, if the page it changed has not seen it yet.
   *
   * @param lsn The lsn of the log record of this operation.
   */
  public abstract void redo(long lsn) throws TransactionException;

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[type=" + type + "]";
  }
}
