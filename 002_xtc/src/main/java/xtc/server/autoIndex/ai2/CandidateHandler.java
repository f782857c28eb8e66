package xtc.server.autoIndex.ai2;

import java.util.List;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.AutoIndexEnumerationContext;

/**
 * Contract for analyzing auto-index enumeration contexts and PAL usage, listing candidates, and
 * picking the top ones above a benefit threshold as an index bundle. It also supplies index
 * definitions for each locator.
 */
public interface CandidateHandler {
	public String list(AutoIndexEnumerationContext context, String result);
    public IndexBundle generateTop(int benefitThreshold);
	public AutoIndexEnumerationContext getEnumerationContext(XTCxqueryContext xtcXqueryCntx);
	public void shutdown();
	public void analyzePalUsage(XTCxqueryContext xtcXqueryCntx);
	public List<SingleIdxDefinition> getIndexDefinitions(Locator locator,
			XTCtransaction xtcTransaction, boolean choosing) throws XTCexception;
	public boolean supportPalAnalysis();
	public void analyzeAIContext(AutoIndexEnumerationContext context);
	public void removeLocator(Locator locator);
	
	/**
	 * Names two kinds of update: turning a virtual index into a real one, and removing a virtual
	 * one.
	 */
	enum UPDATE {
		FROM_VIRTUA_TO_REAL,
		REMOVE_VIRTUAL
				
	}


}
