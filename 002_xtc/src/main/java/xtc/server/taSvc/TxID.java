package xtc.server.taSvc;

import java.nio.ByteBuffer;

// ==========================================================================
/**
 * A transaction ID.
 * 
 * An instance of this class represents a transaction ID, a global unique ID
 * for each transaction.
 * 
 */
// ==========================================================================
public class TxID
  implements Comparable<TxID>
{

  private final long id;
  
  // ========================================================================
  /**
   * Create a new transaction ID.
   *
   * @param   id           The (numeric) identifier.
   */
  public TxID(long id)
  {
    this.id = id;
  }

  // ========================================================================
  /**
   * Format this transaction ID into its binary representation in the
   * specified buffer.
   *
   * @param   buf          The buffer.
   */
  public void toBytes(ByteBuffer buf)
  {
    // Writes exactly getLength() bytes in the buffer's current byte order and advances its
    // position. fromBytes must read with the same order.
    buf.putLong(id);
  }

  // ========================================================================
  /**
   * Parse the specified byte array into a transaction ID.
   *
   * @param   buf          The buffer.
   * @return               The transaction ID.
   */
  public static TxID fromBytes(ByteBuffer buf)
  {
    return new TxID(buf.getLong());
  }

  // ========================================================================
  /**
   * Get length in bytes for an instance of this class.
   *
   * @return               The length in bytes.
   */
  public static int getLength()
  {
    // Must equal the size of the long written by toBytes and read by fromBytes.
    return 8;        // 64 bit space
  }

  // ========================================================================

  /**
   * Return the long representation of this transaction ID.
   *
   * @return               The numeric identifier.
   */
  public long longValue()
  {
    return id;
  }

  /**
   * Get a hash code for this object.
   *
   * @return               The hash code.
   */
  public int hashCode()
  {
    // Folds the high 32 bits into the low ones, matching Long.hashCode. E.g. id (1L << 32) | 5
    // hashes to 5 ^ 1 = 4.
    return (int)(id ^ (id >> 32));
  }

  /**
   * Compare this transaction id with the specified one.
   *
   * @param   o            The object to compare to, must be a TxID.
   * @return               {@code -1/0/1} if this transaction id is
   *   {@code </==/>} the specified one.
   */
  public int compareTo(final TxID o)
  {
    // Explicit comparison rather than subtraction avoids overflow, e.g. Long.MIN_VALUE against 1.
    // A null argument throws NullPointerException.
    if (id == o.id) return 0;
    if (id < o.id) return -1;
    return 1;
  }

  /**
   * Determine whether this transaction id and the specified one are
   * equal.
   *
   * @param   o            The object to compare to, must be a TxID.
   * @return               Whether this obj is equal to o.
   */
  public boolean equals(Object o)
  {
    // Equality depends only on the id, consistent with compareTo and hashCode. A null argument
    // yields false.
    if (o instanceof TxID) {
      TxID that = (TxID)o;
      return (id == that.id);
    } else {
      return false;
    }
  }

  /**
   * Get the transaction id's string representation.
   *
   * @return               The string.
   */
  public String toString()
  {
    return Long.toString(id);
  }
}
