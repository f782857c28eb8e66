/*
 * Holds a document ID and a copy of the division values, with the level computed once by
 * calcLevel; both constructors, from an array or from a parsed string, end there. Ancestry tests
 * compare division prefixes within one document, and getParentDeweyID trims the path back to the
 * previous odd division. compareTo gives document order, and equals is built on it.
 */
package xtc.driver;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Client Dewey ID of a node: a document ID plus a path of division values. Odd divisions count as
 * tree levels; even divisions only leave room between siblings. Same semantics as the server's
 * DeweyID, which InterfaceUtil converts to and from.
 */
public class XTCdeweyID implements Serializable, Comparable<XTCdeweyID> {

	static final long serialVersionUID = 1L;

	public static final String documentSeparator = ":";
	public static final String divisionSeparator = ".";

	private final DocID docID;
	private final int[] divisionValues;
	private final boolean elementless;
	private final int level;

	public XTCdeweyID(DocID docID, int[] divisionValues, boolean elementless) {
		this.docID = docID;
		// The array is cloned so that later changes to the caller's array do not alter this ID.
		this.divisionValues = divisionValues.clone();
		this.elementless = elementless;
		this.level = calcLevel(this.divisionValues);
	}

	/**
	 * Parses "docID:d1.d2...".
	 */
	public XTCdeweyID(String deweyID) throws XTCexception {
		int pos = deweyID.indexOf(documentSeparator);
		if (pos == -1)
			throw new XTCexception("XTCdeweyID [XTCdeweyID]: No document separator '" + documentSeparator
					+ "' in " + deweyID + " located.");
		try {
			this.docID = new DocID(Integer.parseInt(deweyID.substring(0, pos)));
			// The dot is escaped because split takes a regex. An empty path, as in "1:", yields
			// one empty string, which parseInt rejects, so an XTCexception is thrown.
			String[] divisions = deweyID.substring(pos + 1).split("\\.");
			this.divisionValues = new int[divisions.length];
			for (int i = 0; i < divisions.length; i++) {
				divisionValues[i] = Integer.parseInt(divisions[i]);
			}
		} catch (NumberFormatException e) {
			throw new XTCexception("XTCdeweyID [XTCdeweyID]: Dewey parse exception for deweyID " + deweyID
					+ ": " + e.getMessage());
		}
		this.elementless = false;
		this.level = calcLevel(this.divisionValues);
	}

	private static int calcLevel(int[] divisionValues) {
		int level = -1;
		for (int division : divisionValues) {
			if (division % 2 == 1) {
				level++;
			}
		}
		return level;
	}

	public DocID getDocID() {
		return docID;
	}

	public int[] getDivisionValues() {
		return divisionValues;
	}

	public boolean isElementless() {
		return elementless;
	}

	public int getLevel() {
		return level;
	}

	public boolean isDescendantOf(XTCdeweyID ancestor) {
		// Requires a strictly longer path in the same document: 5:1.3 is a descendant of 5:1, but
		// no ID is a descendant of itself.
		if (ancestor.divisionValues.length >= divisionValues.length || !ancestor.docID.equals(docID)) {
			return false;
		}
		for (int i = 0; i < ancestor.divisionValues.length; i++) {
			if (ancestor.divisionValues[i] != divisionValues[i]) {
				return false;
			}
		}
		return true;
	}

	public boolean isChildOf(XTCdeweyID parent) {
		return isDescendantOf(parent) && parent.level == level - 1;
	}

	/**
	 * @return the parent's ID, or null for the root
	 */
	public XTCdeweyID getParentDeweyID() {
		if (level == 0)
			return null;
		int resultLength = divisionValues.length - 2;
		while (resultLength >= 0 && divisionValues[resultLength] % 2 == 0) {
			resultLength--;
		}
		return new XTCdeweyID(docID, Arrays.copyOf(divisionValues, resultLength + 1), elementless);
	}

	/**
	 * Document order: document ID first, then division by division; an ancestor sorts before its
	 * descendants.
	 */
	public int compareTo(XTCdeweyID other) {
		int thisDoc = docID.getDocID();
		int otherDoc = other.docID.getDocID();
		if (thisDoc != otherDoc)
			return thisDoc < otherDoc ? -1 : 1;
		int length = Math.min(divisionValues.length, other.divisionValues.length);
		for (int i = 0; i < length; i++) {
			if (divisionValues[i] != other.divisionValues[i])
				return divisionValues[i] < other.divisionValues[i] ? -1 : 1;
		}
		// When one path is a prefix of the other, the shorter path sorts first, so 1:1.3 precedes
		// 1:1.3.5.
		return Integer.compare(divisionValues.length, other.divisionValues.length);
	}

	public boolean equals(Object o) {
		// Equality ignores elementless. hashCode uses the same doc ID and divisions, so it agrees
		// with equals.
		return o instanceof XTCdeweyID && compareTo((XTCdeweyID) o) == 0;
	}

	public int hashCode() {
		return 31 * docID.getDocID() + Arrays.hashCode(divisionValues);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(docID).append(documentSeparator);
		for (int i = 0; i < divisionValues.length; i++) {
			if (i != 0)
				sb.append(divisionSeparator);
			sb.append(divisionValues[i]);
		}
		return sb.toString();
	}
}
