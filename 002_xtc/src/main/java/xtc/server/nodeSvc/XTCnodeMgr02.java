package xtc.server.nodeSvc;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import xtc.driver.PutInfoObject;
import xtc.server.XTCexception;
import xtc.server.accessSvc.SubtreeScanner;
import xtc.server.accessSvc.blob.BlobStore;
import xtc.server.accessSvc.blob.impl.SimpleBlobStore;
import xtc.server.accessSvc.idxMgr.IndexManager;
import xtc.server.accessSvc.idxMgr.IndexManager02;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.record.MetaRecordMgr;
import xtc.server.accessSvc.record.XTCrecordMgr;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr05;
import xtc.server.nodeSvc.parser.SubtreeParser;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.LockClass;
import xtc.server.taSvc.locking.protocol.RUXEdgeLockProtocol;
import xtc.server.taSvc.locking.protocol.TaDOM3Plus;
import xtc.server.taSvc.locking.services.EdgeLockService;
import xtc.server.taSvc.locking.services.EdgeLockService.Edge;
import xtc.server.taSvc.locking.services.EdgeLockServiceImpl;
import xtc.server.taSvc.locking.services.NodeLockService;
import xtc.server.taSvc.locking.services.NodeLockServiceImpl;
import xtc.server.util.Config;
import xtc.server.util.XTCcalc;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;

public class XTCnodeMgr02 implements XTCnodeMgr {
	
	// lock modes used by getValueInternal
	private static final int SHARED = 1;
	private static final int UPDATE = 2;
	private static final int EXCLUSIVE = 3;
	
	private final BufferManager bufferManager;
	private final BlobStore blobStore;
	
	private final XTCrecordMgr recordMgr;
	
	private final IndexManager indexMgr;
	
	private final PathSynopsisMgr pathSynopsisMgr;
	
	// nodes and edges
	public final NodeLockService nls;
	public final EdgeLockService els;
	
	private final MetaDataMgr metaDataMgr;
	
	public XTCnodeMgr02(XTCtaMgr taMgr, BufferManager bufferManager, MetaDataMgr metaDataMgr) {
		this.bufferManager = bufferManager;
		this.blobStore = new SimpleBlobStore(bufferManager);
		this.indexMgr = new IndexManager02(metaDataMgr, bufferManager);
		this.pathSynopsisMgr = new PathSynopsisMgr05(bufferManager, metaDataMgr.getDictionaryMgr());
		this.recordMgr = new MetaRecordMgr(bufferManager, metaDataMgr.getDictionaryMgr(), indexMgr, pathSynopsisMgr);
		
		int maxTransactions = Config.getInteger("xtc.server.taSvc.taMgr.maxTransactions");
		int maxLocks = Config.getInteger("xtc.server.taSvc.taMgr.maxLocks");

		// node locking
		nls = new NodeLockServiceImpl<>(new TaDOM3Plus(), this.getClass().getSimpleName() + "@Node", maxLocks, 
				maxTransactions, null);

		// edge locking
		els = new EdgeLockServiceImpl<>(new RUXEdgeLockProtocol(), this.getClass().getSimpleName() + "@Edge", 
				maxLocks, maxTransactions);
		
		this.metaDataMgr = metaDataMgr;
	}
	
	@Override
	public BufferManager getBufferManager() {
		return bufferManager;
	}
	
	@Override
	public IndexManager getIndexManager() {
		return indexMgr;
	}
	
	@Override
	public PathSynopsisMgr getPathSynopsisMgr() {
		return pathSynopsisMgr;
	}
	
	/**
	 * Reads and writes follow separate isolation settings, so a level may keep write locks until
	 * commit while dropping read locks early.
	 */
	private LockClass lockClass(XTCtransaction taDescr, boolean write) {
		if (!write) // if read operation, use transaction based isolation level for read requests
			return taDescr.getIsolationLevel().longReadLocks() ? LockClass.COMMIT_DURATION : LockClass.SHORT_DURATION;
		else // if write operation, use transaction based isolation level for write requests
			return taDescr.getIsolationLevel().longWriteLocks() ? LockClass.COMMIT_DURATION : LockClass.SHORT_DURATION;
	}
	
