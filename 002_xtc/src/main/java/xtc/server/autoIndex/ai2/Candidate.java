package xtc.server.autoIndex.ai2;

import java.util.ArrayList;
import java.util.Set;

import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.metaData.Locator;

/**
 * An index candidate: where it applies (locator), which paths and PCRs it covers, its index type
 * and clustering, and the operation seen on it.
 */
public interface Candidate {

	/**
	 * represent the type of operation on an index (r:read; i:insert; u:update; d:delete) during a period of time 
	 */
	enum operationType {
		READ,       
		INSERT,
		UPDATE,    // update content
		/**
		 * UPDATE covers content changes, while DELETE covers removing a node.
		 */
		DELETE       // delete node
	}
	
	Locator getLocator();
	void setLocator(Locator locator);
	Set<Integer> getPcrSet() ;
	void setPcrSet(Set<Integer> pcrSet);
	IndexBuilder.TYPE getType();
	void setType(IndexBuilder.TYPE type);
	IndexBuilder.Clustering getClustering();
	void setClustering(IndexBuilder.Clustering clustering);
	ArrayList<SimplePathExpr> getPaths();
	void setPaths(ArrayList<SimplePathExpr> paths);
	String toString();
	operationType getOperation();
	void setOperation(operationType operation);
}
