package xtc.server.autoIndex.ai2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import xtc.server.util.XTCcalc;

/**
 * Virtual index IDs start at the catalog's start value; real IDs (page numbers) and materialized
 * candidates (negated real IDs) are not virtual.
 */
public class VirtualIndexIDManagerTest {

	@Test
	public void onlyIdsFromTheVirtualRangeAreVirtual() {
		int start = XTCcalc.setByte(0, 3, (byte) 127);
		// One above the start value lies in the virtual range.
		assertTrue(VirtualIndexIDManager.isIDVirtual(start + 1));
		assertFalse(VirtualIndexIDManager.isIDVirtual(77));
		// 77 and -77 stand for a real ID and a materialized candidate.
		assertFalse(VirtualIndexIDManager.isIDVirtual(-77));
		// A negated virtual ID is not virtual.
		assertFalse(VirtualIndexIDManager.isIDVirtual(-(start + 1)));
	}
}
