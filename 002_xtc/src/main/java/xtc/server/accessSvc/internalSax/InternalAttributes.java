/*
 * SAX attribute list that can also return the Dewey ID stored for each attribute index.
 */
package xtc.server.accessSvc.internalSax;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import xtc.server.nodeSvc.XTCdeweyID;

public interface InternalAttributes extends Attributes {
	public XTCdeweyID getDeweyID(int index) throws SAXException;
}
