package xtc.server.xmlSvc2.optimizer.estimator;

import java.util.HashMap;
import java.util.Stack;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.optimizer.costmodel.CostCalculationException;
import xtc.server.xmlSvc2.optimizer.costmodel.CostFormula;
import xtc.server.xmlSvc2.optimizer.costmodel.CostFormulaFactory;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.TwigJoin;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode;

/**
 * Implementation of the Visitor for estimating twig-nodes.
 * 
 */
final class TwigEstimationVisitorImpl implements TwigEstimationVisitor {

	/**
	 * The SimplePathExpressions the twig consist of.
	 */
	private Stack<SimplePathExpr> pathExpressions;

	/**
	 * The cost vectors of the single accesses, keyed by element name.
	 */
	private HashMap<String, CostVector> accessCosts;

	/**
	 * The TwigJoin-Operator an estimation has to be calculated for.
	 */
	private TwigJoin twigJoin;

	/**
	 * Position of the next child of the TwigJoin to consider.
	 */
	private int posCount;
	
	/**
	 * The target document for this twig
	 */
	private Locator document;
	
	/**
	 * The details of the twig.
	 */
	private CostVector twigCosts;
	
	/**
	 * To use for the path expression evaluation
	 */
	private Estimator estimator;

	/**
	 * Initialize a TwigEstimationvisitor.
	 * @param twigJoin
	 */
	public TwigEstimationVisitorImpl(TwigJoin twigJoin,
			Locator document, Estimator estimator,
			HashMap<String, CostVector> accessCostVector) {
		super();
		this.document = document;
		this.twigJoin = twigJoin;
		this.pathExpressions = new Stack<SimplePathExpr>();
		// Starts at 1 because child 0 of the twig join is not an access for a path step. Each path
		// node consumes the next child, in visit order.
		this.posCount = 1;
		// Seeds the twig with an io cost of 1 and a cardinality of 1. The costs of each join step
		// are then added to this.
		this.twigCosts = new CostVector(this.document, 0, 1, 1);
		this.estimator = estimator;
		this.accessCosts = accessCostVector;
	}

	/* (non-Javadoc)
	 * @see xtc.server.xmlSvc2.optimizer.estimator.TwigEstimationVisitor#visit(xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode)
	 */
	public void visit(AbstractTwigOptNode node) {
		// Path nodes are handled before their children, so that the steps are appended in
		// root-to-leaf order. AND and OR nodes are handled after their children.
		if (node.getType() == AbstractTwigOptNode.NodeType.PATH_NODE) {
			this.visitPathNode(node);
		}

		for (AbstractTwigOptNode child : node.getChildren()) {
			this.visit(child);
		}
		
		if (node.getType() == AbstractTwigOptNode.NodeType.AND_NODE) {
			this.visitAndNode(node);
		} else if (node.getType() == AbstractTwigOptNode.NodeType.OR_NODE) {
			this.visitOrNode(node);
		}
	}
	
	/**
	 * Adds the step of the node to the current path expression and
	 * accumulates the join costs.
	 * 
	 * @param node
	 */
	private void visitPathNode(AbstractTwigOptNode node) {
		/* current simple path expression */
		SimplePathExpr simplePathExpr = null;
		// All path nodes extend the single expression on the stack. The stack never holds more
		// than one entry.
		if (this.pathExpressions.size() == 0) {
			simplePathExpr = new SimplePathExpr();
		}
		else {
			simplePathExpr = this.pathExpressions.pop();			
		}
		
		try {
			// get input cost vector from current access
			Access access = (Access) this.twigJoin.getChildren().get(posCount);
	        String elementName = (access.getNodeTest() != null 
	        		&& access.getNodeTest() instanceof XTCxqueryNameTest)
	                ? ((XTCxqueryNameTest) access.getNodeTest()).getName() : "*";
	        simplePathExpr.addStep(SimplePathExpr.axisStep2SpeAxes(node.getAxis()), 
					elementName, false);
		}
		catch (XTCexception cexception) {
    		// XXX: Exception handling
        	cexception.printStackTrace();
		}			
		
		// The expression is pushed back even when adding the step failed, so the step count may
		// not match posCount.
		this.pathExpressions.push(simplePathExpr);

		boolean isExternal = node.getOutputPriority() == AbstractTwigOptNode.OutputPriority.EXTERNAL;
		// The first step has no predecessor to join with, so only later steps add join costs.
		if (simplePathExpr.getSteps().size() > 1) {
			CostVector previousCost = getCostVector(this.posCount - 1);
			CostVector currentCost = getCostVector(this.posCount);	
		
			double cardinality = 0;
			try {
				// The external-output flag is passed as isLocationPath. A -1 marks the input
				// selectivity as unknown, which selects the scaling branch when the previous
				// cardinality is known.
				cardinality = estimator.getOutputCard(previousCost.getOutputElementName(), 
						currentCost.getOutputElementName(),
						previousCost.getOutputCardinality(), 
						-1, 
						node.getAxis(),
						isExternal);
			} catch (EstimationException e) {
				e.printStackTrace();
			}
			
			// The order of the operands is what the cost formula expects, so it must not be
			// rearranged.
			Object[] operands = {previousCost.getOutputCardinality(), 
					currentCost.getOutputCardinality(),
					cardinality,
					previousCost.getIoCost(), 
					currentCost.getIoCost(),
					previousCost.getCpuCost(),
					currentCost.getCpuCost(),
					isExternal};
			
			CostFormula formula = CostFormulaFactory.getFormula(this.twigJoin.getImplementation().getOperatorType(), operands);
			try {
				formula.evaluate();
			} catch (CostCalculationException e) {
				// XXX Into another Exception
				e.printStackTrace();
			}
			
			// If evaluation threw an exception, whatever the formula currently holds is still
			// added.
			this.twigCosts.increaseCpuCost(formula.getCpuCost());
			this.twigCosts.increaseIoCost(formula.getIoCost());
		}
		// now increase the position count,
		// to calculate in the next steps operation
		posCount++;
	}
	
	/**
	 * 
	 * @param pos
	 * @return the cost vector of the access at the given position.
	 */
	private CostVector getCostVector(int pos) {
		Access access = (Access) this.twigJoin.getChildren().get(pos);
        String elementName = (access.getNodeTest() != null 
        		&& access.getNodeTest() instanceof XTCxqueryNameTest)
                ? ((XTCxqueryNameTest) access.getNodeTest()).getName() : "*";
    	// Returns null if no access cost was recorded under that element name, or under "*" for
    	// non-name tests.
    	return this.accessCosts.get(elementName);		
	}
	
	/**
	 * @param node to estimate
	 */
	private void visitAndNode(AbstractTwigOptNode node) {
		// nothing to do
	}

	/**
	 * @param node to estimate
	 */	
	private void visitOrNode(AbstractTwigOptNode node) {
		// TODO Implement
		throw new RuntimeException("Not supported yet");
	}

	/**
	 * 
	 * @return the cost vector of the twig.
	 */
	public CostVector getCostVector() {
		
		/*
		 * Attaches the built path expression to the twig costs and returns them.
		 */

		this.twigCosts.setPathExpr(this.pathExpressions.pop());
		return this.twigCosts;		
	}
	
}
