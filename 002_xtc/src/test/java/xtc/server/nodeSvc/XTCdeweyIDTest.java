package xtc.server.nodeSvc;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XTCdeweyIDTest {

	@Test
	public void newBetweenLiesStrictlyBetweenSiblingsThreeApart() throws Throwable {
		// siblings as a deletion can leave them: 1.3 and 1.6.3 (inserted earlier between 1.5 and 1.7)
		XTCdeweyID lower = new XTCdeweyID("5:1.3");
		XTCdeweyID upper = new XTCdeweyID("5:1.6.3");
		XTCdeweyID between = XTCdeweyID.newBetween(lower, upper);
		// The result must compare strictly between both siblings; its text is the failure message.
		assertTrue(between.toString(), lower.compareTo(between) < 0 && between.compareTo(upper) < 0);
	}
}
