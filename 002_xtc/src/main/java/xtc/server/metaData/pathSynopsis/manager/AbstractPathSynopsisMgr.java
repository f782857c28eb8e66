/*
 * Manages per-document path synopses. A cache keyed by document id holds each PathSynopsis, and it
 * is filled by creating or loading a synopsis through the converter. Every query or update first
 * resolves its synopsis via getPathSynopsis, which loads it from the locator's psIdx when the
 * cache has no entry. Reads and structural changes lock the individual synopsis object, while
 * filling the cache locks the manager. Lookups that miss a child append a new node, and any new or
 * not yet stored node is reported to the transaction through the subclass hook addNodeToTaList.
 */
package xtc.server.metaData.pathSynopsis.manager;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.external.IndexStatistics;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;
import xtc.server.metaData.pathSynopsis.PathSynopsisSnapshotBuilder;
import xtc.server.metaData.pathSynopsis.PsNode;
import xtc.server.metaData.pathSynopsis.converter.PathSynopsisConverter;
import xtc.server.metaData.pathSynopsis.converter.PathSynopsisConverterImpl;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.ConcurrentIntKeyHashMap;
import xtc.server.util.Config;

/**
 * Base implementation of a path synopsis manager.
 */
public abstract class AbstractPathSynopsisMgr implements PathSynopsisMgr {

	/**
	 * Read once from configuration in the constructor and kept for subclasses.
	 */
	protected final int				pathLockVersion;
	protected final DictionaryMgr	dictionaryMgr;
	protected final BufferManager	bufferManager;
	/**
	 * Builds new synopses and loads persisted ones by index number, using the same buffer and
	 * dictionary managers as this class.
	 */
	protected final PathSynopsisConverter	psc;


	/**
	 * Map containing all path synopses with the document id as key and the {@link PathSynopsis}
	 * object itself as value.
	 */
	protected final ConcurrentIntKeyHashMap<PathSynopsis>	synopses;


	public AbstractPathSynopsisMgr(BufferManager bufferManager, DictionaryMgr dictionaryMgr) {
		this.dictionaryMgr = dictionaryMgr;
		this.bufferManager = bufferManager;
		this.psc = new PathSynopsisConverterImpl(bufferManager, dictionaryMgr);

		this.pathLockVersion = Config.getInteger("xtc.server.taSvc.taMgr.pathLockVersion");
		@SuppressWarnings("unused")
		int maxPathSynopses = Config.getInteger("xtc.server.metaData.metaDataMgr.maxPathSynopses");
		synopses = new ConcurrentIntKeyHashMap<PathSynopsis>(80);
	}

	@Override
	public PathSynopsisMgr spawnBulkPsManager(XTCtransaction ta, Locator locator) throws XTCexception {
		// The synopsis is resolved before the bulk manager is built, so a document without a
		// cached or persisted synopsis fails here with XTCexception.
		return new BulkPathSynopsisMgr(bufferManager, dictionaryMgr,this.getPathSynopsis(ta, locator), ta, locator);
	}

	@Override
	public int createPathSynopsis(XTCtransaction ta, int id, Locator locator) throws XTCexception {
		// The converter creates the synopsis under the given transaction and id, and the method
		// returns the new synopsis's index number to the caller.
		PathSynopsis pathSynopsis = psc.createPathSynopsis(ta, id);
		// The new synopsis is keyed by locator.getID(), the same key that lookups go through,
		// so the cached entry is found.
		synopses.put(locator.getID(), pathSynopsis);
		return pathSynopsis.getIndexNumber();
	}

	@Override
	public synchronized void loadPathSynopsis(
				final XTCtransaction ta,
				final int id,
				int psIdx)
					throws XTCexception {
		// Loads only when nothing is cached under id, so repeated calls are no-ops and keep the
		// existing instance with any unstored nodes it holds; the manager lock is shared with
		// getPathSynopsis.
		if (this.synopses.get(id)==null) {
			PathSynopsis pathSynopsis = psc.loadPathSynopsis(ta, psIdx);
			synopses.put(id, pathSynopsis);
		} 
	}

	/**
	 * The cache check and the load run under the manager lock, so concurrent callers of this
	 * method and loadPathSynopsis do not load and cache two instances for one document.
	 */
	protected synchronized PathSynopsis getPathSynopsis(XTCtransaction ta, Locator locator) throws XTCexception {
		PathSynopsis pathSynopsis = synopses.get(locator.getID());
		if (pathSynopsis != null) {
			return pathSynopsis;
		}

		// A psIdx of zero or less, or none (a FULL document), means no persisted synopsis is known
		// for this document, so that case ends in the exception below instead of a load.
		int psPid = (locator.getPsIdx() != null) ? locator.getPsIdx().value() : 0;
		// For example, a psIdx of 7 is loaded through the converter and cached under
		// locator.getID(), so later calls return at the cache check above.
		if (psPid > 0) {
			pathSynopsis = psc.loadPathSynopsis(ta, psPid);
			synopses.put(locator.getID(), pathSynopsis);
			return pathSynopsis;
		}
		throw new XTCexception("Could not find path synopsis for document " + locator.getID());
	}

