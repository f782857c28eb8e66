/*
 * Keeps path synopsis statistics in step with subtree changes. Each element, attribute or text
 * node that is reported adjusts the counter of the node's PCR through the locator's
 * PathSynopsisMgr. INSERT adds one node plus its value length. DELETE removes one node and its
 * length, and also raises the update counter by one. UPDATE mode, begin and end change nothing.
 */
package xtc.server.accessSvc.listener;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.XTCtransaction;

public class PathSynopsisStatisticsListener implements SubtreeListener {

	/**
	 * Set once per listener, so one instance handles a single kind of change.
	 */
	private ListenMode mode;

	public PathSynopsisStatisticsListener(ListenMode mode) {
		this.mode = mode;
	}

	@Override
	public void begin(XTCtransaction ta) throws XTCexception {

	}

	@Override
	public void end(XTCtransaction ta) throws XTCexception {
	}

	@Override
	public void processAttribute(XTCtransaction ta, Locator locator,
			XTCdeweyID deweyID, int VocabularyID, String attributeName,
			String attributeValue) throws XTCexception {
		// For example, inserting an attribute with value "abc" calls increaseCounter with 1 and 3.
		// Deleting it passes -1 and 3.
		if (mode == ListenMode.INSERT)
			locator.getPathSynopsisMgr().increaseCounter(ta, locator,
					deweyID.getPCR(), 1, attributeValue.length());
		else if (mode == ListenMode.DELETE) {
			locator.getPathSynopsisMgr().increaseCounter(ta, locator,
					deweyID.getPCR(), -1, attributeValue.length());
			locator.getPathSynopsisMgr().increaseUpdateCounter(ta, locator,
					deweyID.getPCR(), 1);
		}
	}

	@Override
	public void processElement(XTCtransaction ta, Locator locator,
			XTCdeweyID deweyID, int VocabularyID, String name)
			throws XTCexception {
		if (mode == ListenMode.INSERT) {
			// Elements have no value of their own, so their length contribution is 0.
			locator.getPathSynopsisMgr().increaseCounter(ta, locator,
					deweyID.getPCR(), 1, 0);
		} else if (mode == ListenMode.DELETE) {
			locator.getPathSynopsisMgr().increaseCounter(ta, locator,
					deweyID.getPCR(), -1, 0);
			// A deletion also counts as one update for the node's PCR.
			locator.getPathSynopsisMgr().increaseUpdateCounter(ta, locator,
					deweyID.getPCR(), 1);
		}

	}

	@Override
	public void processText(XTCtransaction ta, Locator locator,
			XTCdeweyID deweyID, String text) throws XTCexception {
		if (mode == ListenMode.INSERT) {
			// Text is counted by its length after SubtreeHandler has trimmed it.
			locator.getPathSynopsisMgr().increaseCounter(ta, locator,
					deweyID.getPCR(), 1, text.length());
		} else if (mode == ListenMode.DELETE) {
			locator.getPathSynopsisMgr().increaseCounter(ta, locator,
					deweyID.getPCR(), -1, text.length());
			locator.getPathSynopsisMgr().increaseUpdateCounter(ta, locator,
					deweyID.getPCR(), 1);
		}
	}

}
