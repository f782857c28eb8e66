/*
 * Fills a hash table made with room for 2 entries, then checks that a third put throws an
 * XTCexception naming the table and its limit. The timeout fails the test if the put loops instead
 * of throwing.
 */
package xtc.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import xtc.server.XTCexception;

public class XTCdiagMgrTest {

	@Test(timeout = 5000)
	public void fullHashTableThrowsInsteadOfLooping() throws XTCexception {
		XTChashTable table = new XTChashTable("t", 2);
		table.put(XTCcalc.getBytes(1), 1);
		table.put(XTCcalc.getBytes(2), 2);
		try {
			table.put(XTCcalc.getBytes(3), 3);
			fail("a full table must throw");
		} catch (XTCexception e) {
			assertEquals("Hashtable t full, max elements 2 reached.", e.getMessage());
		}
	}
}
