/*
 * Estimates CPU cost, I/O cost and output cardinality for a physical query plan by walking it
 * bottom-up while keeping a stack of cost vectors. visit(Plan) recurses into each child before
 * dispatching the node through accept, so each operator's visit finds its inputs' vectors on top
 * of the stack, pops what it consumes and pushes one result. Leaf accesses turn index statistics
 * and estimator counts into cost-formula arguments, while joins, sets and unary operators combine
 * popped vectors through formulas from CostFormulaFactory and write the costs back onto the plan
 * node. Split and Set results are also kept by QGM id, and getCost reads the vector left on top.
 */
package xtc.server.xmlSvc2.optimizer.estimator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import xtc.server.XTCexception;
import xtc.server.accessSvc.idxMgr.external.IndexStatistics;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.costmodel.CostCalculationException;
import xtc.server.xmlSvc2.optimizer.costmodel.CostFormula;
import xtc.server.xmlSvc2.optimizer.costmodel.CostFormulaFactory;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.DistinctDocOrder;
import xtc.server.xmlSvc2.optimizer.plans.GroupBy;
import xtc.server.xmlSvc2.optimizer.plans.IndexAccess;
import xtc.server.xmlSvc2.optimizer.plans.Merge;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Project;
import xtc.server.xmlSvc2.optimizer.plans.Quantified;
import xtc.server.xmlSvc2.optimizer.plans.Reference;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.plans.Set;
import xtc.server.xmlSvc2.optimizer.plans.Sort;
import xtc.server.xmlSvc2.optimizer.plans.Split;
import xtc.server.xmlSvc2.optimizer.plans.SplitRef;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.plans.TwigJoin;
import xtc.server.xmlSvc2.optimizer.plans.Unnest;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.optimizer.visitor.VisitorException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.StringLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;

/**
 * Visitor whose state is only valid for one bottom-up walk: the operand stack and the QGM-id map
 * grow as nodes are visited and are never reset here.
 */
public class EstimationVisitor implements PlanVisitor{

	private static final boolean DEBUG = false; 
	
	/**
	 * Operand stack of the walk: children push their vectors before the parent is dispatched, and
	 * a parent pops one per input, so the vector on top is always the most recently finished
	 * subtree.
	 */
	private Stack<CostVector> costVectors;
	/**
	 * Vectors of Split and Set nodes keyed by QGM id; visit(SplitRef) looks up its Split here, so
	 * the Split with that id must be visited first.
	 */
	private HashMap<Integer, CostVector> costFormulas;
	
	/**
	 * Supplies cardinalities, selectivity and per-tuple evaluation cost that feed the formula
	 * arguments and output cardinalities.
	 */
	private Estimator estimator;
	private XTCxqueryContext context;
	/**
	 * Read by GroupBy, Merge, Set, Unnest and Select when they build their vectors, and filled by
	 * calculateTrivialCosts from the first input document it sees while it is still null.
	 */
	private Locator locator;
		
	/**
	 * The estimator is built from the given context and locator; the stack and map start empty.
	 */
	public EstimationVisitor(XTCxqueryContext context, Locator locator) {
        this.estimator = new Estimator(context, locator);
        this.costVectors = new Stack<CostVector>();
        this.costFormulas = new HashMap<Integer, CostVector>();
        this.context = context;
    }
	
