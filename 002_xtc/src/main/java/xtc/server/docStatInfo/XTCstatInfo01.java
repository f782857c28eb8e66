/*
 * Serves per-document statistics requests. Each public method turns a document name into a Locator
 * and gets that document's EstimatorList from an in-memory cache keyed by root page ID. It then
 * builds, removes, queries, lists or views an estimator picked by type and parameter string. A
 * list is read from its stored index on first use, or created empty when no descriptor page is
 * recorded. Build and delete write the list back with makePersistent, and the cache is shared by
 * every call on this instance.
 */
package xtc.server.docStatInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.List;

import xtc.server.XTCexception;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.docStatInfo.ps.PSTree;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;

public class XTCstatInfo01 implements XTCstatInfo {

	protected final DBServices dbServices;
	/**
	 * Holds one estimator list per document root page; this class only adds entries and never
	 * removes them.
	 */
	protected Hashtable<PageID, EstimatorList> documentSummaries;
	
	public XTCstatInfo01(XTCnodeMgr nodeMgr, MetaDataMgr metaDataMgr,
			BufferManager bufferManager) {

		// The services object gets a reference to this instance, and every list it hands out or
		// loads is wired to it.
		dbServices = new DBServices(nodeMgr, bufferManager, metaDataMgr, this);
		documentSummaries = new Hashtable<PageID, EstimatorList>();
	}

	//  --- auxiliary ---
	
	protected EstimatorList getEstimatorList(XTCtransaction ta, Locator loc) throws XTCexception {

		EstimatorList estimators = documentSummaries.get(loc.getRootPageID());
		if (estimators == null) {
			// A non-null descriptor page ID means the list was stored earlier, so it is read back
			// instead of being built fresh.
			PageID indexPid = loc.getStatistics(ta).getDescriptorPageID();
			if (indexPid != null) {
				// It was saved to disk at some point. Load it.
				dbServices.debug(this, String.format("Loading estimator list from index %s", indexPid.toString()));
			
				try {
					IndexIterator iterator = IndexStorer.getIterator(ta, dbServices.getBufferManager(), indexPid);
					estimators = (EstimatorList) IndexStorer.readObject(iterator);
					// The list that was read back is given the shared services before it is
					// cached, so it can work like a newly created one.
					estimators.setDbServices(dbServices);
					documentSummaries.put(loc.getRootPageID(), estimators);
	
					iterator.close();
				} catch (Exception e) {
					// Any failure while reading the stored list reaches the caller as an
					// XTCexception.
					throw new XTCexception(e);
				}

			} else {
				// Create a new one
				estimators = new EstimatorList(dbServices);
				documentSummaries.put(loc.getRootPageID(), estimators);
			}
		}

		return estimators;
	}
	
	/**
	 * Throws instead of returning null, so every public method can use the locator without a null
	 * check.
	 */
	protected Locator getLocator(XTCtransaction ta, String docName) throws XTCexception {
		Locator loc = dbServices.getMetaDataMgr().getLocator(ta, docName);
		
		if (loc == null) {
			throw new XTCexception("Document \"" + docName + "\" was not found in the database");
		}
		
		return loc;
	}
	
	
	//  --- XTCstatInfo interface ---

	@Override
	public String runXmlStats(XTCtransaction ta, String docName, XTCestimatorType type, boolean force, String params) throws XTCexception {
		EstimatorDescriptor desc = new EstimatorDescriptor(type, params);
		Locator loc = getLocator(ta, docName);
		EstimatorList estimatorList = getEstimatorList(ta, loc);
		
		// Without force, an existing entry for the same descriptor stops the call. With force, the
		// estimator is rebuilt and the list is stored again.
		if (!force && estimatorList.contains(desc)) {
			return "[RXS] There is already a structure like that. Use -f to force the rebuilding";
		} else {
			estimatorList.buildEstimator(ta, docName, desc);
			// Storing right after the change keeps the saved index in step with the cached list.
			estimatorList.makePersistent(ta, loc);
			return String.format("[RXS] Structure %s was successfully built and stored", desc);
		}
	}

