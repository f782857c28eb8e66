/*
 * A SubtreeListener that only writes each traversal event to the log at debug level and changes no
 * data. Element and attribute events carry the vocabulary ID. Every event shows the DeweyID and
 * its PCR. Attribute and text events also show the value.
 */
package xtc.server.accessSvc.listener;

import org.apache.log4j.Logger;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.XTCtransaction;

public class DebugListener implements SubtreeListener {
	private final static Logger log = Logger.getLogger(DebugListener.class);

	public void processText(final XTCtransaction transaction,
			final Locator locator, final XTCdeweyID deweyID, String text)
			throws XTCexception {
		// Each method checks isDebugEnabled first, so String.format and getPCR are skipped
		// entirely when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug(String.format("Text deweyID=%s pcr=%s text=%s", deweyID,
					deweyID.getPCR(), text));
		}
	}

	public void processAttribute(final XTCtransaction transaction,
			final Locator locator, final XTCdeweyID deweyID,
			final int vocabularyID, final String attributeName,
			final String attributeValue) throws XTCexception {
		if (log.isDebugEnabled()) {
			log.debug(String.format(
					"Attribute deweyID=%s pcr=%s vocID=%s value=%s", deweyID,
					deweyID.getPCR(), vocabularyID, attributeValue));
		}
	}

	public void processElement(final XTCtransaction transaction,
			final Locator locator, final XTCdeweyID deweyID,
			final int vocabularyID, final String qName) throws XTCexception {
		if (log.isDebugEnabled()) {
			log.debug(String.format("Element deweyID=%s pcr=%s vocID=%s",
					deweyID, deweyID.getPCR(), vocabularyID));
		}
	}

	/**
	 * begin and end only log markers that bracket the node events of one traversal.
	 */
	public void begin(final XTCtransaction ta) throws XTCexception {
		if (log.isDebugEnabled()) {
			log.debug("Begin subtree traversal");
		}
	}

	public void end(final XTCtransaction ta) throws XTCexception {
		if (log.isDebugEnabled()) {
			log.debug("End subtree traversal");
		}
	}
}
