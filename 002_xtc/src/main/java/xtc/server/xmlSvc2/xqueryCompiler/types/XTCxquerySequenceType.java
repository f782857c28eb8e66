package xtc.server.xmlSvc2.xqueryCompiler.types;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Regular expressions, automata and changing types
 */
public class XTCxquerySequenceType extends XTCxqueryAbstractType implements XTCxqueryType {

	/**
	 * Constants for type occurence identifier
	 */
	public final static int NO_OCC = 0;
	/**
	 * These values are the occurrence indicators returned by getOccIndicator and getQuantifier,
	 * and -1 in occIndicator means none is set.
	 */
	public final static int ZERO_OR_ONE_OCC = 1;
	public final static int ONE_OR_MANY_OCC = 2;
	public final static int ZERO_OR_MANY_OCC = 3;

	/**
	 * Holds the expanded concatenation once the run of a single base type is broken; it is empty
	 * while baseType and baseTypeCounter describe the sequence.
	 */
	private ArrayList/* Selection Type */typeSequence = new ArrayList();
	private XTCxqueryType baseType;

	private int baseTypeCounter;

	private int occIndicator;

	/**
	 * The occ argument is never read; an item base type always starts as one-or-many with a
	 * counter of 1.
	 */
	public XTCxquerySequenceType(XTCxqueryType baseType, int occ) {
		if (baseType.isItemType()) {
			this.baseType = baseType;
			this.occIndicator = XTCxquerySequenceType.ONE_OR_MANY_OCC;
			this.baseTypeCounter = 1;
		} else {
			this.baseTypeCounter = -1;
			this.occIndicator = -1;
			this.addType(baseType);
		}
	}

	/**
	 * Constructor for empty sequence
	 */
	public XTCxquerySequenceType() {
		this.baseType = null;
		// -1 marks the counter as unset, so a counter of 0 stays distinguishable from an empty
		// sequence.
		this.baseTypeCounter = -1;
		this.occIndicator = -1;
	}

	/**
	 * True if typeSequence is not empty
	 */
	public boolean hasTypeSequence() {
		return !this.typeSequence.isEmpty();
	}

	public ArrayList getTypeSequence() {
		return this.typeSequence;
	}

	/**
	 * True if baseTypeCounter has been set A baseTypeCounter of 0 has to be allowed!!
	 */
	public boolean hasBaseTypeCounter() {
		return !(this.baseTypeCounter == -1);
	}

	public int getBaseTypeCounter() {
		return this.baseTypeCounter;
	}

	/**
	 * True if baseType has been set
	 */
	public boolean hasBaseType() {
		return !(this.baseType == null);
	}

	public XTCxqueryType getBaseType() {
		return this.baseType;
	}

	/**
	 * True if occIndicator has been set
	 */
	public boolean hasOccIndicator() {
		return !(this.occIndicator == -1);
	}

	public int getOccIndicator() {
		return this.occIndicator;
	}

	/**
	 * Takes a new XTCxqueryType and adds it to this sequence type according to the rules of concatenation.
	 */
	public void addType(XTCxqueryType type) {
		if (type.isChoiceType()) {
			this.addType((XTCxqueryChoiceType) type);
		} else if (type.isSequenceType()) {
			this.addType((XTCxquerySequenceType) type);
		} else if (type.isItemType()) {
			this.addType((XTCxqueryItemType) type);
		}
	}

