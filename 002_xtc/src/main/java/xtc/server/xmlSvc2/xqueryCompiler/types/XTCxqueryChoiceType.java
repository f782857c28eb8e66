package xtc.server.xmlSvc2.xqueryCompiler.types;

import java.util.ArrayList;

/**
 * A union of alternative types, e.g. the type of an if expression or the prime of a sequence type.
 */
public class XTCxqueryChoiceType extends XTCxqueryAbstractType implements XTCxqueryType {

	private ArrayList choices = new ArrayList();

	/**
	 * Constructor for the empty choice
	 */
	public XTCxqueryChoiceType() {
	}

	/**
	 * Null entries are dropped, so an array of nulls gives the empty choice.
	 */
	public XTCxqueryChoiceType(XTCxqueryType[] options) {
		for (int i = 0; i < options.length; i++) {
			if (options[i] != null) {
				this.choices.add(options[i]);
			}
		}
	}

	/**
	 * Returns the list itself, so changes made through it change this type.
	 */
	public ArrayList getChoices() {
		return this.choices;
	}

	public boolean isChoiceType() {
		return true;
	}

	/**
	 * True only for a choice without options, not for every choice.
	 */
	public boolean isNoneChoiceType() {
		return this.choices.isEmpty();
	}

	/**
	 * An empty choice has no option to object, so it counts as the empty sequence, while the all()
	 * tests answer false for it.
	 */
	public boolean isEmptySequenceType() {
		for (Object o : this.choices) {
			if (!((XTCxqueryType) o).isEmptySequenceType()) {
				return false;
			}
		}
		return true;
	}

	public boolean isNumericType() {
		return this.all(0);
	}

	public boolean isAnyAtomic() {
		return this.all(1);
	}

	public boolean isAnyKind() {
		return this.all(2);
	}

	/**
	 * Same test as isAnyKind; isAtomicSequence below likewise equals isAnyAtomic.
	 */
	public boolean isNodeSequence() {
		return this.all(2);
	}

	public boolean isAtomicSequence() {
		return this.all(1);
	}

	public boolean isPlainSequence(int kind) {
		XTCxqueryChoiceType p = this.prime();
		if (p.isNoneChoiceType()) {
			return false;
		}
		for (Object o : p.getChoices()) {
			if (!((XTCxqueryType) o).isItemType(kind)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Every choice reports zero-or-one, whatever its options.
	 */
	public int getQuantifier() {
		return XTCxquerySequenceType.ZERO_OR_ONE_OCC;
	}

	/**
	 * Flattened union of the primes of all choices, each item type once.
	 */
	public XTCxqueryChoiceType prime() {
		// Options keep the order they first appear in; a later one that matches a kept one is
		// dropped, e.g. (xs:integer | (xs:integer | xs:string)) gives (xs:integer | xs:string).
		XTCxqueryChoiceType result = new XTCxqueryChoiceType();
		for (Object o : this.choices) {
			for (Object p : ((XTCxqueryType) o).prime().getChoices()) {
				boolean known = false;
				for (Object r : result.choices) {
					if (((XTCxqueryType) r).matches((XTCxqueryType) p)) {
						known = true;
						break;
					}
				}
				if (!known) {
					result.choices.add(p);
				}
			}
		}
		return result;
	}

	public boolean matches(XTCxqueryType type) {
		if (type == null) {
			return false;
		}
		XTCxqueryChoiceType mine = this.prime();
		XTCxqueryChoiceType other = type.prime();
		// Coverage both ways makes equality ignore order and duplicates; two empty choices match.
		return covers(mine, other, false) && covers(other, mine, false);
	}

	public boolean hasSubtype(XTCxqueryType type) {
		if (type == null) {
			return false;
		}
		// Every option of the other prime needs a supertype among ours; an argument with an empty
		// prime is covered vacuously.
		return covers(this.prime(), type.prime(), true);
	}

	/**
	 * True if every option of b is matched (or, with sub, subsumed) by an option of a.
	 */
	private static boolean covers(XTCxqueryChoiceType a, XTCxqueryChoiceType b, boolean sub) {
		for (Object o : b.choices) {
			boolean found = false;
			for (Object p : a.choices) {
				XTCxqueryType t = (XTCxqueryType) p;
				if (sub ? t.hasSubtype((XTCxqueryType) o) : t.matches((XTCxqueryType) o)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 0 numeric, 1 atomic, 2 node: true if every option of the prime is of that class.
	 */
	private boolean all(int test) {
		XTCxqueryChoiceType p = this.prime();
		// An empty choice is not numeric, atomic or node, unlike isEmptySequenceType.
		if (p.isNoneChoiceType()) {
			return false;
		}
		for (Object o : p.getChoices()) {
			XTCxqueryType t = (XTCxqueryType) o;
			boolean ok = (test == 0) ? t.isNumericType() : (test == 1) ? t.isAnyAtomic() : t.isAnyKind();
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	public String toString() {
		String text = "choiceType(";
		for (int i = 0; i < this.choices.size(); i++) {
			text += this.choices.get(i).toString();
			if (i < this.choices.size() - 1) {
				text += " | ";
			}
		}
		return text + ")";
	}
}
