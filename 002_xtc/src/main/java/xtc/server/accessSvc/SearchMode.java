package xtc.server.accessSvc;

/**
 * Positioning of an index iterator when an index is opened; the key compared
 * is the low key passed to open (prefix tests use FieldType.compareAsPrefix).
 */
public enum SearchMode
{
	/** first entry, keys ignored */
	FIRST,
	/** last entry, keys ignored */
	LAST,
	/** first entry with key >= low key */
	GREATER_OR_EQUAL,
	/** first entry with key > low key */
	GREATER,
	/** last entry with key <= low key */
	LESS_OR_EQUAL,
	/** last entry with key < low key */
	LESS,
	/** first entry having the low key as prefix, else none */
	LEAST_HAVING_PREFIX,
	/** the entry immediately left of the least entry having the low key as prefix */
	LEAST_HAVING_PREFIX_LEFT,
	/** last entry having the low key as prefix */
	GREATEST_HAVING_PREFIX,
	/** first entry right of every entry having the low key as prefix */
	GREATEST_HAVING_PREFIX_RIGHT
}
