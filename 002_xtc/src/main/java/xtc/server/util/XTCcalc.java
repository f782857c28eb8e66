package xtc.server.util;

import java.nio.charset.Charset;
import java.util.BitSet;

import xtc.server.nodeSvc.XTCdeweyID;

/**
 * Conversions between numbers, strings, bit sets and byte arrays, and comparisons of byte arrays.
 * All numbers are big-endian (most significant byte first). Integers from {@link #getBytes(int)}
 * take the fewest bytes (1 to 4) that hold the value unsigned; the getInt methods decode any
 * width by unsigned accumulation, so 4 bytes wrap to a signed int.
 */
public final class XTCcalc {

	/**
	 * The charset is fixed when the class loads; getBytes(String) and getString use the same one,
	 * so a string survives the round trip.
	 */
	private static final Charset CHARSET = Charset.forName(XTCsvrCfg.defaultCharset);

	/** Comparison ids of {@link #compare(byte[], byte[], int)}, as FieldType uses them. */
	private static final int COMPARE_INT = 1;
	private static final int COMPARE_STRING = 2;
	private static final int COMPARE_BYTES = 3;
	private static final int COMPARE_DEWEYID = 4;
	private static final int COMPARE_DOUBLE = 5;
	private static final int COMPARE_LONG = 6;

	private XTCcalc() {
	}

	/**
	 * @return v in 1 byte if 0 &lt;= v &lt;= 0xFF, 2 if &lt;= 0xFFFF, 3 if &lt;= 0xFFFFFF, else 4
	 *         (all negative values take 4)
	 */
	public static byte[] getBytes(int v) {
		int length;
		// The masks test the unsigned size of v. For example, 300 (0x12C) takes 2 bytes {0x01,
		// 0x2C}. A negative value has its top bit set, so it always takes 4 bytes.
		if ((v & 0xFFFFFF00) == 0) {
			length = 1;
		} else if ((v & 0xFFFF0000) == 0) {
			length = 2;
		} else if ((v & 0xFF000000) == 0) {
			length = 3;
		} else {
			length = 4;
		}
		return getBytes(length, v);
	}

	/**
	 * @return the <code>length</code> low-order bytes of v
	 */
	public static byte[] getBytes(int length, int v) {
		byte[] b = new byte[length];
		// Filling from the last index makes the result big-endian. Bytes above length are dropped,
		// so getBytes(1, 0x1234) gives {0x34}.
		for (int i = length - 1; i >= 0; i--) {
			b[i] = (byte) v;
			v >>>= 8;
		}
		return b;
	}

	/**
	 * @return v in 8 bytes
	 */
	public static byte[] getBytes(long v) {
		byte[] b = new byte[8];
		for (int i = 7; i >= 0; i--) {
			b[i] = (byte) v;
			v >>>= 8;
		}
		return b;
	}

	/**
	 * @return the 8 bytes of <code>Double.doubleToLongBits(v)</code>
	 */
	public static byte[] getBytes(double v) {
		return getBytes(Double.doubleToLongBits(v));
	}

	/**
	 * @return the UTF-8 bytes of s, or null if s is null
	 */
	public static byte[] getBytes(String s) {
		return (s == null) ? null : s.getBytes(CHARSET);
	}

	/**
	 * @return bit i in byte i/8 at mask 1 &lt;&lt; (i%8); the inverse of {@link #getBitSet(byte[])}
	 */
	public static byte[] getBytes(BitSet b) {
		// The result has no trailing zero bytes, and an empty BitSet gives an empty array, so the
		// length varies with the highest set bit.
		return b.toByteArray();
	}

	public static BitSet getBitSet(byte[] b) {
		return BitSet.valueOf(b);
	}

	/**
	 * @return the string of the UTF-8 bytes b, or null if b is null
	 */
	public static String getString(byte[] b) {
		return (b == null) ? null : new String(b, CHARSET);
	}

	public static int getInt(byte[] b) {
		return getInt(b, 0, b.length);
	}

	public static int getInt(byte[] b, int offset, int length) {
		int r = 0;
		for (int i = offset; i < offset + length; i++) {
			// Each byte is masked so it adds unsigned. For example, {0x01, 0x2C} gives 300 and
			// {0xFF, 0xFF, 0xFF, 0xFF} gives -1. More than 4 bytes shift the leading ones out, and
			// an empty range gives 0.
			r = (r << 8) + (b[i] & 0xFF);
		}
		return r;
	}

	public static int getInt(byte b1, byte b0) {
		return ((b1 & 0xFF) << 8) + (b0 & 0xFF);
	}

	public static int getInt(byte b2, byte b1, byte b0) {
		return ((b2 & 0xFF) << 16) + ((b1 & 0xFF) << 8) + (b0 & 0xFF);
	}

	public static long getLong(byte[] b) {
		long r = 0;
		for (int i = 0; i < b.length; i++) {
			r = (r << 8) + (b[i] & 0xFF);
		}
		return r;
	}

	public static double getDouble(byte[] b) {
		return getDouble(b, 0);
	}

	public static double getDouble(byte[] b, int offset) {
		long r = 0;
		// Exactly 8 bytes are read from offset; a shorter array throws
		// ArrayIndexOutOfBoundsException.
		for (int i = offset; i < offset + 8; i++) {
			r = (r << 8) + (b[i] & 0xFF);
		}
		return Double.longBitsToDouble(r);
	}

	/** @return the least significant byte of v */
	public static byte getByte0(int v) {
		return (byte) v;
	}

	public static byte getByte1(int v) {
		// Only the low 8 bits survive the cast, so a signed shift gives the same byte as an
		// unsigned one.
		return (byte) (v >> 8);
	}

	public static byte getByte2(int v) {
		return (byte) (v >> 16);
	}

	/**
	 * @return v with its byte number bytePos (0 = least significant) replaced by b
	 */
	public static int setByte(int v, int bytePos, byte b) {
		int shift = bytePos * 8;
		// bytePos must be 0 to 3. For example, setByte(0x1234, 1, (byte) 0x56) gives 0x5634.
		return (v & ~(0xFF << shift)) | ((b & 0xFF) << shift);
	}

	/**
	 * Compares a with b as the values of the given comparison: 1 int, 2 string, 3 bytes, 4
	 * DeweyID, 5 double, 6 long; any other id compares bytes.
	 * @return a negative value, 0 or a positive value as a is less than, equal to or greater than b
	 */
	public static int compare(byte[] a, byte[] b, int compareID) {
		switch (compareID) {
		case COMPARE_INT:
			// Widths of 1 to 3 bytes compare as unsigned. Four bytes compare as signed, which
			// keeps negative values from getBytes(int) in order.
			return Integer.compare(getInt(a), getInt(b));
		case COMPARE_DOUBLE:
			return Double.compare(getDouble(a), getDouble(b));
		case COMPARE_LONG:
			return Long.compare(getLong(a), getLong(b));
		case COMPARE_STRING:		// unsigned UTF-8 bytes sort in code point order
		case COMPARE_DEWEYID:
		case COMPARE_BYTES:
		default:
			// String, DeweyID, byte and unknown ids all share one byte-wise comparison.
			return XTCdeweyID.compare(a, b);
		}
	}

	/**
	 * @return as {@link XTCdeweyID#compareAsPrefix(byte[], byte[])}: 0 if a is a prefix of b
	 */
	public static int compareAsPrefix(byte[] a, byte[] b) {
		return XTCdeweyID.compareAsPrefix(a, b);
	}
}
