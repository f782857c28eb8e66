/*
 * Keeps a list of Dewey IDs in step with the inherited SAX attribute list, so one index reads both
 * an attribute and its ID.
 */
package xtc.server.accessSvc.internalSax;

import java.util.ArrayList;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import xtc.server.nodeSvc.XTCdeweyID;

public class InternalAttributesImpl extends AttributesImpl implements
		InternalAttributes {

	private ArrayList<XTCdeweyID> deweyIDs;

	public InternalAttributesImpl() {
		super();
		deweyIDs = new ArrayList<XTCdeweyID>();
	}

	void addAttribute(String uri, String localName, String qName, String type,
			String value, XTCdeweyID deweyID) throws SAXException {
		super.addAttribute(uri, localName, qName, type, value);
		// Appending right after the superclass add keeps index i of both lists on the same
		// attribute.
		deweyIDs.add(deweyID);
	}

	public XTCdeweyID getDeweyID(int index) throws SAXException {
		// Valid indexes run from 0 to size minus one; on an empty list, every index is rejected.
		if (index < 0 || index > deweyIDs.size() - 1)
			throw new SAXException(
					"InternalAttributesImpl [getDeweyID] Index out of bounds");
		return deweyIDs.get(index);
	}
}