	/**
	 * Takes a new xquery item-type and adds it to this sequence type according to the rules of concatenation.
	 */
	public void addType(XTCxqueryItemType type) {
		// Determine whether or not the previous values resolve (in a
		// sub-type-relation) to type
		if (type.matches(this.baseType)) {
			// baseTypeCounter is expanded
			if (this.baseTypeCounter == -1) {
				this.baseTypeCounter = 1;
			} else {
				// A run of matching items grows the counter instead of the type sequence, e.g.
				// three equal items give counter 3.
				this.baseTypeCounter++;
			}
			// occIndicator is changed
			if (this.occIndicator == XTCxquerySequenceType.ZERO_OR_MANY_OCC) {
				this.occIndicator = XTCxquerySequenceType.ONE_OR_MANY_OCC;
			} else {
				if (this.occIndicator == XTCxquerySequenceType.ZERO_OR_ONE_OCC) {
					this.occIndicator = XTCxquerySequenceType.ONE_OR_MANY_OCC;
				}
			}
		} else {
			// Flushes the pending run into the type sequence before the non-matching item, so
			// order is kept: a,a then b gives a, a, b.
			for (int i = 0; i < this.baseTypeCounter; i++) {
				this.typeSequence.add(this.baseType);
			}
			// After a flush the sequence is described only by typeSequence; all three run fields
			// return to their unset values.
			this.baseType = null;
			this.baseTypeCounter = -1;
			this.occIndicator = -1;
			this.typeSequence.add(type);
			
		}

	}

	/**
	 * Takes the new xquery-sequence-type and adds it to this sequence type according to the rules of concatenation.
	 */
	public void addType(XTCxquerySequenceType type) {
		if (this.hasTypeSequence() && type.hasTypeSequence()) {
			// add typeSequences together
			this.typeSequence.addAll(type.getTypeSequence());
		} else {
			if (this.hasTypeSequence() && type.hasBaseType()) {
				int otherCounter = type.getBaseTypeCounter();
				XTCxqueryType otherBaseType = type.getBaseType();
				for (int i = 0; i < otherCounter; i++) {
					// Re-adding the other base type one by one lets each copy merge with or flush
					// this run through the item rules.
					this.addType(otherBaseType);
				}
			} else {
				if (this.hasBaseType() && type.hasTypeSequence()) {
					// This loop flushes this object's own run into the type sequence before the
					// other types are added.
					for (int i = 0; i < this.baseTypeCounter; i++) {
						this.typeSequence.add(this.baseType);
					}
					this.baseType = null;
					this.baseTypeCounter = -1;
					this.occIndicator = -1;
					for (Iterator hst = type.getTypeSequence().iterator(); hst.hasNext();) {
						this.addType((XTCxqueryType) hst.next());
					}
				} else {
					// both have base types: add the other base type once per count
					if (this.hasBaseType() && type.hasBaseType()) {
						// Each added item merges with or flushes the run, e.g. 2 plus 3 equal
						// items gives 5.
						int otherCounter = type.getBaseTypeCounter();
						XTCxqueryType otherBaseType = type.getBaseType();
						for (int i = 0; i < otherCounter; i++) {
							this.addType(otherBaseType);
						}
					} else if (this.isEmptySequenceType()) {
						this.typeSequence.addAll(type.getTypeSequence());
						if (type.hasBaseType()) {
							this.baseType = type.getBaseType();
							this.baseTypeCounter = type.getBaseTypeCounter();
							this.occIndicator = type.getOccIndicator();
						}
					}
				}
			}
		}
	}

	/**
	 * Takes the new xquery-choice-type and adds each of its choices to this sequence type.
	 */
	public void addType(XTCxqueryChoiceType type) {
		// TODO not allowed -> add each element of the CHOICE
		Iterator chs = type.getChoices().iterator();
		while (chs.hasNext()) {
			this.addType((XTCxqueryType) chs.next());
		}
	}

	public String toString() {
		if (this.isEmptySequenceType()) {
			return "sequenceType()";
		} else {
			String text = "sequenceType(";
			// With an occurrence indicator set the output shows only the base type and its
			// indicator, not the counter.
			if (this.occIndicator != -1) {
				text += this.baseType.toString();
				switch (this.occIndicator) {
					case ZERO_OR_ONE_OCC:
						text += ")?";
						break;
					case ONE_OR_MANY_OCC:
						text += ")+";
						break;
					case ZERO_OR_MANY_OCC:
						text += ")*";
						break;
				}
				return text;
			} else {
				for (int i = 0; i < this.typeSequence.size(); i++) {
					text += ((XTCxqueryType) this.typeSequence.get(i)).toString();
					if (i < (this.typeSequence.size() - 1)) {
						text += ", ";
					}
				}
				text += ")";
				return text;
			}
		}
	}