	@Override
	public String deleteXmlStats(XTCtransaction ta, String docName, XTCestimatorType type, String params) throws XTCexception {
		EstimatorDescriptor desc = new EstimatorDescriptor(type, params);
		Locator loc = getLocator(ta, docName);
		EstimatorList estimatorList = getEstimatorList(ta, loc);
		estimatorList.removeEstimator(ta, desc);
		// The list is stored after removal so the change also reaches the saved index.
		estimatorList.makePersistent(ta, loc);
		return String.format("[DXS] Structure %s was successfully removed from the system", desc);
	}

	@Override
	public String estimate(XTCtransaction ta, String docName, XTCestimatorType type, String paramString, String aux, String query) throws XTCexception {
		EstimatorDescriptor desc = new EstimatorDescriptor(type, paramString);
		Locator loc = getLocator(ta, docName);
		EstimatorList estimatorList = getEstimatorList(ta, loc);
		// Relative queries are made descendant paths, so "book/title" becomes "//book/title".
		if (query.charAt(0) != '/') {
			query = "//" + query;
		}
		AbstractEstimator estimator = estimatorList.getEstimator(ta, desc);
		if (estimator == null) {
			throw new XTCexception("Estimator is not loaded");
		} else {
			// An empty aux string leaves the parameters as they are, while "a:b" passes the array
			// ["a", "b"].
			if (!aux.equals("")) {
				// Extra parameters are colon-separated
				estimator.setParameters(aux.split(":"));
			}
			return estimator.estimate(ta, loc, query).toString();
		}
	}

	@Override
	public String generateQueryWorkload(XTCtransaction ta, String docName, List<String> params) throws XTCexception {
		Locator loc = getLocator(ta, docName);
		EstimatorList estimatorList = getEstimatorList(ta, loc);
		PSTree ps = null;
		
		try {
			ps = getPS(ta, docName);
			new XTCworkloadGenerator(ta, dbServices, loc, ps, params).generateWorkload(docName);
			return String.format("[GQW] Output printed to %s_*.txt files\n", docName);
		} catch (ParseException e) {
			// A ParseException from parsing the parameters returns the generator's usage text
			// instead of throwing.
			e.printStackTrace();
			return XTCworkloadGenerator.usage();
		}
	}
	

	@Override
	public XTCestimator getEstimator(XTCtransaction ta, Locator loc, XTCestimatorType type, String paramString) throws XTCexception {
		EstimatorList estimatorList = getEstimatorList(ta, loc);
		EstimatorDescriptor desc = new EstimatorDescriptor(type, paramString);
		return estimatorList.getEstimator(ta, desc);
		
	}
	
	@Override
	public XTCestimator getEstimator(XTCtransaction ta, Locator loc, XTCestimatorType type) throws XTCexception {
		EstimatorList estimatorList = getEstimatorList(ta, loc);
		// This overload uses the type's own default parameter string as the descriptor parameters.
		EstimatorDescriptor desc = new EstimatorDescriptor(type, type.getParameterString());
		return estimatorList.getEstimator(ta, desc);
	}
	
	@Override
	public PSTree getPS(XTCtransaction ta, String docName) throws XTCexception {
		Locator loc = getLocator(ta, docName);
		EstimatorList estimatorList = getEstimatorList(ta, loc);
		// The pswt estimator is tried first and ps second; if neither exists, null is returned.
		AbstractEstimator e = estimatorList.getEstimator(ta, new EstimatorDescriptor(XTCestimatorType.pswt));
		if (e == null) 
			e = estimatorList.getEstimator(ta, new EstimatorDescriptor(XTCestimatorType.ps));
		return (PSTree) e;
	}

	@Override
	public String listXmlStats(XTCtransaction ta, String docName) throws XTCexception {
		Locator loc = getLocator(ta, docName);
		EstimatorList estimators = getEstimatorList(ta, loc);
		return estimators.toString();
	}

	@Override
	public String viewXmlStats(XTCtransaction ta, String docName, XTCestimatorType type, String paramString) throws XTCexception {
		EstimatorDescriptor desc = new EstimatorDescriptor(type, paramString);
		Locator loc = getLocator(ta, docName);
		EstimatorList estimators = getEstimatorList(ta, loc);
		StringWriter sw = new StringWriter();
		
		AbstractEstimator estimator = estimators.getEstimator(ta, desc);
		if (estimator == null) {
			throw new XTCexception("Estimator is not loaded");
		} else {
			// The estimator writes its view into the StringWriter, whose contents become the
			// result.
			estimator.view(ta, docName, new PrintWriter(sw));
		}
		
		return sw.toString();
	}
}
