package xtc.server.xmlSvc2.optimizer.transformer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;

/**
 *
 * Randomly select an internal node and apply the first applicable transformation to it.
 * 
 */
public class RandomTopDownTransformer extends TopDownTransformer {
	/**
	 * Node indexes already tried are kept in usedNo, so each node is tried at most once.
	 */
	private ArrayList<Plan> innerNodes;
	private HashSet<Integer> usedNo;
	private Random random;
	
	RandomTopDownTransformer() {
		super();
		this.innerNodes = new ArrayList<Plan>();
		this.usedNo = new HashSet<Integer>();
		// Seeded from the clock, so runs are not reproducible.
		this.random = new Random(System.currentTimeMillis());
	}
	
	public List<Plan> getSuccessors(Plan root, final XTCxqueryContext context) {
		ArrayList<Plan> successors = new ArrayList<Plan>();
		
		this.innerNodes.clear();
		this.usedNo.clear();
		this.initialize(root);
		
		if(this.innerNodes.size() == 0)
			return successors;
		
		while(this.innerNodes.size() != usedNo.size()) {
			int rand = -1;
			// nextInt never returns -1, so this loops until an untried index is drawn.
			while (-1 != (rand = this.random.nextInt(this.innerNodes.size())))
				//check against hash set that we did not use the index
				if(!this.usedNo.contains(rand))
					break;
			if(rand == -1)
				break;
			Plan inner = this.innerNodes.get(rand);
			this.usedNo.add(rand);
			
			Plan parent = inner.getParent();
			Plan transformed = super.applyTransformation(inner.clone(), context);
			
			//apply transformation to the first inner operator if it is not a leaf node
			if(null != parent && null != transformed) {
				parent.replaceChild(inner, transformed);
				successors.add(root);
				return successors;
			}
			// Without a transformation, a node's implementation change also counts as a successor.
			if (null == transformed && super.changeImplementation(inner, context)) {
				successors.add(root);
				return successors;
			}
		}
		// The root is returned unchanged when no node could be transformed or re-implemented.
		successors.add(root);
		
		return successors;

	}

	private void initialize(Plan root) {
		//TODO visitor...
		if(root.getChildren().size() > 0)
			this.innerNodes.add(root);
		for(Plan child : root.getChildren())
			this.initialize(child);
	}
}
