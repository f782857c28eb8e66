/*
 * A callback contract for a pattern fed by a plan-tree walk. Each plan is reported as a leaf or
 * inner node with its dewey position and level, then reported again once its subtree is finished.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern;

import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;

public interface TranslationPattern {
	public void notifyLeafNodeFound(Plan node, TranslationContext context, String dewey, int level);
	public void notifyInnerNodeFound(Plan node, TranslationContext context, String dewey, int level);
	public void notifySubtreeFinished(Plan node, TranslationContext context, String dewey, int level);
}
