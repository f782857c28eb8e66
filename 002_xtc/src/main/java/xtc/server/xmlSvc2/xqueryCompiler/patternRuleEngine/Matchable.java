package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;

public interface Matchable {

	/**
	 * Gets all children of a tree node.
	 * @return Matchable objects representing the node's children.
	 */
	public ArrayList<Matchable> getChildren() throws XTCexception;

	/**
	 * Provides a reference to the parent of <code>Matchable</code>
	 * @return parent node of node.
	 */
	public Matchable getParent() throws XTCexception;
	
	/**
	 * Sets current node's parent
	 * @param m node to set as parent
	 */
	public void setParent(Matchable m);
	
	/**
	 * Replaces the child <code>m1</code> with <code>m2</code>.
	 * @param m1 child which is replaced
	 * @param m2 new child
	 * @throws XTCexception may be thrown if replacement fails.
	 */
	public void replaceChild(Matchable m1, Matchable m2) throws XTCexception;
	
	
	/**
	 * Clones the node.
	 * @param ctx cloning context. Keeps track of cloned objects. 
	 * @param keepId whether the cloned object keeps the ID of this node.
	 * @return cloned object.
	 * @throws XTCexception
	 * @see CloningContext
	 */
	public Matchable clone(CloningContext ctx, boolean keepId) throws XTCexception;
	
	/**
	 * @return the string representation of the object.
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString();
	
	/**
	 * Retraverse is a flag kept on the node. Its use is up to the walker.
	 */
	public void setRetraverse(boolean retraverse);
	
	public boolean getRetraverse();
	
	/**
	 * Compares node content, unlike identity comparison with equals.
	 */
	public boolean isEqual(Matchable m) throws XTCexception;	
	
}
