package xtc.server.metaData.masterDocument;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.IdxDefinitions;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCsvrCfg;

/**
 * The stored index definitions of one document. They are kept in the master document below the
 * document's catalog entry (element <tt>doc</tt>) as <tt>indexes/index</tt> elements in the form
 * written by {@link SingleIdxDefinition#toString()}. Without a catalog entry (docNode null) the
 * definitions are held in memory only.
 */
public class Indexes {

	/** the catalog entry (<tt>doc</tt> element) of the document, may be null */
	protected final XTCnode docNode;

	protected final XTCnodeMgr nodeMgr;

	/** the definitions */
	protected final ArrayList<SingleIdxDefinition> definitions = new ArrayList<SingleIdxDefinition>();

	public Indexes(XTCnode docNode, XTCnodeMgr nodeMgr) {
		this.docNode = docNode;
		this.nodeMgr = nodeMgr;
	}

	/**
	 * @return the name of the element below the catalog entry that holds the definitions
	 */
	protected String getContainerName() {
		return XTCsvrCfg.masterDocumentIndexSubTypeTagname;
	}

	/**
	 * @return the state the definitions read from the catalog get
	 */
	protected SingleIdxDefinition.STATE getLoadState() {
		return SingleIdxDefinition.STATE.STABLE;
	}

	/**
	 * (Re)loads the definitions from the catalog entry.
	 */
	public void update(XTCtransaction t) throws XTCexception {
		// Cleared first, so a missing catalog entry, container or child list leaves the list empty
		// rather than stale.
		definitions.clear();
		if (docNode == null) {
			return;
		}
		XTCnode container = getContainer(t);
		if (container == null) {
			return;
		}
		ArrayList<XTCnode> children = nodeMgr.getChildNodes(t, container);
		if (children == null) {
			return;
		}
		for (XTCnode indexNode : children) {
			// Only index elements are read; other children of the container are skipped.
			if (indexNode.getType() == XTCnode.NODETYPE_ELEMENT
					&& XTCsvrCfg.masterDocumentIndexTagname.equals(indexNode.getName())) {
				// Each definition is read from a scanner positioned on its index element and gets
				// the load state of this class.
				definitions.add(new SingleIdxDefinition(
						nodeMgr.getScanner(t, docNode.getLocator(), indexNode.getDeweyID()), getLoadState()));
			}
		}
	}

	/**
	 * @return the definitions (the list itself, not a copy)
	 */
	public ArrayList<SingleIdxDefinition> getIdxDefinitions() {
		return definitions;
	}

	/**
	 * Removes the definition with the given ID from memory; the catalog node is deleted by the
	 * caller.
	 */
	public void removeIndex(int indexID) {
		// Only the first definition with the ID is removed; an unknown ID changes nothing.
		for (int i = 0; i < definitions.size(); i++) {
			if (definitions.get(i).getIDasInt() == indexID) {
				definitions.remove(i);
				return;
			}
		}
	}

	/**
	 * Adds the definitions and writes them to the catalog entry.
	 */
	public void addAndPersist(XTCtransaction t, IdxDefinitions defs) throws XTCexception {
		for (SingleIdxDefinition def : defs.getDefinitions()) {
			// Kept in memory even without a catalog entry.
			definitions.add(def);
			if (docNode != null) {
				// Looked up for every definition; the container is created at most once, because
				// later lookups find it.
				XTCnode container = getContainer(t);
				if (container == null) {
					container = nodeMgr.appendChild(t, docNode, XTCnode.NODETYPE_ELEMENT, getContainerName());
				}
				appendXML(t, container, def.toString());
			}
		}
	}

	/**
	 * @return the element holding the definitions, or null if there is none
	 */
	protected XTCnode getContainer(XTCtransaction t) throws XTCexception {
		// docNode must not be null here; callers check before calling. The first matching child is
		// used.
		ArrayList<XTCnode> children = nodeMgr.getChildNodes(t, docNode);
		if (children != null) {
			for (XTCnode child : children) {
				if (child.getType() == XTCnode.NODETYPE_ELEMENT && getContainerName().equals(child.getName())) {
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * Appends the XML text as last subtree of the node.
	 */
	protected XTCnode appendXML(XTCtransaction t, XTCnode parent, String xml) throws XTCexception {
		try {
			// A parse failure of the XML text is wrapped in an XTCexception.
			return nodeMgr.appendSubtree(t, parent, new DocumentParser(xml));
		} catch (DocumentException e) {
			throw new XTCexception(e);
		}
	}
}
