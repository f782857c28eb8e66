package xtc.server.accessSvc.elementless;

import xtc.server.util.XTCcalc;
import xtc.server.util.compression.TextCompressor;

/**
 * Record layout of elementless storage: header byte, then PCR bytes, then value bytes. Bits 5 to 7
 * of the header hold the PCR length, from 0 to 7 (as FullRecordAccess does for the vocID).
 * Records exist for text (PCR of the parent element), attributes (PCR of the attribute) and empty
 * elements (own PCR, no value); elements with content have no record.
 */
public class ElementlessRecordAccess {
	private static final int PCR_SIZE_MASK = 0x7;

	public int getPCR(byte[] record) {
		int pcrSize = getPCRsize(record);
		int pcr = -1;

		if (pcrSize > 0) {
			pcr = XTCcalc.getInt(record, 1, pcrSize);
		}

		return pcr;
	}

	private int getPCRsize(byte[] record) {
		return (record[0] >> 5) & PCR_SIZE_MASK;
	}

	private void setPCRsize(byte[] record, int pcrSize) {
		record[0] = (byte) (pcrSize << 5);
	}

	public String getValue(byte[] record, TextCompressor compressor) {
		int valueOffset = 1 + getPCRsize(record);
		// no bytes behind the PCR: null (an empty element)
		int valueLength = record.length - valueOffset;
		String value = null;

		if (valueLength > 0) {
			byte[] valueBytes = new byte[valueLength];
			System.arraycopy(record, valueOffset, valueBytes, 0, valueLength);
			value = (compressor != null) ? compressor.decode(valueBytes) : XTCcalc.getString(valueBytes);
		}

		return value;
	}

	public byte[] createRecord(int pcr, String value, TextCompressor compressor) {
		int valueSize = 0;
		int pcrSize = 0;
		byte[] valueBytes = null;
		byte[] pcrBytes = null;

		if (value != null) {
			valueBytes = (compressor != null) ? compressor.encode(value) : XTCcalc.getBytes(value);
			valueSize = valueBytes.length;
		}

		if (pcr != -1) {
			pcrBytes = XTCcalc.getBytes(pcr);
			pcrSize = pcrBytes.length;
		}

		byte[] record = new byte[1 + pcrSize + valueSize];

		if (pcrBytes != null) {
			setPCRsize(record, pcrSize);
			System.arraycopy(pcrBytes, 0, record, 1, pcrSize);
		}

		if (value != null) {
			System.arraycopy(valueBytes, 0, record, 1 + pcrSize, valueSize);
		}

		return record;
	}

	public String toString(byte[] record) {
		int pcr = getPCR(record);
		String value = getValue(record, null);

		if (value == null) {
			return String.format("<%s>", pcr);
		} else {
			return String.format("%s:\"%s\"", pcr, value);
		}
	}
}
