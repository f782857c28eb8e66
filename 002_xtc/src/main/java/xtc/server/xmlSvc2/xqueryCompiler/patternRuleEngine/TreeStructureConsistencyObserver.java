/*
 * Checks a syntax tree's parent and child links while a walker notifies nodes. The first node
 * notified after construction or reset() is skipped as the root. Each later node must have a
 * parent whose child list contains it. Faults and traversal exceptions are printed to standard
 * output rather than thrown, so reset() is needed before the next walk.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine;

import xtc.server.XTCexception;

public class TreeStructureConsistencyObserver implements MatchableObserver {

	private boolean rootMatched;

	public TreeStructureConsistencyObserver() {
		super();
		rootMatched = false;
	}

	/*
	 * Checks that every node below the first notified one has a parent that
	 * lists it among its children.
	 */
	@Override
	public boolean notifyNodeFound(Matchable m, LightID deweyId) {
		try {
			if (!rootMatched) {
				rootMatched = true;
			} else {
				// check parent and child
				Matchable p = m.getParent();
				if (p == null) {
					System.out.println("### ERROR: Syntax tree not consistent (inner node + "
							+ m.getClass().getSimpleName() + "@" + deweyId + " has no parent)");
				} else if (!p.getChildren().contains(m)) {
					System.out.println("### ERROR: Syntax tree not consistent (inner node + "
							+ m.getClass().getSimpleName() + "@" + deweyId + " is not contained in parent's child list)");
				}
			}
		} catch (XTCexception de) {
			System.out.println("Caught exception during tree traversal: " + de.getMessage());
			de.printStackTrace();
		}
		// Returning false means a walker keeps notifying the observers registered after this one.
		return false;
	}

	public void reset() {
		rootMatched = false;
	}

}
