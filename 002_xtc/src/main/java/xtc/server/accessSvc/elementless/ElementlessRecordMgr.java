/*
 * Stores and navigates XML nodes in one B+-tree index keyed by DeweyID bytes, where keys exist
 * only for records such as texts and attributes, so elements are rebuilt from the keys of their
 * descendants and from the path synopsis. Each read opens an index iterator at a prefix with a
 * search mode, turns the found key into a DeweyID, cuts it to the wanted level, builds an XTCnode
 * from the record value and closes the iterator. Most returned nodes carry the page ID and LSN
 * where their record was found, and later opens from that node pass them back to the index as
 * hints. Updates notify listener lists in DELETE or INSERT mode with begin, process and end calls.
 * storeDocument creates the index and path synopsis if the locator lacks them, then parses the
 * document into the index.
 */
package xtc.server.accessSvc.elementless;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import xtc.driver.PutInfoObject;
import xtc.server.XTCexception;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.SubtreeScanner;
import xtc.server.accessSvc.elementless.index.ElementlessBPlusIndex;
import xtc.server.accessSvc.idxMgr.IndexManager;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.listener.DebugListener;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.listener.PathSynopsisStatisticsListener;
import xtc.server.accessSvc.listener.SubtreeHandler;
import xtc.server.accessSvc.listener.SubtreeListener;
import xtc.server.accessSvc.record.ChildTextsStream;
import xtc.server.accessSvc.record.XTCrecordMgr;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.pathSynopsis.PsNode;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.metaData.statistics.StatisticsContentHandler;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.SaxParser;
import xtc.server.nodeSvc.Stream;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.parser.SubtreeParser;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.Config;
import xtc.server.util.compression.TextCompressor;
import xtc.server.util.compression.TextCompressorBuilder;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;

/**
 * Record manager over an ElementlessIndex; the fields below are set once in the constructor and
 * shared by every operation.
 */
public class ElementlessRecordMgr implements XTCrecordMgr {

	/**
	 * Used only by getRecord, for debug output when a lookup misses.
	 */
	private static final Logger log = Logger
			.getLogger(ElementlessRecordMgr.class);

	/**
	 * B+-tree keyed by DeweyID bytes; every read and write in this class goes through it.
	 */
	protected ElementlessIndex index;

	protected BufferManager bufferManager;

	/**
	 * Maps element and attribute names to the vocabulary IDs stored in the path synopsis.
	 */
	protected DictionaryMgr dictionaryMgr;

	/**
	 * Supplies the extra listeners that getListener appends for each update.
	 */
	protected IndexManager indexManager;

	/**
	 * Source of PCRs, names and vocabulary IDs for nodes that the index keys do not describe.
	 */
	protected PathSynopsisMgr pathSynopsisMgr;

	/**
	 * Encodes and decodes record values (PCR plus optional text); the same instance is handed to
	 * the index.
	 */
	protected ElementlessNodeBuilder builder;

	protected MetaDataMgr metaDataMgr;

	protected TextCompressorBuilder compressorBuilder;

	/**
	 * Creates a new record manager instance.
	 * 
	 * @param bufferMgr
	 */
	public ElementlessRecordMgr(BufferManager bufferMgr,
			DictionaryMgr dicManager, IndexManager indexMgr,
			PathSynopsisMgr psManager) {
		this.bufferManager = bufferMgr;
		this.dictionaryMgr = dicManager;
		this.indexManager = indexMgr;
		this.pathSynopsisMgr = psManager;
		// The builder is created before the index because the index constructor takes it.
		this.builder = new ElementlessNodeBuilder(psManager);
		index = new ElementlessBPlusIndex(bufferMgr, builder);
		this.compressorBuilder = new TextCompressorBuilder(bufferManager);
	}

	/**
	 * Deletes the listed pages one after another in the given transaction; a BufferException ends
	 * the loop, and pages deleted before it stay deleted.
	 */
	public void delete(XTCtransaction transaction, Locator locator,
			ArrayList<PageID> pageIDlist) throws XTCexception {

		Buffer buffer;
		try {
			for (int i = 0; i < pageIDlist.size(); i++) {
				// Each page is looked up in the buffer responsible for it, so the list may span
				// buffers.
				buffer = bufferManager.getBufferForPage(pageIDlist.get(i));
				PageHandle handle = buffer.fixPage(transaction,
						pageIDlist.get(i));
				// Each page is latched exclusively before it is deleted, and unlatched and unfixed
				// afterwards, also when deletePage throws a BufferException.
				handle.latch.latchExclusive();
				try {
					buffer.deletePage(transaction, handle, true, -1L);
				} finally {
					handle.latch.unlatch();
					buffer.unfixPage(handle);
				}
			}
		} catch (BufferException e) {
			throw new XTCexception(getClass(), "delete", "BufferError:" + e.getStackTrace());
		}

	}