	@Override
	public int getPathSynopsisNo(XTCtransaction ta, Locator locator) throws XTCexception {
		return this.getPathSynopsis(ta, locator).getIndexNumber();
	}

	/**
	 * Finds or creates the child of parent with the given vocID and type, and registers it with
	 * the transaction when it is new or not yet stored.
	 */
	private PsNode appendNode(XTCtransaction ta, Locator locator, int parent, int vocID, byte nodeType) throws XTCexception {
		PathSynopsis pathSynopsis = getPathSynopsis(ta, locator);
		PathSynopsisNode node = null;

		// lock for modification
		synchronized (pathSynopsis) {
			// check that node to append is appendable
			node = null;
			boolean isNew = false;
			// parentNode is null when parent names no node in this synopsis, which sends the
			// lookup to the root check below.
			PathSynopsisNode parentNode = getNode(pathSynopsis, parent);
			PathSynopsisNode root = pathSynopsis.getRoot();

			if (parentNode != null) {
				node = parentNode.hasChild(vocID, nodeType);
			} else {
				// if parent is new node may only be appended if it is the first appended node
				if (root != null && root.getVocID() == vocID && root.getNodeType() == nodeType) {
					node = root;
				}
			}

			if (node != null) {
				// An existing node is reported to the transaction only while it is not yet stored.
				if (!node.isStored()) {
					addNodeToTaList(ta, pathSynopsis, node);
				}
			} else {
				// The new node takes its name from the dictionary so it carries both the name and
				// the vocID.
				String name = dictionaryMgr.resolveVocabularyName(ta, vocID);
				node = pathSynopsis.getNewNode(name, vocID, nodeType, parentNode, 0);
				// mark node as new
				addNodeToTaList(ta, pathSynopsis, node);
				isNew = true;
			}
		}
		return node;
	}

	@Override
	public PsNode getChild(XTCtransaction ta, Locator locator, int parent, int vocID,
			byte nodeType) throws XTCexception {

		PsNode node = null;
		PathSynopsis pathSynopsis = getPathSynopsis(ta, locator);

		// try to find node
		synchronized (pathSynopsis) {
			// A parent of -1 skips the search and goes straight to appendNode.
			if (parent != -1) {
				PathSynopsisNode[] children = this.getNode(pathSynopsis, parent).getChildren();
				for (PathSynopsisNode child : children) {
					if (child.getVocID() == vocID && child.getNodeType() == nodeType) {
						if (!child.isStored()) {
							addNodeToTaList(ta, pathSynopsis, child);
						}
						return child;
					}
				}
			}
		}

		// Reached only when no child matched, because a match returns from inside the loop;
		// appendNode repeats the lookup under its own lock before creating anything.
		if (node == null) {
			// node was not found ==> append
			node = appendNode(ta, locator, parent, vocID, nodeType);
		}

		return node;
	}

	/**
	 * Single point that maps a PCR to its node, so subclasses can override how nodes are found.
	 */
	protected PathSynopsisNode getNode(PathSynopsis synopsis, int pcr) {
		return synopsis.getNodeByPcr(pcr);
	}

	@Override
	public boolean isLeavePCR(XTCtransaction ta, Locator locator, int pcr) throws XTCexception {
		// Starts as true, so a node with no children, or with only non-element children, counts as
		// a leaf.
		boolean result = true;
		// get pathSynopsis
		PathSynopsis pathSynopsis = getPathSynopsis(ta, locator);

		PathSynopsisNode node = null;
		List<PathSynopsisNode> pathUnits = new ArrayList<PathSynopsisNode>();

		// get read lock: use the same lock as before
		synchronized (pathSynopsis) {
			node = getNode(pathSynopsis, pcr);
			PathSynopsisNode[] children = node.getChildren();

			// a PCR is a leaf if it has no element children
			for (PathSynopsisNode child : children) {
				if (child.getNodeType() == 1) {
					result = false;
					break;
				}
			}
		}
		return result;

	}

	/**
	 * Abstract method that must be implemented to register a modification of the
	 * {@link PathSynopsis} for the given {@link XTCtransaction}.
	 * 
	 * @param xtcTa
	 *            Current XTC transaction.
	 * @param pathSynopsis
	 *            Object that was modified.
	 * @param node
	 *            The node in the {@link PathSynopsis} that receives a modification
	 * @throws XTCexception
	 *             Problems during processing the request.
	 */
	protected abstract void addNodeToTaList(XTCtransaction xtcTa, PathSynopsis pathSynopsis, PathSynopsisNode node) throws XTCexception;

