package xtc.server.accessSvc.record;

import java.util.ArrayList;

import xtc.driver.PutInfoObject;
import xtc.server.XTCexception;
import xtc.server.accessSvc.SubtreeScanner;
import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.Stream;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.parser.SubtreeParser;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;

/**
 * This record manager represents one of the most important interfaces in the
 * whole storage mechanism. This interface wraps all necessary operations on a
 * storage level to provide methods for inserting documents into the storage
 * engine, manipulating portions of the document, retrieving nodes (attributes
 * and actual tree nodes) and so on. It serves as a facade and factory to the
 * rest of the XTC core. All implementations for a record manager must provide
 * the functionality as described in this interface.
 * <br />
 * <b>Very important:</b>
 *   <br />
 * All contextDeweyID and parentID parameters represent "update operations" are
 * defined to be the parent element of the operation and not a separate
 * attribute. Please take care, that in such cases the provided context
 * parameter is not the element as which the attribute is stored in the result
 * document but its parent node !!!
 */
public interface XTCrecordMgr {
	/**
	 * This method stores a document descriped by the content parser and the
	 * {@link PutInfoObject} parameter into storage.
	 * 
	 * @param transaction
	 *            the transaction instance to use.
	 * @param locator
	 *            will be filled with the data.
	 * @param content
	 *            the {@link SubtreeParser} instance to read the document data.
	 * @param info
	 *            the configuration parameter for the record manager.
	 * @return The {@link Locator} which is derived from the provided locator
	 *         and now contains all the necessary metadata.
	 * @throws XTCexception
	 *             in case of various errors like access errors, storage errors
	 *             and so on.
	 */
	public Locator storeDocument(XTCtransaction transaction, Locator locator,
			PutInfoObject info, SubtreeParser content) throws XTCexception;

	/**
	 * This method is used to fetch a document / subtree from the storage system
	 * into a buffered XTC representation. If the dewey id is directly
	 * associated with an entry in the document index, the source record of the
	 * document / subtree will be retrieved from the system. If there is no such
	 * mapping in the document index, the record will only be generated from
	 * other nodes (virtually generated or derived nodes).
	 * 
	 * @param transaction
	 *            the transaction instance to use.
	 * @param locator
	 *            the {@link Locator} which identifies the document and its meta
	 *            data.
	 * @param deweyID
	 *            the {@link XTCdeweyID} which contains the pointer into the
	 *            document and specifies the root of the subtree to retrieve.
	 * @return the root node of the subtree / document. This node represents an
	 *         inner root node in the buffered representation but is preceeded
	 *         by the adjacent virtual root node (document node).
	 * @throws XTCexception
	 *             in case of access errors, missing id mappings and other
	 *             issues.
	 */
	public XTCnode getRecord(XTCtransaction transaction, Locator locator,
			XTCdeweyID deweyID) throws XTCexception;

	/**
	 * Retrieves a prefilled node which represents the parent node of the
	 * parameter.
	 * 
	 * @param transaction
	 *            the transaction instance to use.
	 * @param node 
	 *            the context node to retrieve the parent record from.
	 * @return The record of the parent node.
	 * @throws XTCexception
	 *             in case of any access or storage errors.
	 */
	public XTCnode getParent(XTCtransaction transaction, XTCnode node)
			throws XTCexception;

	/** 
	 * Retrieves a prefilled node which represents the next sibling node of the
	 * parameter.
	 * 
	 * @param transaction
	 *            the transaction instance to use.
	 * @param node 
	 *            the context node.
	 * @return The record of the next sibling node or null
	 *         if parameter node has no next sibling node.
	 * @throws XTCexception
	 *             in case of any access or storage errors.
	 */
	public XTCnode getNextSibling(XTCtransaction transaction, XTCnode node)
			throws XTCexception;

