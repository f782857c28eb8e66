package xtc.server.accessSvc.elementless;

import xtc.server.accessSvc.full.FullRecordAccess;

/**
 * Record layout of elementless storage: the layout of FullRecordAccess, with the PCR in the place of
 * the vocID. Records exist for text (PCR of the parent element), attributes (PCR of the attribute)
 * and empty elements (own PCR, no value); elements with content have no record.
 */
public class ElementlessRecordAccess extends FullRecordAccess {

	/**
	 * The PCR is stored in the vocID field, so getVocID returns it.
	 */
	public int getPCR(byte[] record) {
		return getVocID(record);
	}

	@Override
	public String toString(byte[] record) {
		int pcr = getPCR(record);
		String value = getValue(record, null);

		// A null value marks an empty-element record. For example, PCR 7 prints as <7>, and a text
		// record as 7:"abc".
		if (value == null) {
			return String.format("<%s>", pcr);
		} else {
			return String.format("%s:\"%s\"", pcr, value);
		}
	}
}
