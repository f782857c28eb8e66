/*
 * Declares the statistics operations on a named document. They build, view, list and delete
 * estimator statistics of a given XTCestimatorType, estimate an XPath, and hand out an estimator
 * or the document's PSTree. Every method takes the transaction first and reports failure as
 * XTCexception.
 */
package xtc.server.docStatInfo;

import java.util.List;

import xtc.server.XTCexception;
import xtc.server.docStatInfo.ps.PSTree;
import xtc.server.metaData.Locator;
import xtc.server.taSvc.XTCtransaction;

/**
 * Takes care of all XML document statistic infos:
 * histogram, index, path tree...
 */
public interface XTCstatInfo
{
	public String runXmlStats(XTCtransaction tx, String docname, XTCestimatorType type, boolean createStandBy, String parameters) throws XTCexception;
	public String viewXmlStats(XTCtransaction tx, String docname, XTCestimatorType type, String parameters) throws XTCexception;
	public String listXmlStats(XTCtransaction tx, String docname) throws XTCexception;
	public String deleteXmlStats(XTCtransaction tx, String docname, XTCestimatorType type, String parameters) throws XTCexception;
	public String estimate(XTCtransaction tx, String docname, XTCestimatorType type, String xpath, String parameters, String remotePath) throws XTCexception;
	/**
	 * Unlike the string-based operations, these look up an estimator by Locator; the second
	 * overload takes no parameter string.
	 */
	public XTCestimator getEstimator(XTCtransaction tx, Locator locator, XTCestimatorType type, String parameters) throws XTCexception;
	public XTCestimator getEstimator(XTCtransaction tx, Locator locator, XTCestimatorType type) throws XTCexception;
	public PSTree getPS(XTCtransaction tx, String docname) throws XTCexception;
	public String generateQueryWorkload(XTCtransaction tx, String docname, List<String> parameters) throws XTCexception;
}
