/*
 * Calls initPrinting on every QgmSplitOp and QgmHtjSpecification it is notified about. It never
 * asks the walker for anything, since it always returns false.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine;

import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;

public class PrintInitializerObserver implements MatchableObserver {

	@Override
	public boolean notifyNodeFound(Matchable m, LightID id) {
		if (m instanceof QgmSplitOp) {
			((QgmSplitOp)m).initPrinting();
		} 
		if (m instanceof QgmHtjSpecification) {
			((QgmHtjSpecification)m).initPrinting();
		}
		
		return false;
	}
	
	
}
