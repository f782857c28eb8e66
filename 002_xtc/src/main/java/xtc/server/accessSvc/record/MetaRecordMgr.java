/*
 * Implements the record manager interface as a dispatcher that owns one elementless and one full
 * record manager and forwards every call unchanged to one of them. Routing is decided per call
 * from a locator: a locator that reports a path synopsis goes to the elementless manager, any
 * other goes to the full manager. Methods that receive a node take the locator from that node, so
 * no routing state is kept between calls. The only exception is storing a new document, which
 * chooses by a flag on the put info instead of by the locator.
 */
package xtc.server.accessSvc.record;

import java.util.ArrayList;

import xtc.driver.PutInfoObject;
import xtc.server.XTCexception;
import xtc.server.accessSvc.SubtreeScanner;
import xtc.server.accessSvc.elementless.ElementlessRecordMgr;
import xtc.server.accessSvc.full.FullRecordManager;
import xtc.server.accessSvc.idxMgr.IndexManager;
import xtc.server.metaData.Locator;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.Stream;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.parser.SubtreeParser;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;

/**
 * This class represents a meta record manager, which implements the
 * {@link XTCrecordMgr} interface and maps each operation to its real record
 * manager instance. The record storage model in use (elementless or full)
 * is derived from the locator of the document.
 */
public class MetaRecordMgr implements XTCrecordMgr {
	/**
	 * Receives every call whose locator has a path synopsis; it is the only delegate built with
	 * the path synopsis manager.
	 */
	private final XTCrecordMgr elRecordMgr;
	/**
	 * Receives every call whose locator has no path synopsis, including documents stored with the
	 * elementless flag off.
	 */
	private final XTCrecordMgr fullRecordMgr;

	/**
	 * Both delegates are created right away, whichever storage model later calls use, so each
	 * instance of this class builds two record managers.
	 */
	public MetaRecordMgr(BufferManager bufferManager,
			DictionaryMgr dictionaryMgr, IndexManager indexMgr,
			PathSynopsisMgr pathSynopsisMgr) {

		// Buffer, dictionary and index managers are passed to both delegates.
		this.elRecordMgr = new ElementlessRecordMgr(bufferManager, dictionaryMgr, indexMgr, pathSynopsisMgr);
		// No path synopsis manager is passed here, matching the routing rule that full storage
		// serves locators without a path synopsis.
		this.fullRecordMgr = new FullRecordManager(bufferManager, dictionaryMgr, indexMgr);
	}

	/**
	 * Utility method.
	 * 
	 * @param locator
	 *            the locator to analyze.
	 * @return the right record manager for the locator.
	 */
	private XTCrecordMgr get(Locator locator) {
		// check if we have an elementless storage engine or not and return the
		// right record manager
		if (locator.hasPathSynopsis())
			return this.elRecordMgr;
		else
			return this.fullRecordMgr;
	}

	/**
	 * Fragment deletion gets only a locator and page IDs, so routing uses the given locator
	 * directly.
	 */
	@Override
	public void delete(XTCtransaction transaction, Locator locator, ArrayList<PageID> context) throws XTCexception {
		this.get(locator).delete(transaction, locator, context);
	}

	/**
	 * Node-based operations from here on route by node.getLocator(), so a node must carry the
	 * locator of its document for the call to reach the right delegate.
	 */
	@Override
	public void deleteRecord(XTCtransaction transaction, XTCnode node) throws XTCexception {
		this.get(node.getLocator()).deleteRecord(transaction, node);
	}

	@Override
	public XTCnode getAttribute(XTCtransaction transaction, XTCnode node, String name) throws XTCexception {
		return this.get(node.getLocator()).getAttribute(transaction, node, name);
	}

	@Override
	public ArrayList<XTCnode> getAttributes(XTCtransaction transaction, XTCnode node) throws XTCexception {
		return this.get(node.getLocator()).getAttributes(transaction, node);
	}

	@Override
	public Stream<XTCnode> getChildTexts(XTCtransaction transaction, XTCnode node) throws XTCexception {
		return this.get(node.getLocator()).getChildTexts(transaction, node);
	}

	@Override
	public XTCdeweyID getDeweyIDforIDattribute(XTCtransaction transaction, Locator locator, byte[] id) throws XTCexception {
		return this.get(locator).getDeweyIDforIDattribute(transaction, locator, id);
	}

	@Override
	public XTCnode getFirstChild(XTCtransaction transaction, XTCnode node) throws XTCexception {
		return this.get(node.getLocator()).getFirstChild(transaction, node);
	}

