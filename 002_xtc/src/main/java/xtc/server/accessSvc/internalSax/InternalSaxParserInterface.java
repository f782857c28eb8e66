package xtc.server.accessSvc.internalSax;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtransaction;

/**
 * Implementations send every event twice, through the plain SAX call and through the dewey ID
 * overload.
 */
public interface InternalSaxParserInterface {
	/**
	 * This method is a stripped sax-parser which passes all node information to
	 * an internal content handler. Scanning for right oriented nodes is
	 * applied on all legal nodes and parses them.
	 * 
	 * @param ta
	 *            Transaction to be executed up to
	 * @param loc
	 *            Locator of a specified document
	 * @param handler
	 *            a contentHandler is used as output
	 * @throws XTCexception
	 */
	public void saxParse(XTCtransaction ta, Locator loc,
			InternalContentHandler handler) throws XTCexception;
	
}
