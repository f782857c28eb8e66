package xtc.server.metaData.pathSynopsis.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.external.IndexStatistics;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.ConcurrentIntKeyHashMap;
import xtc.server.util.PathRegExpProcessor;

/**
 * The path synopsis of one document: a tree of {@link PathSynopsisNode}s, one per distinct path,
 * each with its PCR. PCRs start at 1 and are handed out in order of first appearance, so a parent
 * always has a smaller PCR than its children.
 */
public class PathSynopsis {

	/** number of the index storing this path synopsis */
	private final int indexNumber;

	private PathSynopsisNode root;
	private final ConcurrentIntKeyHashMap<PathSynopsisNode> pcr_hash;
	/** highest PCR in use */
	private int pcr;
	/** highest PCR written to storage */
	private int maxStoredPCR = 0;

	public PathSynopsis(int indexNumber) {
		this.indexNumber = indexNumber;
		this.pcr_hash = new ConcurrentIntKeyHashMap<PathSynopsisNode>();
		this.pcr = 0;
	}

	/**
	 * @return the root page number of the index storing this path synopsis
	 */
	public int getIndexNumber() {
		return indexNumber;
	}

	public PathSynopsisNode getRoot() {
		return root;
	}

	public void setRoot(PathSynopsisNode root) {
		this.root = root;
	}

	/**
	 * Creates a node with the given PCR and attaches it to the parent; a node without parent
	 * becomes the root if there is none.
	 */
	public PathSynopsisNode getNewNode(int pcr, String name, int vocId, byte nodeType, PathSynopsisNode parent,
			int count) {
		PathSynopsisNode newNode = new PathSynopsisNode(vocId, pcr, name, nodeType, parent, this, count);
		// A node already held under the same PCR is replaced in the lookup.
		pcr_hash.put(pcr, newNode);
		// The highest PCR only grows; a node given a lower PCR leaves it unchanged.
		if (pcr > this.pcr)
			this.pcr = pcr;
		// A parentless node created while a root exists is not made root and is reachable only by
		// its PCR.
		if (parent == null && root == null)
			root = newNode;
		return newNode;
	}

	/**
	 * Creates a node with the next PCR.
	 */
	public PathSynopsisNode getNewNode(String name, int vocId, byte nodeType, PathSynopsisNode parent, int count) {
		// The next PCR is the highest plus one, e.g. highest 7 gives 8.
		return getNewNode(pcr + 1, name, vocId, nodeType, parent, count);
	}

	/**
	 * @return the node with the PCR, or null
	 */
	public PathSynopsisNode getNodeByPcr(int pcr) {
		return pcr_hash.get(pcr);
	}

	/**
	 * @return the highest PCR in use
	 */
	public int getMaxPCR() {
		return pcr;
	}

	public int getMaxStoredPCR() {
		return maxStoredPCR;
	}

	public void setMaxStoredPCR(int maxStoredPCR) {
		this.maxStoredPCR = maxStoredPCR;
	}

	/**
	 * @return all nodes in document order (parents before children)
	 */
	public List<PathSynopsisNode> getNodes() {
		List<PathSynopsisNode> nodes = new ArrayList<PathSynopsisNode>();
		// Only nodes reachable from the root are listed; without a root the list is empty.
		if (root != null)
			collect(root, nodes);
		return nodes;
	}

	private void collect(PathSynopsisNode node, List<PathSynopsisNode> nodes) {
		nodes.add(node);
		for (PathSynopsisNode child : node.getChildren())
			collect(child, nodes);
	}

	/**
	 * @param path a path of vocabulary IDs in the notation of
	 *            {@link PathRegExpProcessor#setPattern(String)}, e.g. <tt>//@12</tt>,
	 *            <tt>/4/5//7</tt>, <tt>//*</tt>
	 * @return the PCRs of all nodes whose path matches
	 */
	public Set<Integer> getPCRsForPath(XTCtransaction ta, String path) {
		Set<Integer> result = new HashSet<Integer>();
		if (root == null)
			return result;
		PathRegExpProcessor processor = new PathRegExpProcessor();
		processor.setPattern(path);
		collectMatches(root, "", processor, result);
		return result;
	}

	private void collectMatches(PathSynopsisNode node, String prefix, PathRegExpProcessor processor,
			Set<Integer> result) {
		// Type 0 nodes are written as "a", others as "c", followed by the vocabulary ID, appended
		// from the root down: root 4 with element child 5 gives "c4c5".
		String nodePath = prefix + ((node.getNodeType() == 0) ? "a" : "c") + node.getVocID();
		if (processor.match(nodePath))
			result.add(node.getPCR());
		for (PathSynopsisNode child : node.getChildren())
			collectMatches(child, nodePath, processor, result);
	}

