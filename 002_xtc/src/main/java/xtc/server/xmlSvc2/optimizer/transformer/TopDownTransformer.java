package xtc.server.xmlSvc2.optimizer.transformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.implMgr.Implementation;
import xtc.server.xmlSvc2.optimizer.implMgr.ImplementationManagerFactory;
import xtc.server.xmlSvc2.optimizer.implMgr.MissingImplementationException;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.transformer.transformations.Transformation;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;

/**
 * This class implements the top-down traversal algorithm across the plan tree
 *
 */
abstract class TopDownTransformer implements Transformer {

	private ArrayList<Transformation> observers;
	private Random random;
	
	TopDownTransformer() {
		this.observers = new ArrayList<Transformation>();
		// Clock seed; implementation choices differ between runs.
		this.random = new Random(System.currentTimeMillis());
	}
	
	/**
	 * NOT IMPLEMENTED!
	 */
	public ArrayList<Plan> expand(Plan root, final XTCxqueryContext context) {
		throw new RuntimeException("Not implemented for this transformation strategy");
	}
	
	public void register(Transformation observer) {
		this.observers.add(observer);
	}

	public void unregister(Transformation observer) {
		this.observers.remove(observer);
	}	
	
	/**
	 * Apply a transformation to the given root plan
	 * Returns only the first applicable transformation.
	 * 
	 * @param root - the plan
	 * @return a transformed plan
	 */
	protected Plan applyTransformation(Plan root, final XTCxqueryContext context) {
		Plan transformed = null;
		// Observers are tried in registration order; the first non-null result wins.
		for(Transformation observer : this.observers) {
			transformed = observer.apply(root, context);
			if(transformed != null) {
				System.out.println("&&&&&&&&&&&&&&&&&&&&&&&& Successfully applied pattern " + observer.getClass().getSimpleName());
				break;
			}
		}
		
		return transformed;
	}
	
	/**
	 * Alternative way of producing a successor: change the implementation of an operator.
	 * Selects one alternative implementation randomly!
	 * 
	 * @param root the operator whose implementation is changed
	 * @return true if the implementation was changed
	 */
	protected boolean changeImplementation(final Plan root, final XTCxqueryContext context) {
		// Access operators are never changed by this method.
		if(root instanceof Access)
			//no use to permute
			return false;
		List<Implementation> impls = null;
		try {
			impls = ImplementationManagerFactory.newInstance().getAlternatives(root, context);
			// A StackTree over an index scan on either input keeps its implementation; requires at
			// least two children.
			if (root.getImplementation().getOperatorType() == PhysicalOperator.StackTree) {
				List<Plan> branches = root.getChildren();
				if (isIndexAccess(branches.get(0), PhysicalOperator.ContentIndexScan) ||
						TranslatorHelp.isIndexAccess(branches.get(1), PhysicalOperator.ContentIndexScan) ||
						isIndexAccess(branches.get(0), PhysicalOperator.CasIndexScan) ||
						TranslatorHelp.isIndexAccess(branches.get(1), PhysicalOperator.CasIndexScan))
					return false;
			}
		} catch (MissingImplementationException e) {
			// On a missing implementation impls stays null and false is returned.
			e.printStackTrace();
		}
		// More than one alternative is needed; the random pick may still equal the current
		// implementation.
		if(null != impls && impls.size() > 1) {
			root.setImplementation(impls.get(this.random.nextInt(impls.size())));
			return true;
		}
		return false;
	}

	/**
	 * True only for Access plans whose implementation has the given operator type.
	 */
	private boolean isIndexAccess(final Plan op, final PhysicalOperator opType) {
		if(op instanceof Access) {
			return op.getImplementation().getOperatorType() == opType;
		}
		return false;
	}
}