	@Override
	public String toString(XTCtransaction ta, Locator locator) throws XTCexception {
		return getPathSynopsis(ta, locator).toString();
	}


	@Override
	public Set<Integer> getPCRsForPath(XTCtransaction ta, Locator locator, String path) throws XTCexception {
		PathSynopsis pathSynopsis = getPathSynopsis(ta, locator);
		if (pathSynopsis == null) {
			return new HashSet<Integer>();
		}

		synchronized (pathSynopsis) {
			// Path evaluation is delegated to the synopsis and runs under its lock, so the tree
			// cannot change while it is matched.
			return pathSynopsis.getPCRsForPath(ta, path);
		}
	}

	@Override
	public PsNode get(XTCtransaction ta, Locator locator, int pcr) throws XTCexception {
		PsNode node = null;
		PathSynopsis pathSynopsis = getPathSynopsis(ta, locator);
		// try to find node
		synchronized (pathSynopsis) {
			node = pathSynopsis.getNodeByPcr(pcr);

			// Unlike getNode callers elsewhere, a PCR that names no node is turned into an
			// exception that includes the PCR.
			if (node == null) {
				throw new XTCexception(String.format("Pathsynopsis node %s does not exist.", pcr));
			}
		}

		return node;
	}

	@Override
	public PsNode getAncestor(XTCtransaction ta, Locator locator, int nodeId, int level) throws XTCexception {
		PathSynopsis pathSynopsis = getPathSynopsis(ta, locator);
		synchronized (pathSynopsis) {
			PathSynopsisNode node = getNode(pathSynopsis, nodeId);
			// Walks parent links up to the requested level; for a node at level 4 and level 2, it
			// steps up twice, while level 5 throws and a negative level throws "Invalid level".
			if (level >= 0) {
				if (node.getLevel() < level)
					throw new XTCexception(String
							.format("Requested level %s is higher than the level of PCR %s of document %s: %s", level,
									nodeId, locator, node.getLevel()));
				while (node.getLevel() > level) {
					node = node.getParent();
				}
				return node;
			}
			throw new XTCexception(String.format("Invalid level: %s", level));
		}
	}

	@Override
	public PsNode getAncestorOrParent(XTCtransaction ta, Locator locator, int pcr, int level) throws XTCexception {
		PathSynopsis pathSynopsis = getPathSynopsis(ta, locator);
		synchronized (pathSynopsis) {
			PathSynopsisNode node = getNode(pathSynopsis, pcr);
			if (level >= 0) {
				// A level one below the node returns the node itself; for a node at level 3 and
				// level 4, the node is returned as the parent at that level, and otherwise the
				// walk is the same as in getAncestor.
				if (node.getLevel() + 1 == level)
					return node;
				if (node.getLevel() < level)
					throw new XTCexception(String
							.format("Requested level %s is higher than the level of PCR %s of document %s: %s", level,
									pcr, locator, node.getLevel()));
				while (node.getLevel() > level) {
					node = node.getParent();
				}
				return node;
			}
			throw new XTCexception(String.format("Invalid level: %s", level));
		}
	}

	@Override
	public List<Integer> getLevelsForPCRandVocID(XTCtransaction ta, Locator locator, int pcr, int vocID)
			throws XTCexception {

		PathSynopsis pathSynopsis = getPathSynopsis(ta, locator);
		synchronized (pathSynopsis) {
			// Delegated under the synopsis lock, so the levels are read from a tree that cannot
			// change during the call.
			return pathSynopsis.getLevelsForPCRandVocID(pcr, vocID);
		}
	}