	@Override
	public void visit(Access access) throws VisitorException {
		CostFormula costFormula = null;
				
		// An empty name means the access has no name test, and is later used to select a
		// cardinality of 1.
		String elementName = "";
		
		if (access.getNodeTest() != null && access.getNodeTest() instanceof XTCxqueryNameTest) {
			elementName = ((XTCxqueryNameTest)access.getNodeTest()).getName();
		}
		
		// getName may yield null, which is folded into the same empty-name case.
		if (elementName == null) {
			elementName = "";
		}
		
		PhysicalOperator opType = access.getImplementation().getOperatorType();
		
		Locator locator = access.getLocator();
		
		// Without a locator on the node, the document is resolved by name through the metadata
		// manager in the current transaction; a lookup failure becomes a VisitorException.
		if (locator == null) {
			StringLiteral documentName = (StringLiteral)access.getDocumentName();
			try {
				locator = context.getMetaDataMgr().getLocator(context.getTransaction(), documentName.toString());
			} catch (XTCexception e) {
				throw new VisitorException("Could not fetch locator of access operator");
			}
		}
		// Sequence cardinality is 1 for a nameless access, otherwise the rounded total count of
		// the element, e.g. 1234.6 occurrences of the name gives 1235.
		long sequenceCard = Math.round(elementName.equals("")? 1:estimator.getTotalCard(elementName));
		// Total element count of the document, used as the key comparison count of a document
		// index scan.
		long documentCard = Math.round(estimator.getTotalElementCount());	
		
		Object[] arguments = null;
		
		// Each scan type builds its own argument layout for the formula chosen by opType, so the
		// order of values in each array must match that formula.
		if (access.getImplementation().getOperatorType() == PhysicalOperator.ElementIndexScan) {
			
			IndexStatistics stat = access.getImplementation().getIndexDefinition().getIndexStatistics();
			
			long indexHeight =  stat.getIndexHeight();
			// E.g. an index reporting 11 leaves yields 10 here.
			long indexLeafCount =  stat.getIndexLeaveCount() - 1; //root does not count
			// An element index scan compares one key per returned element, so the sequence
			// cardinality is used.
			long numberKeyCompOps = sequenceCard;
			
			arguments =  new Object[] { indexHeight, indexLeafCount, numberKeyCompOps, estimator.getEvaluationCost()};
			
		} 
		else if (access.getImplementation().getOperatorType() == PhysicalOperator.DocumentIndexScan) {
			
			// Document index scans take statistics from the document locator rather than from an
			// index definition.
			IndexStatistics stat = locator.getIndexStatistics();
			
			long indexHeight =  stat.getIndexHeight();
			long indexLeafCount =  stat.getIndexLeaveCount() - 1; //root does not count
			long numberKeyCompOps = documentCard;
			
			arguments =  new Object[] { indexHeight, indexLeafCount, numberKeyCompOps, estimator.getEvaluationCost()};
			
		} 
		else if (access.getImplementation().getOperatorType() == PhysicalOperator.PathIndexScan) {
		
			IndexStatistics stat = access.getImplementation().getIndexDefinition().getIndexStatistics();
			
			long indexHeight =  stat.getIndexHeight();
			long indexLeafCount =  stat.getIndexLeaveCount() - 1; //root does not count
			long indexSize =  stat.getIndexTuples();
			
			// Path scans are costed by the number of index tuples instead of a cardinality
			// estimate.
			arguments =  new Object[] { indexHeight, indexLeafCount, indexSize, estimator.getEvaluationCost()};
			
		} 
		else if (access.getImplementation().getOperatorType() == PhysicalOperator.ContentIndexScan) {
		
			IndexStatistics stat = access.getImplementation().getIndexDefinition().getIndexStatistics();
			
			long indexHeight =  stat.getIndexHeight();
			long indexLeafCount =  stat.getIndexLeaveCount() - 1; //root does not count
			long indexSize =  stat.getIndexTuples();
			
			// Content and CAS scans add the predicate selectivity ahead of the evaluation cost,
			// giving five arguments instead of four.
			arguments =  new Object[] { indexHeight, indexLeafCount, indexSize,  estimator.getPredicateSelectivity(), estimator.getEvaluationCost()};
			
		}
		else if (access.getImplementation().getOperatorType() == PhysicalOperator.CasIndexScan) {
			
			IndexStatistics stat = access.getImplementation().getIndexDefinition().getIndexStatistics();
			
			long indexHeight =  stat.getIndexHeight();
			long indexLeafCount =  stat.getIndexLeaveCount() - 1; //root does not count
			long indexSize =  stat.getIndexTuples();
			
			arguments =  new Object[] { indexHeight, indexLeafCount, indexSize,  estimator.getPredicateSelectivity(), estimator.getEvaluationCost()};
			
			
		}
	
		// The formula must be evaluated before its CPU and I/O costs are read.
		costFormula = CostFormulaFactory.getFormula(opType, arguments);
		
		try {
			costFormula.evaluate();
		} catch (CostCalculationException e) {
			e.printStackTrace();
		}
		
		double cpu = costFormula.getCpuCost();
		double io = costFormula.getIoCost();
		// The fourth argument is the sequence cardinality.
		CostVector cVector = new CostVector(locator, cpu, io, sequenceCard);
		
		// Document accesses are flagged so later structural joins can treat them as the root
		// context; sequence accesses record their element name so joins can name their side of the
		// path.
		if(access.getAccessType() == Access.AccessType.DOCUMENT) {
			cVector.setDocumentAccess(true);
		} else if(access.getAccessType() == Access.AccessType.SEQUENCE) {
			cVector.setOutputElementName(elementName);
		}
		
		access.setCpuCost(cVector.getCpuCost());
		access.setIOCost(cVector.getIoCost());
		
		// add on a Stack pushes onto the top, same as push.
		costVectors.add(cVector);	
	}

