package xtc.server.nodeSvc;

import java.io.InputStream;
import java.util.ArrayList;

import xtc.driver.PutInfoObject;
import xtc.server.XTCexception;
import xtc.server.accessSvc.SubtreeScanner;
import xtc.server.accessSvc.idxMgr.IndexManager;
import xtc.server.metaData.Locator;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.nodeSvc.parser.SubtreeParser;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;

/**
 * Node-level access and update of stored XML documents, where nodes are addressed by Dewey IDs and
 * every node operation runs inside the transaction passed as its first argument. Empty results are
 * not reported the same way across methods: getAttributes gives an empty list, while
 * getChildNodes, getFragmentNodes and getScanPartition give null, and getFirstChild, getLastChild
 * and getAttribute give null when nothing matches. Callers that iterate over a result therefore
 * need a null check for the list-returning methods other than getAttributes. Child positions for
 * insertChild and insertSubtree count from 1, not 0. Of the two getNextSibling variants, only the
 * one with keepShared is current. The two-argument variant and getValue are deprecated, so new
 * callers should avoid them.
 */
public interface XTCnodeMgr {

	/**
	 * Inserts a child node (element or attribute) starting at the specified position.
	 * The first child starts at position 1.
	 * 
	 * @param txn the enclosing transaction
	 * @param parent the parent node
	 * @param kind the kind of the node specified by a constant from class Node
	 * @param name the name that will be associated with the new node
	 * @param position the position of the inserted node in the set of child nodes
	 * @return the stored node
	 */
	XTCnode insertChild(XTCtransaction txn, XTCnode parent, byte kind, String name, int position) throws XTCexception;
	
	/**
	 * Inserts a subtree.
	 * 
	 * @param txn the enclosing transaction
	 * @param parent the parent node
	 * @param parser the SAX event generator, when used for a fragment, its initial base offset must be 0
	 * @param position the position of the inserted node in the set of child nodes; the root node of the
	 * subtree becomes a descendant of the root node stored by the SAX generator
	 * @return the node pointing to the new subtree (e.g,. the first child node of the fragment)
	 * @throws XTCexception
	 */
	XTCnode insertSubtree(XTCtransaction txn, XTCnode parent, SubtreeParser parser, int position) throws XTCexception;
	
	/**
	 * Stores a document in a given collection under a specified name. Storing uses an in-core name-id mapping
	 * during an initial document loading phase, while the flushing at the end puts the name-id mapping to
	 * the vocabulary managed by the Meta Data Module.
	 * 
	 * @param txn the enclosing transaction
	 * @param collection the originating collection
	 * @param putInfo the requested name associated with the document together with traceability information
	 * @param parser the SAX event generator
	 */
	void storeDocument(XTCtransaction txn, Locator collection, PutInfoObject putInfo, SubtreeParser parser) throws XTCexception;

	/**
	 * Deletes a document from a given collection.
	 * 
	 * @param txn the enclosing transaction
	 * @param document locator of the document to be deleted
	 */
	void deleteDocument(XTCtransaction txn, Locator document) throws XTCexception;
	
	/**
	 * Returns the document node of a given document.
	 * 
	 * @param txn the enclosing transaction
	 * @param document locator of the document
	 * @return the document node of document
	 */
	XTCnode getRootNode(XTCtransaction txn, Locator document) throws XTCexception;
	
	/**
	 * Returns the node with Dewey ID specified by nodeID.
	 * 
	 * @param txn the enclosing transaction
	 * @param nodeID node id
	 * @return the node searched for or <tt>null</tt> 
	 */
	XTCnode getNode(XTCtransaction txn, XTCdeweyID nodeID) throws XTCexception;
	
	/**
	 * Returns the node with Dewey ID specified by nodeID or <tt>null</tt> if the node does not exist.
	 * 
	 * @param txn the enclosing transaction
	 * @param nodeID the Dewey ID of the node
	 * @param locator the locator of the document containing the node
	 * @return the node object associated with nodeID
	 * @throws XTCexception 
	 */
	XTCnode getNode(XTCtransaction txn, XTCdeweyID nodeID, Locator locator) throws XTCexception;
	
	/**
	 * Returns the parent node of node if node is not the root node.
	 * 
	 * @param txn the enclosing transaction
	 * @param node the XTC node within its document
	 * @return the parent node 
	 */
	XTCnode getParentNode(XTCtransaction txn, XTCnode node) throws XTCexception;
	
	/**
	 * Returns a (read-only) XTCnode object for the next sibling of node.
	 * 
	 * @param txn the enclosing transaction
	 * @param node the XTC node within its document (element, attribute, text)
	 * @param keepShared if true, depending on the next sibling type, the reference link of the stable
	 * sibling is kept; otherwise, will always check a potential reference page
	 * @return the next sibling node
	 */
	XTCnode getNextSibling(XTCtransaction txn, XTCnode node, boolean keepShared) throws XTCexception;
	
