/*
 * Declares the contract for collecting candidate auto-index paths per locator, filtering them, and
 * registering the remaining ones as index definitions in the query context.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts;

import xtc.server.XTCexception;
import xtc.server.autoIndex.AutoIndexPath;
import xtc.server.autoIndex.AutoIndexRunningPathManager;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XTCxqueryContext;

public interface AutoIndexEnumerationContext {
	public AutoIndexRunningPathManager getRunningPath();
	public void addCandidateIndex(AutoIndexPath path) throws XTCexception;
	public void removeCandidateIndex(Locator locator) throws XTCexception;
	public XTCxqueryContext getXqueryContext();
	/**
	 * In AIFullCandidate this sets PCRs on path and CAS candidates, so it runs before
	 * addCandidateIndexToQueryContext.
	 */
	public void filterCandidateIndex() throws XTCexception;
	public void addCandidateIndexToQueryContext() throws XTCexception;
}
