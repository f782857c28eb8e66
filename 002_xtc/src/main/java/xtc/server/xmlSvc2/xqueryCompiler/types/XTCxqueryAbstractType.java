package xtc.server.xmlSvc2.xqueryCompiler.types;

/**
 * Common base of the query types: every test answers false unless a subclass says otherwise.
 */
public abstract class XTCxqueryAbstractType implements XTCxqueryType {

	public boolean isItemType() {
		return false;
	}

	public boolean isItemType(int kind) {
		return false;
	}

	public boolean isSequenceType() {
		return false;
	}

	public boolean isChoiceType() {
		return false;
	}

	public boolean isEmptySequenceType() {
		return false;
	}

	/**
	 * Every type that is not a choice counts as a none-choice; the choice type redefines this as
	 * having no options at all.
	 */
	public boolean isNoneChoiceType() {
		return !this.isChoiceType();
	}

	public boolean isNumericType() {
		return false;
	}

	public boolean isAnyAtomic() {
		return false;
	}

	public boolean isAnyKind() {
		return false;
	}

	public boolean isNodeSequence() {
		return false;
	}

	public boolean isAtomicSequence() {
		return false;
	}

	public boolean isPlainSequence(int kind) {
		return false;
	}

	/**
	 * By default a type is a subtype of itself only.
	 */
	public boolean hasSubtype(XTCxqueryType type) {
		// Subclasses that do not override this get plain equality.
		return this.matches(type);
	}
}