	@Override
	public void visit(StructuralJoin sJoin) throws VisitorException {
		
		if (costVectors.size() < 2) {
			throw new VisitorException("StructuralJoin requires two input cost vectors for cost calculation");
		}
		
		boolean leafOrder = true;
		
		// leafOrder is the inverse of the join's root-leaf flag and decides which input the output
		// cardinality and reduction factor are related to.
		if (sJoin.getRootLeafOrder() == true) {
			leafOrder = false;
		}
		
		CostVector A;
		CostVector B;
			
		A = costVectors.pop();
		B = costVectors.pop();
		
		// create a path expression reflecting the axes behavior 
		// so the Estimator can calculate output cardinality
		SimplePathExpr pathExpr = createPathExpression(sJoin, A, B);
		
		// The document is taken from A, falling back to B, and is required for the result vector.
		Locator locator = A.getDocument() == null ? B.getDocument() : A.getDocument();
		
		if (locator == null) {
			throw new VisitorException("Cannot estimate costs due to missing reference to the document");
		}
		
		double outputCard = -1;
		
		// Joining against a document access returns every node of B in leaf order, or the single
		// document root otherwise.
		if(A.isDocumentAccess() == true) {
			if (leafOrder) {
				outputCard = B.getOutputCardinality();
			} else {
				outputCard = 1;
			}
		} else {
			
			// The path built by createPathExpression ends with B's step, so the step before it
			// names A; e.g. for A "book", B "title" over the child axis the path is book then
			// title and aName is "book".
			int size = pathExpr.getSteps().size();
			SimplePathExpr.Step step = pathExpr.getSteps().get(size - 2); 
			String aName = step.getElementName();
			// An empty or missing name on B is passed as the wildcard "*".
			String bName = B.getOutputElementName() != null 
							&& !B.getOutputElementName().equals("") ? B.getOutputElementName():"*";
			try {
				// For attribute steps the output cardinality is taken directly from B.
				if (sJoin.getAxis() == XTCxqueryAxisStep.ATTRIBUTE_STEP) {
					outputCard = B.getOutputCardinality();
				} else {
					outputCard = estimator.getOutputCard(aName, bName, A.getOutputCardinality(), -1, sJoin.getAxis(), leafOrder);
				}
			} catch (EstimationException e) {
				e.printStackTrace();
			}
		}
		
		PhysicalOperator opType = sJoin.getImplementation().getOperatorType();
		
		CostFormula incrementalCostFormula;
		Object[] arguments = null;
	
		// StackTree is costed from both cardinalities, the estimated output, both inputs' I/O and
		// CPU, and the order flag.
		if (opType == PhysicalOperator.StackTree) {
			arguments = new Object[]
			               { A.getOutputCardinality(), 
							 B.getOutputCardinality(),
							 outputCard,	
							 A.getIoCost(), 
							 B.getIoCost(), 
							 A.getCpuCost(), 
							 B.getCpuCost(),
							 leafOrder};
		} else if (opType == PhysicalOperator.NavTree || sJoin.isMapToNavigation()) {

			// Navigation-based joins are costed from A's cardinality and both inputs' costs only,
			// without B's cardinality.
			arguments = new Object[]
			               { A.getOutputCardinality(), 
							 A.getIoCost(), 
							 B.getIoCost(), 
							 A.getCpuCost(), 
							 B.getCpuCost()
			 		       };
		}
		
		incrementalCostFormula = CostFormulaFactory.getFormula(opType, arguments);

		try {
			incrementalCostFormula.evaluate();
		} catch (CostCalculationException e) {
			e.printStackTrace();
		}
		
		double cpu = incrementalCostFormula.getCpuCost();
		double io = incrementalCostFormula.getIoCost();
		
		// if the join is in the wrong leaf order, we need to correct the reduction factor
		double reductionFactor = 1;
		
		if (leafOrder) {
			reductionFactor = outputCard/B.getOutputCardinality();
		} else {
			reductionFactor = outputCard/A.getOutputCardinality();
		}

		CostVector cVector = new CostVector(locator, cpu, io, outputCard, reductionFactor);
		// Storing the path lets the next structural join above extend it instead of starting over.
		cVector.setPathExpr(pathExpr);
		
		// The element name is carried upward only when the join returns both inputs, and then it
		// is B's.
		if (sJoin.getReturns(StructuralJoin.InputType.A) && sJoin.getReturns(StructuralJoin.InputType.B)){
			cVector.setOutputElementName(B.getOutputElementName());
		}
		
		sJoin.setCpuCost(cVector.getCpuCost());
		sJoin.setIOCost(cVector.getIoCost());
		costVectors.push(cVector);
	}

