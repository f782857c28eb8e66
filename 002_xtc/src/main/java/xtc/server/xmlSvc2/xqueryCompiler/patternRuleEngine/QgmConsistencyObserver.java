/*
 * Prints the locator of each node access operator it sees, or an error line if that locator is
 * null. Other nodes and non-node accesses print nothing.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine;

import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

public class QgmConsistencyObserver implements MatchableObserver {

	/**
	 * Reports node access operators and their referenced documents.
	 */
	@Override
	public boolean notifyNodeFound(Matchable m, LightID id) {
		
		  if (m instanceof QgmAccessOp) {
			QgmAccessOp aOp = (QgmAccessOp) m;
			if (aOp.isNodeAccess() && aOp.getLocator() == null) {
				System.out.println("QgmConsistencyObserver [notifyNodeFound] ### error: no referenced documents for following access operator found: " + aOp.toXmlString(""));
			} else if (aOp.isNodeAccess()) {
				System.out.println("QgmConsistencyObserver [notifyNodeFound] referenced documents for access " + aOp.toXmlString("") + ": " + aOp.getLocator());
			}
		} 
		
		
		return false;

	}
}
