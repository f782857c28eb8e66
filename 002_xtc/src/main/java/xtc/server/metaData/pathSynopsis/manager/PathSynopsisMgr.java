package xtc.server.metaData.pathSynopsis.manager;

import java.util.List;
import java.util.Set;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.external.IndexStatistics;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.metaData.pathSynopsis.PathSynopsisSnapshotBuilder;
import xtc.server.metaData.pathSynopsis.PsNode;
import xtc.server.taSvc.XTCtransaction;

/**
 * Manages the path synopses of the documents: one tree per document holding every distinct path
 * of element (node type 1) and attribute (node type 0) names, each path with its path class
 * reference (PCR).
 */
public interface PathSynopsisMgr {

	/**
	 * @return a manager for bulk insertion of nodes into the path synopsis of the document
	 */
	public PathSynopsisMgr spawnBulkPsManager(XTCtransaction ta, Locator locator) throws XTCexception;

	/**
	 * Creates an empty path synopsis for the document in the given container.
	 * 
	 * @return the number of the index storing the path synopsis
	 */
	public int createPathSynopsis(XTCtransaction ta, int cntNo, Locator locator) throws XTCexception;

	/**
	 * Loads the path synopsis stored in index psIdx for the document with the given id.
	 */
	public void loadPathSynopsis(XTCtransaction ta, int id, int psIdx) throws XTCexception;

	/**
	 * @return the number of the index storing the path synopsis of the document
	 */
	public int getPathSynopsisNo(XTCtransaction ta, Locator locator) throws XTCexception;

	/**
	 * Returns the child of the parent PCR with the vocabulary ID and node type, appending it if it
	 * does not exist yet. A parent of -1 denotes the root.
	 */
	public PsNode getChild(XTCtransaction ta, Locator locator, int parentPcr, int vocID, byte nodeType)
			throws XTCexception;

	/**
	 * @return true if the PCR has no element children
	 */
	public boolean isLeavePCR(XTCtransaction ta, Locator locator, int pcr) throws XTCexception;

	/**
	 * Renders the path synopsis of the document as text; the XML form comes from
	 * getXMLPathSynopsis.
	 */
	public String toString(XTCtransaction ta, Locator locator) throws XTCexception;

	/**
	 * @param path a path of vocabulary IDs, e.g. <tt>//@12</tt>, <tt>/4/5//7</tt>, <tt>//*</tt>
	 * @return the PCRs of the nodes whose path matches
	 */
	public Set<Integer> getPCRsForPath(XTCtransaction ta, Locator locator, String path) throws XTCexception;

	/**
	 * Looks up the node of the document's path synopsis by its PCR.
	 */
	public PsNode get(XTCtransaction ta, Locator locator, int pcr) throws XTCexception;

	/**
	 * Levels count as in PathSynopsisNode: the root is at 0, and an attribute lies two levels
	 * below its element.
	 */
	public PsNode getAncestor(XTCtransaction ta, Locator locator, int pcr, int level) throws XTCexception;

	/**
	 * Takes the same level counting as getAncestor.
	 */
	public PsNode getAncestorOrParent(XTCtransaction ta, Locator locator, int pcr, int level) throws XTCexception;

	/**
	 * @return the levels of the ancestor-or-self nodes of the PCR with the vocabulary ID
	 */
	public List<Integer> getLevelsForPCRandVocID(XTCtransaction ta, Locator locator, int pcr, int vocID)
			throws XTCexception;

	public String getXMLPathSynopsis(XTCtransaction ta, Locator locator) throws XTCexception;

	public void snapshot(XTCtransaction ta, Locator locator, PathSynopsisSnapshotBuilder builder)
			throws XTCexception;

	/**
	 * numberOfBuckets sets how many buckets the returned statistics are split into.
	 */
	public IndexStatistics estimateIndexStatistics(XTCtransaction ta, Locator locator, SingleIdxDefinition idx,
			int numberOfBuckets) throws XTCexception;

	/**
	 * Unlike most methods here, this declares no XTCexception, so callers need no handler for it.
	 */
	public void increaseUpdateCounter(XTCtransaction xtcTa, Locator locator, int pcr, int delta);

	/**
	 * delta counts instances and stringLength is the length of their content, the two values
	 * PathSynopsisNode.updateCount takes.
	 */
	public void increaseCounter(XTCtransaction xtcTa, Locator locator, int pcr, int delta, int stringLength);
}
