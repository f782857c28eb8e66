package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine;

import xtc.server.XTCexception;

/**
 * Objects implementing this interface can be registered at a 
 * {@link TreeWalker}. During notification, they are informed
 * which expressions have been found.
 */
public interface MatchableObserver {

	/**
	 * Method called by the container, where this interface has been
	 * registered at.
	 * @param matchable the matching tree node
	 * @param dewID an identifier that is moved during a tree traversal and provides a matching
	 * 			ID for matchable.
	 * @return boolean the result returned to the {@link TreeWalker}
	 * @throws XTCexception
	 */
	public boolean notifyNodeFound(Matchable matchable, LightID dewID) throws XTCexception;
	
}
