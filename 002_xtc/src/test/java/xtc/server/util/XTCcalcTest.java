/*
 * Tests the byte conversions. Ints are written big-endian in the fewest bytes, and negative values
 * take all four; a width argument pads with leading zeros. Longs, doubles and strings round-trip.
 * compare reads values according to its third argument.
 */
package xtc.server.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XTCcalcTest {

	@Test
	public void intsTakeMinimalBigEndianWidthAndRoundTrip() {
		assertArrayEquals(new byte[] { 0x7F }, XTCcalc.getBytes(0x7F));
		assertArrayEquals(new byte[] { 0x01, 0x02 }, XTCcalc.getBytes(0x0102));
		assertArrayEquals(new byte[] { 0x01, 0x02, 0x03 }, XTCcalc.getBytes(0x010203));
		// A width of 3 pads the two-byte value 0x0102 with one leading zero byte.
		assertArrayEquals(new byte[] { 0x00, 0x01, 0x02 }, XTCcalc.getBytes(3, 0x0102));
		// -2 has its top bits set, so it has no shorter form and takes four bytes.
		assertEquals(4, XTCcalc.getBytes(-2).length);
		for (int v : new int[] { 0, 255, 256, 65535, 65536, 0xFFFFFF, 0x1000000, Integer.MAX_VALUE, -2 }) {
			assertEquals(v, XTCcalc.getInt(XTCcalc.getBytes(v)));
		}
		byte[] record = { 9, 0x01, 0x02, 9 };
		// Reads two bytes starting at offset 1, so the 9 on each side is ignored.
		assertEquals(0x0102, XTCcalc.getInt(record, 1, 2));
		assertEquals(0x010203, XTCcalc.getInt(XTCcalc.getByte2(0x010203), XTCcalc.getByte1(0x010203),
				XTCcalc.getByte0(0x010203)));
		// Writing 127 into byte 3 of 0 sets the top byte, giving 0x7F000000.
		assertEquals(0x7F000000, XTCcalc.setByte(0, 3, (byte) 127));
	}

	@Test
	public void longsDoublesAndStringsRoundTrip() {
		assertEquals(-5L, XTCcalc.getLong(XTCcalc.getBytes(-5L)));
		byte[] d = XTCcalc.getBytes(-1.5d);
		assertEquals(8, d.length);
		assertEquals(-1.5d, XTCcalc.getDouble(d), 0d);
		byte[] shifted = new byte[9];
		System.arraycopy(d, 0, shifted, 1, 8);
		// With an offset of 1, the eight bytes after the leading zero are read.
		assertEquals(-1.5d, XTCcalc.getDouble(shifted, 1), 0d);
		assertEquals("\u00e4\u20ac", XTCcalc.getString(XTCcalc.getBytes("\u00e4\u20ac")));
	}

	@Test
	public void compareOrdersIntsByValueNotByBytes() {
		// 255 is one byte 0xFF, 256 two bytes 0x01 0x00: bytewise 255 would sort last
		assertTrue(XTCcalc.compare(XTCcalc.getBytes(255), XTCcalc.getBytes(256), 1) < 0);
		// With 3 as the third argument, the same pair comes out the other way, as a bytewise
		// comparison would order it.
		assertTrue(XTCcalc.compare(XTCcalc.getBytes(255), XTCcalc.getBytes(256), 3) > 0);
		assertTrue(XTCcalc.compare(XTCcalc.getBytes(2.0d), XTCcalc.getBytes(-3.0d), 5) > 0);
		assertTrue(XTCcalc.compare(XTCcalc.getBytes("a"), XTCcalc.getBytes("\u00e4"), 2) < 0);
	}
}