	@Override
	public void visit(TwigJoin twigJoin) {
		
		String debugTmp = "DEBUG TwigJoin: [";
		
		double incIO = 0;
		double incCPU = 0;
		Locator doc = null;
		
		// The document is read from the top vector before the children's vectors are popped.
		doc = costVectors.peek().getDocument();

		
		HashMap<String, CostVector> inputEstimations = new HashMap<String, CostVector>();
		
		for (int i = 0; i < twigJoin.getChildren().size(); i++) {
			CostVector cV = costVectors.pop();
			incIO += cV.getIoCost();
			incCPU += cV.getCpuCost();
			if (DEBUG) {
				debugTmp += "Input  "  + i + "Card [" + cV.getOutputCardinality() 
						+ "], InputA = [" + cV.getOutputElementName() 
						+ "], Selectivity [" + cV.getSelectivity() + "] ";
			}
			// Inputs without an element name are not indexed; inputs sharing a name keep only the
			// one popped last.
			if (cV.getOutputElementName() != null) {
				inputEstimations.put(cV.getOutputElementName(), cV);
			}
		}
		
		TwigEstimationVisitorImpl impl = new TwigEstimationVisitorImpl(twigJoin, doc, estimator, inputEstimations);
		// The twig pattern is walked from its root, and the visitor's resulting vector replaces
		// all popped inputs on the stack.
		impl.visit(twigJoin.getTwigRoot());
		CostVector cv = impl.getCostVector();
			
		twigJoin.setCpuCost(cv.getCpuCost());
		
		twigJoin.setIOCost(cv.getIoCost());
		
		costVectors.push(cv);
		
		if (DEBUG) {
			System.out.println(debugTmp + "Card [" + cv.getOutputCardinality() 
					+ "], OutelementName = [" + cv.getOutputElementName() 
					+ "] ");
		}
	}
	
	/**
	 * Builds the path expression of a structural join from its inputs' paths, ending with B's name
	 * under the join's axis; returns null when the axis has no SimplePathExpr counterpart.
	 */
	private SimplePathExpr createPathExpression(StructuralJoin join, CostVector A, CostVector B) {
		
        String bName = B.getOutputElementName();
		
        int axis = join.getAxis();
		
        SimplePathExpr pathExpr = null;
        SimplePathExpr.SpeAxes speAxes = null;
        		
		try {
			speAxes = SimplePathExpr.axisStep2SpeAxes(axis);
		} catch (XTCexception e1) {
			return null;
		}
        
			
		// Neither input carries a path: a document access contributes no step, otherwise A becomes
		// a descendant step before B's step.
		if (A.getPathExpr() == null && B.getPathExpr() == null) {
		
			pathExpr = new SimplePathExpr();
		    
		    if (A.isDocumentAccess() == true) {
		    	pathExpr.addStep(SimplePathExpr.SpeAxes.DESCENDANT, bName, false);
		    } else {
		    	String aName = A.getOutputElementName();
		    	
		    	pathExpr.addStep(SimplePathExpr.SpeAxes.DESCENDANT, aName, false);
		    	pathExpr.addStep(speAxes, bName, false);
		    }		
	    	return pathExpr;	    	
		} 
		
		// Only A carries a path: B's step under the join axis is added to the expression from A.
		if (A.getPathExpr() != null && B.getPathExpr() == null) {
		
			pathExpr = A.getPathExpr();
			pathExpr.addStep(speAxes, bName, false);
			return pathExpr;
		}
		
		// Only B carries a path: the axis of B's first step is replaced by the join axis, so B's
		// sub-path hangs off A (or the document) through this join.
		if (A.getPathExpr() == null && B.getPathExpr() != null) {
		
			SimplePathExpr bPExpr = B.getPathExpr();
			pathExpr = new SimplePathExpr();
		    
		    if (A.isDocumentAccess() == true) {
		    	// document access: only the steps of B are used
		    } else {
		    	String aName = A.getOutputElementName();
		    	pathExpr.addStep(SimplePathExpr.SpeAxes.DESCENDANT, aName, false);
		    }
		    
		    SimplePathExpr.Step step = bPExpr.getSteps().get(0);
		    step.setAxis(speAxes);
		    pathExpr.append(bPExpr);
			return pathExpr;
		}
		
		// Both inputs carry paths: B's steps are appended after A's.
		if (A.getPathExpr() != null && B.getPathExpr() != null) {
			pathExpr = A.getPathExpr();
			pathExpr.append(B.getPathExpr());
			return pathExpr;
		}
		
		return null;
	}
	
