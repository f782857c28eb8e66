/*
 * Holds the mutable state that every index candidate shares: locator, PCR set, index type,
 * clustering, paths and operation kind. Each field starts null and is filled only through its
 * setter. The exception is locator, which is protected so that subclass constructors can assign it
 * directly.
 */
package xtc.server.autoIndex.ai2;

import java.util.ArrayList;
import java.util.Set;

import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.metaData.Locator;

public abstract class CandidateAbstract implements Candidate{
	protected Locator locator;
	private Set<Integer> pcrSet;
	private IndexBuilder.TYPE type;
	private IndexBuilder.Clustering clustering;
	private ArrayList<SimplePathExpr> paths;
	private operationType operation;
      
	public Locator getLocator() {
		return locator;
	}
	public void setLocator(Locator locator) {
		this.locator = locator;
	}
	public Set<Integer> getPcrSet() {
		return pcrSet;
	}
	/**
	 * Stores the caller's set itself, so later changes to that set are seen through this
	 * candidate.
	 */
	public void setPcrSet(Set<Integer> pcrSet) {
		this.pcrSet = pcrSet;
	}
	public IndexBuilder.TYPE getType() {
		return type;
	}
	public void setType(IndexBuilder.TYPE type) {
		this.type = type;
	}
	public IndexBuilder.Clustering getClustering() {
		return clustering;
	}
	public void setClustering(IndexBuilder.Clustering clustering) {
		this.clustering = clustering;
	}
	public ArrayList<SimplePathExpr> getPaths() {
		return paths;
	}
	public void setPaths(ArrayList<SimplePathExpr> paths) {
		this.paths = paths;
	}
    
	/**
	 * Throws NullPointerException if no locator has been set; for a locator id of 7, the result is
	 * 7, a colon, then the type's text.
	 */
	public String toString() {
		return (locator.getID()+ ":" + type);
	}
	
	public operationType getOperation() {
		return operation;
	}
	public void setOperation(operationType operation) {
		this.operation = operation;
	}
}
