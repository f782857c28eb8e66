/*
 * SAX content handler with extra element and text callbacks that also pass the Dewey ID of the
 * node being reported.
 */
package xtc.server.accessSvc.internalSax;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

import xtc.server.nodeSvc.XTCdeweyID;

public interface InternalContentHandler extends ContentHandler {

	public void startElement(String uri, String localName, String qName,
			InternalAttributes attrs, XTCdeweyID deweyID) throws SAXException;

	public void characters(char ch[], int start, int length, XTCdeweyID deweyID)
			throws SAXException;

}