	/**
	 * @return the levels of the ancestor-or-self nodes of the PCR with the vocabulary ID
	 */
	public List<Integer> getLevelsForPCRandVocID(int pcr, int vocID) {
		List<Integer> levels = new ArrayList<Integer>();
		PathSynopsisNode node = getNodeByPcr(pcr);
		// Walks up to the root, so levels come deepest first; an unknown PCR gives an empty list.
		while (node != null) {
			if (node.getVocID() == vocID)
				levels.add(node.getLevel());
			node = node.getParent();
		}
		return levels;
	}

	/**
	 * Estimates the statistics of an index not built yet from the instance counts of the nodes
	 * it covers: the PCRs of the definition, the included names of an element index, else all
	 * nodes. numberOfBuckets is taken as the number of entries per index page.
	 */
	public IndexStatistics estimateIndexStatistics(SingleIdxDefinition idx, int numberOfBuckets)
			throws XTCexception {
		// With fewer than 2 entries per page the level count below would never shrink and the loop
		// would not end.
		if (numberOfBuckets < 2)
			throw new XTCexception("Invalid number of entries per page: " + numberOfBuckets);
		Set<Integer> pcrs = idx.getPCRs();
		HashMap<Integer, ?> vocIDs = idx.isElementIndex() ? idx.getIncludingVocIDs() : null;
		long tuples = 0;
		for (PathSynopsisNode node : getNodes()) {
			// PCRs of the definition take precedence, then the included names, else every node
			// counts.
			if (pcrs != null && !pcrs.isEmpty()) {
				if (pcrs.contains(node.getPCR()))
					tuples += node.getCount();
			} else if (vocIDs != null && !vocIDs.isEmpty()) {
				// Only type 1 nodes count for the included names.
				if (node.getNodeType() == 1 && vocIDs.containsKey(node.getVocID()))
					tuples += node.getCount();
			} else {
				tuples += node.getCount();
			}
		}
		// Rounded up, at least one leaf. With 1000 tuples and 100 per page: 10 leaves, then one
		// level of 1, so 11 pages and height 2; 0 tuples give 1 page and height 1.
		long leaves = Math.max(1, (tuples + numberOfBuckets - 1) / numberOfBuckets);
		long pages = leaves;
		int height = 1;
		for (long level = leaves; level > 1; height++) {
			level = (level + numberOfBuckets - 1) / numberOfBuckets;
			pages += level;
		}
		IndexStatistics stats = new IndexStatistics(idx.getType());
		stats.setIndexTuples(tuples);
		// One pointer per tuple is assumed.
		stats.setIndexPointers(tuples);
		stats.setIndexLeaveCount(leaves);
		stats.setPageCount(pages);
		stats.setIndexHeight(height);
		return stats;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer("path synopsis (Format [PCR:VocID:Count] ):");
		ArrayList<StringBuffer> levelbuffer = new ArrayList<StringBuffer>();
		if (root != null)
			printNode(root, levelbuffer);

		for (StringBuffer string : levelbuffer) {
			result.append("\n" + string);
		}
		result.append("\n Max PCR=" + pcr);
		return result.toString();
	}

	/**
	 * Children are printed before their parent, and the parent is then padded to the width of the
	 * next level's line so that deeper rows line up underneath.
	 */
	private void printNode(PathSynopsisNode t, ArrayList<StringBuffer> levelbuffer) {
		// Makes sure a line exists for every level down to this node's.
		while (levelbuffer.size() - 1 < t.getLevel())
			levelbuffer.add(new StringBuffer());
		PathSynopsisNode[] a = t.getChildren();

		for (PathSynopsisNode node : a) {
			printNode(node, levelbuffer);
		}

		StringBuffer sb = levelbuffer.get(t.getLevel());
		// attribute nodes (type 0) are prefixed with "@"
		sb.append(String.format("[%s:%s:%s]  ", t.getPCR(), (t.getNodeType() == 0) ? "@" + t.getVocID()
				: t.getVocID(), t.getCount()));

		if (levelbuffer.size() - 1 > t.getLevel()) {
			int offset = levelbuffer.get(t.getLevel() + 1).length() - sb.length() + 2;
			while (offset > 0) {
				sb.append(" ");
				offset--;
			}
		}
	}
}
