package xtc.sam.clib.util;

public class Util {

	/**
	 * One report line: the key padded to a column, then the value.
	 */
	public static String formatKeyValue(String key, Object value) {
		// The colon counts toward the 24 columns, so keys of up to 23 characters line up and
		// longer keys push the value right.
		return String.format("%-24s %s", key + ":", value);
	}
}
