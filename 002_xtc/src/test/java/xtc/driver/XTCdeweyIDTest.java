/*
 * Checks how XTCdeweyID reads IDs written as a document number, a colon and dot-separated
 * divisions, and how it derives their levels, parents and document order.
 */
package xtc.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XTCdeweyIDTest {

	@Test
	public void evenDivisionsAreNoLevel() throws XTCexception {
		XTCdeweyID child = new XTCdeweyID("5:1.3.4.3");
		XTCdeweyID parent = new XTCdeweyID("5:1.3");
		assertEquals(2, child.getLevel());
		assertEquals(parent, child.getParentDeweyID());
		assertTrue(child.isChildOf(parent));
		assertFalse(child.isChildOf(parent.getParentDeweyID()));
		assertTrue(child.isDescendantOf(parent.getParentDeweyID()));
		// The root has no parent and answers null.
		assertNull(parent.getParentDeweyID().getParentDeweyID());
	}

	@Test
	public void documentOrderPutsAncestorFirst() throws XTCexception {
		assertTrue(new XTCdeweyID("5:1.3").compareTo(new XTCdeweyID("5:1.3.1")) < 0);
		assertTrue(new XTCdeweyID("5:1.3.5").compareTo(new XTCdeweyID("5:1.5")) < 0);
		// The document number decides first, so 6:1 sorts after 5:1.3.
		assertTrue(new XTCdeweyID("6:1").compareTo(new XTCdeweyID("5:1.3")) > 0);
	}

	@Test(expected = XTCexception.class)
	public void missingDocumentSeparatorIsRefused() throws XTCexception {
		new XTCdeweyID("1.3.5");
	}
}