	/**
	 * Returns a (read-only) XTCnode object for the next sibling of node.
	 * 
	 * @param txn the enclosing transaction
	 * @param node the XTC node within its document (element, attribute, text)
	 * @return the next sibling node
	 */
	@Deprecated // use getNextSibling(txn, node, keepShared)
	XTCnode getNextSibling(XTCtransaction txn, XTCnode node) throws XTCexception;
	
	/**
	 * Keeps the next sibling of node held in the cache as well.
	 * 
	 * @param txn the enclosing transaction
	 * @param node pointing to the node whose next sibling should also be held in the cache
	 * 
	 */
	void shareNextSibling(XTCtransaction txn, XTCnode node) throws XTCexception; 

	/**
	 * Returns a (read-only) XTCnode object for the previous sibling of node.
	 * 
	 * @param txn the enclosing transaction
	 * @param node the XTC node within its document (element, attribute, text)
	 * @return the previous sibling node
	 */
	XTCnode getPrevSibling(XTCtransaction txn, XTCnode node) throws XTCexception;
	
	/**
	 * Returns the first child node of node; if no such child exists, null is returned.
	 * 
	 * @param txn the enclosing transaction
	 * @param node the XTC node within its document (element, text)
	 * @return the first child node or null
	 */
	XTCnode getFirstChild(XTCtransaction txn, XTCnode node) throws XTCexception;
	
	/**
	 * Returns the last child node of node; if no such child exists, null is returned.
	 * 
	 * @param txn the enclosing transaction
	 * @param node the XTC node within its document (element, text)
	 * @return the last child node or null
	 */
	XTCnode getLastChild(XTCtransaction txn, XTCnode node) throws XTCexception;
	
	/**
	 * Returns the last child node of node; if no such child exists, null is returned.
	 * 
	 * @param txn the enclosing transaction
	 * @param node the XTC node within its document (element, text)
	 * @param keepShared if true, depending on the next sibling type, the reference link of the stable
	 * sibling is kept; otherwise, will always check a potential reference page
	 * @return the last child node or null
	 */
	XTCnode getLastChild(XTCtransaction txn, XTCnode node, boolean keepShared) throws XTCexception;
	
	/**
	 * Returns a (read-only) XTCnode object for the attribute named name of node if node is
	 * of <tt>Node.ELEMENT_NODE</tt>.
	 * 
	 * @param txn the enclosing transaction
	 * @param node the XTC node within its document
	 * @param attrName the name that is associated with an attribute node
	 * @return the attribute node of node named name or <tt>null</tt>
	 */
	XTCnode getAttribute(XTCtransaction txn, XTCnode node, String attrName) throws XTCexception;
	
	/**
	 * Returns a (read-only) XTCnode object for the value of node if node is of <tt>Node.ATTRIBUTE_NODE</tt>.
	 * 
	 * @param txn the enclosing transaction
	 * @param node the XTC node within its document (attribute)
	 * @return the node containing the value or <tt>null</tt>
	 */
	@Deprecated
	XTCnode getValue(XTCtransaction txn, XTCnode node) throws XTCexception;
	
	/**
	 * Returns string value of node if node is of type <tt>Node.ATTRIBUTE_NODE</tt>
	 * or of <tt>Node.TEXT_NODE</tt>.
	 * 
	 * @param txn the enclosing transaction
	 * @param node the XTC node within its document (attribute, text)
	 * @return string value of the node or null
	 */
	String getText(XTCtransaction txn, XTCnode node) throws XTCexception;
	
	/**
	 * Returns a stream of the child text nodes of node.<br>
	 * This operation may be slow.
	 * 
	 * @param txn the enclosing transaction
	 * @param node the XTC node whose child text nodes should be returned
	 * @return a stream of the child text nodes
	 */
	Stream<XTCnode> getChildTexts(XTCtransaction txn, XTCnode node) throws XTCexception;
	
	/**
	 * Any observed change of the ArrayList becomes visible after processing of the SPLock
	 * manager's unlocking operation.
	 * 
	 * @param txn the enclosing transaction
	 * @param element node whose attribute nodes should be returned
	 * @return a list of attribute nodes for this element which may be empty but never <tt>null</tt>
	 */
	ArrayList<XTCnode> getAttributes(XTCtransaction txn, XTCnode element) throws XTCexception;
	
	/**
	 * Any observed change of the ArrayList becomes visible after processing of the SPLock
	 * manager's unlocking operation.
	 * 
	 * 
	 * @param txn the enclosing transaction
	 * @param node XTC node whose child nodes should be returned
	 * @return a list of child nodes or <tt>null</tt> if the node has no child nodes
	 */
	ArrayList<XTCnode> getChildNodes(XTCtransaction txn, XTCnode node) throws XTCexception;
	
