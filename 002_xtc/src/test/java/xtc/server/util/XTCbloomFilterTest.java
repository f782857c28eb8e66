/*
 * Puts 50 two-byte keys into a filter, rebuilds a copy from its toString text and checks that the
 * copy still reports every key. A copy of an empty filter reports none.
 */
package xtc.server.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XTCbloomFilterTest {

	@Test
	public void keysSurviveTheTextForm() {
		XTCbloomFilter filter = new XTCbloomFilter();
		for (int i = 0; i < 50; i++) {
			filter.put(new byte[] { XTCcalc.getByte0(i), XTCcalc.getByte1(i) });
		}
		XTCbloomFilter copy = new XTCbloomFilter(filter.toString());
		for (int i = 0; i < 50; i++) {
			assertTrue(copy.hasKey(new byte[] { XTCcalc.getByte0(i), XTCcalc.getByte1(i) }));
		}
		assertFalse(new XTCbloomFilter(new XTCbloomFilter().toString()).hasKey(new byte[] { 1, 0 }));
	}
}
