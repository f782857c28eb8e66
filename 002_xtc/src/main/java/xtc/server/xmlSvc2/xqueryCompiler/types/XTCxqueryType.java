package xtc.server.xmlSvc2.xqueryCompiler.types;

/**
 * The interface xquery-type describes a abstract query-type, that is implemented by the query-type classes:
 * xqueryItemType, xquerySequenceType, xqueryChoiceType.
 */
public interface XTCxqueryType {

	/**
	 * Outputs regular expression
	 */
	public abstract String toString();

	/**
	 * Determines whether the type is a item-generative type (item(), node(), nodetype etc)
	 */
	public abstract boolean isItemType();

	/**
	 * Determines whether the type is a specific item-generative type (item(), node(), text() etc)
	 */
	public abstract boolean isItemType(int kind);

	/**
	 * Determines whether the type is a sequence-generative type
	 */
	public abstract boolean isSequenceType();

	/**
	 * Determines whether the type is a choice-generative type
	 */
	public abstract boolean isChoiceType();

	/**
	 * Determines whether the type is a empty-sequence-type
	 */
	public abstract boolean isEmptySequenceType();

	/**
	 * Determines whether the type has no choices
	 */
	public abstract boolean isNoneChoiceType();

	/**
	 * Determines whether the type is numeric
	 */
	public abstract boolean isNumericType();

	/**
	 * Determines whether the type is subtype of the type anyAtomic
	 */
	public abstract boolean isAnyAtomic();

	/**
	 * Determines whether the type is subtype of the type: node()
	 */
	public abstract boolean isAnyKind();

	/**
	 * Determines whether the type is node-sequence
	 */
	public abstract boolean isNodeSequence();

	/**
	 * Determines whether the type is atomic-sequence
	 */
	public abstract boolean isAtomicSequence();

	/**
	 * Determines whether the type is a simple sequence of the item type specififed by the kind (node() -> MARKUP)
	 */
	public abstract boolean isPlainSequence(int kind);

	// REGEXP ----------------------------------------------------------
	/**
	 * Returns value denoting the type occurence quantifier for this type
	 */
	public abstract int getQuantifier();

	/**
	 * Returns a prime type, ie. a union of items<br>
	 * Example:<br>
	 * (a|b|c)+ -> Choice(a|b|c)<br>
	 * (a*|b)? -> Choice()<br> ie. suitable for the pi-function
	 *  
	 */
	public abstract XTCxqueryChoiceType prime();
	
	/**
	 * 'matches'-method, to be used when instance of XQueryItemType, XQueryChoiceType and XQuerySequenceType;
	 * returns true if this subtype == type
	 */
	public abstract boolean matches(XTCxqueryType type);
	
	/** returns true if this is a subtype of type */
	public abstract boolean hasSubtype(XTCxqueryType type);
	

}
