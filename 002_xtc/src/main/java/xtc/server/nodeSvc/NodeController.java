/*
 * Declares transaction-scoped access to document nodes: fetching one node by Dewey ID or a
 * document's root, pushing a document through a SAX or internal content handler, and scanning a
 * Dewey ID range into a Stream of nodes, each of these declaring DocumentException.
 */
package xtc.server.nodeSvc;

import org.xml.sax.ContentHandler;

import xtc.driver.DocID;
import xtc.server.accessSvc.internalSax.InternalContentHandler;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;

/**
 * Handles all document nodes.
 * Consists of node management, scans, document access and SAX serialization.
 */
public interface NodeController {
	public XTCnode getNode(XTCtransaction transaction, XTCdeweyID deweyID) throws DocumentException;
	public XTCnode getRootNode(XTCtransaction transaction, DocID docID) throws DocumentException;
	public void saxScan(XTCtransaction transaction, DocID docID, ContentHandler handler) throws DocumentException;
	public void saxScan(XTCtransaction transaction, DocID docID, InternalContentHandler iHandler) throws DocumentException;
	public Stream<XTCnode> scan(XTCtransaction ctransaction, XTCdeweyID deweyID, XTCdeweyID minDeweyID, XTCdeweyID maxDeweyID, NodeTest nodeTest) throws DocumentException ;
	/**
	 * Takes the same bounds as the overload above plus a minInclude flag tied to the minDeweyID
	 * end of the range.
	 */
	public Stream<XTCnode> scan(XTCtransaction ctransaction, XTCdeweyID deweyID, XTCdeweyID minDeweyID, XTCdeweyID maxDeweyID, NodeTest nodeTest, boolean minInclude) throws DocumentException ;
	@Deprecated
	public XTCnodeMgr getNodeMgr();
}
