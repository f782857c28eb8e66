/*
 * Prints each record with its DeweyID to standard output instead of storing it, decoding the bytes
 * through the elementless record field type.
 */
package xtc.server.util;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.nodeSvc.XTCdeweyID;

public class ElementlessRecordGeneratorPrinter extends
		ElementlessRecordGenerator {

	/**
	 * @see xtc.server.util.RecordGenerator#insertRecord(xtc.server.nodeSvc.XTCdeweyID, byte[])
	 */
	@Override
	protected void insertRecord(XTCdeweyID deweyID, byte[] record) {
		System.out.println(deweyID+" -> " + FieldType.ELELMENTLESS_RECORD.valueToString(record));
	}

}