	/**
	 * Constructs a proprietary document fragment as list of SAX-like events that represents the subtree
	 * located at a given root node.<br>
	 * All participating nodes are acquired in shared mode, i.e., in case of concurrent transactions only
	 * committed data are returned.
	 * 
	 * @param txn the enclosing transaction
	 * @param rootNodeID the root of the subtree to be serialized
	 * @return a list of proprietary SAX events or <tt>null</tt> in case of empty subtree
	 */
	ArrayList<XTCnode> getFragmentNodes(XTCtransaction txn, XTCnode rootNodeID) throws XTCexception;
	
	/**
	 * Constructs a proprietary document fragment as list of SAX-like events that represents a given
	 * partition of a document located at a given root node.<br>
	 * All participating nodes are acquired in shared mode, i.e., in case of concurrent transactions only
	 * committed data are returned.
	 * 
	 * @param txn the enclosing transaction
	 * @param documentLocator the locator of the document
	 * @param lowerBound the lower bound of the partition
	 * @param upperBound the upper bound of the partition
	 * @param rootID root node of the tree to be scanned
	 * @param nodeTest the node test applied to the scanned nodes
	 * @param scanType the kind of scan
	 * @param includeLowerBound indicates, whether the lower bound is included in the partition
	 * @param includeUpperBound indicates, whether the upper bound should be included in the partition
	 * @return a list of proprietary SAX events or <tt>null</tt> in case of empty subtree
	 */
	ArrayList<XTCnode> getScanPartition(XTCtransaction txn, Locator documentLocator, XTCdeweyID lowerBound,
			XTCdeweyID upperBound, XTCdeweyID rootID, NodeTest nodeTest, int scanType, boolean includeLowerBound, boolean includeUpperBound)
			throws XTCexception;
	
	/**
	 * 
	 * @param txn the enclosing transaction
	 * @param documentLocator the locator of the document
	 * @param lowerBound the lower bound of the scanned range
	 * @param upperBound the upper bound of the scanned range
	 * @return ArrayList with node fragments
	 * @throws XTCexception
	 */
	ArrayList<XTCnode> getSaxNodes(XTCtransaction txn, Locator documentLocator, XTCdeweyID lowerBound,
			XTCdeweyID upperBound)
			throws XTCexception;
	
	/**
	 * Sets the attribute value of an existing attribute or inserts a new one if not existing under node.
	 * 
	 * @param txn the enclosing transaction
	 * @param node the XTC node within its document (element, attribute, text)
	 * @param attrName the name of the attribute to be set/created
	 * @param value the desired value of the attribute
	 */
	void setAttribute(XTCtransaction txn, XTCnode node, String attrName, String value) throws XTCexception;
	
	/**
	 * Renames the attribute name of node
	 * 
	 * @param txn the enclosing transaction
	 * @param node the XTC node within its document
	 * @param oldName the node's current name
	 * @param newName the node's new name
	 * @return the attribute node with its original value
	 */
	XTCnode renameAttribute(XTCtransaction txn, XTCnode node, String oldName, String newName) throws XTCexception;
	
	/**
	 * Sets the value of node to the string parameter value (deletes a string-value only if string is empty).
	 * 
	 * @param txn the enclosing transaction
	 * @param node the XTC node within its document (attribute,text)
	 * @param value the string value of the specified node (converted into UTF-8)
	 */
	void setValue(XTCtransaction txn, XTCnode node, String value) throws XTCexception;
	
	/**
	 * Sets the name of node to the string parameter specified by name.
	 * 
	 * @param txn the enclosing transaction
	 * @param node the XTC node within its document (element, attribute)
	 * @param name of the specific node (converted into UTF-8)
	 */
	void setName(XTCtransaction txn, XTCnode node, String name) throws XTCexception;
	
	/**
	 * Appends a new child node at the end of the children of node.
	 * 
	 * @param txn the enclosing transaction
	 * @param parent the XTC node within its document (element)
	 * @param kind the kind of node specified by a constant from class XTCnode
	 * @param name the name of the inserted child node (ignored for kind == TEXT_NODE)
	 * @return the initialized and stored child node, i.e., the carrier of a Dewey ID
	 */
	XTCnode appendChild(XTCtransaction txn, XTCnode parent, byte kind, String name) throws XTCexception;
	
	/**
	 * Inserts newChild before refChild as a child of node and returns newChild.
	 * 
	 * @param txn the enclosing transaction
	 * @param refChild the XTC node as a child of node (element, text)
	 * @param kind the kind of node specified by a constant from class XTCnode
	 * @param name the name of the inserted child node (ignored for kind == TEXT_NODE)
	 * @return the initialized and stored sibling node, i.e., the carrier of a Dewey ID
	 */
	XTCnode insertBefore(XTCtransaction txn, XTCnode refChild, byte kind, String name) throws XTCexception;
	