	/** 
	 * Retrieves a prefilled node which represents the previous sibling node of
	 * the parameter.
	 * 
	 * @param transaction
	 *            the transaction instance to use.
	 * @param node 
	 *            the context node.
	 * @return The record of the previous sibling node or null
	 *         if parameter node has no previous sibling node.
	 * @throws XTCexception
	 *             in case of any access or storage errors.
	 */
	public XTCnode getPrevSibling(XTCtransaction transaction, XTCnode node)
			throws XTCexception;

	/** 
	 * Retrieves a prefilled node which represents the first child node of the
	 * context node.
	 * 
	 * @param transaction
	 *            the transaction instance to use.
	 * @param node 
	 *            the context node.
	 * @return the first child node.
	 *         If the node has no children the method returns null.
	 * @throws XTCexception
	 *             in case of any access or storage errors.
	 */
	public XTCnode getFirstChild(XTCtransaction transaction, XTCnode node)
			throws XTCexception;

	/** 
	 * Retrieves a prefilled node which represents the last child node of the
	 * context node.
	 * 
	 * @param transaction
	 *            the transaction instance to use.
	 * @param node 
	 *            the context node.
	 * @return The last child node.
	 * @throws XTCexception
	 *             in case of any access or storage errors.
	 */
	public XTCnode getLastChild(XTCtransaction transaction, XTCnode node)
			throws XTCexception;

	/**
	 * Returns the String value of an element or attribute node not bound to a
	 * node container. This method may cause expensive physical storage access
	 * operations since it does not only return the value of a text node but
	 * especially returns the complete string value of an element node (the
	 * concatenation of all string values in the direct children of an element).
	 * 
	 * @param transaction
	 *            the transaction instance to use.
	 * @param node
	 *            the context node for which to get the string value.
	 * @return The string value of the context node.
	 * @throws XTCexception
	 *             in case of any access or storage errors.
	 */
	public String getText(XTCtransaction transaction, XTCnode node)
			throws XTCexception;

	/**
	 * Retrieves a stream (see interface) which represents a sequence of
	 * (prefilled) text child nodes of the context node. This method uploads the
	 * child nodes lazy and your code should allocate system resources in a
	 * moderate way to allow other concurrent transactions to proceed.
	 * 
	 * @param transaction
	 *            the transaction instance to use.
	 * @param node 
	 *            the context node.
	 * @return The stream of the child text nodes
	 * @throws XTCexception
	 *             in case of any access or storage errors.
	 */
	public Stream<XTCnode> getChildTexts(XTCtransaction transaction,
			XTCnode node) throws XTCexception;

	/**
	 * This method returns a List&lt;XTCnode&gt; containing all the direct and
	 * indirect attributes (complete sub tree) of the context node. These
	 * attributes are provided including their associated string value.
	 * 
	 * @param transaction
	 *            the transaction instance to use.
	 * @param node 
	 *            the context node.
	 * @return All attributes of the context node.
	 * @throws XTCexception
	 *             in case of any access or storage errors.
	 */
	public ArrayList<XTCnode> getAttributes(XTCtransaction transaction,
			XTCnode node) throws XTCexception;

	/**
	 * Retrieves a prefilled attribute node which represents the attribute of
	 * the context and which has the given attribute name.
	 * 
	 * @param transaction
	 *            the transaction instance to use.
	 * @param node 
	 *            the context node.
	 * @param attName 
	 *            the attribute name.
	 * @return The attribute node.
	 * @throws XTCexception
	 *             in case of any access or storage errors.
	 */
	public XTCnode getAttribute(XTCtransaction transaction, XTCnode node,
			String attName) throws XTCexception;

	/**
	 * Retrieves a prefilled attribute node which represents the string value of
	 * an attribute node.
	 * 
	 * @param transaction
	 *            the transaction instance to use.
	 * @param attribute 
	 *            the attribute node.
	 * @return The value node (inner node of attribute) which represents
	 *         the value (string) of an attribute.
	 * @throws XTCexception
	 *             in case of any access or storage errors.
	 */
	public XTCnode getValue(XTCtransaction transaction, XTCnode attribute)
			throws XTCexception;

