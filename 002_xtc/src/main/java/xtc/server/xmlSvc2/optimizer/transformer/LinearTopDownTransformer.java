package xtc.server.xmlSvc2.optimizer.transformer;

import java.util.ArrayList;
import java.util.List;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;

/**
 * 
 * Transform the plan tree into only one successor.
 * Transformations are tried on the inner nodes in a top-down given order.
 *
 */
public class LinearTopDownTransformer extends TopDownTransformer {
	/**
	 * Inner nodes in pre-order; cleared at the start of each call.
	 */
	private ArrayList<Plan> innerNodes;
	
	LinearTopDownTransformer() {
		super();
		this.innerNodes = new ArrayList<Plan>();
	}
	
	public List<Plan> getSuccessors(Plan root, final XTCxqueryContext context) {
		ArrayList<Plan> successors = new ArrayList<Plan>();
		
		this.innerNodes.clear();
		this.initialize(root);
		
		if(this.innerNodes.size() == 0)
			return successors;
		
		for(int i = 0; i < this.innerNodes.size(); i++) {
			Plan inner = this.innerNodes.get(i);
			Plan parent = inner.getParent();
			// The transformation runs on a clone, so the tree is changed only when the result is
			// used.
			Plan transformed = super.applyTransformation(inner.clone(), context);
			
			//apply transformation to the first inner operator if it is not a leaf node
			if(null != parent && null != transformed) {
				parent.replaceChild(inner, transformed);
				successors.add(root);
				return successors;
			}
		}
		//if no transformation is applicable -> change implementation of inner node
		super.changeImplementation(root, context);
		successors.add(root);
		
		return successors;
	}
	
	/**
	 * Pre-order walk collecting every node that has children.
	 */
	private void initialize(Plan root) {
		//TODO visitor...
		if(root.getChildren().size() > 0)
			this.innerNodes.add(root);
		for(Plan child : root.getChildren())
			this.initialize(child);
	}
}
