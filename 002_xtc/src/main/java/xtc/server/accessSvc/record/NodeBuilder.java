package xtc.server.accessSvc.record;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;

/**
 * Interface which needs to be implemented by all different record builders used
 * in the record manager implementations.
 */
public interface NodeBuilder {
	/**
	 * The last argument holds the raw stored value for the node; ChildTextsStream passes the index
	 * value of each entry here.
	 */
	XTCnode buildRecord(XTCtransaction transaction, Locator locator,
			XTCdeweyID deweyID, byte[] linkRSlot) throws XTCexception;
}
