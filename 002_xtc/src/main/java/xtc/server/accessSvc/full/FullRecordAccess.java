/*
 * Encodes and decodes the byte layout of a node record: one header byte whose top three bits give
 * the length of the vocID bytes that follow, then the value bytes, optionally passed through a
 * text compressor.
 */
package xtc.server.accessSvc.full;

import xtc.server.util.XTCcalc;
import xtc.server.util.compression.TextCompressor;

public class FullRecordAccess {
	private static final int VOCID_SIZE_MASK = 0x7;
	
	public int getVocID(byte[] record) {
		int vocIDsize = getVocIDsize(record);
		int vocID = -1;
		
		if (vocIDsize > 0) {
			vocID = XTCcalc.getInt(record, 1, vocIDsize);
		}
		
		return vocID;
	}
	
	private int getVocIDsize(byte[] record) {
		// The shift sign-extends the byte, so the mask is needed: size 4 is stored as 4 << 5 =
		// 128, read back as byte -128, -128 >> 5 = -4, and -4 & 7 = 4.
		return (record[0] >> 5) & VOCID_SIZE_MASK;
	}
	
	private void setVocIDsize(byte[] record, int vocIDsize) {
		// Overwrites the whole header byte, leaving its low five bits zero.
		record[0] = (byte) (vocIDsize << 5);
	}
	
	public String getValue(byte[] record, TextCompressor compressor) {
		int valueOffset = 1 + getVocIDsize(record);
		int valueLength = record.length - valueOffset;
		String value = null;
		
		// A record with nothing after the header and vocID, such as an element, yields null rather
		// than a string.
		if (valueLength > 0) {
			byte[] valueBytes = new byte[valueLength];
			System.arraycopy(record, valueOffset, valueBytes, 0, valueLength);
			value = (compressor != null) ? compressor.decode(valueBytes) : XTCcalc.getString(valueBytes);
		}
		
		return value;
	}
		
	public byte[] createRecord(int vocID, String value, TextCompressor compressor) {
		int valueSize = 0;
		int vocIDsize = 0; 
		byte[] valueBytes = null;
		byte[] vocIDBytes = null;
		
		if (value != null) {
			valueBytes = (compressor != null) ? compressor.encode(value) : XTCcalc.getBytes(value); 
			valueSize = valueBytes.length;
		}
		
		if (vocID != -1) {
			vocIDBytes = XTCcalc.getBytes(vocID);
			vocIDsize = vocIDBytes.length;
		}
		
		byte[] record = new byte[1 + vocIDsize + valueSize];
		
		if (vocIDBytes != null) {
			setVocIDsize(record, vocIDsize);
			System.arraycopy(vocIDBytes, 0, record, 1, vocIDsize);
		}
		
		if (value != null) {
			System.arraycopy(valueBytes, 0, record, 1 + vocIDsize, valueSize);
		}
		
		return record;
	}
	
	public String toString( byte[] record ) {
		int vocID = getVocID(record);
		String value = getValue(record, null);
		
		// A null value prints the element form, so vocID 12 gives "<12>"; values here are read
		// without a compressor.
		if (value == null) {
			return String.format("<%s>", vocID);
		} else if (vocID != -1){
			return String.format("@%s=\"%s\"", vocID, value);
		} else {
			return String.format("\"%s\"", value);
		}
	}
}
