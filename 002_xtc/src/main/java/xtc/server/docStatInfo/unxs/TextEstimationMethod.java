package xtc.server.docStatInfo.unxs;

/**
 * Specifies the method to use while estimating the 'text()' step of XPath
 * queries with the unxs-text methods.
 */
public enum TextEstimationMethod {
	WORD_OCCURRENCE,
	PATH_SELECTIVITY;
	
	/**
	 * Provides the default estimation method.
	 */
	public static TextEstimationMethod getDefault() {
		// Used when no text method is chosen explicitly; changing it changes estimates for all
		// such callers.
		return PATH_SELECTIVITY;
	}
}
