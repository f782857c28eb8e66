package xtc.server.docStatInfo.ps;

/**
 * Chosen by the upper-cased "textmethod" estimation parameter when the root is a text node.
 */
public enum TextEstimationMethod {
	/**
	 * This method returns the number of element contexts
	 * or, when the string is provided with a predicate,
	 * a estimated percentage of how many elements can
	 * satisfy a predicate 
	 */
	TEXT_CARDINALITY,
	/**
	 * This method uses a path selectivity approximation
	 * to compute text predicates.
	 */
	PATH_SELECTIVITY;
	
	/** 
	 * Default method to do text estimation.
	 * @return	the default method
	 */
	public static TextEstimationMethod getDefault() {
		return TEXT_CARDINALITY;
	}
}
