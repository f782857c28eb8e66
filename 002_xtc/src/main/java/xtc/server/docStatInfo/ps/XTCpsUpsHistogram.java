package xtc.server.docStatInfo.ps;

import java.io.Serializable;

/**
 * <p>Base structure type for PSUPSTree nodes, used to
 * deliver extra data for existing children.</p>
 *
 */
public interface XTCpsUpsHistogram extends Serializable {
	
	/**
	 * The length of this array must equal serializedLength(), which PSUPSNode adds to the
	 * estimator size.
	 */
	public byte[] toByteArray();
	
	/**
	 * <p>Retrieve the computed cardinality for Vocid.</p>
	 * @param vocid
	 * @return	approximated cardinality
	 */
	public double getCardByVocid(int vocid);
	
	/**
	 * Overload for short vocids; callers in this package pass int.
	 */
	public double getCardByVocid(short vocid);
	
	/**
	 * <p>Get structure type.</p>
	 * @return the structure type
	 */
	public byte getType();
	
	/**
	 * <p>Calculate the serialized length of this object.</p>
	 * @return	the length of byte[] returned by toByteArray()
	 */
	public int serializedLength();
	
	/**
	 * <p>Retrieve cardinality for the given vocid, extracted from
	 * a string representing it.</p>
	 * @param name	string representing a vocid
	 * @return	approximated cardinality
	 */
	public double getCardByStringElement(String name);

	/**
	 * <p>Print a extended information for the histogram</p>
	 * @return a short representation for debugging purposes
	 */
	public String toString();
}
