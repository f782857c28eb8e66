/*
 * Contract for the database catalog: the master document locator, vocabulary index number and
 * virtual index ID counter. Setters take a transaction so they can persist the value; start
 * prepares the manager and stopMgr ends it.
 */
package xtc.server.metaData.manager;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtransaction;

public interface CatalogMgr {

	int getVirtualIndexIDCounter();
	
	void setVirtualIndexIDCounter(final XTCtransaction tx, int nextID) throws XTCexception;
	
	Locator getMasterDocLocator();

	ArrayList<SingleIdxDefinition> getMasterIndexes();

	void start(final XTCtransaction ctransaction) throws XTCexception;

	void setMasterDocLocator(final XTCtransaction ctransaction, Locator locator) throws XTCexception;

	void setVocIdxNo(final XTCtransaction ctransaction, int vocIdxNo) throws XTCexception;

	int getVocIdxNo();

	void stopMgr() throws XTCexception;

}