	@Override
	public void visit(GroupBy grpBy) throws VisitorException {	
		CostVector seqA = costVectors.pop();

		Object[] arguments = new Object[] {
				seqA.getIoCost(),
				seqA.getCpuCost(),
				seqA.getOutputCardinality()
		};

		CostFormula formula = CostFormulaFactory.getFormula(grpBy
				.getImplementation().getOperatorType(), arguments);
		CostVector cv;
		try {
			formula.evaluate();
			cv = new CostVector(locator, formula.getCpuCost(), formula
					.getIoCost(), seqA.getOutputCardinality());
			costVectors.push(cv);
			grpBy.setCpuCost(cv.getCpuCost());
			grpBy.setIOCost(cv.getIoCost());
		} catch (CostCalculationException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void visit(Merge merge) throws VisitorException {
		int opCount = merge.getChildren().size();
		CostVector operand;
		// Argument layout is evaluation cost, operand count, then all I/O costs, all CPU costs and
		// all cardinalities; e.g. two operands fill slots 2-3 with I/O, 4-5 with CPU and 6-7 with
		// cardinalities in an array of 8.
		Object[] arguments = new Object[2 + 3 * opCount];
		arguments[0] = estimator.getEvaluationCost();
		arguments[1] = opCount;
		double smallestOpCard = -1;
		// iterate opCount times and remove inputs
		for (int i = 0; i < opCount; ++i) {
			operand = costVectors.pop();
			arguments[i + 2] = operand.getIoCost();
			arguments[i + 2 + opCount] = operand.getCpuCost();
			double actOpCard = operand.getOutputCardinality();
			arguments[i + 2 + 2 * opCount] = actOpCard;

			// -1 marks that no operand has been seen yet, so the first cardinality is taken as is.
			if (smallestOpCard == -1) {
				smallestOpCard = actOpCard;
			} else {
				smallestOpCard = actOpCard < smallestOpCard ? actOpCard
						: smallestOpCard;
			}

		}
		CostFormula formula = CostFormulaFactory.getFormula(merge
				.getImplementation().getOperatorType(), arguments);
		CostVector cv;
		try {
			formula.evaluate();
			cv = new CostVector(locator, formula.getCpuCost(), formula
					.getIoCost(), smallestOpCard);
			costVectors.push(cv);
			merge.setCpuCost(cv.getCpuCost());
			merge.setIOCost(cv.getIoCost());
		} catch (CostCalculationException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void visit(Quantified quantified) throws VisitorException {
		calculateTrivialCosts(quantified);
	}

	@Override
	public void visit(Reference ref) throws VisitorException {
		// A reference adds no cost and no cardinality and has no document, but still pushes a
		// vector to keep one stack entry per input.
		CostVector cv = new CostVector(null, 0, 0, 0);
		costVectors.push(cv);

	}

	@Override
	public void visit(Set set) throws VisitorException {
		double smallestOpCard = -1;
		int opCount = set.getChildren().size();
		Object[] arguments = new Object[2 + 3 * opCount];
		arguments[0] = estimator.getEvaluationCost();
		arguments[1] = opCount;

		for (int i = 0; i < opCount; ++i) {
			CostVector operand = costVectors.pop();
			arguments[i + 2] = operand.getIoCost();
			arguments[i + 2 + opCount] = operand.getCpuCost();
			double actOpCard = operand.getOutputCardinality();
			arguments[i + 2 + 2 * opCount] = actOpCard;

			if (smallestOpCard == -1) {
				smallestOpCard = actOpCard;
			} else if (set.getSetMode() == QgmSetOp.SetMode.INTERSECTION) {
				smallestOpCard = actOpCard < smallestOpCard ? actOpCard
						: smallestOpCard;
			} else {
				smallestOpCard = actOpCard > smallestOpCard ? actOpCard
						: smallestOpCard;
			}
		}
		CostFormula formula = CostFormulaFactory.getFormula(set
				.getImplementation().getOperatorType(), arguments);
		CostVector cv;
		try {
			formula.evaluate();
			cv = new CostVector(locator, formula.getCpuCost(), formula
					.getIoCost(), smallestOpCard);
			// The vector is also kept under the set's QGM id.
			costFormulas.put(set.getQgmID(), cv);
			costVectors.push(cv);
			set.setCpuCost(cv.getCpuCost());
			set.setIOCost(cv.getIoCost());
		} catch (CostCalculationException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void visit(Split split) throws VisitorException {

		if (costVectors.size() < 1) {
			throw new VisitorException(
					split.getImplementation().getOperatorType().toString()
							+ " requires one input cost vector for cost calculation");
		}

		CostVector inputVector = costVectors.pop();

		Object[] arguments = new Object[] { inputVector.getOutputCardinality(),
				inputVector.getIoCost(), inputVector.getCpuCost() };

		CostFormula formula = CostFormulaFactory.getFormula(split
				.getImplementation().getOperatorType(), arguments);

		try {
			formula.evaluate();
		} catch (CostCalculationException e) {
			e.printStackTrace();
		}
		double cpu = formula.getCpuCost();
		double io = formula.getIoCost();

		CostVector cVector = new CostVector(inputVector.getDocument(), cpu, io,
				inputVector.getOutputCardinality());
		cVector.setPathExpr(inputVector.getPathExpr());

		costVectors.push(cVector);

		split.setCpuCost(cVector.getCpuCost());
		split.setIOCost(cVector.getIoCost());

		// Kept under the split's QGM id so each SplitRef with that id can reuse the cardinality
		// and path without repeating the cost.
		costFormulas.put(split.getQgmID(), cVector);
	}

	@Override
	public void visit(SplitRef splitRef) throws VisitorException {

		CostVector splitVector = costFormulas.get(splitRef.getQgmID());
		double incCPUCost = 0;
		double incIOCost = 0;

		// Split operator has already calculated all costs, so just return the
		// costVector here
		CostVector costVector = new CostVector(splitVector.getDocument(),
				incCPUCost, incIOCost, splitVector.getOutputCardinality());

		costVector.setPathExpr(splitVector.getPathExpr());

		splitRef.setCpuCost(costVector.getCpuCost());
		splitRef.setIOCost(costVector.getIoCost());

		costVectors.add(costVector);

	}

	@Override
	public void visit(Unnest unnest) throws VisitorException {
		CostVector seqA = costVectors.pop();
		Object[] arguments = new Object[] { seqA.getIoCost(),
				seqA.getCpuCost(),
				seqA.getOutputCardinality() };
		CostFormula formula = CostFormulaFactory.getFormula(unnest
				.getImplementation().getOperatorType(), arguments);
		CostVector cv;
		try {
			formula.evaluate();
			cv = new CostVector(locator, formula.getCpuCost(), formula
					.getIoCost(), seqA.getOutputCardinality());
			costVectors.push(cv);
			unnest.setCpuCost(cv.getCpuCost());
			unnest.setIOCost(cv.getIoCost());
		} catch (CostCalculationException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void visit(Select select) throws VisitorException {
		PhysicalOperator opType = select.getImplementation()
				.getOperatorType();
		Object[] arguments = null;

		// Nested loops scan B once per A tuple, so only A's cardinality is passed along with both
		// costs and the evaluation cost.
		if (opType == PhysicalOperator.ValueNestedLoopsJoin){
			CostVector seqA = costVectors.pop();
			CostVector seqB = costVectors.pop();
			
			
			arguments = new Object[] {
					seqA.getOutputCardinality(), seqA.getIoCost(),
					seqB.getIoCost(), seqA.getCpuCost(), seqB.getCpuCost(), 
					estimator.getEvaluationCost() };
			CostFormula formula = CostFormulaFactory.getFormula(
					opType, arguments);
			CostVector cVector;
			try {
				formula.evaluate();
				
					// FIXME ist das richtig, dass PredicateSelectivity nur die
					// eine (outer) Seite betrachtet?
					cVector = new CostVector(locator, formula.getCpuCost(),
							formula.getIoCost(), estimator
									.getPredicateSelectivity()
									* seqA.getOutputCardinality());
				
				costVectors.push(cVector);
				select.setCpuCost(cVector.getCpuCost());
				select.setIOCost(cVector.getIoCost());
			} catch (CostCalculationException e) {
				e.printStackTrace();
			}
			
		} else if (opType == PhysicalOperator.ValueHashJoin){
			CostVector seqA = costVectors.pop();
			CostVector seqB = costVectors.pop();
			// The hash join formula takes both cardinalities but no evaluation cost.
			arguments = new Object[] { seqA.getOutputCardinality(),
					seqB.getOutputCardinality(), seqA.getIoCost(),
					seqB.getIoCost(), seqA.getCpuCost(), seqB.getCpuCost() };

			CostFormula formula = CostFormulaFactory.getFormula(
					opType, arguments);
			CostVector cVector;
			try {
				formula.evaluate();
				double outputCard = estimator.getPredicateSelectivity()
						* seqA.getOutputCardinality();

					cVector = new CostVector(locator, formula.getCpuCost(),
							formula.getIoCost(), outputCard);
				
				costVectors.push(cVector);
			} catch (CostCalculationException e) {
				e.printStackTrace();
			}
		} else if (opType == PhysicalOperator.ValueMergeJoin){
			CostVector seqA = costVectors.pop();
			CostVector seqB = costVectors.pop();
			// The merge join formula takes both cardinalities and the evaluation cost.
			arguments = new Object[] {
					seqA.getOutputCardinality(), seqB.getOutputCardinality(), seqA.getIoCost(),
					seqB.getIoCost(), seqA.getCpuCost(), seqB.getCpuCost(), 
					estimator.getEvaluationCost() };
			CostFormula formula = CostFormulaFactory.getFormula(
					opType, arguments);
			CostVector cVector;
			try {
				formula.evaluate();
					cVector = new CostVector(locator, formula.getCpuCost(),
							formula.getIoCost(), estimator
									.getPredicateSelectivity()
									* seqA.getOutputCardinality());
				costVectors.push(cVector);
			} catch (CostCalculationException e) {
				e.printStackTrace();
			}
			
		} else { // TODO ValueScan and Filter
			// Other select implementations fall back to per-input trivial costs.
			calculateTrivialCosts(select);
		}

	}

	@Override
	public void visit(Plan plan) throws VisitorException {
		Iterator<Plan> iter;
		for (iter = plan.getChildren().iterator(); iter.hasNext();) {
			Plan element = iter.next();
			visit(element);
		}
		plan.accept(this);
	}

	/**
	 * Pops one vector per child, evaluates the plan's formula once per input with its cardinality,
	 * I/O and CPU cost, and sums the results; the output cardinality is the smallest input
	 * cardinality.
	 */
	private void calculateTrivialCosts(Plan plan) throws VisitorException {

		// Only a single vector is checked for, even when the plan has several children.
		if (costVectors.size() < 1) {
			throw new VisitorException(
					plan.getImplementation().getOperatorType().toString()
							+ " requires one input cost vector for cost calculation");
		}

		double incCPUCost = 0;
		double incIOCost = 0;
		double smallestOutputCard = -1;
		Locator doc = null;
		SimplePathExpr pathExpr = null;

		for (Iterator<Plan> iter = plan.getChildren().iterator(); iter.hasNext();) {
			Plan element = iter.next();
			CostVector inputVector = costVectors.pop();

			CostFormula formula;

			Object[] arguments = new Object[] {
					inputVector.getOutputCardinality(),
					inputVector.getIoCost(), inputVector.getCpuCost() };

			formula = CostFormulaFactory.getFormula(plan.getImplementation()
					.getOperatorType(), arguments);

			if (this.locator == null) {
				this.locator = inputVector.getDocument();
			}

			// The first input carrying a path expression provides the path of the result.
			if (pathExpr == null) {
				pathExpr = inputVector.getPathExpr();
			}

			// -1 is the no-input-yet marker, so the first input's cardinality is taken directly.
			if (smallestOutputCard == -1) {
				smallestOutputCard = inputVector.getOutputCardinality();
			} else if (smallestOutputCard > inputVector.getOutputCardinality()) {
				smallestOutputCard = inputVector.getOutputCardinality();
			}

			try {
				formula.evaluate();
			} catch (CostCalculationException e) {
				e.printStackTrace();
			}
			incCPUCost += formula.getCpuCost();
			incIOCost += formula.getIoCost();
		}

		CostVector cVector = new CostVector(doc, incCPUCost, incIOCost,
				smallestOutputCard);
		cVector.setPathExpr(pathExpr);

		plan.setCpuCost(cVector.getCpuCost());
		plan.setIOCost(cVector.getIoCost());
		costVectors.push(cVector);
	}

	/************************ After-Methods ******************************/

	/**
	 * Returns the final cost vector after visiting all the method.
	 * @return CostVector
	 * @throws CostCalculationException
	 */
	public CostVector getCost() throws CostCalculationException {
		// After a complete post-order walk the top of the stack holds the root's vector; an empty
		// stack means nothing was visited.
		if (costVectors.size() == 0) {
			throw new CostCalculationException("Cannot calculate the costs");
		}
		return costVectors.peek();
	}

	@Override
	public void visit(IndexAccess access) throws VisitorException {

		PhysicalOperator opType = access.getImplementation().getOperatorType();
		Locator locator = access.getLocator();
		long sequenceCard = 0;
		Object[] arguments = null;

		if (access.getImplementation().getOperatorType() == PhysicalOperator.PathIndexScan) {

			IndexStatistics stat = access.getImplementation()
					.getIndexDefinition().getIndexStatistics();

			long indexHeight = stat.getIndexHeight();
			// The root does not count as a leaf, as in visit(Access).
			long indexLeafCount = stat.getIndexLeaveCount() - 1; // root does
			// not count
			long indexSize = stat.getIndexTuples();

			arguments = new Object[] { indexHeight, indexLeafCount, indexSize,
					estimator.getEvaluationCost() };

		} else   if (access.getImplementation().getOperatorType() == PhysicalOperator.CasIndexScan) {
			IndexStatistics stat = access.getImplementation()
					.getIndexDefinition().getIndexStatistics();

			long indexHeight = stat.getIndexHeight();
			long indexLeafCount = stat.getIndexLeaveCount() - 1;
			long indexSize = stat.getIndexTuples();

			// CAS scans add the predicate selectivity before the evaluation cost, as in
			// visit(Access).
			arguments = new Object[] { indexHeight, indexLeafCount, indexSize,
					estimator.getPredicateSelectivity(),
					estimator.getEvaluationCost() };
		} else {
			throw new VisitorException("Cost estimation for index type "
					+ opType + " not supported yet");
		}

		CostFormula costFormula = CostFormulaFactory.getFormula(opType,
				arguments);

		try {
			costFormula.evaluate();
		} catch (CostCalculationException e) {
			e.printStackTrace();
		}

		double cpu = costFormula.getCpuCost();
		double io = costFormula.getIoCost();

		// The output element name is the name of the last step of the index's path expression, so
		// that path must have at least one step. Its total count is the sequence cardinality.
		List steps = access.getPathExpr().getSteps();
		String elementName = ((SimplePathExpr.Step) steps.get(steps
				.size() - 1)).getElementName();
		sequenceCard = Math.round(estimator.getTotalCard(elementName));
		// The output element name lets structural and twig joins above identify this input.
		CostVector cVector = new CostVector(access.getLocator(), cpu, io, sequenceCard);
		cVector.setOutputElementName(elementName);

		costVectors.add(cVector);

		access.setCpuCost(cVector.getCpuCost());
		access.setIOCost(cVector.getIoCost());

	}

	@Override
	public void visit(Sort sort) throws VisitorException {

		if (costVectors.size() < 1) {
			throw new VisitorException(
					sort.getImplementation().getOperatorType().toString()
							+ " requires one input cost vector for cost calculation");
		}

		CostVector inputVector = costVectors.pop();

		Object[] arguments = new Object[] {
				inputVector.getIoCost(), inputVector.getCpuCost(),
				inputVector.getOutputCardinality() };

		CostFormula formula = CostFormulaFactory.getFormula(sort
				.getImplementation().getOperatorType(), arguments);

		try {
			formula.evaluate();
		} catch (CostCalculationException e) {
			e.printStackTrace();
		}
		double cpu = formula.getCpuCost();
		double io = formula.getIoCost();

		CostVector cVector = new CostVector(inputVector.getDocument(), cpu, io,
				inputVector.getOutputCardinality());
		cVector.setPathExpr(inputVector.getPathExpr());

		sort.setCpuCost(cVector.getCpuCost());
		sort.setIOCost(cVector.getIoCost());

		costVectors.push(cVector);

	}

	@Override
	public void visit(Project project) throws VisitorException {

		if (costVectors.size() < 1) {
			throw new VisitorException(project.getImplementation()
					.getOperatorType().toString()
					+ " requires one input cost vector for cost calculation");
		}

		CostVector inputVector = costVectors.pop();

		Object[] arguments = new Object[] {
				inputVector.getIoCost(), inputVector.getCpuCost() };

		CostFormula formula = CostFormulaFactory.getFormula(project
				.getImplementation().getOperatorType(), arguments);

		try {
			formula.evaluate();
		} catch (CostCalculationException e) {
			e.printStackTrace();
		}
		double cpu = formula.getCpuCost();
		double io = formula.getIoCost();

		CostVector cVector = new CostVector(inputVector.getDocument(), cpu, io,
				inputVector.getOutputCardinality());
		cVector.setPathExpr(inputVector.getPathExpr());

		project.setCpuCost(cVector.getCpuCost());
		project.setIOCost(cVector.getIoCost());

		costVectors.push(cVector);
	}

	@Override
	public void visit(DistinctDocOrder distinctDocOrder)
			throws VisitorException {

		if (costVectors.size() < 1) {
			throw new VisitorException(distinctDocOrder.getImplementation()
					.getOperatorType().toString()
					+ " requires one input cost vector for cost calculation");
		}

		CostVector inputVector = costVectors.pop();

		Object[] arguments = new Object[] {
				inputVector.getIoCost(), inputVector.getCpuCost() };

		CostFormula formula = CostFormulaFactory.getFormula(distinctDocOrder
				.getImplementation().getOperatorType(), arguments);

		try {
			formula.evaluate();
		} catch (CostCalculationException e) {
			e.printStackTrace();
		}
		double cpu = formula.getCpuCost();
		double io = formula.getIoCost();

		CostVector cVector = new CostVector(inputVector.getDocument(), cpu, io,
				inputVector.getOutputCardinality());
		cVector.setPathExpr(inputVector.getPathExpr());

		distinctDocOrder.setCpuCost(cVector.getCpuCost());
		distinctDocOrder.setIOCost(cVector.getIoCost());

		costVectors.push(cVector);
	}
}