	@Override
	public XTCnode appendChild(XTCtransaction taDescr, XTCnode node, byte nodeType, String value)
	      throws XTCexception {
		XTCdeweyID lastChild = null;
		XTCnode oldLastChildRec = null, newNodeRec;
		// get deweyID id of current node
		XTCdeweyID nodeID = node.getDeweyID();
		
		// Only types 0 and 2 may be appended this way; the same check guards insertAfter,
		// insertBefore and insertChild.
		boolean nullableString = nodeType == XTCnode.NODETYPE_ELEMENT || nodeType == XTCnode.NODETYPE_TEXT;
		if (!nullableString)
			throw new XTCexception(this.getClass(), "appendChild",
					"appendChild is not allowed for type %s", nodeType);
		
		/* LOCK all required resources */
		if (taDescr.getIsolationLevel().shortReadLocks()){
			// if the lock depth is below the node's level, take an update
			// lock, otherwise a shared lock
			if (taDescr.getLockDepth() < nodeID.getLevel())
				nls.lockNodeUpdate(taDescr, nodeID, lockClass(taDescr, false), false);
			else
				nls.lockNodeShared(taDescr, nodeID, lockClass(taDescr, false), false);
		}

		// for improved concurrency: first acquire update locks
		els.lockEdgeUpdate(taDescr, nodeID, Edge.LAST_CHILD);
		// second, promote to exclusive locks
		els.lockEdgeExclusive(taDescr, nodeID, Edge.LAST_CHILD);

		// get last child record, in order to determine deweyID id of new node
		oldLastChildRec = recordMgr.getLastChild(taDescr, node);
		// if no child exists
		if (oldLastChildRec == null) {
			// new deweyID id (first child)
			lastChild = nodeID.getNewChildID();
			// An empty parent gains its first child here, so the FIRST_CHILD edge changes too and
			// must also be locked.
			els.lockEdgeUpdate(taDescr, nodeID, Edge.FIRST_CHILD);
			els.lockEdgeExclusive(taDescr, nodeID, Edge.FIRST_CHILD);
		} else {			
			// The former last child's NEXT_SIBLING edge now points at the new node, so it is
			// locked before the ID is chosen.
			els.lockEdgeUpdate(taDescr, oldLastChildRec.getDeweyID(), Edge.NEXT_SIBLING);
			els.lockEdgeExclusive(taDescr, oldLastChildRec.getDeweyID(), Edge.NEXT_SIBLING);
			// new deweyID id (last child)
			lastChild = XTCdeweyID.newBetween(oldLastChildRec.getDeweyID(), null);
		}
		
		// lock the subtree of the new node exclusively
		nls.lockTreeUpdate(taDescr, lastChild, lockClass(taDescr, true), false);
		// The new node's subtree is locked before its record exists, so no other transaction can
		// see it half-built.
		nls.lockTreeExclusive(taDescr, lastChild, lockClass(taDescr, true), false);

		// store new node record
		newNodeRec = recordMgr.insertRecord(taDescr, node.getLocator(), nodeID, lastChild, nodeType, value);

		// lock cleanup
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			nls.unlockNode(taDescr, nodeID);
		}
		// Edge locks are released only when longWriteLocks() is true.
		if (taDescr.getIsolationLevel().longWriteLocks()) {
			if (oldLastChildRec == null) {
				els.unlockEdge(taDescr, nodeID, Edge.FIRST_CHILD);
			} else {
				els.unlockEdge(taDescr, oldLastChildRec.getDeweyID(), Edge.NEXT_SIBLING);
			}
			els.unlockEdge(taDescr, nodeID, Edge.LAST_CHILD);
		}
		return newNodeRec;
	}

	/**
	 * Each node is copied through appendChild and its children are then added under the copy, so
	 * the copy keeps the source order. Only the types accepted by appendChild can be copied.
	 */
	public XTCnode appendSubtree(XTCtransaction taDescr, XTCnode node, XTCnode subtree)
			throws XTCexception {
		XTCnode newNode = appendChild(taDescr, node, subtree.getType(), subtree.getData());
		for (XTCnode child : getChildNodes(taDescr, subtree))
			appendSubtree(taDescr, newNode, child);
		return newNode;
	}

	@Override
	public XTCnode appendSubtree(XTCtransaction taDescr, XTCnode node, final SubtreeParser subtreeParser)
			throws XTCexception {
		XTCdeweyID lastChild = null;
		XTCnode oldLastChildRec = null, newNodeRec = null;
		// get deweyID id of current node
		XTCdeweyID nodeID = node.getDeweyID();
		
		/* LOCK all required resources */
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			// if the lock depth is below the node's level, take an update
			// lock, otherwise a shared lock
			if (taDescr.getLockDepth() < nodeID.getLevel())
				nls.lockNodeUpdate(taDescr, nodeID, lockClass(taDescr, false), false);
			else
				nls.lockNodeShared(taDescr, nodeID, lockClass(taDescr, false), false);
		}

		// for improved concurrency: first acquire update locks
		els.lockEdgeUpdate(taDescr, nodeID, Edge.LAST_CHILD);
		// second, promote to exclusive locks
		els.lockEdgeExclusive(taDescr, nodeID, Edge.LAST_CHILD);

		// get last child record, in order to determine deweyID id of new node
		oldLastChildRec = getLastChild( taDescr, node, false);
		// if no child exists
		if (oldLastChildRec == null) {
			// new deweyID id (first child)
			els.lockEdgeUpdate(taDescr, nodeID, Edge.FIRST_CHILD);
			els.lockEdgeExclusive(taDescr, nodeID, Edge.FIRST_CHILD);
			lastChild = nodeID.getNewChildID();
		} else {			
			els.lockEdgeUpdate(taDescr, oldLastChildRec.getDeweyID(), Edge.NEXT_SIBLING);
			els.lockEdgeExclusive(taDescr, oldLastChildRec.getDeweyID(), Edge.NEXT_SIBLING);
			// new deweyID id (last child)
			lastChild = XTCdeweyID.newBetween(oldLastChildRec.getDeweyID(), null);
		}

		// lock the new node exclusively
		nls.lockNodeUpdate(taDescr, lastChild, lockClass(taDescr, true), false);
		// Only the new node itself is locked, not its subtree as appendChild does; the inserted
		// descendants are covered by this node lock alone.
		nls.lockNodeExclusive(taDescr, lastChild, lockClass(taDescr, true), false);
		
		newNodeRec = recordMgr.insertSubtree(taDescr, node.getLocator(), nodeID, lastChild, subtreeParser);

		// lock cleanup
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			nls.unlockNode(taDescr, nodeID);
		}
		// These edge unlocks run only when longWriteLocks() is true, the same condition used by
		// appendChild.
		if (taDescr.getIsolationLevel().longWriteLocks()) {
			if (oldLastChildRec == null) {
				els.unlockEdge(taDescr, nodeID, Edge.FIRST_CHILD);
			}else {
				els.unlockEdge(taDescr, oldLastChildRec.getDeweyID(), Edge.NEXT_SIBLING);
			}
			els.unlockEdge(taDescr, nodeID, Edge.LAST_CHILD);
		}
		return newNodeRec;
	}
	
	@Override
	public XTCnode prependSubtree(XTCtransaction taDescr, XTCnode node, final SubtreeParser subtreeParser)
			throws XTCexception {
		XTCdeweyID firstChild = null;
		XTCnode firstChildRec = null, newNodeRec = null;
		// get deweyID id of current node
		XTCdeweyID nodeID = node.getDeweyID();
		
		/* LOCK all required resources */
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			// if the lock depth is below the node's level, take an update
			// lock, otherwise a shared lock
			if (taDescr.getLockDepth() < nodeID.getLevel())
				nls.lockNodeUpdate(taDescr, nodeID, lockClass(taDescr, false), false);
			else
				nls.lockNodeShared(taDescr, nodeID, lockClass(taDescr, false), false);
		}
		
		// for improved concurrency: first acquire update locks
		els.lockEdgeUpdate(taDescr, nodeID, Edge.FIRST_CHILD);
		// second, promote to exclusive locks
		els.lockEdgeExclusive(taDescr, nodeID, Edge.FIRST_CHILD);

		// get first child record, in order to determine deweyID id of new node
		firstChildRec = getFirstChild(taDescr, node);
		
		// if no child exists
		if (firstChildRec == null) {
			// new deweyID id (first child)
			els.lockEdgeUpdate(taDescr, nodeID, Edge.LAST_CHILD);
			els.lockEdgeExclusive(taDescr, nodeID, Edge.LAST_CHILD);
			firstChild = nodeID.getNewChildID();
		} else {			
			els.lockEdgeUpdate(taDescr, firstChildRec.getDeweyID(), Edge.PREV_SIBLING);
			els.lockEdgeExclusive(taDescr, firstChildRec.getDeweyID(), Edge.PREV_SIBLING);
			// new deweyID id (before the current first child)
			firstChild = XTCdeweyID.newBetween(null, firstChildRec.getDeweyID());
		}

		// lock the new node exclusively
		nls.lockNodeUpdate(taDescr, firstChild, lockClass(taDescr, true), false);
		nls.lockNodeExclusive(taDescr, firstChild, lockClass(taDescr, true), false);
		
		newNodeRec = recordMgr.insertSubtree(taDescr, node.getLocator(), nodeID, firstChild, subtreeParser);

		// lock cleanup
 		if (taDescr.getIsolationLevel().shortReadLocks()) {
 			nls.unlockNode(taDescr, nodeID);
		}
		if (taDescr.getIsolationLevel().longWriteLocks()) {
			if (firstChildRec == null) {
				els.unlockEdge(taDescr, nodeID, Edge.LAST_CHILD);
			}else {
				els.unlockEdge(taDescr, firstChildRec.getDeweyID(), Edge.PREV_SIBLING);
			}
			els.unlockEdge(taDescr, nodeID, Edge.FIRST_CHILD);
		}
		return newNodeRec;
	}

	@Override
	public XTCnode insertSubtreeBefore(XTCtransaction taDescr, XTCnode node, SubtreeParser parser) throws XTCexception {

		XTCdeweyID nodeID = null;
		XTCdeweyID insertID = null;

		XTCnode prevSibling = null;
		XTCnode newSubtree = null;
		
		// get deweyID id of current node
		nodeID = node.getDeweyID();

		// check for root node
		if (node.getDeweyID().getNumberOfDivisions() == 1) {
			throw new XTCexception(this.getClass(), "insertSubtreeBefore",
					"Cannot insert before root node");
		}
		
		// if lock depth not yet reached, take update lock, otherwise shared lock
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			if (taDescr.getLockDepth() < nodeID.getLevel())
				nls.lockNodeUpdate(taDescr, nodeID, lockClass(taDescr, false), false);
			else
				nls.lockNodeShared(taDescr, nodeID, lockClass(taDescr, false), false);
		}
		

		// for improved concurrency: first acquire update locks
		els.lockEdgeUpdate(taDescr, nodeID, Edge.PREV_SIBLING);
		// second, promote to exclusive locks
		els.lockEdgeExclusive(taDescr, nodeID, Edge.PREV_SIBLING);
		
		// get previous sibling of node
		prevSibling = recordMgr.getPrevSibling(taDescr, node);
		
		if (prevSibling == null) {
			// node has no previous sibling
			// new deweyID Id (first child)
			els.lockEdgeUpdate(taDescr, nodeID.getParentDeweyID(), Edge.FIRST_CHILD);
			els.lockEdgeExclusive(taDescr, nodeID.getParentDeweyID(), Edge.FIRST_CHILD);
			
			// A null lower bound asks for an ID before the current node, which then becomes the
			// parent's new first child.
			insertID = XTCdeweyID.newBetween(null, node.getDeweyID());
		} else {					
			// node has previous sibling
			els.lockEdgeUpdate(taDescr, prevSibling.getDeweyID(), Edge.NEXT_SIBLING);
			els.lockEdgeExclusive(taDescr, prevSibling.getDeweyID(), Edge.NEXT_SIBLING);
			
			insertID = XTCdeweyID.newBetween(prevSibling.getDeweyID(), nodeID);
		}

		nls.lockTreeUpdate(taDescr, insertID, lockClass(taDescr, true), false);
		nls.lockTreeExclusive(taDescr, insertID, lockClass(taDescr, true), false);
		
		// store new subtree
		newSubtree = recordMgr.insertSubtree(taDescr, node.getLocator(), node.getDeweyID().getParentDeweyID(), insertID, parser);

		// lock cleanup

		// release node lock
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			nls.unlockNode(taDescr, nodeID);
		}
		
		// release edge locks
		if (taDescr.getIsolationLevel().longWriteLocks()) {
			if (prevSibling == null) {
				// node has no previous sibling
				els.unlockEdge(taDescr, nodeID.getParentDeweyID(), Edge.FIRST_CHILD);
			} else {
				// node has previous sibling
				els.unlockEdge(taDescr, prevSibling.getDeweyID(), Edge.NEXT_SIBLING);
			}
			els.unlockEdge(taDescr, nodeID, Edge.PREV_SIBLING);
		}
		return newSubtree;
	}

	@Override
	public XTCnode insertSubtreeAfter(XTCtransaction taDescr, XTCnode node, SubtreeParser parser) throws XTCexception {

		XTCdeweyID nodeID = null;
		XTCdeweyID insertID = null;

		XTCnode nextSibling = null;
		XTCnode newSubtree = null;
		
		// get deweyID id of current node
		nodeID = node.getDeweyID();

		// check for root node
		if (node.getDeweyID().getNumberOfDivisions() == 1) {
			throw new XTCexception(this.getClass(), "insertAfter",
					"Cannot insert after root node");
		}
		
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			if (taDescr.getLockDepth() < nodeID.getLevel())
				nls.lockNodeUpdate(taDescr, nodeID, lockClass(taDescr, false), false);
			else
				nls.lockNodeShared(taDescr, nodeID, lockClass(taDescr, false), false);
		}
		
		// for improved concurrency: first acquire update locks
		els.lockEdgeUpdate(taDescr, nodeID, Edge.NEXT_SIBLING);
		// second, promote to exclusive locks
		els.lockEdgeExclusive(taDescr, nodeID, Edge.NEXT_SIBLING);
		
		// get next sibling of node
		nextSibling = recordMgr.getNextSibling(taDescr, node);
		
		// Without a next sibling the new node becomes the parent's last child, so the parent's
		// LAST_CHILD edge changes.
		if (nextSibling == null) {
			// node has no next sibling
			// new deweyID Id (last child)
			els.lockEdgeUpdate(taDescr, nodeID.getParentDeweyID(), Edge.LAST_CHILD);
			els.lockEdgeExclusive(taDescr, nodeID.getParentDeweyID(), Edge.LAST_CHILD);
			
			insertID = XTCdeweyID.newBetween(node.getDeweyID(), null);
		}else {
			// node has next sibling
			els.lockEdgeUpdate(taDescr, nextSibling.getDeweyID(), Edge.PREV_SIBLING);
			els.lockEdgeExclusive(taDescr, nextSibling.getDeweyID(), Edge.PREV_SIBLING);
			
			insertID = XTCdeweyID.newBetween(nodeID, nextSibling.getDeweyID());
		}

		nls.lockTreeUpdate(taDescr, insertID, lockClass(taDescr, true), false);
		nls.lockTreeExclusive(taDescr, insertID, lockClass(taDescr, true), false);
			
		// store new subtree
		newSubtree = recordMgr.insertSubtree(taDescr, node.getLocator(), node.getDeweyID().getParentDeweyID(), insertID, parser);

		// lock cleanup

		// release node lock
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			nls.unlockNode(taDescr, nodeID);
		}
		
		// release edge locks
		if (taDescr.getIsolationLevel().longWriteLocks()) {
			if (nextSibling == null) {
				// node has no next sibling
				els.unlockEdge(taDescr, nodeID.getParentDeweyID(), Edge.LAST_CHILD);
			}else {
				// node has next sibling
				els.unlockEdge(taDescr, nextSibling.getDeweyID(), Edge.PREV_SIBLING);
			}
			els.unlockEdge(taDescr, nodeID, Edge.NEXT_SIBLING);
		}
		return newSubtree;
	}
	
	@Override
	public void deleteDocument(XTCtransaction taDescr, Locator locator) throws XTCexception {
		
		XTCnode rootNodeRec = getRootNode(taDescr, locator);
		
		// Protocols with an exclusive tree lock cover the whole document with one lock; otherwise
		// every node is locked on its own by walking the tree.
		if (nls.supportsExclusiveTreeLock(taDescr)) {
			nls.lockTreeUpdate(taDescr, rootNodeRec.getDeweyID(), lockClass(taDescr, true), false);
			nls.lockTreeExclusive(taDescr, rootNodeRec.getDeweyID(), lockClass(taDescr, true), false);
		}else {
			lockFragmentExclusive(taDescr, rootNodeRec);
		}

		// Get all page IDs from indexes
		final List<SingleIdxDefinition> idxDefs = locator.getIndexes(taDescr).getIdxDefinitions();
		// The document index, every secondary index, the path synopsis, the compression table and
		// the statistics pages are gathered so all of them are freed together with the records.
		ArrayList<PageID> indexPageIDs = new ArrayList<PageID>();
		
		// pages of the document index
		indexPageIDs.addAll(indexMgr.getIndexPages(taDescr, locator.getRootPageID()));
		// pages of all the idx-indexes
		for (SingleIdxDefinition singleIdx : idxDefs)
			indexPageIDs.addAll(indexMgr.getIndexPages(taDescr, new PageID(singleIdx.getIDasInt())));
		
		if (locator.hasPathSynopsis()) {
			List<PageID> pathSynopsisPages = indexMgr.getIndexPages(taDescr, locator.getPsIdx());
			indexPageIDs.addAll(pathSynopsisPages);
		}
		
		if(locator.getTextCompressor()!= null) {
			List<PageID> compTblPages = indexMgr.getIndexPages(taDescr, locator.getTextCompressor().getCompressionID());
			indexPageIDs.addAll(compTblPages);
		}
		
		if (locator.getStatisticsContentHandlerPageID() != null) {
			List<PageID> statisticsPageIDs = indexMgr.getIndexPages(taDescr, locator.getStatisticsContentHandlerPageID());
			indexPageIDs.addAll(statisticsPageIDs);
		}
		
		recordMgr.delete(taDescr, locator, indexPageIDs);

	}
	
	@Override
	public void delete(XTCtransaction taDescr, XTCnode node) throws XTCexception {
		
		XTCdeweyID nodeID = node.deweyID;
		
		// Same choice between a single tree lock and a node-by-node walk as in deleteDocument.
		if (nls.supportsExclusiveTreeLock(taDescr)) {
			nls.lockTreeUpdate(taDescr, nodeID, lockClass(taDescr, true), false);
			nls.lockTreeExclusive(taDescr, nodeID, lockClass(taDescr, true), false);
		}else {
			lockFragmentExclusive(taDescr, node);
		}
		recordMgr.deleteRecord(taDescr, node);
	}
	
	
	// locks the node, its attributes, string nodes and all descendants exclusively
	private final void lockFragmentExclusive(XTCtransaction taDescr, XTCnode node) throws XTCexception {
		XTCdeweyID stringID;

		nls.lockNodeUpdate(taDescr, node.getDeweyID(), lockClass(taDescr, true), false);
		nls.lockNodeExclusive(taDescr, node.getDeweyID(), lockClass(taDescr, true), false);

		if (node.getType() == XTCnode.NODETYPE_ELEMENT) {
			ArrayList<XTCnode> atts = getAttributes(taDescr, node);
			for (int i = 0; i < atts.size(); i++) {
				nls.lockNodeUpdate(taDescr, atts.get(i).getDeweyID(), lockClass(taDescr, true), false);
				nls.lockNodeExclusive(taDescr, atts.get(i).getDeweyID(), lockClass(taDescr, true), false);		
				
				stringID = atts.get(i).getDeweyID().getStringNodeID();
				nls.lockNodeUpdate(taDescr, stringID, lockClass(taDescr, true), false);
				nls.lockNodeExclusive(taDescr, stringID, lockClass(taDescr, true), false);		
			}
		}
		
		if (node.getType() == XTCnode.NODETYPE_TEXT) {
			stringID = node.getDeweyID().getStringNodeID();
			nls.lockNodeUpdate(taDescr, stringID, lockClass(taDescr, true), false);
			nls.lockNodeExclusive(taDescr, stringID, lockClass(taDescr, true), false);		
		}
		
		if (node.getType() == XTCnode.NODETYPE_ELEMENT) {
			ArrayList<XTCnode> children = getChildNodes(taDescr, node);
			for (int i = 0; i < children.size(); i++)
				lockFragmentExclusive(taDescr, children.get(i));
		}
	}
	
	@Override
	public XTCnode getAttribute(XTCtransaction taDescr, XTCnode node, String attName) throws XTCexception {
		XTCnode attRecord;
		// get node deweyID ID
		XTCdeweyID nodeID = node.getDeweyID();
		
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			nls.lockNodeShared(taDescr, nodeID, lockClass(taDescr, false), false);
		}
		// The edge is named by the attribute name, so a concurrent insert of the same attribute
		// conflicts with this read even when the attribute is still missing.
		els.lockEdgeShared(taDescr, nodeID, attName);
				
		// get attribute from document
		attRecord = recordMgr.getAttribute(taDescr, node, attName);
		
		// If attribute found lock att node
		if (attRecord != null && taDescr.getIsolationLevel().longReadLocks())
			nls.lockNodeShared(taDescr, attRecord.getDeweyID(), lockClass(taDescr, false), false);

		// lock cleanup
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			els.unlockEdge(taDescr, nodeID, attName);
			nls.unlockNode(taDescr, nodeID);
		}
		
		return attRecord;
	}


	@Override
	public ArrayList<XTCnode> getAttributes(XTCtransaction taDescr, XTCnode node)
			throws XTCexception {
		XTCdeweyID nodeID;
		XTCdeweyID attNodeID;
		// record list
		ArrayList<XTCnode> attributeRecords = null;
		
		// get node deweyID id
		nodeID = node.getDeweyID();
		attNodeID = nodeID.getAttributeRootID();	
		
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			nls.lockNodeShared(taDescr, nodeID, lockClass(taDescr, false), false);	
		}
			
		// lock entire child level containing the attribute nodes
		if (nls.supportsSharedLevelLock(taDescr)) 
			nls.lockLevelShared(taDescr, attNodeID, lockClass(taDescr, false), false);
		else // System is using a lock protocol that does not support level locks, so take a more generous tree lock
			nls.lockTreeShared(taDescr, attNodeID, lockClass(taDescr, false), false);
		
		// get attribute list from record manager
		attributeRecords = recordMgr.getAttributes(taDescr, node);

		// no attributes result in an empty list
		if (attributeRecords == null)
			attributeRecords = new ArrayList<XTCnode>(0);

		// lock cleanup
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			nls.unlockNode(taDescr, attNodeID);			
			nls.unlockNode(taDescr, nodeID);	
		}
		
		return attributeRecords;
	}

	@Override
	public InputStream getBlob(XTCtransaction taDescr, Locator locator) throws XTCexception {
		// a null locator means there is no BLOB of that name
		if (locator == null) {
			throw new XTCexception(this.getClass(), "getBlob", "could not find document.");
		}
		return blobStore.read(taDescr, locator.getRootPageID());
	}

	@Override
	public ArrayList<XTCnode> getChildNodes(XTCtransaction taDescr, XTCnode node) throws XTCexception {
		
		ArrayList<XTCnode> children = new ArrayList<XTCnode>();
		
		// The level lock is taken only under long read locks; each child read below takes its own
		// short locks through getFirstChild and getNextSibling.
		if (taDescr.getIsolationLevel().longReadLocks()) {
			nls.lockLevelShared(taDescr, node.getDeweyID(), lockClass(taDescr, false), false);
		}
		
		XTCnode child = getFirstChild(taDescr, node);
		while (child != null) {
			children.add(child);
			child = getNextSibling(taDescr, child);
		}
		
		return children;
	}

	@Override
	public XTCnode getFirstChild(XTCtransaction taDescr, XTCnode node) throws XTCexception {
		XTCnode firstChildRec;
		
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			nls.lockNodeShared(taDescr, node.getDeweyID(), lockClass(taDescr, false), false);
		}
	
		// get first child record from document
		els.lockEdgeShared(taDescr, node.getDeweyID(), Edge.FIRST_CHILD);		
		
		firstChildRec =  recordMgr.getFirstChild(taDescr, node);
		
		if (firstChildRec != null && taDescr.getIsolationLevel().longReadLocks())
			nls.lockNodeShared(taDescr, firstChildRec.getDeweyID(), lockClass(taDescr, false), false);
		
		// lock cleanup
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			els.unlockEdge(taDescr, node.getDeweyID(), Edge.FIRST_CHILD);
			nls.unlockNode(taDescr, node.getDeweyID());
		}
		return firstChildRec;
	}
	
	@Override
	public XTCnode getLastChild(XTCtransaction taDescr, XTCnode node) throws XTCexception {
		return getLastChild(taDescr, node, false); // don't lock for update as default
	}

	@Override
	public XTCnode getLastChild(XTCtransaction taDescr, XTCnode node, boolean taForUpdate) throws XTCexception {
		XTCnode lastChildRec = null;
		// get node deweyID id
		XTCdeweyID nodeID = node.getDeweyID();
		
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			nls.lockNodeShared(taDescr, nodeID, lockClass(taDescr, false), false);
		}
		
		// get last child record from document
		if (taForUpdate)
	    els.lockEdgeUpdate(taDescr, nodeID, Edge.LAST_CHILD);
		else
      els.lockEdgeShared(taDescr, nodeID, Edge.LAST_CHILD);
				
		lastChildRec = recordMgr.getLastChild(taDescr, node);
		
		if (lastChildRec != null && taDescr.getIsolationLevel().longReadLocks())
			nls.lockNodeShared(taDescr, lastChildRec.getDeweyID(), lockClass(taDescr, false), false);
	
		// lock cleanup
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			els.unlockEdge(taDescr, nodeID, Edge.LAST_CHILD);
			nls.unlockNode(taDescr, nodeID);
		}
		return lastChildRec;
	}

	@Override
	public XTCnode getElementByIDattribute(XTCtransaction taDescr, Locator locator, String id) throws XTCexception {
		XTCdeweyID deweyIDforStringValue = recordMgr.getDeweyIDforIDattribute(taDescr, locator, XTCcalc.getBytes(id));

		XTCnode nodeForStringValue = null;
		if (deweyIDforStringValue != null) {
			// The flag has to match the document's storage mode before the record lookup, as
			// getRootNode also does.
			deweyIDforStringValue.setStoredElementless(locator.hasPathSynopsis());
			nodeForStringValue = recordMgr.getRecord(taDescr, locator, deweyIDforStringValue);
		}

		return nodeForStringValue;
	}

	@Override
	public ArrayList<XTCnode> getFragmentNodes(final XTCtransaction taDescr, final XTCnode node) throws XTCexception {
		
		if (taDescr.getIsolationLevel().longReadLocks()) {
			nls.lockTreeShared(taDescr, node.getDeweyID(), lockClass(taDescr, false), false);	
		}
		
		return recordMgr.getFragmentRecords(taDescr, node);
	}
	
	public ArrayList<XTCnode> getFollowingNodes(final XTCtransaction taDescr, final XTCnode node) throws XTCexception {
		final ArrayList<XTCnode> nodes = new ArrayList<XTCnode>(2000);
		ArrayList<XTCnode> subtree = null;
		XTCnode currentNode = null;
		
		currentNode = getNextSibling(taDescr, node);
		while (currentNode != null) {
			subtree = getFragmentNodes(taDescr, currentNode);
			// the sibling and its whole subtree are taken
			nodes.addAll(subtree);
			
			// Climbs to the parent and takes its next sibling, so each round moves one level up;
			// the walk ends at the root, whose parent is null.
			currentNode = getParentNode(taDescr, currentNode);
			if (currentNode != null)
				currentNode = getNextSibling(taDescr, currentNode);
		}
		
		return nodes;
	}
	
	public ArrayList<XTCnode> getPrecedingNodes(final XTCtransaction taDescr, final XTCnode node) throws XTCexception {
		final ArrayList<XTCnode> nodes = new ArrayList<XTCnode>(2000);
		ArrayList<XTCnode> subtree = null;
		XTCnode currentNode = null;
		
		currentNode = getPrevSibling(taDescr, node);
		while (currentNode != null) {
			subtree = getFragmentNodes(taDescr, currentNode);
			// the sibling and its whole subtree are taken
			nodes.addAll(subtree);
			
			currentNode = getParentNode(taDescr, currentNode);
			if (currentNode != null)
				currentNode = getPrevSibling(taDescr, currentNode);
		}
		
		return nodes;
	}


	@Override
	public XTCnode getNextSibling(XTCtransaction taDescr, XTCnode node, boolean taForUpdate) throws XTCexception {
		XTCnode nextSiblingRec = null;
		// get node deweyID id
		XTCdeweyID nodeID = node.getDeweyID();
		
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			nls.lockNodeShared(taDescr, node.getDeweyID(), lockClass(taDescr, false), false);
		}
			
		// get next sibling record from document should be possible for siblings within subtree
		if (taForUpdate)
    	els.lockEdgeUpdate(taDescr, node.getDeweyID(), Edge.NEXT_SIBLING);
		else
		  els.lockEdgeShared(taDescr, node.getDeweyID(), Edge.NEXT_SIBLING);
			
		nextSiblingRec = recordMgr.getNextSibling(taDescr, node);
		
		if (nextSiblingRec != null && taDescr.getIsolationLevel().longReadLocks())
			nls.lockNodeShared(taDescr, nextSiblingRec.getDeweyID(), lockClass(taDescr, false), false);
		
		// lock cleanup
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			els.unlockEdge(taDescr, node.getDeweyID(), Edge.NEXT_SIBLING);
			nls.unlockNode(taDescr, node.getDeweyID());
		}
		return nextSiblingRec;
	}


	@Override
	public XTCnode getNextSibling(XTCtransaction taDescr, XTCnode node)
			throws XTCexception {
		return getNextSibling(taDescr, node, false);
	}

	@Override
	public void shareNextSibling(XTCtransaction taDescr, XTCnode node) throws XTCexception {
		els.lockEdgeShared(taDescr, node.getDeweyID(), Edge.NEXT_SIBLING);	
	}

	@Override
	public XTCnode getPrevSibling(XTCtransaction taDescr,
			XTCnode node) throws XTCexception {
		XTCnode prevSiblingRec = null;
		// get node deweyID id
		XTCdeweyID nodeID = node.getDeweyID();
		
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			nls.lockNodeShared(taDescr, node.getDeweyID(), lockClass(taDescr, false), false);
		}
			
		// get previous sibling record from document
		els.lockEdgeShared(taDescr, node.getDeweyID(), Edge.PREV_SIBLING);
			
		prevSiblingRec =  recordMgr.getPrevSibling(taDescr, node);
		
		if (prevSiblingRec != null && taDescr.getIsolationLevel().longReadLocks())
			nls.lockNodeShared(taDescr, prevSiblingRec.getDeweyID(), lockClass(taDescr, false), false);
		
		// lock cleanup
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			els.unlockEdge(taDescr, node.getDeweyID(), Edge.PREV_SIBLING);
			nls.unlockNode(taDescr, node.getDeweyID());
		}
		
		return prevSiblingRec;
	}

	@Override
	public XTCnode getRootNode(XTCtransaction taDescr, Locator locator) throws XTCexception {
		XTCnode rootNodeRec = null;
		
		XTCdeweyID rootID = XTCdeweyID.newRootID(locator);
		// The returned page ID is discarded.
		locator.getRootPageID();
		// mark whether the document is stored with a path synopsis
		rootID.setStoredElementless(locator.hasPathSynopsis());
		
		// The root is locked only when the lock depth is -1.
		if (taDescr.getLockDepth() == -1)
			nls.lockNodeShared(taDescr, rootID, lockClass(taDescr, false), false);

		// retrieve root node record from document
		rootNodeRec = getNode(taDescr, rootID, locator);
		
		return rootNodeRec;
	}

	
	@Override
	public XTCnode getNode(XTCtransaction taDescr, XTCdeweyID nodeID, Locator locator) throws XTCexception {
		XTCnode nodeRec = null;
		
		if (taDescr.getIsolationLevel().shortReadLocks()){
			nls.lockNodeShared(taDescr, nodeID, lockClass(taDescr, false), false);
		}
		
		// retrieve node record from document
		nodeRec = recordMgr.getRecord(taDescr, locator, nodeID);
		
		// lock cleanup
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			nls.unlockNode(taDescr, nodeID);			
		}
		 
		return nodeRec;
	}

	@Override
	public XTCnode getNode(XTCtransaction taDescr, XTCdeweyID nodeID) throws XTCexception {
		return getNode(taDescr, nodeID, metaDataMgr.getLocator(taDescr, nodeID.docID));
	}
	
	@Override
	public XTCnode getParentNode(XTCtransaction taDescr, XTCnode node) throws XTCexception {
		XTCnode parentRec = null;
		// get node deweyID id
		XTCdeweyID nodeID = node.getDeweyID();

		// get parent node deweyID id
		XTCdeweyID parenDeweyID = nodeID.getParentDeweyID();
		
		// if root has no parent
		if (parenDeweyID == null) {
			// A root node has no parent, so null is returned and no lock is taken.
			return null;
		}
		
		if (taDescr.getIsolationLevel().longReadLocks())
			nls.lockNodeShared(taDescr, parenDeweyID, lockClass(taDescr, false), false);
				
		// get parent record from document
		parentRec = recordMgr.getParent(taDescr, node);

		return parentRec;
	}

	@Override
	public ArrayList<XTCnode> getScanPartition(XTCtransaction taDescr,
	      Locator locator, XTCdeweyID subtreeNodeID, XTCdeweyID startNodeID,
	      XTCdeweyID endNodeID, NodeTest filter, int maxNodes,
	      boolean preserveAllNodes, boolean reverse) throws XTCexception {
		ArrayList<XTCnode> nodes = null;
		
		// check for correct lock protocol
		if (!nls.supportsSharedTreeLock(taDescr)) 
			  throw new XTCexception(this.getClass(), "getScanPartition",
			"Method requires a lock protocol supporting subtree locking");
		
		// at least subtree, start or end node must be given
		if (subtreeNodeID == null && startNodeID == null && endNodeID == null)
			throw new XTCexception(this.getClass(), "getScanPartition", "at least on input ID (subtree, start, end) has to be given.");
		
		// check if end node id is a descendant of the subtree root
		if (subtreeNodeID != null && endNodeID != null && !endNodeID.isDescendantOf(subtreeNodeID))
			throw new XTCexception(this.getClass(), "getScanPartition", "end ID is not a descendant of subtree root");
		
		// return empty result if start and end id are equal or start follows end
		if (startNodeID != null && endNodeID != null && (startNodeID.compareTo(endNodeID) == 0 || startNodeID.isFollowingOf(endNodeID)))
			return new ArrayList<XTCnode>(0);
		
		// if subtree root required, but start node outside subtree
		if (subtreeNodeID != null && startNodeID != null && !startNodeID.isDescendantOrSelfOf(subtreeNodeID))
			return new ArrayList<XTCnode>(0);
		
		// determine required tree lock
		XTCdeweyID xlockID = null;
		// Without a subtree root the whole document tree is locked, using the root ancestor of
		// whichever bound is given; the null checks above ensure one of them exists.
		if (subtreeNodeID == null) {
			if (startNodeID != null)
				xlockID = startNodeID.getAncestorDeweyID(0); // document's root id
			else
				xlockID = endNodeID.getAncestorDeweyID(0); 	 // document's root id
		} else 
			xlockID = subtreeNodeID;
		
		nls.lockTreeShared(taDescr, xlockID, lockClass(taDescr, false), false);
		
		nodes = recordMgr.getScanPartition(taDescr, locator, xlockID, startNodeID, endNodeID, filter, maxNodes, preserveAllNodes, reverse);
		
		return nodes;
	}

	@Override
	public ArrayList<XTCnode> getSaxNodes(XTCtransaction taDescr, Locator locator,	XTCdeweyID subtreeNodeID, XTCdeweyID endNodeID) throws XTCexception {
		
		ArrayList<XTCnode> nodes = null;
		
		// for this, we require a lock protocol supporting tree locks
		if (!nls.supportsSharedTreeLock(taDescr)) 
			throw new XTCexception(this.getClass(), "getSaxNodes",
					"Method requires a lock protocol supporting subtree locking");
		
		// lock the document's tree
		nls.lockTreeShared(taDescr, endNodeID.getAncestorDeweyID(0), lockClass(taDescr, false), false);
		
		// At most 25000 nodes are returned in one call. The end ID is passed in the start position
		// and the subtree ID in the subtree position.
		nodes = recordMgr.getScanPartition(taDescr, locator, subtreeNodeID, endNodeID, null, null, 25000, true, false);
		
		// remove returned root node, if it was not requested in input
		boolean skipFirst = true;
		// The root node is kept when the caller asked for it: either no subtree was given and the
		// end node is the document root at level 0, or the end node is the subtree root.
		if (subtreeNodeID == null && endNodeID.getLevel() == 0)
			skipFirst = false;
		else if (subtreeNodeID != null && endNodeID.compareTo(subtreeNodeID) == 0)
			skipFirst = false;
		if (skipFirst && nodes.size() > 0) {
			nodes.remove(0);
		}
		
		return nodes;
	}

	@Override
	public XTCnode getValue(XTCtransaction taDescr, XTCnode node) throws XTCexception {
        return getValueInternal(taDescr,node, SHARED);
	}
	
	private XTCnode getValueInternal(XTCtransaction taDescr, XTCnode node, int lockMode)
			  throws XTCexception {

			// value record
			XTCnode valueRec = null;
			// try to get the value record from document 

			valueRec = recordMgr.getValue(taDescr, node);
			
			// The record is read before any lock on it is taken; the lock is taken afterwards and
			// only when read locks are held until commit.
			if (valueRec != null && taDescr.getIsolationLevel().longReadLocks())
				switch (lockMode) {
				case SHARED:
					nls.lockNodeShared(taDescr, valueRec.getDeweyID(), lockClass(taDescr, false), false);
					break;
				// UPDATE uses the read lock class even though it prepares a write.
				case UPDATE:
					nls.lockNodeUpdate(taDescr, valueRec.getDeweyID(), lockClass(taDescr, false), false);
					break;
				case EXCLUSIVE:
					// The update lock is taken before the exclusive lock, following the same
					// update-then-exclusive order used everywhere else in this class.
					nls.lockNodeUpdate(taDescr, valueRec.getDeweyID(), lockClass(taDescr, true), false);
					nls.lockNodeExclusive(taDescr, valueRec.getDeweyID(), lockClass(taDescr, true), false);
					break;
				}
			
			return valueRec;
		}
	
	@Override
	public XTCnode insertAfter(XTCtransaction taDescr, XTCnode node,
			byte nodeType, String nodeValue) throws XTCexception {
		
		XTCdeweyID NodeId = null;
		XTCdeweyID insertID = null;

		XTCnode siblingRec = null;
		XTCnode newNodeRec = null;
		
		// get deweyID id of current node
		NodeId = node.getDeweyID();

		// check for root node
		if (node.getDeweyID().getNumberOfDivisions() == 1) {
			throw new XTCexception(this.getClass(), "insertAfter",
					"Cannot insert after root node");
		}
		
		boolean nullableString = nodeType == XTCnode.NODETYPE_ELEMENT
				|| nodeType == XTCnode.NODETYPE_TEXT;
		if (!nullableString)
			throw new XTCexception(this.getClass(), "insertAfter",
					"insertAfter is not allowed for type %s", nodeType);
		
		
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			if (taDescr.getLockDepth() < NodeId.getLevel())
				nls.lockNodeUpdate(taDescr, NodeId, lockClass(taDescr, false), false);
			else
				nls.lockNodeShared(taDescr, NodeId, lockClass(taDescr, false), false);
		}
		
		// for improved concurrency: first acquire update locks
		els.lockEdgeUpdate(taDescr, NodeId, Edge.NEXT_SIBLING);
		// second, promote to exclusive locks
		els.lockEdgeExclusive(taDescr, NodeId, Edge.NEXT_SIBLING);
		
		// get next sibling of node
		siblingRec = recordMgr.getNextSibling(taDescr, node);
		
		if (siblingRec == null) {
			// node has no next sibling
			// new deweyID Id (last child)
			els.lockEdgeUpdate(taDescr, NodeId.getParentDeweyID(), Edge.LAST_CHILD);
			els.lockEdgeExclusive(taDescr, NodeId.getParentDeweyID(), Edge.LAST_CHILD);
			
			insertID = XTCdeweyID.newBetween(node.getDeweyID(), null);
		}else {
			// node has next sibling
			els.lockEdgeUpdate(taDescr, siblingRec.getDeweyID(), Edge.PREV_SIBLING);
			els.lockEdgeExclusive(taDescr, siblingRec.getDeweyID(), Edge.PREV_SIBLING);
			
			insertID = XTCdeweyID.newBetween(NodeId, siblingRec.getDeweyID());
		}


		nls.lockTreeUpdate(taDescr, insertID, lockClass(taDescr, true), false);
		nls.lockTreeExclusive(taDescr, insertID, lockClass(taDescr, true), false);
		
		// store new node record
		newNodeRec = recordMgr.insertRecord(taDescr, node.getLocator(),	node.getDeweyID().getParentDeweyID(), insertID, nodeType, nodeValue);

		// lock cleanup

		// release node lock
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			nls.unlockNode(taDescr, NodeId);
		}
		
		// release edge locks
		if (taDescr.getIsolationLevel().longWriteLocks()) {
			if (siblingRec == null) {
				// node has no next sibling
				els.unlockEdge(taDescr, node.getDeweyID().getParentDeweyID(), Edge.LAST_CHILD);
			}else {
				// node has next sibling
				els.unlockEdge(taDescr, siblingRec.getDeweyID(), Edge.PREV_SIBLING);
			}
			els.unlockEdge(taDescr, NodeId, Edge.NEXT_SIBLING);
			
		}
		return newNodeRec;
	}

	@Override
	public XTCnode insertBefore(XTCtransaction taDescr, XTCnode node,
			byte nodeType, String nodeValue) throws XTCexception {
		
		XTCdeweyID NodeId = null;
		XTCdeweyID insertID = null;

		XTCnode siblingRec = null;
		XTCnode newNodeRec = null;
		
		// get deweyID id of current node
		NodeId = node.getDeweyID();

		// check for root node
		if (node.getDeweyID().getNumberOfDivisions() == 1) {
			throw new XTCexception(this.getClass(), "insertBefore",
					"Cannot insert after root node");
		}
		
		boolean nullableString = nodeType == XTCnode.NODETYPE_ELEMENT
				|| nodeType == XTCnode.NODETYPE_TEXT;
		if (!nullableString)
			throw new XTCexception(this.getClass(), "insertBefore",
					"insertBefore is not allowed for type %s", nodeType);
		
		
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			if (taDescr.getLockDepth() < NodeId.getLevel())
				nls.lockNodeUpdate(taDescr, NodeId, lockClass(taDescr, false), false);
			else
				nls.lockNodeShared(taDescr, NodeId, lockClass(taDescr, false), false);
		}
		
		// for improved concurrency: first acquire update locks
		els.lockEdgeUpdate(taDescr, NodeId, Edge.PREV_SIBLING);
		// second, promote to exclusive locks
		els.lockEdgeExclusive(taDescr, NodeId, Edge.PREV_SIBLING);
		
		// get previous sibling of node
		siblingRec = recordMgr.getPrevSibling(taDescr, node);
		
		if (siblingRec == null) {
			// node has no previous sibling
			// new deweyID Id (first child)
			els.lockEdgeUpdate(taDescr, node.getDeweyID().getParentDeweyID(), Edge.FIRST_CHILD);
			els.lockEdgeExclusive(taDescr, node.getDeweyID().getParentDeweyID(), Edge.FIRST_CHILD);
			
			insertID = XTCdeweyID.newBetween(null, node.getDeweyID());
		} else {					
			// node has previous sibling
			els.lockEdgeUpdate(taDescr, siblingRec.getDeweyID(), Edge.NEXT_SIBLING);
			els.lockEdgeExclusive(taDescr, siblingRec.getDeweyID(), Edge.NEXT_SIBLING);
			
			insertID = XTCdeweyID.newBetween(siblingRec.getDeweyID(), NodeId);
		}

		nls.lockTreeUpdate(taDescr, insertID, lockClass(taDescr, true), false);
		nls.lockTreeExclusive(taDescr, insertID, lockClass(taDescr, true), false);
		
		// store new node record
		newNodeRec = recordMgr.insertRecord(taDescr, node.getLocator(), node.getDeweyID().getParentDeweyID(), insertID, nodeType, nodeValue);

		// lock cleanup

		// release node lock
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			nls.unlockNode(taDescr, NodeId);
		}
		
		// release edge locks
		if (taDescr.getIsolationLevel().longWriteLocks()) {
			if (siblingRec == null) {
				// node has no previous sibling
				els.unlockEdge(taDescr, node.getDeweyID().getParentDeweyID(), Edge.FIRST_CHILD);
			}else {
				// node has previous sibling
				els.unlockEdge(taDescr, siblingRec.getDeweyID(), Edge.NEXT_SIBLING);
			}
			els.unlockEdge(taDescr, NodeId, Edge.PREV_SIBLING);
		}
		
		return newNodeRec;
	}

	@Override
	public XTCnode renameAttribute(XTCtransaction taDescr, XTCnode element, String oldAttributName, String newAttributName) throws XTCexception{
		XTCnode attribute = null;
		XTCdeweyID deweyID = element.getDeweyID();
		
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			if (taDescr.getLockDepth() < deweyID.getLevel())
				nls.lockNodeUpdate(taDescr, deweyID, lockClass(taDescr, false), false);
			else
				nls.lockNodeShared(taDescr, deweyID, lockClass(taDescr, false), false);
		}
		
		// protect existing attributes, e.g. on change of attribute name
		els.lockEdgeUpdate(taDescr, deweyID, oldAttributName);
		
		attribute = recordMgr.getAttribute(taDescr, element, oldAttributName);
		
		if (attribute == null) {
			if (taDescr.getIsolationLevel().shortReadLocks()) {
				els.unlockEdge(taDescr, deweyID, oldAttributName);
				nls.unlockNode(taDescr, deweyID);
			}else {
				// Under long read locks the update lock on the missing attribute's edge is not
				// released; this call requests a shared lock on the same edge before the exception
				// is thrown.
				els.lockEdgeShared(taDescr, deweyID, oldAttributName);
			}
			
			// Reached only after the lock handling above, so the edge and node locks are already
			// in their final state when the caller sees the exception.
			throw new XTCexception(this.getClass(), "renameAttribute", String.format("Attribute '%s' not found.", oldAttributName));
		}
		
		// start promoting edgelock to exclusive
		els.lockEdgeExclusive(taDescr, deweyID, oldAttributName);

		// The whole element subtree is locked exclusively, not only the attribute, so a rename
		// blocks all readers of the element's descendants.
		nls.lockTreeUpdate(taDescr, element.getDeweyID(), lockClass(taDescr, true), false);
		nls.lockTreeExclusive(taDescr, element.getDeweyID(), lockClass(taDescr, true), false);
		
		// lock new attribute name
		els.lockEdgeUpdate(taDescr, deweyID, newAttributName);
		els.lockEdgeExclusive(taDescr, deweyID, newAttributName);
		
		
		// Under short read locks none of the locks on the element or on either attribute edge are
		// released here.
		attribute = recordMgr.renameAttribute(taDescr, attribute , XTCcalc.getBytes(newAttributName));
		
		return attribute;
	}

	@Override
	public void setAttribute(XTCtransaction taDescr, XTCnode node, String attName, String attVal) throws XTCexception {
		XTCdeweyID attStringNodeID;
		// get node deweyID id
		XTCdeweyID nodeID = node.getDeweyID();
		
		XTCnode attValueRecord;
		
		// -----------------------------------------------------------------
		// LOCK ALL REQUIRED RESOURCES
		
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			if (taDescr.getLockDepth() < nodeID.getLevel())
				nls.lockNodeUpdate(taDescr, nodeID, lockClass(taDescr, false), false);
			else
				nls.lockNodeShared(taDescr, nodeID, lockClass(taDescr, false), false);
		}
		
		// for improved concurrency: first acquire update locks
		els.lockEdgeUpdate(taDescr, node.getDeweyID(), attName);
		// second, promote to exclusive locks
		els.lockEdgeExclusive(taDescr, node.getDeweyID(), attName);
		
		// if the attribute exists, lock its string node, otherwise the attribute level
		XTCnode attRecord = recordMgr.getAttribute(taDescr, node, attName);
		
		if (attRecord != null) {
			// The returned value is discarded; only the string node ID on the next line is used.
			attRecord.getDeweyID().getPCR();
			attStringNodeID = attRecord.getDeweyID().getStringNodeID();
			// An existing attribute has only its value string locked. A new attribute locks part
			// of the attribute level instead, because its ID is not known yet.
			nls.lockTreeUpdate(taDescr, attStringNodeID, lockClass(taDescr, true), false);
			nls.lockTreeExclusive(taDescr, attStringNodeID, lockClass(taDescr, true), false);
		}else {
      // lock a little bit more than required for correctness, but safe for later level locks (see below)
      nls.lockLevelPartExclusive(taDescr, nodeID.getAttributeRootID(), lockClass(taDescr, true), false);
		}
		
		attValueRecord = recordMgr.setAttribute(taDescr, node, attName, attVal);
		

		// The stored value node is locked exclusively once its ID is known.
		nls.lockTreeUpdate(taDescr, attValueRecord.getDeweyID(), lockClass(taDescr, true), false);
		nls.lockTreeExclusive(taDescr, attValueRecord.getDeweyID(), lockClass(taDescr, true), false);
		
		// lock cleanup
		nls.unlockNode(taDescr, nodeID.getAttributeRootID());
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			nls.unlockNode(taDescr, nodeID);
		}
		
	}


	@Override
	public void setName(XTCtransaction taDescr, XTCnode node, String newName) throws XTCexception {
		byte type = node.getType();
		XTCdeweyID NodeId = node.getDeweyID();
		
		// An attribute is deleted and set anew on its element under the new name, with its value.
		if (type == XTCnode.NODETYPE_ELEMENT)
			setElementName(taDescr, node, newName);
		else if (type == XTCnode.NODETYPE_ATTRIBUTE) {
			XTCnode element = getParentNode(taDescr, node);
			String value = node.getValue();
			delete(taDescr, node);
			setAttribute(taDescr, element, newName, value);
		}
		else 
			throw new XTCexception(getClass(), "setName", "Node %s has invalid type: %s", NodeId, type);
	}

	@Override
	public void setValue(XTCtransaction taDescr, XTCnode node, String nodeValue) throws XTCexception {

		byte type = node.getType();
		XTCdeweyID NodeId = node.getDeweyID();
		
		if (type == XTCnode.NODETYPE_TEXT)
			setContent(taDescr, node, nodeValue);
		else 
			throw new XTCexception(getClass(), "setValue", "Node %s has invalid type: %s", NodeId, type);
	}

	private void setContent(XTCtransaction taDescr, XTCnode node, String value) throws XTCexception {
		XTCdeweyID NodeId = node.getDeweyID();
		
		// Only the text node itself is locked; the parent and the edges stay unlocked.
		nls.lockNodeUpdate(taDescr, NodeId, lockClass(taDescr, true), false);
		nls.lockNodeExclusive(taDescr, NodeId, lockClass(taDescr, true), false);		
		
		recordMgr.setValue(taDescr, node, value);
		
	}
	
	/*
	 * signals a changing name of element
	 */
	public XTCnode setElementName(XTCtransaction taDescr, XTCnode node, final String newName)
			throws XTCexception {
		XTCnode newNodeRec = null;
		
		// declare all resources (lock and variables)
		
		XTCdeweyID NodeId = node.getDeweyID(), stringNodeID = NodeId.getStringNodeID();
		
		// -------------------------------------------------------------------
		// get all resource (nodes and information)

		
		if (node.getType() != XTCnode.NODETYPE_ELEMENT)
			throw new XTCexception(this.getClass(), "setName",
					"node %s has invalid type: %s", NodeId, node.getType());

		// -------------------------------------------------------------------
		// lock all resources

		if (taDescr.getIsolationLevel().shortReadLocks()) {
			if (taDescr.getLockDepth() < NodeId.getLevel())
				nls.lockNodeUpdate(taDescr, NodeId, lockClass(taDescr, false), false);
			else
				nls.lockNodeShared(taDescr, NodeId, lockClass(taDescr, false), false);
		}
		
		// write lock on the string node
		nls.lockNodeUpdate(taDescr, stringNodeID, lockClass(taDescr, true), false);
		nls.lockNodeExclusive(taDescr, stringNodeID, lockClass(taDescr, true), false);
		
		// -------------------------------------------------------------------
		// perform actions
		
		newNodeRec = recordMgr.setValue(taDescr, node, newName);
		
		// -------------------------------------------------------------------
		// unlock all resources
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			nls.unlockNode(taDescr, NodeId);
		}
		return newNodeRec;
	}

	@Override
	public Locator storeBlob(XTCtransaction taDescr, int cntNo,
			InputStream blobData) throws XTCexception {
		// the int is the container number (MetaDataMgr01.putBlob passes cntNo)
		Locator locator = new Locator(this, metaDataMgr.getDictionaryMgr(), null);
		locator.setRootPageID(blobStore.store(taDescr, cntNo, blobData));
		return locator;
	}

	@Override
	public void storeDocument(XTCtransaction taDescr, Locator locator, PutInfoObject accessContainer, SubtreeParser subtreeParser) throws XTCexception	{

		// The root ID can only be built after the document is stored, because storeDocument
		// returns the value it is derived from; the tree lock is therefore taken after the write.
		XTCdeweyID rootNodeID = XTCdeweyID.newRootID(recordMgr.storeDocument(taDescr, locator, accessContainer, subtreeParser));
		
		nls.lockTreeUpdate(taDescr, rootNodeID, lockClass(taDescr, true), false);
		nls.lockTreeExclusive(taDescr, rootNodeID, lockClass(taDescr, true), false);
	}
	
	@Override
	public SubtreeScanner getScanner(XTCtransaction taDescr, Locator locator, XTCdeweyID subtreeRootID) throws XTCexception{
		return recordMgr.getScanner(taDescr, locator, subtreeRootID);
	}

	@Override
	public XTCnode insertChild(XTCtransaction taDescr, XTCnode node, byte nodeType,
			String value, int pos) throws XTCexception {
		XTCnode newNodeRec = null;
		// get deweyID id of current node
		XTCdeweyID nodeID = node.getDeweyID();
		// The new ID is taken straight from pos; no sibling is read, so the FIRST_CHILD and
		// NEXT_SIBLING edges are not locked, unlike appendChild.
		XTCdeweyID newNodeID = nodeID.getNewChildID(pos);
		
		boolean nullableString = nodeType == XTCnode.NODETYPE_ELEMENT || nodeType == XTCnode.NODETYPE_TEXT;
		if (!nullableString)
			throw new XTCexception(this.getClass(), "insertChild",
					"insertChild is not allowed for type %s", nodeType);
		
		/* LOCK all required resources */
		if (taDescr.getIsolationLevel().shortReadLocks()){
			// if the lock depth is below the node's level, take an update
			// lock, otherwise a shared lock
			if (taDescr.getLockDepth() < nodeID.getLevel())
				nls.lockNodeUpdate(taDescr, nodeID, lockClass(taDescr, false), false);
			else
				nls.lockNodeShared(taDescr, nodeID, lockClass(taDescr, false), false);
		}

		// for improved concurrency: first acquire update locks
		els.lockEdgeUpdate(taDescr, nodeID, Edge.LAST_CHILD);
		// second, promote to exclusive locks
		els.lockEdgeExclusive(taDescr, nodeID, Edge.LAST_CHILD);

		nls.lockTreeUpdate(taDescr, newNodeID, lockClass(taDescr, true), false);
		nls.lockTreeExclusive(taDescr, newNodeID, lockClass(taDescr, true), false);

		// store new node record
		newNodeRec = recordMgr.insertRecord(taDescr, node.getLocator(), nodeID, newNodeID, nodeType, value);

		// lock cleanup
		if (taDescr.getIsolationLevel().shortReadLocks()) {
			nls.unlockNode(taDescr, nodeID);
		}
		return newNodeRec;
	}
	
	@Override
	public XTCnode insertSubtree(XTCtransaction taDescr, XTCnode node, final SubtreeParser subtreeParser, int pos)
			throws XTCexception {
      XTCnode newNodeRec = null;
      // get deweyID id of current node
      XTCdeweyID nodeID = node.getDeweyID();
      
      /* LOCK all required resources */
      if (taDescr.getIsolationLevel().shortReadLocks()){
        // if the lock depth is below the node's level, take an update
        // lock, otherwise a shared lock
        if (taDescr.getLockDepth() < nodeID.getLevel())
          nls.lockNodeUpdate(taDescr, nodeID, lockClass(taDescr, false), false);
        else
          nls.lockNodeShared(taDescr, nodeID, lockClass(taDescr, false), false);
      }

      // As in insertChild, the new ID comes from pos alone; only the new node itself is locked,
      // not its subtree, and no edge lock is taken.
      XTCdeweyID newNodeID = nodeID.getNewChildID(pos);
      nls.lockNodeUpdate(taDescr, newNodeID, lockClass(taDescr, true), false);
      nls.lockNodeExclusive(taDescr, newNodeID, lockClass(taDescr, true), false);
      
      newNodeRec = recordMgr.insertSubtree(taDescr, node.getLocator(), nodeID, newNodeID, subtreeParser);

      // lock cleanup
      if (taDescr.getIsolationLevel().shortReadLocks()) {
        nls.unlockNode(taDescr, nodeID);
      }
      return newNodeRec;
   }


  @Override
  public Stream<XTCnode> getChildTexts(XTCtransaction it, XTCnode elemNode) throws XTCexception {
    // The level lock is never released here, because the returned stream still reads lazily after
    // this method returns.
    if (it.getIsolationLevel().shortReadLocks()) {
      nls.lockLevelShared(it, elemNode.getDeweyID(), lockClass(it, false), false);
    }
    return recordMgr.getChildTexts(it, elemNode);    
  }
    
  @Override
  public String getText(XTCtransaction it, XTCnode textNode) throws XTCexception {
    if (it.getIsolationLevel().shortReadLocks())
      nls.lockTreeShared(it, textNode.getDeweyID(), lockClass(it, false), false);
    String result = recordMgr.getText(it, textNode);
    if (it.getIsolationLevel().shortReadLocks())
      nls.unlockNode(it, textNode.getDeweyID());
    return result;
  }
  
}
