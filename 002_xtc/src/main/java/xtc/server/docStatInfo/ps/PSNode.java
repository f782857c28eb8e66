/*
 * Defines a node of a path-summary tree: a vocid with an occurrence cardinality, a level, serial
 * codes, a parent and children, plus lookup, insertion and subtree listing. In PSPlainNode,
 * insertChild bumps a matching child's cardinality or attaches a new child of cardinality 1, while
 * newChild only builds one.
 */
package xtc.server.docStatInfo.ps;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.List;

import xtc.server.XTCexception;
import xtc.server.docStatInfo.DBServices;
import xtc.server.taSvc.XTCtransaction;

public interface PSNode extends Serializable{
	public int getSerialCode();
	
	public int getLevel();
	
	public int getVocid();
	
	public double getCardinality();

	public void incrementCardinality();

	public List<PSNode> getChildren();
	
	public PSNode newChild(int vocid, PSNode parentNode);

	public PSNode getParentNode();

	public PSNode insertChild(int vocid, boolean isAttribute);

	public void setAttribute();

	public boolean isAttribute();
	
	public List<PSNode> getFullSubTree(boolean includeSelf);
	
	/**
	 * PSPlainNode treats vocid 0 as matching every node.
	 */
	public List<PSNode> getFullSubTree(int vocid, boolean includeSelf);
	
	public void view(XTCtransaction ta, String path, PrintWriter pw) throws XTCexception;

	public PSNode findChild(int vocid);

	public boolean isLeaf();
	
	public boolean isRoot();

	public int getParentCode();

	public void insertChildNode(PSNode newChild);

	public void setDbServices(DBServices dbServices);
	
	public int getTheoreticalSize();
}