	/**
	 * 'isSequenceType'-method
	 */
	public boolean isSequenceType() {
		return true;
	}

	/**
	 * 'isEmptySequenceType'-method
	 */
	public boolean isEmptySequenceType() {
		return (this.baseType == null) && (this.typeSequence.size() == 0);
	}

	/**
	 * 'isNodeSequence'-method
	 */
	public boolean isNodeSequence() {
		if (this.occIndicator != -1) {
			if (this.baseType.isAnyKind()) {
				return true;
			} else {
				return false;
			}
		}
		// TODO baseTypeCounter not used!
		for (int i = 0; i < this.typeSequence.size(); i++) {
			if (!((XTCxqueryType) this.typeSequence.get(i)).isAnyKind()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 'isPlainSequence'-method
	 */
	public boolean isPlainSequence(int kind) {
		if (this.occIndicator != -1) {
			if (this.baseType.isItemType(kind)) {
				return true;
			} else {
				return false;
			}
		}
		// TODO baseTypeCounter not used!
		for (int j = 0; j < this.typeSequence.size(); j++) {
			if (!((XTCxqueryType) this.typeSequence.get(j)).isItemType(kind)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 'isAtomicSequence'-method
	 */
	public boolean isAtomicSequence() {
		if (this.occIndicator != -1) {
			if (this.baseType.isAnyAtomic()) {
				return true;
			} else {
				return false;
			}
		}
		// TODO baseTypeCounter not used?
		for (int i = 0; i < this.typeSequence.size(); i++) {
			if (!((XTCxqueryType) this.typeSequence.get(i)).isAnyAtomic()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True if all item types of this sequence are numeric
	 */
	public boolean isNumericSequence() {
		if (this.occIndicator != -1) {
			if (this.baseType.isNumericType()) {
				return true;
			} else {
				return false;
			}
		}
		// TODO baseTypeCounter not used?
		for (int i = 0; i < this.typeSequence.size(); i++) {
			if (!((XTCxqueryType) this.typeSequence.get(i)).isNumericType()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the occurence quantifier of this sequence type
	 */
	public int getQuantifier() {
		if (this.occIndicator != -1) {
			return this.occIndicator;
		} else {
			// Without an indicator, zero or one entries give ZERO_OR_ONE_OCC, and two or more give
			// ONE_OR_MANY_OCC; the last branch cannot be reached.
			if (this.typeSequence.size() <= 1) {
				return XTCxquerySequenceType.ZERO_OR_ONE_OCC;
			} else {
				if (this.typeSequence.size() > 0) {
					return XTCxquerySequenceType.ONE_OR_MANY_OCC;
				} else {
					return XTCxquerySequenceType.ZERO_OR_MANY_OCC;
				}
			}
		}
	}

	/**
	 * 'prime'-method
	 */
	public XTCxqueryChoiceType prime() {
		if (this.isEmptySequenceType()) {
			// no occurence indicator
			return new XTCxqueryChoiceType();
		} else {
			// A run of one base type primes to a choice of that single type whatever its count.
			if (this.baseType != null) {
				XTCxqueryType[] types0 = { this.baseType };
				return new XTCxqueryChoiceType(types0);
			} else {
				XTCxqueryType[] types1 = new XTCxqueryType[this.typeSequence.size()];
				for (int i = 0; i < this.typeSequence.size(); i++) {
					types1[i] = ((XTCxqueryType) this.typeSequence.get(i));
				}
				return new XTCxqueryChoiceType(types1);
			}
		}
	}

	/**
	 * 'matches'-method
	 */
	public boolean matches(XTCxqueryType type) {
		if (type == null) {
			return false;
		} else {
			if (type.isSequenceType()) {
				// Two sequences match when their atomic or their node flags agree. Agreeing
				// emptiness alone is no match: an atomic and a node sequence never match.
				if ((this.isAtomicSequence() == type.isAtomicSequence())
					|| (this.isNodeSequence() == type.isNodeSequence())) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}

}