	/** 
	 * Retrieves that fragment records required for
	 * element scans.
	 * 
	 * @param transaction
	 *            the transaction instance to use.
	 * @param node 
	 *            the context node.
	 * @return All fragment records of the context node.
	 * @throws XTCexception
	 *             in case of any access or storage errors.
	 */
	public ArrayList<XTCnode> getFragmentRecords(XTCtransaction transaction,
			XTCnode node) throws XTCexception;

	/**
	 * Retrieves the matching nodes for the document order range of the
	 * specified start and end node (boundaries of the partition) and the
	 * nodeTest. The resulting nodes are held in memory by an ArrayList
	 * instance.
	 * 
	 * @param transaction
	 *            the transaction instance to use.
	 * @param locator 
	 *            the locator to the document under evaluation.
	 * @param contextDeweyID
	 *            the context node for this scan request.
	 * @param startDeweyID
	 *            the start node ID of the partition boundary.
	 * @param endDeweyID
	 *            the end node ID of the partition boundary.
	 * @param nodeTest
	 *            the node test expression to apply to each result node.
	 * @param scanLimit 
	 *            the desired size of the result.
	 * @param singleProjection
	 *            whether or not a single partition is scanned (that may be
	 *            broken into CPU assisted partitions)
	 * @param isLastPhase
	 *            whether it is the last scan stage for which the operator is
	 *            waiting
	 * @return An ArrayList containing all nodes which fulfill the requirement of the
	 *         node test.
	 * @throws XTCexception
	 *             in case of errors regarding access issues.
	 */
	public ArrayList<XTCnode> getScanPartition(XTCtransaction transaction,
			Locator locator, XTCdeweyID contextDeweyID,
			XTCdeweyID startDeweyID, XTCdeweyID endDeweyID, NodeTest nodeTest,
			int scanLimit, boolean singleProjection, boolean isLastPhase) throws XTCexception;

	/**
	 * Retrieves the dewey ID of with the specified id value.
	 * 
	 * @param transaction
	 *            the transaction instance to use.
	 * @param locator 
	 *            the locator to address the right document and the associated
	 *            indices.
	 * @param id
	 *            the id value to lookup.
	 * @return The dewey id or null (not found) of the owner node of the id
	 *         value.
	 * @throws XTCexception
	 *             in case of any access or storage errors.
	 */
	public XTCdeweyID getDeweyIDforIDattribute(XTCtransaction transaction,
			Locator locator, byte[] id) throws XTCexception;

	/**
	 * This method inserts the the provided tree level content nodes {id, type, value}
	 * directly into storage as a child of the specified parentID. This parentID
	 * must be an existing element node.
	 * 
	 * @param transaction
	 *            the transaction instance to use.
	 * @param locator
	 *            the locator of the document to insert the nodes into.
	 * @param contextDeweyID 
	 *            the id of the parent which must be an existing element node in the document.
	 * @param siblingDeweyID 
	 * 			  your left sibling in a multiple insert (can be null if insert before lop-sibling or as first child)
	 * @param nodeType 
	 * 			  node type of your insert node
	 * @param value 
	 * 	          string value of your new node (or null if not applicable)
	 * @return The XTC node with the deweyID of the parameter node *.
	 * @throws XTCexception 
	 *             in case of any access or storage errors.
	 */
	public XTCnode insertRecord(XTCtransaction transaction, Locator locator, XTCdeweyID contextDeweyID, XTCdeweyID siblingDeweyID, byte nodeType, String value)
			throws XTCexception;
	