	@Override
	public ArrayList<XTCnode> getFragmentRecords(XTCtransaction transaction, XTCnode node) throws XTCexception {
		return this.get(node.getLocator()).getFragmentRecords(transaction, node);
	}

	@Override
	public XTCnode getLastChild(XTCtransaction transaction, XTCnode node) throws XTCexception {
		return this.get(node.getLocator()).getLastChild(transaction, node);
	}

	@Override
	public XTCnode getNextSibling(XTCtransaction transaction, XTCnode node) throws XTCexception {
		return this.get(node.getLocator()).getNextSibling(transaction, node);
	}

	@Override
	public XTCnode getParent(XTCtransaction transaction, XTCnode node) throws XTCexception {
		return this.get(node.getLocator()).getParent(transaction, node);
	}

	@Override
	public XTCnode getPrevSibling(XTCtransaction transaction, XTCnode node) throws XTCexception {
		return this.get(node.getLocator()).getPrevSibling(transaction, node);
	}

	@Override
	public XTCnode getRecord(XTCtransaction transaction, Locator locator, XTCdeweyID deweyID) throws XTCexception {
		return this.get(locator).getRecord(transaction, locator, deweyID);
	}

	/**
	 * Creating the scanner is delegated too, so the scanner type depends on the storage model of
	 * the locator.
	 */
	@Override
	public SubtreeScanner getScanner(XTCtransaction transaction,
			Locator locator, XTCdeweyID deweyID) throws XTCexception {
		return this.get(locator).getScanner(transaction, locator, deweyID);
	}

	/**
	 * All scan bounds, the node test, limit and phase flags pass through unchanged; this class
	 * neither splits nor merges partitions.
	 */
	@Override
	public ArrayList<XTCnode> getScanPartition(XTCtransaction transaction,
			Locator locator, XTCdeweyID contextDeweyID,
			XTCdeweyID fromDeweyID, XTCdeweyID toDeweyID, NodeTest test,
			int limit, boolean singlePage, boolean last) throws XTCexception {
		return this.get(locator).getScanPartition(transaction, locator, contextDeweyID, fromDeweyID, toDeweyID, test, limit, singlePage, last);
	}

	@Override
	public String getText(XTCtransaction transaction, XTCnode node) throws XTCexception {
		return this.get(node.getLocator()).getText(transaction, node);
	}

	@Override
	public XTCnode getValue(XTCtransaction transaction, XTCnode node) throws XTCexception {
		return this.get(node.getLocator()).getValue(transaction, node);
	}

	@Override
	public XTCnode insertRecord(XTCtransaction transaction, Locator locator, XTCdeweyID contextDeweyID, XTCdeweyID siblingDeweyID, byte nodeType, String value) throws XTCexception {
		return this.get(locator).insertRecord(transaction, locator, contextDeweyID, siblingDeweyID, nodeType, value);
	}

	@Override
	public XTCnode insertSubtree(XTCtransaction transaction, Locator locator, XTCdeweyID contextDeweyID, XTCdeweyID siblingDeweyID, SubtreeParser content) throws XTCexception {
		return this.get(locator).insertSubtree(transaction, locator, contextDeweyID, siblingDeweyID, content);
	}

	/**
	 * Attribute operations route by the attribute node's own locator, not by a separate parent
	 * node.
	 */
	@Override
	public XTCnode renameAttribute(XTCtransaction transaction, XTCnode attribute, byte[] vocabID) throws XTCexception {
		return this.get(attribute.getLocator()).renameAttribute(transaction, attribute, vocabID);
	}

	@Override
	public XTCnode setAttribute(XTCtransaction transaction, XTCnode attribute, String path, String value) throws XTCexception {
		return this.get(attribute.getLocator()).setAttribute(transaction, attribute, path, value);
	}

	@Override
	public XTCnode setValue(XTCtransaction transaction, XTCnode node, String value) throws XTCexception {
		return this.get(node.getLocator()).setValue(transaction, node, value);
	}

	/**
	 * Storing is the only method that does not inspect the locator to pick a delegate.
	 */
	@Override
	public Locator storeDocument(XTCtransaction transaction, Locator locator, PutInfoObject info, SubtreeParser content) throws XTCexception {
		// The storage model comes from the put info: elementless true selects the elementless
		// manager, false the full one. Later calls on the stored document are routed by
		// hasPathSynopsis() on its locator, not by this flag.
		XTCrecordMgr mgr = info.isElementless() ? this.elRecordMgr : this.fullRecordMgr;
		// The locator returned by the chosen delegate is passed back as is.
		return mgr.storeDocument(transaction, locator, info, content);
	}
}
