package xtc.server.accessSvc.listener;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtransaction;

/**
 * Adds a callback at each element's end so listeners can track nesting.
 */
public interface SubtreeListenerExtended extends SubtreeListener {
    /**
     * Event handler invoked when the processing of an element is complete.
     *
     * @param ta Transaction
     * @param locator Locator instance containing documents meta information
     * @throws XTCexception if handling the event fails
     */
    void endElement(XTCtransaction ta, Locator locator) throws XTCexception;
}