	@Override
	public String getXMLPathSynopsis(XTCtransaction ta, Locator locator) throws XTCexception {
		// Any exception in this block, including the XTCexception for a missing synopsis, is
		// printed and replaced by one generic XTCexception.
		try {
			PathSynopsis ps = this.getPathSynopsis(ta, locator);
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation()
					.createDocument(null, null, null);
			int childCount = -1;
			PathSynopsisNode next = null;
			// The two stacks run in step: each popped synopsis node is paired with the DOM element
			// created for it.
			Stack<PathSynopsisNode> stack = new Stack<PathSynopsisNode>();
			Stack<Element> elems = new Stack<Element>();
			PathSynopsisNode psn = ps.getRoot();
			// The root element carries the same five attributes as every child element: VocID,
			// PCR, Count, Updates and AvgLength.
			int vocID = psn.getVocID();
			Element root = doc.createElement(dictionaryMgr.resolveVocabularyName(ta, vocID));
			doc.appendChild(root);
			root.setAttribute("VocID", Integer.toString(vocID));
			root.setAttribute("PCR", Integer.toString(psn.getPCR()));
			root.setAttribute("Count", Integer.toString(psn.getCount()));
			root.setAttribute("Updates", Integer.toString(psn.getUpdateCount()));
			root.setAttribute("AvgLength", Double.toString(psn.getAvgCntLength()));
			stack.push(psn);
			elems.push(root);
			// Iterative depth-first walk; all children of a node are appended at once in
			// getChildren order, so sibling order in the XML matches the synopsis even though the
			// stack pops them in reverse.
			while (!stack.isEmpty()) {
				psn = stack.pop();
				Element parent = elems.pop();
				PathSynopsisNode[] children = psn.getChildren();
				Element e = null;
				Element leaf = null;
				for (int i = 0; i < children.length; i++) {
					PathSynopsisNode child = children[i];
					e = doc.createElement(dictionaryMgr.resolveVocabularyName(ta, child.getVocID()));
					parent.appendChild(e);
					e.setAttribute("VocID", Integer.toString(child.getVocID()));
					e.setAttribute("PCR", Integer.toString(child.getPCR()));
					e.setAttribute("Count", Integer.toString(child.getCount()));
					e.setAttribute("Updates", Integer.toString(child.getUpdateCount()));
					e.setAttribute("AvgLength", Double.toString(child.getAvgCntLength()));
					stack.push(child);
					elems.push(e);
				}
			}
			DOMSource domSource = new DOMSource(doc);
			Transformer transf = TransformerFactory.newInstance().newTransformer();
			transf.setOutputProperty(OutputKeys.METHOD, "xml");
			// The output is declared as ISO-8859-1 and indented by two spaces through the
			// indent-amount property, and the whole document is returned as one string.
			transf.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
			transf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transf.setOutputProperty(OutputKeys.INDENT, "yes");

			StringWriter sw = new StringWriter();
			StreamResult sr = new StreamResult(sw);
			transf.transform(domSource, sr);
			return sw.toString();
		} catch (Exception e) {
			e.printStackTrace(System.err);
			throw new XTCexception("Error in converting pathsynopsis to XML");
		}
	}

	@Override
	public void snapshot(XTCtransaction ta, Locator locator, PathSynopsisSnapshotBuilder builder) throws XTCexception {
		PathSynopsis pathSynopsis = getPathSynopsis(ta, locator);
		// The whole recursive walk runs under the synopsis lock, so the builder sees one
		// consistent tree.
		synchronized (pathSynopsis) {
			buildPathSynopsisSnapshot(pathSynopsis.getRoot(), ta, locator, dictionaryMgr, builder);
		}
	}

	private void buildPathSynopsisSnapshot(PathSynopsisNode node, XTCtransaction ta, Locator locator,
			DictionaryMgr dictionaryMgr, PathSynopsisSnapshotBuilder builder) throws XTCexception {
		// Preorder: startNode is called before the children and endNode after all of them, so the
		// builder's calls nest like the synopsis, and the recursion depth equals the tree depth.
		builder.startNode(node.getPCR(), node.getVocID(), dictionaryMgr.resolveVocabularyName(ta, node.getVocID()),
				node.getNodeType(), node.getCount());
		for (PathSynopsisNode child : node.getChildren()) {
			buildPathSynopsisSnapshot(child, ta, locator, dictionaryMgr, builder);
		}
		builder.endNode();
	}

	@Override
	public IndexStatistics estimateIndexStatistics(XTCtransaction ta, Locator locator, SingleIdxDefinition idx,
			int numberOfBuckets) throws XTCexception {
		// Delegated without taking the synopsis lock, unlike the other read methods.
		return getPathSynopsis(ta, locator).estimateIndexStatistics(idx, numberOfBuckets);
	}

	@Override
	public void increaseUpdateCounter(XTCtransaction xtcTa, Locator locator, int pcr, int delta) {
		try {

			// Only XTCexception is swallowed, so when no synopsis can be resolved the counter
			// stays unchanged and the caller is not told.
			getPathSynopsis(xtcTa, locator).getNodeByPcr(pcr).increaseUpdateCount(delta);
		} catch (XTCexception e) {
			// silently ignore exceptions
		}
	};

	@Override
	public void increaseCounter(XTCtransaction xtcTa, Locator locator, int pcr, int delta, int stringLength) {
		try {
			// Passes delta and stringLength to updateCount, and swallows a resolution failure in
			// the same way as increaseUpdateCounter.
			getPathSynopsis(xtcTa, locator).getNodeByPcr(pcr).updateCount(delta, stringLength);
		} catch (XTCexception e) {
			// silently ignore exceptions
		}
	};
}
