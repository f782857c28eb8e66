package xtc.server.docStatInfo.xpath;

import xtc.server.XTCexception;
import xtc.server.docStatInfo.DBServices;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc.XTCxpathPredicate;
import xtc.server.xmlSvc.XTCxpathStep;

/**
 * This is a wrapper for the XTCxpathStep object. We need this wrapper class to reimplement a few methods that 
 * are not provided by the original implementation or to add some extra functionality required for estimations. 
 * Basically we need to have a valid Connection to the database to get vocIDs, otherwise we can't work with the steps. 
 */
public class XTCxpathStepEstimation extends XTCxpathStep {
	/** Identifier for serialization to work correctly */
	static final long serialVersionUID = 1;

	/**
	 * Database services
	 */
	protected final DBServices dbServices;

	/**
	 * Stores the cardinality of the given step
	 */
	int cardinality = 0;

    /**
     * Children selectivity
     */
    long childSelectivity = 0;

	public XTCxpathStepEstimation(DBServices dbServices, int nodeAxis, int nodeTestType, String nodeTest, XTCxpathPredicate s) {
		super(nodeAxis, nodeTestType, nodeTest, s);
		this.dbServices = dbServices;
	}

	public XTCxpathStepEstimation(DBServices dbServices, String stepString) throws XTCexception {
		super(stepString);
		this.dbServices = dbServices;
	}


	/**
	 * Creates a clone of the step and its predicate.
	 */
	@Override
	public XTCxpathStepEstimation createClone() throws XTCexception {
		// The predicate is cloned too, so binding variables on the clone does not affect the
		// original.
		return new XTCxpathStepEstimation(dbServices, getAxis(),
				getNodeTestType(), getNodeTest(), (getPredicate() != null ? getPredicate().createClone()
						: null));
	}
	
	/**
	 * Gets the VocID of this node from the document on which we are working.
	 * 
	 * @param ctransaction transaction within which the vocid is retrieved
	 * @param locator locator of the document where the path step is applied 
	 * @return VocID of the current step NodeTest
	 */
	public int getTargetVocid(XTCtransaction ctransaction, Locator locator) throws XTCexception {
		// The vocID is looked up on every call and is not cached in the step.
		return dbServices.getVocID(ctransaction, locator, getNodeTest());
	}

	@Deprecated
	public short getTargetVocid(XTCtransaction ctransaction, MetaDataMgr mgr, int docID) throws XTCexception {
		// Casts to short, so vocabulary IDs above Short.MAX_VALUE wrap to negative values.
		return (short) mgr.getDictionaryMgr().getVocabularyID(ctransaction, getNodeTest());
	}

	@Deprecated
	public short getTargetVocid(XTCtransaction ctransaction, int docID) throws XTCexception {
		// docID is passed along, but the overload it calls does not use it.
		return getTargetVocid(ctransaction, dbServices.getMetaDataMgr(), docID);
	}
	
}
