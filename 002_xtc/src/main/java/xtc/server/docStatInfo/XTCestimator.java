package xtc.server.docStatInfo;

import java.io.PrintWriter;

import xtc.server.XTCexception;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtransaction;

/**
 * This is the base interface for XTC estimators.
 */
public interface XTCestimator {
	
    // print a (text) representation of the given query in parameterString.
    // this query can be issued using estimate()
	public void view (XTCtransaction treg, String parameterString, PrintWriter stream) throws XTCexception;
	
	// estimates cardinality, calls estimateStep
    public EstimatedResult estimate (XTCtransaction treg, Locator docRef, String parameterString) throws XTCexception;
    
    // this is the single-step call on an estimation
    public EstimationContext estimateStep (XTCtransaction treg, EstimationContext context) throws XTCexception;
	
}