	/**
	 * This method inserts the specified SAX-like input stream directly into storage at the specified location.
	 * 
	 * @param transaction
	 *            the transaction instance to use.
	 * @param locator
	 *            the locator of the document to insert the nodes into.
	 * @param contextDeweyID 
	 *            the id of the parent which must be an existing element node in the document.
	 * @param siblingDeweyID 
	 * 			  your left sibling in a multiple insert (can be null if insert before lop-sibling or as first child)
	 * @param in
	 *            subtree parser
	 * @return The XTC node with the deweyID of the parameter node *.
	 * @throws XTCexception 
	 *             in case of any access or storage errors.
	 */
	public XTCnode insertSubtree(XTCtransaction transaction, Locator locator,
			XTCdeweyID contextDeweyID, XTCdeweyID siblingDeweyID,
			SubtreeParser in) throws XTCexception;

	/**
	 * This method can be used to delete an arbitrary XML Fragment
	 * from the document. The document is identified by its locator.
	 * 
	 * @param transaction
	 *            the transaction instance to use.
	 * @param locator
	 *            the locator to identify the document.
	 * @param context 
	 *            the page IDs identifying the fragment to delete.
 	 * @throws XTCexception 
	 *             in case of any access or storage errors *.
	 */
	public void delete(XTCtransaction transaction, Locator locator,
			ArrayList<PageID> context) throws XTCexception;

	/**
	 * This method can be used to delete the node specified by its deweyID
	 * from the document. The document is identified by its locator.
	 * 
	 * @param transaction
	 *            the transaction instance to use.
	 * @param context
	 *            the context node to use during an delete operation.
	 * @throws XTCexception
	 *             in case of any access or storage errors.
	 */
	public void deleteRecord(XTCtransaction transaction, XTCnode context)
			throws XTCexception;

	/**
	 * Sets the specified {@link String} as the value for the first matching
	 * attribute in the inner storage.
	 * 
	 * @param transaction
	 *            the transaction instance to use.
	 * @param attribute 
	 *            the context node.
	 * @param attributeName 
	 *            the name of the attribute to insert or update.
	 * @param value 
	 *            the new value; if empty or null the node will be deleted.
	 * @return The reference to the previously stored value node. If no node
	 *         could be found or other problems occured, this return value can
	 *         also be null.
	 * @throws XTCexception
	 *             in case of any access or storage errors.
	 */
	public XTCnode setAttribute(XTCtransaction transaction, XTCnode attribute,
			String attributeName, String value) throws XTCexception;
	
	/** 
	 * setValue method.
	 * 
 	 * @param transaction
 	 *            the transaction instance to use.
	 * @param textNode 
	 *            the already locked text node.
	 * @param value 
	 *            the new string value.
	 * @return The text value node.
 	 * @throws XTCexception
	 *             in case of any access or storage errors.
 	 */
	public XTCnode setValue(XTCtransaction transaction, XTCnode textNode,
			String value) throws XTCexception;
	
	/**
	 * Updates the vocabulary ID of an attribute record.
	 * 
	 * @param transaction
	 *            the transaction instance to use.
	 * @param attribute
	 *            the context attribute node.
	 * @param vocabularyID
	 *            the new vocabulary ID
	 * @return the updated attribute node.
	 * @throws XTCexception
	 *             in case of any access or storage errors.
	 */
	public XTCnode	renameAttribute(XTCtransaction transaction, XTCnode attribute, byte[] vocabularyID)
			throws XTCexception;
	
	/**
	 * Returns a scanner instance to the caller which permits sequential access to a certain sub tree, which is identified
	 * by the context node. This method only creates the scanner and does not read any part of the subtree into the cache.
	 * 
	 * @param transaction
	 *            the current transaction.
	 * @param locator
	 *            the locator to address the document.
	 * @param contextDeweyID
	 *            the context node to specify the sub tree to read sequentially.
	 * @return The scan-based SubtreeScanner instance for the specified subtree. 
	 * @throws XTCexception
	 *             in case of various errors (access exceptions and such like).
	 */
	public abstract SubtreeScanner getScanner(XTCtransaction transaction, Locator locator, XTCdeweyID contextDeweyID)
			throws XTCexception;
}
