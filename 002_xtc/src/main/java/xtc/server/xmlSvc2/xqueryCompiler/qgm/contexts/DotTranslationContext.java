package xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts;

import java.util.ArrayList;

/**
 * A class holding information for translating a QGM operator tree to
 * a DOT (Graphviz) graph.
 */
public class DotTranslationContext {
	/**
	 * ID counter for nodes; starts at 0, so the first ID handed out is 1.
	 */
	private int 				nodeId;
	/* ID counter for clusters. */
	private int 				clusterId;
	/* Flag that indicates if the current operator is inside a cluster. */
	private boolean 			clustering;
	/* ID of the current root node. */
	private String 				currentRootId;
	/* List of edges. */
	private ArrayList<String> 	edgeList;
	/* ID of the current dummy node access. */
	private String 				currentDummyNodeAccessId;
	
	/** TupleVariableID for Modifies of AutoIndexTuples */
	private int modifiedTupleVariableID = -1;

	/**
	 * Constructor.
	 */
	public DotTranslationContext() {
		this.nodeId = 0;
		this.clusterId = 0;
		this.clustering = false;
		this.edgeList = new ArrayList<String>();
	}

	/**
	 * Adds an edge to the edge list.
	 * @param edge 	the edge to add to the edge list
	 */
	public void addEdge(String edge) {
		this.edgeList.add(edge);
	}

	/**
	 * Gets the edge list as a string. Each edge is in a single line and lines are prefixed
	 * with the given string.
	 * @param linePrefix	the line prefix to use
	 * @return		the edge list as string
	 */
	public String getEdgeListAsString(String linePrefix) {
		// Each edge ends with a semicolon and newline; an empty edge list yields an empty string.
		String edgeList = "";
		for(String edge : this.edgeList)
			edgeList += linePrefix + edge + ";\n";
		return edgeList;
	}

	/**
	 * Sets the clustering flag.
	 * @param clustering	<code>true</code> if the current operator is inside a cluster, otherwise <code>false</code>
	 */
	public void setClustering(boolean clustering) {
		this.clustering = clustering;
	}

	/**
	 * Gets the clustering flag.
	 * @return		the clustering flag
	 */
	public boolean getClustering() {
		return this.clustering;
	}

	/**
	 * Gets the next node id. ("node" + ++ID)
	 * @return		the next node id
	 */
	public String getNewNodeId() {
		// Both node ID getters share this counter, so plain and prefixed IDs never repeat each
		// other.
		this.nodeId++;
		return "node" + nodeId;
	}

	/**
	 * Gets the next node id without the "node" prefix.
	 * @return		the next node id without "node" prefix
	 */
	public String getPlainNodeId() {
		this.nodeId++;
		return String.valueOf(nodeId);
	}

	/**
	 * Sets the current root id.
	 * @param rootId	the id to be set as current root id
	 */
	public void setCurrentRootId(String rootId) {
		this.currentRootId = rootId;
	}

	/**
	 * Gets the current root id.
	 * @return		the current root id
	 */
	public String getCurrentRootId() {
		return this.currentRootId;
	}
	
	/**
	 * Gets the next cluster id. ("cluster_" + ++ID)
	 * @return		the next cluster id
	 */
	public String getNewClusterId() {
		// Increments the counter, so getCurrentClusterId returns the last ID handed out, or
		// "cluster_0" before any.
		this.clusterId++;
		return "cluster_" + clusterId;
	}
	
	/**
	 * Gets the current cluster id. ("cluster_" + ID)
	 * @return		the current cluster id
	 */
	public String getCurrentClusterId() {
		return "cluster_" + clusterId;
	}

	/**
	 * Gets the current dummy node access id.
	 * @return		the current dummy node access id
	 */
	public String getCurrentDummyNodeAccessId() {
		return this.currentDummyNodeAccessId;
	}

	/**
	 * Sets the current dummy node access id.
	 * @param dummyNodeAccessId	the id to be set as current dummy node access id
	 */
	public void setCurrentDummyNodeAccessId(String dummyNodeAccessId) {
		this.currentDummyNodeAccessId = dummyNodeAccessId;
	}

	public int getModifiedTupleVariableID() {
		return modifiedTupleVariableID;
	}

	public void setModifiedTupleVariableID(int modifiedTupleVariableID) {
		this.modifiedTupleVariableID = modifiedTupleVariableID;
	}
	
	

}