	/**
	 * The same as insertBefore, but create refChild.nextSibling at first. If lastChild(element) is
	 * stored to contain a reference page, the normal algorithm to access nextSibling(lastChild) may
	 * lead to an endless recursion.
	 * 
	 * In the meantime, most references to referredNode are removed by lock optimization, hence the
	 * keepShared parameter of getNextSibling(). But some references from last children to their next
	 * sibling with both committed and uncommitted reference pages may still be present.
	 */
	XTCnode insertAfter(XTCtransaction txn, XTCnode refChild, byte kind, String name) throws XTCexception;
	
	/**
	 * Inserts a subtree before refChild as a child of node.
	 * 
	 * @param txn the enclosing transaction
	 * @param refChild the XTC node as a child of node (element, text)
	 * @param parser the SAX-like event generator for the inserted subtree
	 */
	XTCnode insertSubtreeBefore(XTCtransaction txn, XTCnode refChild, SubtreeParser parser) throws XTCexception;
	
	/**
	 * Inserts a subtree after refChild as a child of node
	 * 
	 * @param txn the enclosing transaction
	 * @param refChild the XTC node as a child of node (element, text)
	 * @param parser the SAX-like event generator for the inserted subtree
	 */
	XTCnode insertSubtreeAfter(XTCtransaction txn, XTCnode refChild, SubtreeParser parser) throws XTCexception;
	
	/**
	 * Appends a subtree as last child of node.
	 * 
	 * @param txn the enclosing transaction
	 * @param node the XTC node as a child of node (element, text)
	 * @param parser the SAX-like event generator for the inserted subtree
	 */
	XTCnode appendSubtree(XTCtransaction txn, XTCnode node, SubtreeParser parser) throws XTCexception;
	
	/**
	 * Prepends a subtree as first child of node.
	 * 
	 * @param txn the enclosing transaction
	 * @param node the XTC node as a child of node (element, text)
	 * @param parser the SAX-like event generator for the inserted subtree
	 */
	XTCnode prependSubtree(XTCtransaction txn, XTCnode node, SubtreeParser parser) throws XTCexception;
	
	/**
	 * Removes the node specified and all of its descendants.
	 * 
	 * @param txn the enclosing transaction
	 * @param node the node to be deleted
	 */
	void delete(XTCtransaction txn, XTCnode node) throws XTCexception;
	
	/**
	 * Stores a large object as contiguous set of document blocks of a given BLOB type.
	 * 
	 * @param txn the enclosing transaction
	 * @param blobTypeID the container type of a given BLOB as defined in constants of BufferManager
	 * @param textStream the stream to be stored
	 * @return locator for accessing the stored BLOB
	 */
	Locator storeBlob(XTCtransaction txn, int blobTypeID, InputStream textStream) throws XTCexception;
	
	/**
	 * Returns a stream for reading a given blob located by a Locator.
	 * 
	 * @param txn the enclosing transaction
	 * @param blobLocator the locator of a stored BLOB
	 * @return an InputStream object or null if the locator does not point to a container comprising a BLOB
	 */
	InputStream getBlob(XTCtransaction txn, Locator blobLocator) throws XTCexception;
	
	/**
	 * Returns the owner element node for a given ID attribute value from a given document.
	 * 
	 * @param txn the enclosing transaction
	 * @param documentLocator the locator of the document
	 * @param attributeValue the value searched for
	 * @return the owner element node or null, if none exists
	 */
	XTCnode getElementByIDattribute(XTCtransaction txn, Locator documentLocator, String attributeValue) throws XTCexception;
	
	/**
	 * Returns an iterator over the document instance specified by Locator where all enclosing document
	 * containers are locked in SR.
	 * 
	 * @param txn the enclosing transaction
	 * @param documentLocator the locator of the document
	 * @param rootID root node of the tree to be scanned
	 * @return iterator object for sequential scanning a document of its store representation
	 * @throws XTCexception
	 */
	SubtreeScanner getScanner(XTCtransaction txn, Locator documentLocator, XTCdeweyID rootID) throws XTCexception;
	
	/**
	 * Unlike the node operations, this accessor takes no transaction and declares no XTCexception,
	 * so it can be called without a transaction at hand.
	 */
	IndexManager getIndexManager();
	
	/**
	 * Like getIndexManager, this takes no transaction and declares no XTCexception.
	 */
	PathSynopsisMgr getPathSynopsisMgr();

	/**
	 * Like the other accessors, this takes no transaction and declares no XTCexception. storeBlob
	 * expects its blobTypeID argument to be one of the container type constants defined on
	 * BufferManager.
	 */
	BufferManager getBufferManager();

}
