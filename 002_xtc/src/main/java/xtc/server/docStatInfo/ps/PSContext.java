/*
 * Extends the inherited estimation context with a list of path-summary nodes and a text estimation
 * method; the no-argument constructor uses the default method.
 */
package xtc.server.docStatInfo.ps;

import java.util.ArrayList;
import java.util.List;

import xtc.server.docStatInfo.AbstractEstimationContext;
import xtc.server.docStatInfo.Axis;

public class PSContext extends AbstractEstimationContext {
	protected List<PSNode> contextNodes = null;
	public TextEstimationMethod paramTextEstimationMethod;
	
	/**
	 * Leaves the text estimation method null.
	 */
	public PSContext(int steps, Axis axis, int nodeType) {
		super(steps, axis, nodeType, null);
		contextNodes = new ArrayList<PSNode>();
	}
	
	public PSContext(TextEstimationMethod tem){
		super();
		contextNodes = new ArrayList<PSNode>();
		this.paramTextEstimationMethod=tem;
	}
	
	public PSContext(){
		this(TextEstimationMethod.getDefault());
	}
	
	public PSContext(PSContext cc){
		super(cc);
		// Shares the source's list object, so adding or clearing nodes in either context changes
		// both.
		this.contextNodes=cc.getContextNodes();
		this.paramTextEstimationMethod=cc.paramTextEstimationMethod;
	}

	public List<PSNode> getContextNodes() {
		return contextNodes;
	}

	public void setContextNodes(List<PSNode> contextNodes) {
		this.contextNodes = contextNodes;
	}

}
