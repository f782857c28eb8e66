/*
 * Handler base whose Dewey ID callbacks do nothing, like the inherited DefaultHandler ones, so a
 * subclass overrides only the callbacks it needs.
 */
package xtc.server.accessSvc.internalSax;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import xtc.server.nodeSvc.XTCdeweyID;

public class InternalDefaultHandler extends DefaultHandler implements
		InternalContentHandler {

	public void startElement(String uri, String localName, String qName,
			InternalAttributes attrs, XTCdeweyID deweyID) throws SAXException {
	}

	public void characters(char ch[], int start, int length, XTCdeweyID deweyID)
			throws SAXException {
	}

}
