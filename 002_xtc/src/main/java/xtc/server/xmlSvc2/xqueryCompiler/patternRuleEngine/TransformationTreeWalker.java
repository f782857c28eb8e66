/*
 * Walks a tree depth first, notifying observers of each node before its children and descending
 * into every child. getChildren() is read again on each step, so changes an observer makes to a
 * child list are followed.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine;

import xtc.server.XTCexception;

public class TransformationTreeWalker extends TreeWalker {

	@Override
	protected void traverseTopDown(Matchable matchable, LightID dewID) throws XTCexception {			
			notifyNode(matchable, dewID);
			
			LightID cDewID = dewID.createChild();
			for (int i = 0; i < matchable.getChildren().size(); i++) {
								
				traverseTopDown(matchable.getChildren().get(i), cDewID);
				cDewID = cDewID.createNextSibling();				
				
			}		
	}
}
