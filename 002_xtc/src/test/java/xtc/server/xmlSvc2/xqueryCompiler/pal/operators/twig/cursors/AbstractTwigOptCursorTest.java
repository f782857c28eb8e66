/*
 * Checks where a twig cursor puts the bounds of the subtree under its begin node in document
 * order, and how containment and ordering change once the cursor is consumed. Each test builds its
 * cursors with the at helper, which sets only the begin ID.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import xtc.server.nodeSvc.XTCdeweyID;

public class AbstractTwigOptCursorTest {

	/**
	 * Builds a cursor whose begin is the Dewey ID parsed from id; the tests set nothing else on
	 * it.
	 */
	private static AbstractTwigOptCursor at(String id) throws Throwable {
		VirtualTwigOptCursor c = new VirtualTwigOptCursor(null);
		c.setBegin(new XTCdeweyID(id));
		return c;
	}

	@Test
	public void positionsAroundTheSubtreeOfBegin() throws Throwable {
		AbstractTwigOptCursor c = at("1:1.3.5");
		XTCdeweyID begin = c.getBegin();
		XTCdeweyID firstChild = new XTCdeweyID("1:1.3.5.3");
		XTCdeweyID attribute = new XTCdeweyID("1:1.3.5.1.3");
		XTCdeweyID lastDescendant = new XTCdeweyID("1:1.3.5.99.7");
		XTCdeweyID nextSibling = new XTCdeweyID("1:1.3.7");
		XTCdeweyID insertedSibling = new XTCdeweyID("1:1.3.6.3");

		// BeginPlusOne must fall strictly between begin and its first descendants, here both the
		// attribute 1:1.3.5.1.3 and the child 1:1.3.5.3.
		assertTrue(begin.compareTo(c.getBeginPlusOne()) < 0);
		assertTrue(c.getBeginPlusOne().compareTo(attribute) < 0);
		assertTrue(c.getBeginPlusOne().compareTo(firstChild) < 0);
		assertTrue(lastDescendant.compareTo(c.getEndPlusOne()) < 0);
		assertTrue(c.getEndPlusOne().compareTo(nextSibling) < 0);
		assertTrue(c.getEndPlusOne().compareTo(insertedSibling) <= 0);
	}

	@Test
	public void consumedCursorSortsLastAndContainsNothing() throws Throwable {
		AbstractTwigOptCursor parent = at("1:1.3");
		AbstractTwigOptCursor child = at("1:1.3.5");
		AbstractTwigOptCursor later = at("1:1.5");

		assertTrue(parent.contains(child));
		assertFalse(child.contains(parent));
		assertFalse(parent.contains(later));
		assertTrue(parent.compareTo(later) < 0);

		// After setConsumed the same parent sorts after 1:1.5, which it preceded before, and no
		// longer contains its child.
		parent.setConsumed();
		assertTrue(parent.compareTo(later) > 0);
		assertFalse(parent.contains(child));
	}
}