	/**
	 * Removes the subtree rooted at node: a scanner in delete mode walks the subtree and a
	 * SaxParser feeds its nodes to a SubtreeHandler, so every DELETE listener sees each removed
	 * node.
	 */
	public void deleteRecord(XTCtransaction transaction, XTCnode node)
			throws XTCexception {

		XTCdeweyID deweyID = node.getDeweyID();

		Locator locator = node.getLocator();

		try {
			// The iterator is opened in UPDATE mode on the root page from the locator and
			// positioned at the first key having the node's DeweyID as prefix; it is closed at
			// once, the deletion is done by the scanner below.
			index.open(transaction, locator.getRootPageID(),
					SearchMode.LEAST_HAVING_PREFIX, deweyID.toBytes(), null,
					OpenMode.UPDATE).close();

			// Listeners are collected in DELETE mode; each call to getListener builds a fresh
			// list.
			List<SubtreeListener> listener = getListener(transaction,
					ListenMode.DELETE, locator);

			// The document root (level 0) has no parent, so -1 is passed; any other node takes its
			// parent's PCR, which getParent resolves from the path synopsis without reading the
			// index.
			int pcrAncestor = -1;
			if (node.getDeweyID().level > 0) {
				XTCnode parent = this.getParent(transaction, node);
				pcrAncestor = parent.getDeweyID().getPCR();
			}

			SubtreeHandler handler = new SubtreeHandler(transaction, locator,
					pcrAncestor, deweyID, listener);
			// Root and start are both the node's ID, so the scan covers exactly its subtree; the
			// final true selects delete mode.
			SubtreeScanner scanner = createScanner(transaction, locator,
					deweyID, deweyID, true);

			SaxParser parser = new SaxParser(scanner);
			parser.parse(transaction, handler);

			// The scanner is closed only after the parse has consumed it.
			scanner.close();

		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
	}

	/**
	 * Scans the element's attribute keys in index order and returns the first whose name equals
	 * attributeName, or null if none matches; it throws only when no key at all has the element's
	 * ID as prefix.
	 */
	public XTCnode getAttribute(XTCtransaction transaction, XTCnode element,
			String attributeName) throws XTCexception {

		if (element.getType() != XTCnode.NODETYPE_ELEMENT) {
			throw new XTCexception(
					"Operation is only allowed for element nodes.");
		}

		XTCdeweyID elementID = element.getDeweyID();
		XTCdeweyID attributeID;

		try {
			// The root page is built from the document ID, matching getScanner, where a root
			// DeweyID is made from the root page value.
			IndexIterator iterator = index.open(transaction, new PageID(
					elementID.getDocID()), SearchMode.LEAST_HAVING_PREFIX,
					elementID.toBytes(), null, OpenMode.READ);

			if (iterator.getKey() == null) {
				iterator.close();
				throw new XTCexception(String.format(
						"No record found with key having %s as prefix.",
						elementID));
			}

			while (true) {
				attributeID = new XTCdeweyID(elementID.getDocID(),
						iterator.getKey());
				// The first key that is not an attribute of this element ends the scan, since all
				// its attributes sit together at the start of its key range.
				if (!attributeID.isAttributeOf(elementID)) {
					break;
				}
				byte[] value = iterator.getValue();
				// Each candidate is fully built just to read its name, so the cost grows with the
				// number of attributes before the match.
				XTCnode attribute = builder.buildRecord(transaction,
						element.getLocator(), attributeID, value);

				String name = attribute.getName();

				if (name.equals(attributeName)) {
					// The page ID and LSN of the match are kept so later index opens from this
					// node can start at that page.
					attribute.setHintPageID(iterator.getCurrentPageID());
					attribute.setHintPageLSN(iterator.getCurrentLSN());

					iterator.close();

					return attribute;
				}
				if (!iterator.next()) {
					break;
				}
			}

			iterator.close();

			return null;
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
	}

	/**
	 * Like getAttribute, but collects every attribute and starts from the element's own page hint;
	 * an element with records but no attributes yields an empty list.
	 */
	public ArrayList<XTCnode> getAttributes(XTCtransaction transaction,
			XTCnode element) throws XTCexception {

		if (element.getType() != XTCnode.NODETYPE_ELEMENT) {
			throw new XTCexception(
					"Operation is only allowed for element nodes.");
		}

		XTCdeweyID elementID = element.getDeweyID();
		XTCdeweyID attributeID;

		try {
			ArrayList<XTCnode> attributes = new ArrayList<XTCnode>();
			IndexIterator iterator = index.open(transaction, new PageID(
					elementID.getDocID()), SearchMode.LEAST_HAVING_PREFIX,
					elementID.toBytes(), null, OpenMode.READ,
					element.getHintPageID(), element.getHintPageLSN());

			if (iterator.getKey() == null) {
				iterator.close();
				throw new XTCexception(String.format(
						"No record found with key having %s as prefix.",
						elementID));
			}

			while (true) {
				attributeID = new XTCdeweyID(elementID.getDocID(),
						iterator.getKey());
				if (!attributeID.isAttributeOf(elementID)) {
					break;
				}

				byte[] value = iterator.getValue();
				// Page and LSN are read before next() because next() may move the iterator to
				// another page.
				PageID pageID = iterator.getCurrentPageID();
				long pageLSN = iterator.getCurrentLSN();
				XTCnode attribute = builder.buildRecord(transaction,
						element.getLocator(), attributeID, value);
				attribute.setHintPageID(pageID);
				attribute.setHintPageLSN(pageLSN);

				attributes.add(attribute);

				if (!iterator.next()) {
					break;
				}
			}

			iterator.close();

			return attributes;
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
	}

	public XTCdeweyID getDeweyIDforIDattribute(XTCtransaction ta,
			Locator locator, byte[] attrValue) throws XTCexception {
		throw new XTCexception("Not implemented.");
	}

	/**
	 * Finds the first child by locating the first key after the element's attribute-root prefix;
	 * that key is accepted only if it lies below the element, otherwise the element has no child
	 * and null is returned.
	 */
	public XTCnode getFirstChild(XTCtransaction transaction, XTCnode element)
			throws XTCexception {

		if (element.getType() != XTCnode.NODETYPE_ELEMENT) {
			throw new XTCexception(
					"Operation is only allowed for element nodes.");
		}

		XTCdeweyID elementID = element.getDeweyID();

		try {
			IndexIterator iterator = index.open(transaction, new PageID(
					elementID.getDocID()),
					SearchMode.GREATEST_HAVING_PREFIX_RIGHT, elementID
							.getAttributeRootID().toBytes(), null,
					OpenMode.READ, element.getHintPageID(),
					element.getHintPageLSN());

			if (iterator.getKey() != null) {

				XTCdeweyID childID = new XTCdeweyID(elementID.getDocID(),
						iterator.getKey());

				if (childID.isDescendantOf(elementID)) {

					byte[] value = iterator.getValue();
					PageID pageID = iterator.getCurrentPageID();
					long pageLSN = iterator.getCurrentLSN();
					iterator.close();
					// The found key may belong to a deeper record; cutting it to the element's
					// level plus one yields the child on the path to it, e.g. an element at level
					// L with a hit at level L+3 gives that hit's ancestor at level L+1. The child
					// is built from the deeper record's value.
					childID = childID.getAncestorDeweyID(elementID.getLevel() + 1);

					XTCnode result = this.builder
							.buildRecord(transaction, element.getLocator(),
									childID, value);
					result.setHintPageID(pageID);
					result.setHintPageLSN(pageLSN);

					return result;
				}
			}

			iterator.close();

			return null;
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
	}

	/**
	 * Returns the whole subtree of root, root included, with no node test and no size limit (-1).
	 */
	public ArrayList<XTCnode> getFragmentRecords(XTCtransaction transaction,
			XTCnode root) throws XTCexception {
		return this.getScanPartition(transaction, root.getLocator(),
				root.getDeweyID(), null, null, null,
				-1, true, false);
	}

	/**
	 * GREATEST_HAVING_PREFIX lands on the last key inside the element's subtree; its ancestor one
	 * level below the element is the last child. If that ancestor is the attribute root, the
	 * element has only attributes and null is returned; with no key under the prefix, an exception
	 * is thrown.
	 */
	public XTCnode getLastChild(XTCtransaction transaction, XTCnode element)
			throws XTCexception {

		if (element.getType() != XTCnode.NODETYPE_ELEMENT) {
			throw new XTCexception(
					"Operation is only allowed for element nodes.");
		}

		XTCdeweyID elementID = element.getDeweyID();

		PageID rootID = element.getLocator().getRootPageID();

		try {
			// This method, like getPrevSibling, takes the root page from the locator rather than
			// from the document ID.
			IndexIterator iterator = index.open(transaction, rootID,
					SearchMode.GREATEST_HAVING_PREFIX, elementID.toBytes(),
					null, OpenMode.READ, element.getHintPageID(),
					element.getHintPageLSN());

			if (iterator.getKey() == null) {
				iterator.close();
				throw new XTCexception(String.format(
						"No record found with key having %s as prefix.",
						elementID));
			}

			XTCdeweyID childID = new XTCdeweyID(elementID.getDocID(),
					iterator.getKey());

			// getAncestorDeweyID can yield null, for example when the key is not deeper than the
			// element; the check below treats that as no child.
			childID = childID.getAncestorDeweyID(elementID.getLevel() + 1);

			if (childID != null && childID.isChildOf(elementID)
					&& !childID.isAttributeRoot()) {

				byte[] value = iterator.getValue();

				PageID pageID = iterator.getCurrentPageID();
				long pageLSN = iterator.getCurrentLSN();

				iterator.close();

				XTCnode result = this.builder
						.buildRecord(transaction, element.getLocator(),
								childID, value);
				result.setHintPageID(pageID);
				result.setHintPageLSN(pageLSN);

				return result;
			}

			iterator.close();

			return null;
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
	}

	/**
	 * Looks at the first key right of the node's own subtree and cuts it to the node's level; if
	 * that ID is a sibling it is the next sibling, otherwise (or at the end of the index) null is
	 * returned.
	 */
	public XTCnode getNextSibling(XTCtransaction transaction, XTCnode node)
			throws XTCexception {

		if ((node.getType() != XTCnode.NODETYPE_ELEMENT)
				&& (node.getType() != XTCnode.NODETYPE_TEXT)) {
			throw new XTCexception(
					"Operation is only allowed for element and text nodes.");
		}

		XTCdeweyID deweyID = node.getDeweyID();

		try {
			IndexIterator iterator = index.open(transaction, new PageID(
					deweyID.getDocID()),
					SearchMode.GREATEST_HAVING_PREFIX_RIGHT, deweyID.toBytes(),
					null, OpenMode.READ, node.getHintPageID(),
					node.getHintPageLSN());

			XTCdeweyID siblingID = null;
			if (iterator.getKey() != null) {
				siblingID = new XTCdeweyID(deweyID.getDocID(),
						iterator.getKey());

				// A following key may sit deep inside the next sibling's subtree, so it is trimmed
				// to the node's level before the sibling test.
				siblingID = siblingID.getAncestorDeweyID(deweyID.getLevel());

			} else {
				iterator.close();
				return null;
			}

			if (siblingID != null && deweyID.isSiblingOf(siblingID)) {

				byte[] value = iterator.getValue();

				PageID pageID = iterator.getCurrentPageID();
				long pageLSN = iterator.getCurrentLSN();

				iterator.close();

				XTCnode result = this.builder
						.buildRecord(transaction, node.getLocator(), siblingID,
								value);
				result.setHintPageID(pageID);
				result.setHintPageLSN(pageLSN);

				return result;
			}

			iterator.close();

			return null;

		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
	}

	/**
	 * Builds the parent from the DeweyID and the path synopsis alone, without reading the index;
	 * the returned element has no value and no page hint. The document root has no parent ID and
	 * yields null.
	 */
	public XTCnode getParent(XTCtransaction transaction, XTCnode node)
			throws XTCexception {

		XTCdeweyID deweyID = node.getDeweyID();
		XTCdeweyID parentID = deweyID.getParentDeweyID();

		Locator locator = node.getLocator();

		if (parentID != null) {

			/*
			 * Skip the attribute root to reach the owning element.
			 */
			if (parentID.isAttributeRoot()) {
				// An attribute's direct parent in the DeweyID is the attribute root, so one more
				// step reaches the owning element.
				parentID = parentID.getParentDeweyID();
			}

			if (parentID.isAttribute()) {
				throw new XTCexception(
						"Parent node must be a non attribute node.");
			}

			PsNode parent;

			// A text node carries its parent element's PCR (insertRecord stores text with the
			// parent's PCR), so the synopsis node is looked up directly; other nodes need their
			// ancestor one level up.
			if (node.getType() == XTCnode.NODETYPE_TEXT) {
				parent = pathSynopsisMgr
						.get(transaction, locator, deweyID.getPCR());
			} else {
				parent = pathSynopsisMgr.getAncestor(transaction, locator,
						deweyID.getPCR(), deweyID.getLevel() - 1);
			}

			// The parent ID gets the synopsis PCR so later calls on it, such as insertRecord, can
			// resolve its path.
			parentID.setPCR(parent.getPCR());

			int vocID = parent.getVocID();
			String name = parent.getName();

			return new XTCnode(parentID, locator, XTCnode.NODETYPE_ELEMENT, name,
					null, vocID);
		}

		return null;
	}

	/**
	 * Mirror of getNextSibling: takes the last key left of the node's subtree, trims it to the
	 * node's level and accepts it if it is a sibling. The attribute root is rejected, so the first
	 * child of an element returns null rather than the attribute holder.
	 */
	public XTCnode getPrevSibling(XTCtransaction transaction, XTCnode node)
			throws XTCexception {

		if ((node.getType() != XTCnode.NODETYPE_ELEMENT)
				&& (node.getType() != XTCnode.NODETYPE_TEXT)) {
			throw new XTCexception(
					"Operation is only allowed for element and text nodes.");
		}

		XTCdeweyID deweyID = node.getDeweyID();
		PageID rootID = node.getLocator().getRootPageID();

		try {
			IndexIterator iterator = index.open(transaction, rootID,
					SearchMode.LEAST_HAVING_PREFIX_LEFT, deweyID.toBytes(),
					null, OpenMode.READ, node.getHintPageID(),
					node.getHintPageLSN());

			XTCdeweyID siblingID = null;
			if (iterator.getKey() != null) {
				siblingID = new XTCdeweyID(deweyID.getDocID(),
						iterator.getKey());

				siblingID = siblingID.getAncestorDeweyID(deweyID.getLevel());
			} else {
				iterator.close();
				return null;
			}

			if (siblingID != null && deweyID.isSiblingOf(siblingID)
					&& !siblingID.isAttributeRoot()) {

				byte[] value = iterator.getValue();

				PageID pageID = iterator.getCurrentPageID();
				long pageLSN = iterator.getCurrentLSN();

				iterator.close();

				XTCnode result = this.builder
						.buildRecord(transaction, node.getLocator(), siblingID,
								value);
				result.setHintPageID(pageID);
				result.setHintPageLSN(pageLSN);

				return result;
			}

			iterator.close();

			return null;

		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
	}

	/**
	 * Reads the record for deweyID from the first key having it as prefix; if that key is the ID
	 * itself or a descendant, its value is used to build the node under deweyID, so an element
	 * without its own key is built from its first descendant's record. Otherwise an exception is
	 * thrown.
	 */
	public XTCnode getRecord(XTCtransaction transaction, Locator locator,
			XTCdeweyID deweyID) throws XTCexception {

		// A string DeweyID is replaced by its parent before the lookup, and the returned node
		// carries the parent's ID.
		if (deweyID.isString()) {
			deweyID = deweyID.getParentDeweyID();
		}

		try {
			IndexIterator iterator = index.open(transaction, new PageID(deweyID
					.getDocID()), SearchMode.LEAST_HAVING_PREFIX, deweyID
					.toBytes(), null, OpenMode.READ);

			if (iterator.getKey() == null
					|| !new XTCdeweyID(deweyID.getDocID(), iterator.getKey())
							.isDescendantOrSelfOf(deweyID)) {

				// The debug message reports where the iterator landed so a miss can be traced to
				// the key found instead.
				if (log.isDebugEnabled()) {
					log.debug(String
							.format(
									"Could not get record %s because index was opened at key %s.",
									deweyID,
									iterator.getKey() != null ? new XTCdeweyID(
											deweyID.getDocID(), iterator
													.getKey()).toString()
											: null));
				}

				iterator.close();

				throw new XTCexception(String.format(
						"No record found with key having %s as prefix.",
						deweyID));
			}

			byte[] value = iterator.getValue();

			iterator.close();

			return builder.buildRecord(transaction, locator, deweyID,
					value);
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
	}

	/**
	 * Collects nodes in scan order from a subtree, from startID up to but excluding endID,
	 * filtered by test and limited to maxsize added nodes (negative means no limit). Invalid
	 * ranges return an empty list, except an end outside the root, which throws.
	 */
	public ArrayList<XTCnode> getScanPartition(XTCtransaction transaction,
			Locator locator, XTCdeweyID rootID, XTCdeweyID startID,
			XTCdeweyID endID, NodeTest test, int maxsize, boolean includeStart,
			boolean includeAttributeRoot) throws XTCexception {

		// start, end or root has to be given

		if (rootID == null && startID == null && endID == null) {
			
			throw new XTCexception("XTCrecordMgr01 [getScanPartition] at least on input ID (subtree, start, end) has to be given.");
		}

		// ensure start,end in subtree

		if (rootID != null && endID != null) {
			if (!endID.isDescendantOf(rootID)) {
				throw new XTCexception("XTCrecordMgr01 [getScanPartition] end ID is not a descendant of subtree root");
			}
		}

		if (startID != null && endID != null) {
			// An empty or reversed range, such as start equal to end, gives an empty list without
			// opening a scanner.
			if (startID.equals(endID) || startID.isFollowingOf(endID)) {
				return new ArrayList<XTCnode>(0);
			}
		}

		if (rootID != null && startID != null) {
			// Unlike an end outside the root, a start outside the root is not an error and just
			// yields an empty list.
			if (!startID.isDescendantOrSelfOf(rootID)) {
				return new ArrayList<XTCnode>(0);
			}
		}

		// if no root is given, construct it from start or end
		if (rootID == null) {
			if (startID != null) {
				// The level-0 ancestor of start or end is the document root, and its
				// stored-elementless flag is copied from the ID it came from.
				rootID = startID.getAncestorDeweyID(0);
				rootID.setStoredElementless(startID.storedElementless());
			} else {
				rootID = endID.getAncestorDeweyID(0);
				rootID.setStoredElementless(endID.storedElementless());
			}
		}

		// if start is null open the scanner at the root, otherwise use
		// start as minimal ID
		XTCdeweyID idToOpen = startID != null ? startID : rootID;
		// The initial capacity only pre-sizes the list; it does not limit the result.
		ArrayList<XTCnode> resultList = new ArrayList<XTCnode>(2000);
		SubtreeScanner scanner = createScanner(transaction, locator, rootID,
				idToOpen, false);
		boolean first = true;

		// Only added nodes count toward maxsize, so nodes rejected by the test or the skipped
		// first node do not use up the limit.
		while ((resultList.size() < maxsize || maxsize < 0) && scanner.hasNext()) {
			XTCnode node = scanner.next();
			XTCdeweyID deweyID = node.getDeweyID();

			// The scan stops at the first node outside the root's subtree or at or after endID,
			// which makes endID exclusive.
			if (rootID != null && !deweyID.isDescendantOrSelfOf(rootID)
					|| endID != null && deweyID.compareTo(endID) >= 0) {
				break;
			}

			// the first node is only included if requested
			if ((!first || includeStart) && (test == null || test.evaluate(node))) {
				resultList.add(node);
			}

			first = false;
		}

		scanner.close();
		return resultList;
	}

	/**
	 * With a null root, the scan covers the whole document, whose root ID is made from the
	 * locator's root page value.
	 */
	public SubtreeScanner getScanner(XTCtransaction transaction,
			Locator locator, XTCdeweyID root) throws XTCexception {

		if (root == null)
			root = XTCdeweyID.newRootID(locator.getRootPageID().value());

		return createScanner(transaction, locator, root, root,
				false);

	}

	/**
	 * Every scanner gets its own bulk path synopsis manager spawned for this transaction and
	 * locator; root bounds the scan, next is where it opens, and delete selects a scanner that
	 * removes what it visits.
	 */
	private SubtreeScanner createScanner(XTCtransaction transaction,
			Locator locator, XTCdeweyID root, XTCdeweyID next, boolean delete)
			throws XTCexception {

		return new ElementlessRecordScanner(
				transaction, index, pathSynopsisMgr
						.spawnBulkPsManager(transaction, locator), root, next,
				locator, delete);
	}

	/**
	 * Returns the given node object without touching the index.
	 */
	public XTCnode getValue(XTCtransaction transaction, XTCnode node)
			throws XTCexception {
		return node;
	}

	/**
	 * Concatenates the values of every non-attribute record below the element in key order,
	 * starting after the attribute-root prefix; null values are skipped and an element with no
	 * such records yields the empty string.
	 */
	public String getText(XTCtransaction transaction, XTCnode node)
			throws XTCexception {

		if (node.getType() != XTCnode.NODETYPE_ELEMENT) {
			throw new XTCexception(
					"Operation is only allowed for element nodes.");
		}

		StringBuilder builder = new StringBuilder();
		XTCdeweyID elementID = node.getDeweyID();
		// Record values are decoded with the document's text compressor from the locator.
		TextCompressor compressor = node.getLocator().getTextCompressor();

		try {
			IndexIterator iterator = index.open(transaction, new PageID(
					elementID.getDocID()),
					SearchMode.GREATEST_HAVING_PREFIX_RIGHT, elementID
							.getAttributeRootID().toBytes(), null,
					OpenMode.READ, node.getHintPageID(), node.getHintPageLSN());

			XTCdeweyID textID;

			if (iterator.getKey() != null) {
				while (true) {
					textID = new XTCdeweyID(elementID.getDocID(), iterator
							.getKey());
					// The first key outside the element's subtree ends the walk.
					if (!textID.isDescendantOf(elementID)) {
						break;
					}

					// Exclude attributes and their sub-elements
					if (textID.isAttribute()) {
						// DID belongs to an attribute or one of its
						// sub-elements
					} else {

						// text belongs to the element described by
						// 'element'
						byte[] value = iterator.getValue();

						String str = this.builder.getValue(value, compressor);
						if (str != null) {
							builder.append(str);
						}

					}

					if (!iterator.next()) {
						break;
					}
				}
			}

			iterator.close();

			return builder.toString();
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}

	}

	/**
	 * Returns a stream over the element's child texts; the iterator is handed to ChildTextsStream
	 * and is not closed here, so the stream's consumer owns it.
	 */
	public Stream<XTCnode> getChildTexts(XTCtransaction transaction,
			XTCnode node) throws XTCexception {
		if (node.getType() != XTCnode.NODETYPE_ELEMENT) {
			throw new XTCexception(
					"Operation is only allowed for element nodes.");
		}

		XTCdeweyID elementID = node.getDeweyID();

		try {
			ElementlessIndexIterator iterator = index.open(transaction, new PageID(
					elementID.getDocID()),
					SearchMode.GREATEST_HAVING_PREFIX_RIGHT, elementID
							.getAttributeRootID().toBytes(), null,
					OpenMode.READ, node.getHintPageID(), node.getHintPageLSN());

			return new ChildTextsStream(transaction, node,
					this.builder, iterator);
		} catch (IndexAccessException e) {

			throw new XTCexception(e);
		}
	}

	/**
	 * Inserts one element or text record under parent at deweyID, writing PCRs into both IDs,
	 * notifying INSERT listeners and then adding the key to the index. The returned node has no
	 * page hint.
	 */
	public XTCnode insertRecord(XTCtransaction transaction, Locator locator,
			XTCdeweyID parent, XTCdeweyID deweyID, byte type, String value)
			throws XTCexception {

		if ((type != XTCnode.NODETYPE_ELEMENT) && (type != XTCnode.NODETYPE_TEXT)) {
			throw new XTCexception(
					"ElementlessRecordMgr [insertRecord]: Only implemented for element or text nodes.");
		}

		// build up new nodes
		XTCnode leftNode;
		byte[] newRecord;
		int vocID = -1;

		// The parent's synopsis node is resolved at its own level and its PCR is written into
		// parent, so callers may pass a parent ID whose PCR is not yet set.
		PsNode parentPS = pathSynopsisMgr.getAncestor(transaction, locator,
				parent.getPCR(), parent.getLevel());
		parent.setPCR(parentPS.getPCR());

		if (type == XTCnode.NODETYPE_ELEMENT) // value contains the tag name
		{
			// For an element, value is the tag name; it is mapped to a vocabulary ID and the
			// matching child synopsis node gives the new element's PCR. The record holds that PCR
			// and no text.
			vocID = dictionaryMgr.getVocabularyID(transaction, value);

			PsNode psResult = null;

			psResult = pathSynopsisMgr.getChild(transaction, locator, parentPS
					.getPCR(), vocID, (byte) 1);

			deweyID.setPCR(psResult.getPCR());
			newRecord = builder.createRecord(psResult.getPCR(), null, locator
					.getTextCompressor());

			leftNode = new XTCnode(deweyID, locator, type, value, "", vocID);

		} else {
			// A text record stores the parent's PCR and the text, which is why getParent looks up
			// a text node's synopsis entry directly.
			deweyID.setPCR(parentPS.getPCR());
			newRecord = builder.createRecord(parentPS.getPCR(), value, locator
					.getTextCompressor());

			leftNode = new XTCnode(deweyID, locator, type, null, value, -1);
		}

		// listener begin
		List<SubtreeListener> listeners = this.getListener(transaction,
				ListenMode.INSERT, locator);

		for (SubtreeListener listener : listeners) {

			listener.begin(transaction);

			if (leftNode.getType() == XTCnode.NODETYPE_ELEMENT) {
				listener.processElement(transaction, leftNode.getLocator(),
						deweyID, vocID, value);
			} else {
				listener.processText(transaction, leftNode.getLocator(),
						deweyID, value);
			}

			listener.end(transaction);
		}

		try {
			PageID rootID = new PageID(parent.getDocID());
			ElementlessIndexIterator iterator = index.open(transaction, rootID,
					SearchMode.GREATER_OR_EQUAL, deweyID.toBytes(), null,
					OpenMode.UPDATE);

			// The key is inserted prefix-aware relative to the parent's level, using the iterator
			// opened at the first key greater or equal to the new ID.
			iterator.insertPrefixAware(deweyID.toBytes(), newRecord, parent.getLevel());

			iterator.close();

			// create a node to return with new deweyID and value
			return leftNode;
		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}
	}

	/**
	 * Reads the parent record to obtain its PCR (throwing if the parent has no record), then
	 * parses the subtree into the index with logging and with listener notification.
	 */
	public XTCnode insertSubtree(XTCtransaction transaction, Locator locator,
			XTCdeweyID parent, XTCdeweyID root, SubtreeParser parser)
			throws XTCexception {

		XTCnode parentNode = getRecord(transaction, locator, parent);

		return store(transaction, locator, root,
				parentNode.getDeweyID().getPCR(), parser, false, true);

	}

	/**
	 * Parses a subtree into the index through a SubtreeHandler and returns the stored root record.
	 * suppressLogging selects LOAD instead of BULK index access; notifyListeners adds the
	 * listeners from getListener.
	 */
	private XTCnode store(XTCtransaction transaction, Locator locator,
			XTCdeweyID root, int parentPCR, SubtreeParser parser,
			boolean suppressLogging, boolean notifyListeners) throws XTCexception {

		try {
			// Initialize a SAX parser and parse the document
			OpenMode indexOpenMode = suppressLogging ? OpenMode.LOAD
					: OpenMode.BULK;
			List<SubtreeListener> listener = new ArrayList<SubtreeListener>(5);
			// The DocumentIndexListener is always first in the list; its last argument enables
			// statistics only for whole documents (root level 0) when auto statistics are
			// configured.
			listener.add(new DocumentIndexListener(index,
					root.getDocID(), ListenMode.INSERT, indexOpenMode, locator,
					Config.getBoolean("xtc.server.metaData.statistics.auto")
							&& (root.level == 0)));
			if (notifyListeners) {
				listener.addAll(getListener(transaction,
						ListenMode.INSERT, locator));
			}

			StatisticsContentHandler statistic = null;
			// For whole documents with auto statistics, a StatisticsContentHandler collects
			// statistics and is also registered on the locator.
			if (Config.getBoolean("xtc.server.metaData.statistics.auto")
					&& (root.level == 0)) {
				statistic = new StatisticsContentHandler();
				listener.add(statistic);
				locator.setStatisticsContentHandler(statistic);
				// getListener already adds a PathSynopsisStatisticsListener, so one is added here
				// only when those listeners are left out, never twice.
				if (!notifyListeners) {
					listener.add(new PathSynopsisStatisticsListener(
							ListenMode.INSERT));
				}
			}
			parser.parse(new SubtreeHandler(transaction, locator, parentPCR,
					root, listener));

			return getRecord(transaction, locator, root);

		} catch (DocumentException e) {
			throw new XTCexception(getClass(), "store",
					"Could not initialize SAX parser: %s", e.getMessage());
		}

	}

	/**
	 * Builds a new listener list on each call: a DebugListener, a path synopsis statistics
	 * listener for mode, then whatever the index manager supplies for this locator.
	 */
	private List<SubtreeListener> getListener(XTCtransaction transaction,
			ListenMode mode, Locator locator) throws XTCexception {

		List<SubtreeListener> listener = new ArrayList<SubtreeListener>();
		listener.add(new DebugListener());

		if (Config.getBoolean("xtc.server.metaData.statistics.updateCounter")) {
		}
		listener.add(new PathSynopsisStatisticsListener(mode));
		listener.addAll(this.indexManager.getIndexListener(transaction, mode,
				locator));
		return listener;
	}

	public XTCnode renameAttribute(XTCtransaction transaction,
			XTCnode attribute, byte[] name) throws XTCexception {
		throw new XTCexception("Not implemented.");
	}

	/**
	 * Sets an attribute by name: an existing attribute with the same synopsis PCR has its record
	 * overwritten, otherwise a new attribute ID is created after the last existing one. DELETE
	 * listeners see the old value, INSERT listeners the new one, and the attribute is re-read to
	 * return it.
	 */
	public XTCnode setAttribute(XTCtransaction transaction, XTCnode element,
			String name, String value) throws XTCexception {

		if (element.getType() != XTCnode.NODETYPE_ELEMENT) {
			throw new XTCexception(
					"Operation is only allowed for element nodes.");
		}

		XTCdeweyID elementID = element.getDeweyID();
		XTCdeweyID attributeID = null;

		boolean replaced = false;
		Object deleted = null;

		Locator locator = element.getLocator();

		PsNode parentPS = pathSynopsisMgr.getAncestor(transaction, locator,
				elementID.getPCR(), elementID.getLevel());

		// Same name under the same element path gives the same synopsis child, so comparing PCRs
		// below identifies an existing attribute with this name.
		int vocID = dictionaryMgr.getVocabularyID(transaction, name);

		// get new path synopsis entry for attribute
		PsNode psResult = pathSynopsisMgr.getChild(transaction, locator,
				parentPS.getPCR(), vocID, (byte) 0);
		// The new record is built before the scan because both the replace and insert branches
		// need it.
		byte[] newRecord = builder.createRecord(psResult.getPCR(), value,
				locator.getTextCompressor());

		try {
			PageID rootID = new PageID(elementID.getDocID());
			ElementlessIndexIterator iterator = index.open(transaction, rootID,
					SearchMode.GREATER_OR_EQUAL, elementID
							.getAttributeRootID().toBytes(), null,
					OpenMode.UPDATE);

			if (iterator.getKey() != null) {
				while (true) {
					XTCdeweyID currentID = new XTCdeweyID(elementID.getDocID(),
							iterator.getKey());
					byte[] value2 = iterator.getValue();

					if (!currentID.isAttributeOf(elementID)) {
						break;
					}

					// attributeID always holds the last attribute visited, so after a full scan it
					// is the element's last attribute, the anchor for a new ID.
					attributeID = currentID;

					// Match found; the iterator stays on this record so update() below overwrites
					// it in place.
					if (builder.getPCR(value2) == psResult.getPCR()) {
						// the key carries no PCR; the listeners need it
						attributeID.setPCR(psResult.getPCR());
						List<SubtreeListener> listeners = this.getListener(
								transaction, ListenMode.DELETE, locator);

						// notify listeners about the removed value
						for (SubtreeListener listener : listeners) {

							listener.begin(transaction);
							listener.processAttribute(transaction, locator,
									attributeID, vocID, name, this.builder
											.getValue(value2, locator
													.getTextCompressor()));
							listener.end(transaction);
						}

						replaced = true;
						break;
					}

					if (!iterator.next()) {
						break;
					}
				}
			}

			// update a value
			if (replaced) {
				// new record is already available
				iterator.update(newRecord);
			} else {
				if (attributeID == null) {
					// With no attributes, the element's first attribute ID is created; otherwise
					// the new ID is placed after the last one, e.g. with attributes a1 and a2 and
					// no match, it goes after a2.
					attributeID = elementID.getNewAttributeID();
				} else {
					attributeID = XTCdeweyID.newBetween(attributeID, null);
				}
				attributeID.setPCR(psResult.getPCR());
				iterator.insertPrefixAware(attributeID.toBytes(), newRecord, elementID.getLevel());
			}

			iterator.close();

		} catch (IndexAccessException e) {
			throw new XTCexception(e);
		}

		List<SubtreeListener> listeners = this.getListener(transaction,
				ListenMode.INSERT, locator);

		// notify listeners about the inserted value
		for (SubtreeListener listener : listeners) {

			listener.begin(transaction);
			listener.processAttribute(transaction, locator, attributeID, vocID,
					name, value);
			listener.end(transaction);
		}

		try {
			// The attribute is read back from the index so the caller gets the stored record.
			return this.getRecord(transaction, locator, attributeID);
		} catch (XTCexception e) {

			System.err.println("Could not get attribute " + attributeID
					+ " of element " + elementID + " update=" + replaced
					+ " deleted=" + deleted);
			throw e;
		}
	}

	/**
	 * Replaces the value of a text or attribute record, keeping the PCR stored in the old record;
	 * elements are rejected. DELETE listeners see the old value, then the record is updated, then
	 * INSERT listeners see the new one.
	 */
	public XTCnode setValue(XTCtransaction transaction, XTCnode node,
			String value) throws XTCexception {

		if (node.getType() != XTCnode.NODETYPE_TEXT
				&& node.getType() != XTCnode.NODETYPE_ATTRIBUTE
				&& node.getType() != XTCnode.NODETYPE_ELEMENT) {

			throw new XTCexception(
					"Operation is only allowed for element, text, and attribute nodes.");

		} else if (node.getType() == XTCnode.NODETYPE_ELEMENT) {

			throw new XTCexception("Rename of elements not implemented yet.");

		} else {

			try {

				XTCdeweyID deweyID = node.getDeweyID();
				PageID rootID = new PageID(deweyID.getDocID());

				Locator locator = node.getLocator();

				// GREATER_OR_EQUAL on the node's own key puts the iterator on its record, which is
				// then read and overwritten in place.
				IndexIterator iterator = index.open(transaction, rootID,
						SearchMode.GREATER_OR_EQUAL, deweyID.toBytes(), null,
						OpenMode.UPDATE);

				byte[] oldValue = iterator.getValue();

				int pcrAncestor = -1;
				pcrAncestor = this.builder.getPCR(oldValue);

				// Only attributes have a vocabulary ID; texts pass -1.
				int vocID = node.getType() == XTCnode.NODETYPE_ATTRIBUTE ? dictionaryMgr
						.getVocabularyID(transaction, node.getName()) : -1;

				byte[] newRecord = builder.createRecord(pcrAncestor, value,
						locator.getTextCompressor());

				List<SubtreeListener> listeners = this.getListener(
						transaction, ListenMode.DELETE, locator);

				// notify listeners about the removed value
				for (SubtreeListener listener : listeners) {

					listener.begin(transaction);
					if (node.getType() == XTCnode.NODETYPE_ATTRIBUTE) {
						listener.processAttribute(transaction, locator, deweyID,
								vocID, node.getName(), this.builder.getValue(
										oldValue, locator.getTextCompressor()));
					} else {
						listener.processText(transaction, locator, deweyID,
								this.builder.getValue(oldValue, locator
										.getTextCompressor()));
					}
					listener.end(transaction);
				}

				iterator.update(newRecord);
				iterator.close();

				listeners = this.getListener(transaction, ListenMode.INSERT,
						locator);

				// notify listeners about the inserted value
				for (SubtreeListener listener : listeners) {

					listener.begin(transaction);
					if (node.getType() == XTCnode.NODETYPE_ATTRIBUTE) {
						listener.processAttribute(transaction, locator, deweyID,
								vocID, node.getName(), value);
					} else {
						listener.processText(transaction, locator, deweyID, value);
					}
					listener.end(transaction);
				}

				// The result is built from the new record and carries no page hint.
				return this.builder.buildRecord(transaction, locator, deweyID,
						newRecord);

			} catch (IndexAccessException e) {
				throw new XTCexception(e);
			}
		}
	}

	/**
	 * Creates the index and the path synopsis when the locator has none, records their page IDs in
	 * the locator, then loads the document from the root with -1 as parent PCR, in LOAD mode and
	 * without the regular listeners.
	 */
	public Locator storeDocument(XTCtransaction transaction, Locator locator,
			PutInfoObject pio, SubtreeParser parser) throws XTCexception {

		// if rootPageID is null, the index was not created yet
		if (locator.getRootPageID() == null) {
			try {
				// Keys are DeweyIDs and values are elementless records; key compression follows
				// the put info.
				PageID pageID = index.createIndex(transaction, pio.getCntNo(),
						FieldType.DEWEYID,
						FieldType.ELELMENTLESS_RECORD, true, pio
								.isKeyCompression());
				locator.setRootPageID(pageID);
			} catch (IndexAccessException e) {
				throw new XTCexception(e);
			}
		}

		if (locator.getPsIdx() == null) {

			PageID pageID = createPathSynopsis(transaction, locator, pio);
			locator.setPsIdx(pageID);
		}

		store(transaction, locator, XTCdeweyID.newRootID(locator), -1, parser,
				true, false);
		return locator;
	}

	/**
	 * The PCR returned by the path synopsis manager is wrapped as the page ID stored in the
	 * locator.
	 */
	private PageID createPathSynopsis(XTCtransaction transaction,
			Locator locator, PutInfoObject pio) throws XTCexception {

		int pcr = pathSynopsisMgr
				.createPathSynopsis(transaction, pio.getCntNo(), locator);
		return new PageID(pcr);
	}

}
