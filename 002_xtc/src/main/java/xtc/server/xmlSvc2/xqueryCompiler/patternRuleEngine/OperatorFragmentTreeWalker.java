/*
 * Walks an operator tree depth first and notifies observers of each node before its children, but
 * does not descend below a QgmTupleVariable, which itself is still notified.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;

public class OperatorFragmentTreeWalker extends TreeWalker {

	@Override
	protected void traverseTopDown(Matchable matchable, LightID dewID) throws XTCexception {			
			notifyNode(matchable, dewID);
			
			// don't consider QgmTupleVariables as children (although they are)
			if (matchable instanceof QgmTupleVariable) {
				return;
			}
			
			// The first child gets the child ID and each later sibling the next one: under 1, the
			// children are 1.2, 1.3 and so on.
			LightID cDewID = dewID.createChild();
			for (int i = 0; i < matchable.getChildren().size(); i++) {
								
				traverseTopDown(matchable.getChildren().get(i), cDewID);
				cDewID = cDewID.createNextSibling();				
				
			}		
	}
}
