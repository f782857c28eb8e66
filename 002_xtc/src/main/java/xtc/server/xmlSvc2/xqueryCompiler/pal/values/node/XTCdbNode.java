package xtc.server.xmlSvc2.xqueryCompiler.pal.values.node;

import xtc.server.nodeSvc.XTCdeweyID;

/**
 * A node stored in the database.
 */

public interface XTCdbNode extends PalNode {

	/**
	 * @return A <code>XTCdeweyID</code> that represents this nodes ID.
	 */
	public XTCdeweyID getDeweyID();

	/**
	 * @return A <code>String</code> representation of the nodes data.
	 */
	public String getData();
	
	/**
	 * Returns boolean describing whether the node is a document node or not.
	 * 
	 * @return Boolean whether the node is a document node or not
	 */
	public boolean isDocumentNode();
}
