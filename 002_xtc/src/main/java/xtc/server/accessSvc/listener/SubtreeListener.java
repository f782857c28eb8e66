/*
 * Callbacks that SubtreeHandler drives while walking a subtree: begin, then element, attribute and
 * text events in document order, each carrying the node's DeweyID, then end. The handler turns any
 * XTCexception thrown here into a SAXException.
 */
package xtc.server.accessSvc.listener;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.XTCtransaction;

public interface SubtreeListener {
    void processText(XTCtransaction ta, Locator locator, XTCdeweyID deweyID, String text) throws XTCexception;

    void processElement(XTCtransaction ta, Locator locator, XTCdeweyID deweyID, int vocabularyID, String name) throws XTCexception;

    void processAttribute(XTCtransaction ta, Locator locator, XTCdeweyID deweyID, int vocabularyID,
        String attributeName, String attributeValue) throws XTCexception;

    void begin(XTCtransaction ta) throws XTCexception;

    void end(XTCtransaction ta) throws XTCexception;
}
