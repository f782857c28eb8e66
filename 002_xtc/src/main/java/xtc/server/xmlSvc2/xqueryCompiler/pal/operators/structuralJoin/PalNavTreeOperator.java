/*
 * Evaluates one path axis step as a navigational structural join between an independent input A
 * (inputOperators[1]) and a dependent access operator B built per axis. For each A tuple, next()
 * puts the join node at joinPosA into a context-item provider, reopens operatorB, and collects the
 * B tuples it yields. The filter chosen in open() can drop A tuples whose results would repeat
 * when A is not returned. The output generator chosen in the constructor pairs A and B tuples,
 * sorting buffered pairs when output must follow B, and pushes results into bufferQueue, which
 * next() drains. The constructor runs first, then open(), then next() until null, then close().
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import xtc.server.XTCexception;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.util.TwinArrayList;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalChildDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalDescendantDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalFollowingDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalFollowingSiblingDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalPrecedingDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalPrecedingSiblingDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalChildElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalDescendantElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalFollowingElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalFollowingSiblingElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalPrecedingElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan.PalPrecedingSiblingElIdxScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational.PalAncestorNavigationalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational.PalAttributeNavigationalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational.PalParentNavigationalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational.PalSelfNavigationalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.XTCdbNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * Eager tuple generator: all B results for one A tuple are fetched in a single pass before any of
 * them is returned.
 */
public class PalNavTreeOperator extends PalAbstractTupleGenerator implements
		PalEagerTupleGenerator {

	/**
	 * Chosen by axis in open(); null until then, so next() may only be called after open().
	 */
	private InputTupleFilter inputFilter;

	/**
	 * Chosen by axis in the constructor; it fills bufferQueue, either directly or on finalize().
	 */
	private OutputGenerator outputGenerator;

	/**
	 * Dependent operator for the axis, possibly wrapped in a select operator; it is opened and
	 * closed once per A tuple.
	 */
	private PalOperator operatorB;

	/**
	 * Shared with operatorB; next() sets the current A tuple on it before each opening of
	 * operatorB.
	 */
	private PalNavTreeContextItemProvider ciProvider;

	/**
	 * Tuple size of A's projection, or 1 when A has no projection specification; only stored here
	 * and exposed through its getter.
	 */
	private int inputSize;

	/**
	 * Output tuples ready for next(); the same instance is handed to the output generator, which
	 * appends to it.
	 */
	private Queue<PalTuple> bufferQueue;

	/**
	 * Axis code, for example 0 child, 1 attribute, 2 self, 6 following, 9 preceding; it selects
	 * operatorB, the output generator and the input filter.
	 */
	private int axis;

	/**
	 * True for a left outer join: every A tuple yields output, padded with an empty B tuple when
	 * nothing matches.
	 */
	private boolean inputAisOuter;

	/**
	 * Whether A columns appear in the output; when false, A's columns are filled with an empty
	 * tuple.
	 */
	private boolean returnA;

	/**
	 * Whether B columns appear in the output; when false, next() stops after the first B match for
	 * each A tuple.
	 */
	private boolean returnB;

	/**
	 * Column of the A tuple that holds the context node of the step.
	 */
	private int joinPosA;

	/**
	 * When true, output follows A arrival order and generators emit pairs at once; when false,
	 * generators may buffer and sort pairs on B's first item.
	 */
	private boolean rtlOrder;

	/**
	 * Read only by its getter and setter in this class; the constructor chooses scan operators
	 * from its own parameter of the same name.
	 */
	private boolean useElementIndexScan;

	/**
	 * Counts every tuple pulled from A by advance(), including skipped ones; shown on the dot
	 * graph edge.
	 */
	private long aInputCount = 0;

	/**
	 * Counts every tuple read from operatorB across all A tuples; shown on the dot graph edge.
	 */
	private long bInputCount = 0;

	/**
	 * tupVars.get(0) must be fed by an access operator that describes B (node test, predicate,
	 * projection); tupVars.get(1) feeds A. An unknown axis code or a projection on B raises an
	 * XTCexception.
	 */
	public PalNavTreeOperator(XTCxqueryContext ctx,
			ArrayList<QgmTupleVariable> tupVars, int axis, boolean inputAisOuter,
			boolean returnA, boolean returnB, int myJoinPosA, boolean rtlOrder,
			boolean useElementIndexScan) throws XTCexception {
		super(ctx, tupVars);

		this.axis = axis;
		this.inputAisOuter = inputAisOuter;
		this.returnA = returnA;
		this.returnB = returnB;
		this.joinPosA = myJoinPosA;
		this.rtlOrder = rtlOrder;

		// Must follow the flag assignments above, because it validates returnA, returnB,
		// inputAisOuter and rtlOrder.
		checkSanity();

		// The cast is safe only because checkSanity has already verified that this input is a
		// QgmAccessOp.
		QgmAccessOp opB = (QgmAccessOp) tupVars.get(0).getInput();

		bufferQueue = new LinkedList<PalTuple>();
		inputSize = 1;
		// getTupleSize(true) gives A's tuple width; without a projection specification one column
		// is assumed.
		QgmProjectionSpecification pspecA = tupVars.get(1).getInput()
				.getProjectionSpecification();
		if (pspecA != null) {
			inputSize = pspecA.getTupleSize(true);
		}

		// The provider carries this operator's id and joinPosA; every B operator built below reads
		// its context node from it.
		ciProvider = new PalNavTreeContextItemProvider(this.id, joinPosA);
		switch (axis) {
		case 1: // attribute
			this.operatorB = new PalAttributeNavigationalOperator(ctx,
					opB.getNodeTest(), ciProvider);
			this.outputGenerator = new ChildPreFollSiblAttributeOutputGenerator(
					bufferQueue, this.inputAisOuter, this.returnA, this.returnB,
					this.rtlOrder, this.joinPosA);
			break;
		case 0: // child
			if (useElementIndexScan) {
				this.operatorB = new PalChildElIdxScanOperator(ctx,
						opB.getNodeTest(), ciProvider);
			} else {
				this.operatorB = new PalChildDocScanOperator(ctx,
						opB.getNodeTest(), ciProvider);
			}
			this.outputGenerator = new ChildPreFollSiblAttributeOutputGenerator(
					bufferQueue, this.inputAisOuter, this.returnA, this.returnB,
					this.rtlOrder, this.joinPosA);
			break;
		case 3: // descendant
		case 4:
			// Axis 3 passes orSelf = true and axis 4 passes false to the descendant scan.
			boolean orSelf = axis == 4 ? false
					: true;
			if (useElementIndexScan) {
				this.operatorB = new PalDescendantElIdxScanOperator(ctx,
						opB.getNodeTest(), ciProvider, orSelf);
			} else {
				this.operatorB = new PalDescendantDocScanOperator(ctx,
						opB.getNodeTest(), ciProvider, orSelf);
			}
			this.outputGenerator = new DescendantOutputGenerator(bufferQueue,
					this.inputAisOuter, this.returnA, this.returnB,
					this.rtlOrder, this.joinPosA);
			break;
		case 6: // following
			if (useElementIndexScan) {
				this.operatorB = new PalFollowingElIdxScanOperator(ctx, opB
						.getNodeTest(), ciProvider);
			} else {
				this.operatorB = new PalFollowingDocScanOperator(ctx, opB
						.getNodeTest(), ciProvider);
			}
			this.outputGenerator = new FollowingPrecedingOutputGenerator(
					bufferQueue, this.inputAisOuter, this.returnA, this.returnB,
					this.rtlOrder, this.joinPosA);
			break;
		case 5: // following sibling
			if (useElementIndexScan) {
				this.operatorB = new PalFollowingSiblingElIdxScanOperator(ctx,
						opB.getNodeTest(), ciProvider);
			} else {
				this.operatorB = new PalFollowingSiblingDocScanOperator(ctx,
						opB.getNodeTest(), ciProvider);
			}
			this.outputGenerator = new ChildPreFollSiblAttributeOutputGenerator(
					bufferQueue, this.inputAisOuter, this.returnA, this.returnB,
					this.rtlOrder, this.joinPosA);
			break;
		case 7: // parent
		case 10: // ancestor
		case 11:
			// Axis 10 passes orSelf = true to the ancestor operator, axis 11 passes false; axis 7
			// takes the parent operator and sets parentAxis for the generator.
			orSelf = axis == 10 ? true
					: false;
			boolean parentAxis = axis == 7 ? true
					: false;
			if (axis == 7) {
				this.operatorB = new PalParentNavigationalOperator(ctx, opB
						.getNodeTest(), ciProvider);
			} else {
				this.operatorB = new PalAncestorNavigationalOperator(ctx, opB
						.getNodeTest(), ciProvider, orSelf);
			}
			this.outputGenerator = new ParentAncestorOutputGenerator(
					bufferQueue, parentAxis, this.inputAisOuter, this.returnA,
					this.returnB, this.rtlOrder, this.joinPosA);
			break;
		case 9: // preceding
			if (useElementIndexScan) {
				this.operatorB = new PalPrecedingElIdxScanOperator(ctx, opB
						.getNodeTest(), ciProvider);
			} else {
				this.operatorB = new PalPrecedingDocScanOperator(ctx, opB
						.getNodeTest(), ciProvider);
			}
			this.outputGenerator = new FollowingPrecedingOutputGenerator(
					bufferQueue, this.inputAisOuter, this.returnA, this.returnB,
					this.rtlOrder, this.joinPosA);
			break;
		case 8: // preceding sibling
			if (useElementIndexScan) {
				this.operatorB = new PalPrecedingSiblingElIdxScanOperator(ctx,
						opB.getNodeTest(), ciProvider);
			} else {
				this.operatorB = new PalPrecedingSiblingDocScanOperator(ctx,
						opB.getNodeTest(), ciProvider);
			}
			this.outputGenerator = new ChildPreFollSiblAttributeOutputGenerator(
					bufferQueue, this.inputAisOuter, this.returnA, this.returnB,
					this.rtlOrder, this.joinPosA);
			break;
		case 2: // self
			this.operatorB = new PalSelfNavigationalOperator(ctx, opB
					.getNodeTest(), ciProvider);
			this.outputGenerator = new SelfOutputGenerator(bufferQueue,
					this.inputAisOuter, this.returnA, this.returnB,
					this.rtlOrder, this.joinPosA);
			break;
		default:
			throw new XTCexception("Unsupported axis: " + axis);
		}

		// The node test is applied inside operatorB; any further predicate on B is evaluated by
		// wrapping operatorB, so every B tuple counted in next() has already passed it.
		QgmExpression predicate = opB.getPredicate();
		if (predicate != null) {
			// add a selection operator to apply the remaining predicate;
			this.operatorB = new PalSelectOperator(ctx, predicate,
					operatorB, ciProvider, true, tupVars);
		}

		// An empty list of output expressions is accepted; only a non-empty projection on B is
		// rejected.
		QgmProjectionSpecification pspecB = opB.getProjectionSpecification();
		if (pspecB != null && pspecB.getOutputExpressions().size() > 0) {
			throw new XTCexception(
					"A navigational tree operator does not support a "
							+ "projection specification in the dependent input");
		}
	}

	/**
	 * Checks the plan shape and flag combination before any operator is built: B must be a
	 * sequence access with a node test, an outer A must be returned, and at least one side must be
	 * returned.
	 */
	public void checkSanity() throws XTCexception {
		if (!(this.tupVars.get(0).getInput() instanceof QgmAccessOp))
			throw new XTCexception("Expecting access operatorA");
		QgmAccessOp accessOp = (QgmAccessOp) this.tupVars.get(0).getInput();
		if (!accessOp.isSequenceAccess())
			throw new XTCexception(
					"Cannot use non-sequence access operatorA in navigational structural join");
		if (accessOp.getNodeTest() == null)
			throw new XTCexception("Could not find node test");
		if ((!returnA) && inputAisOuter) {
			throw new XTCexception(
					"Outer sturctural join partner has to produce output.");
		}
		if (!returnA && !returnB) {
			throw new XTCexception("The nav tree operator (" + id
					+ ") does not produce any result");
		} else if (returnA && !returnB && !rtlOrder || !returnA && returnB
				&& rtlOrder) {
			// A semi-join returning only A requires rtlOrder true, and one returning only B
			// requires rtlOrder false; with returnA=true, returnB=false, rtlOrder=false this
			// throws.
			throw new XTCexception(
					"The output order does not fit the semi-join operator");
		}
	}

	/**
	 * Builds the input filter for the axis around inputOperators[1] and opens A; the filter is not
	 * created in the constructor because the input operator is only set later.
	 */
	public void open() throws XTCexception {
		if (inputOperators[1] == null)
			throw new XTCexception(
					"Input for navigational operatorA undefined");

		switch (axis) {
		case 0:
		case 1:
			inputFilter = new ChildAttributeInputTupleFilter(inputOperators[1],
					this.inputAisOuter, this.returnA, this.joinPosA);
			break;
		case 3:
		case 4:
			inputFilter = new DescendantInputTupleFilter(inputOperators[1],
					this.inputAisOuter, this.returnA, this.joinPosA);
			break;
		case 11:
		case 7:
		case 5:
			inputFilter = new ParentAncestorFollSiblingInputTupleFilter(
					inputOperators[1], false, this.inputAisOuter,
					this.returnA, this.joinPosA);
			break;
		case 10:
			inputFilter = new ParentAncestorFollSiblingInputTupleFilter(
					inputOperators[1], true, this.inputAisOuter,
					this.returnA, this.joinPosA);
			break;
		case 6:
			inputFilter = new FollowingInputTupleFilter(inputOperators[1],
					this.inputAisOuter, this.returnA, this.joinPosA);
			break;
		case 9:
			inputFilter = new PrecedingInputTupleFilter(inputOperators[1],
					this.inputAisOuter, this.returnA, this.joinPosA);
			break;
		case 8:
			inputFilter = new PrecedingSiblingInputTupleFilter(
					inputOperators[1], this.inputAisOuter, this.returnA,
					this.joinPosA);
			break;
		case 2:
			inputFilter = new SelfInputTupleFilter(inputOperators[1],
					this.inputAisOuter, this.returnA, this.joinPosA);
			break;
		default:
			throw new XTCexception("Unsupported axis: " + axis);
		}
		if (inputFilter==null)
			System.out.println("break;");
		// Opening the filter opens A itself; operatorB is opened per A tuple in next(), not here.
		inputFilter.open();
	}

	/**
	 * Only axis 11 emits each A tuple's B results in reverse of the order operatorB produced them.
	 */
	private boolean reverseRequired() {
		return axis == 11;
	}

	/**
	 * Loops until bufferQueue has a tuple or A is exhausted. Each round pulls one filtered A
	 * tuple, runs operatorB for it, and feeds all pairs to the output generator. Because
	 * generators may hold pairs back, one round can add zero, one or many tuples to the queue.
	 * When A runs dry, finalize() flushes held pairs; if the queue is still empty, null is
	 * returned.
	 */
	public PalTuple next() throws XTCexception {
		// if our buffer is empty find the next input tuples and collect
		// their dependent tuples
		PalTuple tupleA;
		ArrayList<PalTuple> buffer;

		while (bufferQueue.isEmpty()) {
			// continue until we have a subtree or are sure there are no more
			// input tuple
			tupleA = inputFilter.getNextInputTuple();
			if (tupleA == null) {
				// finalize the generator
				outputGenerator.finalize();
				break;
			}
			// An outer A tuple without a context node cannot drive operatorB, so it is paired with
			// a one-column empty tuple and operatorB is skipped.
			if (tupleA.getTupleItemAtPos(joinPosA).isEmptySequence()
					&& inputAisOuter) {
				outputGenerator.addOutputTuple(tupleA, PalStackTreeOperator
						.generateEmptyTuple(1));
				continue;
			}

			// Must come before operatorB.open(), which reads the context node through the
			// provider.
			ciProvider.setContextTuple(tupleA);

			buffer = new ArrayList<PalTuple>();
			// operatorB is reopened for every A tuple and closed right after, so its results for
			// one context never mix with the next.
			this.operatorB.open();

			PalTuple tupleBTmp;
			for (tupleBTmp = operatorB.next(); tupleBTmp != null; tupleBTmp = operatorB
					.next()) {
				bInputCount++;
				buffer.add(tupleBTmp);
				// With B not returned the join only tests existence, so one match per A tuple is
				// enough; e.g. three matching children give one pair instead of three.
				if (!returnB)
					break;
			}
			this.operatorB.close();

			// Outer join with no B match: A is still emitted, padded with an empty one-column B
			// tuple.
			if (this.inputAisOuter && buffer.isEmpty()) {
				outputGenerator.addOutputTuple(tupleA, PalStackTreeOperator
						.generateEmptyTuple(1));
				continue;
			}

			// For axis 11 the buffer is walked from the end; e.g. B results [b1, b2, b3] reach the
			// generator as b3, b2, b1.
			if (reverseRequired()) {
				for (int i = buffer.size() - 1; i >= 0; i--) {
					tupleBTmp = buffer.get(i);
					outputGenerator.addOutputTuple(tupleA, tupleBTmp);
				}
			} else {
				for (Iterator<PalTuple> iter = buffer.iterator(); iter.hasNext();) {
					tupleBTmp = iter.next();
					outputGenerator.addOutputTuple(tupleA, tupleBTmp);
				}
			}
		}
		// Reached either with tuples produced in this call or after finalize() left nothing, in
		// which case the stream is at its end.
		if (bufferQueue.isEmpty())
			return null;
		PalTuple tuple = bufferQueue.poll();
		if (debug)
			addTupleForDebugging(tuple);
		return tuple;
	}

	/**
	 * Only the input filter, and thus A, is closed here; operatorB is already closed after each A
	 * tuple in next().
	 */
	public void close() {
		if (debug) {
			printReturnedTuples();
		}
		if(inputFilter!=null){
			inputFilter.close();
		}
	}

	/**
	 * Renders this operator as a Graphviz node with an HTML-like table label, appends the dot
	 * strings of A and operatorB, and adds edges to both. Edge labels show aInputCount and
	 * bInputCount once they are non-zero, otherwise the plain "in/left" and "dep/right" labels.
	 */
	public String toDotString() throws XTCexception {
		String tableCtx = "Nav Tree (" + this.id + ")";
		String content = this.getDotTableStart() + this.getDotTableRow(2, new String[] { tableCtx });

		content += this.getDotTableRow(new String[] { "Axis: ",
				XTCxqueryAxisStep.getAxisAsString(this.axis) });

		// Builds the mode text from the flags; e.g. outer with only A returned gives "left outer
		// left semi join", both sides returned and not outer gives "join".
		String mode = "";
		if (this.inputAisOuter)
			mode += "left outer ";
		if (!this.returnA || !this.returnB) {
			if (this.returnA)
				mode += "left semi ";
			else
				mode += "right semi ";
		}
		mode += "join";
		content += this.getDotTableRow(new String[] { "Mode: ", mode });

		content += this.getDotTableRow(new String[] { "Join Pos [left, right]: ",
				joinPosA + ", " + 0 });

		content += this.getDotTableRow(new String[] { "Output Order: ",
				rtlOrder ? "left/right" : "right/left" });

		content += this.getDotTableEnd();

		// The node id is "node" plus this operator's id, which the edges below rely on to link to
		// the children's nodes.
		String ret = "node" + this.id + " [shape=\"box\",label=<" + content + ">,color=\""
				+ DotColorManager.getColor(this) + "\"];\n";
		ret += this.inputOperators[1].toDotString();
		ret += this.operatorB.toDotString();

		String label = "";
		if (this.aInputCount != 0) {
			label = "[label=\" #Input: " + this.aInputCount + "\"]";
		} else {
			label = "[label=\"in/left\"]";
		}
		String labelOp2 = "";
		if (this.bInputCount != 0) {
			labelOp2 = "[label=\" #Dependent: " + this.bInputCount + "\"]";
		} else {
			labelOp2 = "[label=\"dep/right\"]";
		}
		ret += "node" + this.id + " -> node" + this.inputOperators[1].getId() + label + ";\n";

		ret += "node" + this.id + " -> node" + this.operatorB.getId() + labelOp2 + " ;\n";
		return ret;
	}

	public class PalNavTreeContextItemProvider implements PalTupleGenerator {

		protected int id;

		protected int joinPosA;

		protected PalTuple contextTuple;

		public PalNavTreeContextItemProvider(int id, int joinPosA) {
			this.id = id;
			this.joinPosA = joinPosA;
		}

		/**
		 * The copy shares the current context tuple, so a cloned B operator sees the same context
		 * until the next setContextTuple call.
		 */
		public PalOperator clone() {
			PalNavTreeContextItemProvider retVal = new PalNavTreeContextItemProvider(
					this.id, this.joinPosA);
			try {
				retVal.setContextTuple(contextTuple);
			} catch (XTCexception e) {
				e.printStackTrace();
			}

			return retVal;
		}

		public void setInputOperator(QgmTupleVariable tupleVariable,
				PalOperator operator) throws XTCexception {
		}

		/**
		 * Returns the join column of the stored A tuple, not the whole tuple; a call before
		 * setContextTuple or after close() finds no stored tuple.
		 */
		public PalTuple getContextTuple() throws XTCexception {
			return this.contextTuple.getTupleItemAtPos(joinPosA);
		}

		public void setContextTuple(PalTuple ctxTuple) throws XTCexception {
			this.contextTuple = ctxTuple;
		}

		/**
		 * Opening is refused because the provider has no tuple stream of its own; it is read only
		 * through getContextTuple.
		 */
		public void open() throws XTCexception {
			throw new XTCexception(
					"Opening a navigational context item provider is not allowed");
		}

		/**
		 * Drops the reference to the A tuple; a new one must be set before the context is read
		 * again.
		 */
		public void close() {
			this.contextTuple = null;
		}

		/**
		 * Always empty: the provider never produces tuples.
		 */
		public PalTuple next() {
			return null;
		}

		public String toDotString() {
			// no dot string required
			return null;
		}

		public int getId() {
			return this.id;
		}
	}

	// ***************************************************************************
	// * Special input tuple filter
	// ***************************************************************************

	private abstract class InputTupleFilter {

		/** The wrapped input operator. */
		protected PalOperator input;

		/** Whether we are an outer join. */
		protected boolean isOuter;

		/** Whether we have to produce output for <b>this</b> alias. */
		protected boolean isOutput;

		/** The position of the join on input a. */
		protected int joinPos;

		/**
		 * Base for the per-axis A filters. Each subclass decides which A tuples reach next();
		 * subclasses reduce A only when A is neither outer nor returned, since then only B results
		 * matter and repeated B output can be avoided.
		 */
		public InputTupleFilter(PalOperator input, boolean isOuter,
				boolean isOutput, int joinPos) {
			super();
			this.input = input;
			this.isOuter = isOuter;
			this.isOutput = isOutput;
			this.joinPos = joinPos;
		}

		public abstract PalTuple getNextInputTuple() throws XTCexception;

		public void open() throws XTCexception {
			input.open();
		}

		public void close() {
			input.close();
		}

		/**
		 * Pulls from A until a tuple is usable and counts each pulled tuple in aInputCount. Tuples
		 * with an empty join item are skipped unless the join is outer; e.g. inner A items [n1,
		 * (), n2] yield n1, then n2.
		 */
		protected PalTuple advance() throws XTCexception {
			for (PalTuple t = input.next(); t != null; t = input.next()) {
				aInputCount++;

				PalItem joinItem = t.getTupleItemAtPos(joinPosA);
				// Uses the enclosing operator's joinPosA and inputAisOuter, not this filter's own
				// joinPos and isOuter copies.
				if (inputAisOuter || !joinItem.isEmptySequence()) {
					return t;
				}
			}
			return null;
		}
	}

	// ***************************************************************************
	// * Special input tuple filter for each input tuples
	// ***************************************************************************

	private class ChildAttributeInputTupleFilter extends InputTupleFilter {

		/**
		 * Last A tuple passed on; its join item is compared with later ones to skip repeats.
		 */
		private PalTuple lastTuple;

		public ChildAttributeInputTupleFilter(PalOperator input,
				boolean isOuter, boolean isOutput, int joinPos) {
			super(input, isOuter, isOutput, joinPos);
		}

		/**
		 * Passes every tuple when A is outer or returned. Otherwise consecutive tuples whose join
		 * items compare equal are collapsed, e.g. join items n1, n1, n2 give n1 then n2, because a
		 * repeated context node would only repeat its child or attribute results.
		 */
		@Override
		public PalTuple getNextInputTuple() throws XTCexception {
			if (isOuter || isOutput) {
				return advance();
			}
			if (lastTuple == null) {
				lastTuple = advance();
				if (lastTuple == null) {
					return null;
				} else {
					return lastTuple;
				}
			} else {
				// skip tuples with the same join item as the last returned one
				PalTuple t = advance();
				while (true) {
					if (t == null) {
						break;
					}
					PalItem i1 = t.getTupleItemAtPos(joinPosA);
					PalItem i2 = lastTuple.getTupleItemAtPos(joinPosA);
					if (i1.compareTo(i2) == 0) {
						t = advance();
					} else {
						break;
					}
				}
				lastTuple = t;
				return t;
			}
		}

		public void close() {
			super.close();
			this.lastTuple = null;
		}
	}

	/**
	 * Filter for descendant axes that drops A tuples lying inside the subtree of the last tuple
	 * passed on, since their descendants are already part of that subtree's results.
	 */
	private class DescendantInputTupleFilter extends InputTupleFilter {

		private PalTuple lastTuple;

		public DescendantInputTupleFilter(PalOperator input, boolean isOuter,
				boolean isOutput, int joinPos) {
			super(input, isOuter, isOutput, joinPos);
		}

		public PalTuple getNextInputTuple() throws XTCexception {
			if (isOuter || isOutput) {
				return advance();
			}
			if (lastTuple == null) {
				lastTuple = advance();
				if (lastTuple == null) {
					return null;
				} else {
					return lastTuple;
				}
			} else {
				// skip tuples inside the subtree of the last returned one; a
				// document node already covers everything
				PalTuple t = advance();
				while (true) {
					if (t == null) {
						break;
					}
					PalItem ii1 = lastTuple.getTupleItemAtPos(joinPosA);
					PalItem ii2 = t.getTupleItemAtPos(joinPosA);
					XTCdbNode i1 = (XTCdbNode) ii1;
					XTCdbNode i2 = (XTCdbNode) ii2;
					// A document node as the last context already reaches every node of the
					// document, so no further A tuple is passed and null is returned.
					if (i1.isDocumentNode()) {
						return null;
					}
					// Uses Dewey ID containment: a node whose ID is descendant-or-self of the last
					// returned ID is inside its subtree and skipped.
					if (i2.getDeweyID().isDescendantOrSelfOf(i1.getDeweyID())) {
						t = advance();
					} else {
						break;
					}
				}
				lastTuple = t;
				return t;
			}
		}

		public void close() {
			super.close();
			lastTuple = null;
		}

	}

	/**
	 * A filter for axes 5, 7, 10 and 11 that passes one context per parent when A is inner and not
	 * returned. It tracks a stack of parent Dewey IDs of returned contexts, so another child of
	 * the same parent is skipped while a node nested deeper is passed.
	 */
	private class ParentAncestorFollSiblingInputTupleFilter extends
			InputTupleFilter {

		private boolean ancestorOrSelf;

		/**
		 * Parent Dewey IDs of returned contexts, innermost on top; created only in open() for the
		 * filtering mode.
		 */
		private Stack<XTCdeweyID> parentStack;

		public ParentAncestorFollSiblingInputTupleFilter(PalOperator input,
				boolean ancestorOrSelf, boolean isOuter, boolean isOutput,
				int joinPos) {
			super(input, isOuter, isOutput, joinPos);
			this.ancestorOrSelf = ancestorOrSelf;
		}

		public void open() throws XTCexception {
			super.open();
			if (isOuter || isOutput) {
				return;
			}
			this.parentStack = new Stack<XTCdeweyID>();
		}

		public void close() {
			super.close();
			parentStack = null;
		}

		/**
		 * Skips document nodes and level-0 nodes, which have no parent to work with; empty join
		 * items are returned unchanged.
		 */
		public PalTuple getNextNonDocumentNonRootTuple() throws XTCexception {
			for (PalTuple t = advance(); t != null; t = advance()) {
				if (t.getTupleItemAtPos(joinPosA).isEmptySequence()) {
					// ok, we got empty tuple, just return it;
					return t;
				}
				XTCdbNode subtreeRoot = (XTCdbNode) t
						.getTupleItemAtPos(joinPosA);
				if ((!subtreeRoot.isDocumentNode())
						&& subtreeRoot.getDeweyID().getLevel() != 0) {
					return t;
				}
			}
			return null;
		}

		/**
		 * Axis 10, an outer A or a returned A pass every usable tuple. Otherwise, e.g. with 1.3.5
		 * then 1.3.7, the first is returned and pushes 1.3, and the second, sharing parent 1.3, is
		 * skipped.
		 */
		@Override
		public PalTuple getNextInputTuple() throws XTCexception {
			// ancestorOrSelf includes the context node itself, which differs for each sibling, so
			// no sibling may be dropped.
			if (ancestorOrSelf || isOuter || isOutput) {
				return advance();
			}
			PalTuple t = getNextNonDocumentNonRootTuple();
			if (t == null) {
				return null;
			}
			PalItem ii = t.getTupleItemAtPos(joinPosA);

			// if we got an input operators that is filteres and we have 
			// to produce an output for every input anyway we can proceed
			if (inputAisOuter && ii.isEmptySequence()) {
				return t;
			}
			
			// The first context starts the stack with its parent and is always returned.
			if (this.parentStack.isEmpty()) {
				XTCdbNode tmpNode = (XTCdbNode) ii;
				parentStack.push(tmpNode.getDeweyID().getParentDeweyID());
				return t;
			}
			XTCdeweyID stackSubtreeRootID = parentStack.peek();
			XTCdbNode i1 = (XTCdbNode) t.getTupleItemAtPos(joinPosA);
			// A parent nested below the top parent starts a new level, so the tuple is returned
			// and its parent pushed.
			if (i1.getDeweyID().getParentDeweyID().isDescendantOf(
					stackSubtreeRootID)) {
				parentStack.push(i1.getDeweyID().getParentDeweyID());
				return t;
			}
			// Unwinds the stack until the candidate's parent is nested under the top, matches the
			// top (then the candidate is skipped and the next one fetched), or the stack empties.
			while (!parentStack.isEmpty()) {
				if (i1.getDeweyID().getParentDeweyID().isDescendantOf(
						stackSubtreeRootID)) {
					break;
				}
				// Same parent as an already returned context: this candidate is skipped and the
				// loop re-examines the next one against the same stack top.
				if (stackSubtreeRootID.compareTo(i1.getDeweyID()
						.getParentDeweyID()) == 0) {
					// advance the current item
					t = getNextNonDocumentNonRootTuple();
					if (t == null) {
						return null;
					}
					i1 = (XTCdbNode) t.getTupleItemAtPos(joinPosA);
					continue;
				}
				// The top parent does not contain the candidate's parent, so that level is
				// finished and discarded.
				parentStack.pop();
				if (!parentStack.isEmpty()) {
					stackSubtreeRootID = parentStack.peek();
				}
			}
			// Reached when the stack emptied or the candidate is nested under the remaining top;
			// its parent becomes the new top.
			parentStack.push(i1.getDeweyID().getParentDeweyID());
			return t;
		}

	}

	/**
	 * A filter for axis 8 that, per parent, keeps only the last child seen in A, since that is the
	 * context passed on for the parent. Chosen contexts are released through inputBufferQueue when
	 * their parent level closes or A ends.
	 */
	private class PrecedingSiblingInputTupleFilter extends InputTupleFilter {

		/**
		 * Parent Dewey IDs of open levels, kept in step with childStack: entry k of both stacks
		 * belongs to the same level.
		 */
		private Stack<XTCdeweyID> parentStack;

		/**
		 * For each open level, the latest child seen under that parent; it is replaced as later
		 * siblings arrive.
		 */
		private Stack<XTCdbNode> childStack;

		/**
		 * Contexts already chosen, waiting to be returned in the order their levels were closed.
		 */
		private Queue<PalTuple> inputBufferQueue;

		public PrecedingSiblingInputTupleFilter(PalOperator input,
				boolean isOuter, boolean isOutput, int joinPos) {
			super(input, isOuter, isOutput, joinPos);
		}

		public void open() throws XTCexception {
			super.open();
			if (isOuter || isOutput) {
				return;
			}
			this.parentStack = new Stack<XTCdeweyID>();
			this.childStack = new Stack<XTCdbNode>();
			this.inputBufferQueue = new LinkedList<PalTuple>();
		}

		public void close() {
			super.close();
			this.parentStack = null;
			this.childStack = null;
			this.inputBufferQueue = null;
		}

		public PalTuple getNextNonDocumentNonRootTuple() throws XTCexception {
			for (PalTuple t = advance(); t != null; t = advance()) {
				if (t.getTupleItemAtPos(joinPosA).isEmptySequence()) {
					// ok, we got empty tuple, just return it;
					return t;
				}
				XTCdbNode subtreeRoot = (XTCdbNode) t
						.getTupleItemAtPos(joinPosA);
				if ((!subtreeRoot.isDocumentNode())
						&& subtreeRoot.getDeweyID().getLevel() != 0) {
					return t;
				}
			}
			return null;
		}

		/**
		 * Example: A nodes 1.3.3, 1.3.5, 1.5.3. The first pushes parent 1.3 and child 1.3.3; the
		 * second shares parent 1.3 and replaces the child with 1.3.5. The third has parent 1.5
		 * outside 1.3, so 1.3.5 is queued, the stacks are emptied and 1.5 with 1.5.3 pushed; 1.3.5
		 * is then returned.
		 */
		@Override
		public PalTuple getNextInputTuple() throws XTCexception {
			if (isOuter || isOutput) {
				return advance();
			}
			while (true) {
				if (!this.inputBufferQueue.isEmpty()) {
					return this.inputBufferQueue.poll();
				}

				PalTuple t = getNextNonDocumentNonRootTuple();
				if (t == null) {
					break;
				}
				// The first context opens a level and nothing is returned yet, because a later
				// sibling may replace it.
				if (this.parentStack.isEmpty()) {
					XTCdbNode tmpNode = (XTCdbNode) t
							.getTupleItemAtPos(joinPosA);
					parentStack.push(tmpNode.getDeweyID().getParentDeweyID());
					childStack.push(tmpNode);
					continue;
				}
				XTCdeweyID stackSubtreeRootID = parentStack.peek();
				XTCdbNode i1 = (XTCdbNode) t.getTupleItemAtPos(joinPosA);
				if (i1.getDeweyID().getParentDeweyID().isDescendantOf(
						stackSubtreeRootID)) {
					parentStack.push(i1.getDeweyID().getParentDeweyID());
					childStack.push(i1);
				} else if (stackSubtreeRootID.compareTo(i1.getDeweyID()
						.getParentDeweyID()) == 0) {
					// same parent: keep only the last sibling
					childStack.pop();
					childStack.push(i1);
				} else {
					// find the deepest stacked parent that contains the
					// current parent
					int position = -1;
					// Searches from the top down; position stays -1 when no open level contains
					// the new parent, so every level gets closed.
					for (int k = parentStack.size() - 1; k >= 0; k--) {
						XTCdeweyID id = parentStack.get(k);
						if (i1.getDeweyID().getParentDeweyID()
								.isDescendantOrSelfOf(id)) {
							position = k;
							break;
						}
					}
					// now move the top of the stack in the buffer and empty
					// the stack until the position of the pushed element
					for (int k = position + 1; k < parentStack.size(); k++) {
						// Levels above the found position are closed, and their children are
						// queued from the lowest of those levels upward.
						this.inputBufferQueue.add(childStack.get(k));
					}
					// The size is read once before popping, because popping shrinks the stacks
					// while the loop runs.
					int size = parentStack.size();
					for (int k = position + 1; k < size; k++) {
						parentStack.pop();
						childStack.pop();
					}
					// After unwinding, the new node either opens a level under the remaining top
					// or, as a sibling at that top level, replaces its child.
					if (this.parentStack.isEmpty()
							|| i1.getDeweyID().getParentDeweyID().isDescendantOf(
									this.parentStack.peek())) {
						this.parentStack.push(i1.getDeweyID()
								.getParentDeweyID());
						childStack.push(i1);
					} else {
						this.childStack.pop();
						this.childStack.push(i1);
					}
				}
			}
			// At the end of input the children still on the stacks are added to the queue.
			// Then the queued tuples are returned in order.
			for (int k = 0; k < childStack.size(); k++) {
				// At end of input all open levels are flushed bottom to top, so outer levels'
				// children come out before inner ones.
				this.inputBufferQueue.add(childStack.get(k));
			}
			// The stacks are cleared so that a later call only drains the queue and then returns
			// null.
			parentStack.clear();
			childStack.clear();
			if (inputBufferQueue.isEmpty()) {
				return null;
			} else {
				return inputBufferQueue.poll();
			}
		}
	}

	/**
	 * A filter for axis 6 that, when A is inner and not returned, passes only the first usable A
	 * tuple and reports the end on every later call.
	 */
	private class FollowingInputTupleFilter extends InputTupleFilter {

		private boolean firstTupleReturned;

		public FollowingInputTupleFilter(PalOperator input, boolean isOuter,
				boolean isOutput, int joinPos) {
			super(input, isOuter, isOutput, joinPos);
		}

		/**
		 * The flag is set before advance() runs, so even when A is empty, later calls return null
		 * without touching A again.
		 */
		@Override
		public PalTuple getNextInputTuple() throws XTCexception {
			if (isOuter || isOutput) {
				return advance();
			}
			if (firstTupleReturned) {
				return null;
			}
			firstTupleReturned = true;
			return advance();
		}

		public void open() throws XTCexception {
			super.open();
			firstTupleReturned = false;
		}

		public void close() {
			super.close();
			firstTupleReturned = false;
		}
	}

	/**
	 * A filter for axis 9 that, when A is inner and not returned, reduces A to its last tuple.
	 */
	private class PrecedingInputTupleFilter extends InputTupleFilter {

		public PrecedingInputTupleFilter(PalOperator input, boolean isOuter,
				boolean isOutput, int joinPos) {
			super(input, isOuter, isOutput, joinPos);
		}

		/**
		 * Drains the whole of A and keeps the last tuple read; e.g. A nodes 1.3, 1.5, 1.7 give
		 * 1.7.
		 */
		@Override
		public PalTuple getNextInputTuple() throws XTCexception {
			if (isOuter || isOutput) {
				return advance();
			}
			// This first read goes to the input directly, so it is not counted in aInputCount and
			// is not checked for an empty join item.
			PalTuple t = input.next();
			PalTuple current = null;
			while (t != null) {
				current = t;
				t = advance();
			}
			return current;
		}
	}

	/**
	 * Passes every usable A tuple, since each context node yields its own self result.
	 */
	private class SelfInputTupleFilter extends InputTupleFilter {

		public SelfInputTupleFilter(PalOperator input, boolean isOuter,
				boolean isOutput, int joinPos) {
			super(input, isOuter, isOutput, joinPos);
		}

		/**
		 * Ignores the outer and output flags; advance() alone drops empty join items for an inner
		 * join.
		 */
		@Override
		public PalTuple getNextInputTuple() throws XTCexception {
			return advance();
		}

		public void open() throws XTCexception {
			input.open();
		}

		public void close() {
			input.close();
		}

	}

	// ***************************************************************************
	// * Special output generators
	// ***************************************************************************

	private class ChildPreFollSiblAttributeOutputGenerator extends
			OutputGenerator {

		/**
		 * Pairs (A, B) held back since the current group started; created only when output must be
		 * sorted, i.e. rtlOrder is false.
		 */
		private TwinArrayList<PalTuple, PalTuple> subtreeTuples;

		/**
		 * First A tuple with a non-empty join node in the current group; later A nodes are checked
		 * against its subtree.
		 */
		private PalTuple subtreeRootTuple;

		/**
		 * Output generator shared by the child, attribute, following-sibling and preceding-sibling
		 * axes.
		 */
		public ChildPreFollSiblAttributeOutputGenerator(
				Queue<PalTuple> bufferQueue, boolean inputAisOuter,
				boolean returnA, boolean returnB, boolean rtlOrder,
				int joinPosA) {
			super(bufferQueue, inputAisOuter, returnA, returnB, rtlOrder,
					joinPosA);
			if (!rtlOrder) {
				this.subtreeTuples = new TwinArrayList<PalTuple, PalTuple>();
			}
		}

		/**
		 * With rtlOrder pairs are emitted in arrival order. Otherwise pairs are grouped while A
		 * nodes stay within the subtree of the group root; when an A node leaves it, the group is
		 * sorted on B's first item and flushed, and that node starts a new group.
		 */
		@Override
		public void addOutputTuple(PalTuple tupleA, PalTuple tupleB)
				throws XTCexception {
			if (this.rtlOrder) {
				this.bufferQueue.add(generateTuple(tupleA, tupleB));
			} else {
				// Until a non-empty A node is seen there is no root, so pairs with empty A items
				// just collect in the group.
				if (this.subtreeRootTuple == null) {
					subtreeTuples.add(tupleA, tupleB);
					if (!tupleA.getTupleItemAtPos(joinPosA).isEmptySequence()) {
						this.subtreeRootTuple = tupleA;
					}
				} else {
					XTCdbNode subtreeRoot = (XTCdbNode) subtreeRootTuple
							.getTupleItemAtPos(joinPosA);
					PalItem i = tupleA.getTupleItemAtPos(joinPosA);
					if (i.isEmptySequence()) {
						this.subtreeTuples.add(tupleA, tupleB);
					} else {
						XTCdbNode currentNode = (XTCdbNode) i;
						// A document-node root contains every node, so its group is never split
						// before finalize().
						if (subtreeRoot.isDocumentNode()
								|| currentNode.getDeweyID()
										.isDescendantOrSelfOf(
												subtreeRoot.getDeweyID())) {
							this.subtreeTuples.add(tupleA, tupleB);
						} else {
							// left the current subtree, produce output
							int comparatorPos[] = { 0 };
							// Sorts the pair list by the B side using the comparator on position
							// 0, then emits generated tuples in that order.
							Comparator<PalTuple> comp = new PalTupleSortingComparator(
									comparatorPos);
							subtreeTuples.sortBasedOnL2(comp);
							for (int k = 0; k < subtreeTuples.size(); k++) {
								bufferQueue.add(generateTuple(subtreeTuples
										.getL1(k), subtreeTuples.getL2(k)));
							}
							subtreeTuples.clear();
							subtreeTuples.add(tupleA, tupleB);
							this.subtreeRootTuple = tupleA;
						}
					}
				}
			}
		}

		/**
		 * Flushes the last group with the same sort; must be called once A is exhausted, or held
		 * pairs never reach bufferQueue.
		 */
		@Override
		public void finalize() throws XTCexception {
			if (!this.rtlOrder) {
				int comparatorPos[] = { 0 };
				Comparator<PalTuple> comp = new PalTupleSortingComparator(
						comparatorPos);
				this.subtreeTuples.sortBasedOnL2(comp);
				for (int k = 0; k < subtreeTuples.size(); k++) {
					bufferQueue.add(generateTuple(subtreeTuples.getL1(k),
							subtreeTuples.getL2(k)));
				}
				this.subtreeTuples.clear();
			}
		}

	}

	/**
	 * Base for the pairing strategies: subclasses decide when a pair is emitted, while
	 * generateTuple builds the output tuple. All of them write into the queue given at
	 * construction.
	 */
	private abstract class OutputGenerator {

		protected Queue<PalTuple> bufferQueue;

		protected boolean inputAisOuter;

		protected boolean returnA;

		protected boolean returnB;

		protected boolean rtlOrder;

		protected int joinPosA;

		public OutputGenerator(Queue<PalTuple> bufferQueue,
				boolean inputAisOuter, boolean returnA, boolean returnB,
				boolean rtlOrder, int joinPosA) {
			super();
			this.bufferQueue = bufferQueue;
			this.inputAisOuter = inputAisOuter;
			this.returnA = returnA;
			this.returnB = returnB;
			this.rtlOrder = rtlOrder;
			this.joinPosA = joinPosA;
		}

		/**
		 * Output is always B columns first, then A columns. The unreturned side is replaced by an
		 * empty tuple of that side's width, e.g. a 3-column B becomes a 3-column empty tuple when
		 * only A is returned.
		 */
		protected PalTuple generateTuple(PalTuple tupleA, PalTuple tupleB)
				throws XTCexception {
			// checkSanity rules out both flags being false, so the null result below is not
			// produced for a validated operator.
			if (this.returnA && this.returnB) {
				return new PalTupleImpl(tupleB, tupleA);
			} else if (this.returnA) {
				PalTuple rightTuple = PalStackTreeOperator
						.generateEmptyTuple(tupleB.tupleSize());
				return new PalTupleImpl(rightTuple, tupleA);
			} else if (this.returnB) {
				PalTuple rightTuple = PalStackTreeOperator
						.generateEmptyTuple(tupleA.tupleSize());
				return new PalTupleImpl(tupleB, rightTuple);
			} else {
				return null;
			}
		}

		/**
		 * Called by next() once per (A, B) pair, including outer pairs padded with an empty B.
		 */
		public abstract void addOutputTuple(PalTuple tupleA, PalTuple tupleB)
				throws XTCexception;

		/**
		 * Called by next() when A is exhausted, to flush any pairs still held back.
		 */
		public abstract void finalize() throws XTCexception;
	}

	/**
	 * Output generator for the following and preceding axes.
	 */
	private class FollowingPrecedingOutputGenerator extends OutputGenerator {

		private TwinArrayList<PalTuple, PalTuple> subtreeTuples;

		public FollowingPrecedingOutputGenerator(Queue<PalTuple> bufferQueue,
				boolean inputAisOuter, boolean returnA, boolean returnB,
				boolean rtlOrder, int joinPosA) {
			super(bufferQueue, inputAisOuter, returnA, returnB, rtlOrder,
					joinPosA);
			
			if (!this.rtlOrder) {
				this.subtreeTuples = new TwinArrayList<PalTuple, PalTuple>();
			}
		}
		
		/**
		 * When only B is returned in B order, pairs go straight to the queue; with A returned,
		 * every pair is held until finalize().
		 */
		@Override
		public void addOutputTuple(PalTuple tupleA, PalTuple tupleB)
				throws XTCexception {
			// in right to left order or when producing only nodes of the
			// dependent input, we get the positional order, otherwise we
			// have to sort at the end
			if (this.rtlOrder) {
				this.bufferQueue.add(generateTuple(tupleA, tupleB));
			} else {
				if (!this.returnA) {
					this.bufferQueue.add(generateTuple(tupleA, tupleB));
				} else {
					this.subtreeTuples.add(tupleA, tupleB);
				}
			}
		}

		/**
		 * Sorts all held pairs on B's first item in one pass; skipped when nothing was held.
		 */
		@Override
		public void finalize() throws XTCexception {
			if (!rtlOrder && this.subtreeTuples.size() > 0) {
				int comparatorPos[] = { 0 };
				Comparator<PalTuple> comp = new PalTupleSortingComparator(
						comparatorPos);
				this.subtreeTuples.sortBasedOnL2(comp);
				for (int k = 0; k < subtreeTuples.size(); k++) {
					bufferQueue.add(generateTuple(subtreeTuples.getL1(k),
							subtreeTuples.getL2(k)));
				}
				this.subtreeTuples.clear();
			}
		}
	}

	/**
	 * Output generator for the parent and ancestor axes; unlike the A-based groupings, it groups
	 * pairs by the B node at position 0.
	 */
	private class ParentAncestorOutputGenerator extends OutputGenerator {

		private boolean parentAxis;

		private TwinArrayList<PalTuple, PalTuple> subtreeTuples;

		private PalTuple subtreeRootTuple;

		public ParentAncestorOutputGenerator(Queue<PalTuple> bufferQueue,
				boolean parentAxis, boolean inputAisOuter, boolean returnA,
				boolean returnB, boolean rtlOrder, int joinPosA) {
			super(bufferQueue, inputAisOuter, returnA, returnB, rtlOrder,
					joinPosA);
			this.parentAxis = parentAxis;
			if (!this.rtlOrder) {
				this.subtreeTuples = new TwinArrayList<PalTuple, PalTuple>();
			}
		}

		/**
		 * With rtlOrder pairs are emitted at once. Otherwise pairs collect while each B node is
		 * below or equal to the group root, or, for the parent axis, an ancestor of it, which then
		 * becomes the new root; any other B node flushes the sorted group and starts a new one.
		 */
		@Override
		public void addOutputTuple(PalTuple tupleA, PalTuple tupleB)
				throws XTCexception {
			if (this.rtlOrder) {
				this.bufferQueue.add(this.generateTuple(tupleA, tupleB));
			} else {
				if (this.subtreeRootTuple == null) {
					this.subtreeTuples.add(tupleA, tupleB);
					// The root is the B tuple, because for these axes the results of neighbouring
					// contexts share ancestors.
					if (!tupleB.getTupleItemAtPos(0).isEmptySequence()) {
						this.subtreeRootTuple = tupleB;
					}
				} else {

					XTCdbNode subtreeRoot = (XTCdbNode) this.subtreeRootTuple
							.getTupleItemAtPos(0);
					PalItem i = tupleB.getTupleItemAtPos(0);
					if (i.isEmptySequence()) {
						this.subtreeTuples.add(tupleA, tupleB);
					} else {
						XTCdbNode currentNode = (XTCdbNode) i;
						// Only for the parent axis: e.g. root 1.3.5 followed by B node 1.3 widens
						// the group, and 1.3 becomes the root.
						if (this.parentAxis
								&& currentNode.getDeweyID().isAncestorOf(
										subtreeRoot.getDeweyID())) {
							this.subtreeTuples.add(tupleA, tupleB);
							this.subtreeRootTuple = tupleB;
						} else if (currentNode.getDeweyID().isDescendantOrSelfOf(
								subtreeRoot.getDeweyID())) {
							this.subtreeTuples.add(tupleA, tupleB);
						} else {
							// left the current subtree, produce output
							int comparatorPos[] = { 0 };
							Comparator<PalTuple> comp = new PalTupleSortingComparator(
									comparatorPos);
							subtreeTuples.sortBasedOnL2(comp);
							for (int k = 0; k < subtreeTuples.size(); k++) {
								bufferQueue.add(generateTuple(subtreeTuples
										.getL1(k), subtreeTuples.getL2(k)));
							}
							subtreeTuples.clear();
							subtreeTuples.add(tupleA, tupleB);
							this.subtreeRootTuple = tupleB;
						}
					}
				}
			}
		}

		/**
		 * Flushes the last B-based group sorted on position 0; needed once A is exhausted.
		 */
		@Override
		public void finalize() throws XTCexception {
			if (!rtlOrder) {
				int comparatorPos[] = { 0 };
				Comparator<PalTuple> comp = new PalTupleSortingComparator(
						comparatorPos);
				subtreeTuples.sortBasedOnL2(comp);
				for (int k = 0; k < subtreeTuples.size(); k++) {
					bufferQueue.add(generateTuple(subtreeTuples.getL1(k),
							subtreeTuples.getL2(k)));
				}
				subtreeTuples.clear();
			}
		}
	}

	/**
	 * Output generator for the descendant axes.
	 */
	private class DescendantOutputGenerator extends OutputGenerator {

		private TwinArrayList<PalTuple, PalTuple> subtreeTuples;

		private PalTuple subtreeRootTuple;

		public DescendantOutputGenerator(Queue<PalTuple> bufferQueue,
				boolean inputAisOuter, boolean returnA, boolean returnB,
				boolean rtlOrder, int joinPosA) {
			super(bufferQueue, inputAisOuter, returnA, returnB, rtlOrder,
					joinPosA);
			if (!this.rtlOrder) {
				this.subtreeTuples = new TwinArrayList<PalTuple, PalTuple>();
			}
		}

		@Override
		public void addOutputTuple(PalTuple tupleA, PalTuple tupleB)
				throws XTCexception {
			if (this.rtlOrder) {
				this.bufferQueue
						.add(this.generateTuple(tupleA, tupleB));
			} else {
				if (!this.returnA) {
					// when producing only dependent nodes we get the correct
					// order automatically
					this.bufferQueue.add(generateTuple(tupleA, tupleB));
				} else {
					// With A returned, pairs are grouped by the A subtree: e.g. A nodes 1.3,
					// 1.3.5, 1.5 form groups {1.3, 1.3.5} and {1.5}, each sorted on B before being
					// flushed.
					if (this.subtreeRootTuple == null) {
						this.subtreeTuples.add(tupleA, tupleB);
						if (!tupleA.getTupleItemAtPos(joinPosA)
								.isEmptySequence()) {
							this.subtreeRootTuple = tupleA;
						}
					} else {
						XTCdbNode subtreeRoot = (XTCdbNode) this.subtreeRootTuple
								.getTupleItemAtPos(joinPosA);
						PalItem i = tupleA.getTupleItemAtPos(joinPosA);
						if (i.isEmptySequence()) {
							this.subtreeTuples.add(tupleA, tupleB);
						} else {
							XTCdbNode currentNode = (XTCdbNode) i;
							// A document-node root keeps all later pairs in one group until
							// finalize().
							if (subtreeRoot.isDocumentNode()
									|| currentNode.getDeweyID()
											.isDescendantOrSelfOf(
													subtreeRoot.getDeweyID())) {
								this.subtreeTuples.add(tupleA, tupleB);
							} else {
								// left the current subtree, produce output
								int comparatorPos[] = { 0 };
								Comparator<PalTuple> comp = new PalTupleSortingComparator(
										comparatorPos);
								subtreeTuples.sortBasedOnL2(comp);
								for (int k = 0; k < subtreeTuples.size(); k++) {
									bufferQueue.add(generateTuple(subtreeTuples
											.getL1(k), subtreeTuples.getL2(k)));
								}
								subtreeTuples.clear();
								subtreeTuples.add(tupleA, tupleB);
								this.subtreeRootTuple = tupleA;
							}
						}
					}
				}
			}
		}

		/**
		 * Sorts and flushes the last group only when pairs are held, then resets the root so no
		 * old root survives a flush.
		 */
		@Override
		public void finalize() throws XTCexception {
			if (!rtlOrder && this.subtreeTuples.size() > 0) {
				int comparatorPos[] = { 0 };
				Comparator<PalTuple> comp = new PalTupleSortingComparator(
						comparatorPos);
				this.subtreeTuples.sortBasedOnL2(comp);
				for (int k = 0; k < subtreeTuples.size(); k++) {
					bufferQueue.add(generateTuple(subtreeTuples.getL1(k),
							subtreeTuples.getL2(k)));
				}
				this.subtreeTuples.clear();
				// Without this reset, a later call would compare new A nodes against the previous
				// group's root.
				subtreeRootTuple = null;
			}
		}
	}

	/**
	 * Output generator for the self axis: each pair is emitted at once and nothing is held back.
	 */
	private class SelfOutputGenerator extends OutputGenerator {

		public SelfOutputGenerator(Queue<PalTuple> bufferQueue,
				boolean inputAisOuter, boolean returnA, boolean returnB,
				boolean rtlOrder, int joinPosA) {
			super(bufferQueue, inputAisOuter, returnA, returnB, rtlOrder,
					joinPosA);
		}

		@Override
		public void addOutputTuple(PalTuple tupleA, PalTuple tupleB)
				throws XTCexception {
			// we will always get the correct output order
			this.bufferQueue.add(generateTuple(tupleA, tupleB));
		}

		@Override
		public void finalize() throws XTCexception {
			// nothing to do
		}
	}

	/**
	 * Accessors below expose the operator's parts and flags; the getters return the live objects,
	 * not copies.
	 */
	public InputTupleFilter getInputFilter() {
		return inputFilter;
	}

	public OutputGenerator getOutputGenerator() {
		return outputGenerator;
	}

	public PalOperator getOperatorB() {
		return operatorB;
	}

	public PalNavTreeContextItemProvider getCiProvider() {
		return ciProvider;
	}

	public int getInputSize() {
		return inputSize;
	}

	public Queue<PalTuple> getBufferQueue() {
		return bufferQueue;
	}

	public int getAxis() {
		return axis;
	}

	public boolean isInputAisOuter() {
		return inputAisOuter;
	}

	public boolean isReturnA() {
		return returnA;
	}

	public boolean isReturnB() {
		return returnB;
	}

	public int getJoinPosA() {
		return joinPosA;
	}

	public boolean isRtlOrder() {
		return rtlOrder;
	}

	public boolean isUseElementIndexScan() {
		return useElementIndexScan;
	}

	/**
	 * Replacing the filter takes effect for the next next() call; open() replaces it again with
	 * one chosen by axis.
	 */
	public void setInputFilter(InputTupleFilter inputFilter) {
		this.inputFilter = inputFilter;
	}

	public void setOutputGenerator(OutputGenerator outputGenerator) {
		this.outputGenerator = outputGenerator;
	}

	/**
	 * A replacement must read its context from ciProvider, since next() only updates that
	 * provider.
	 */
	public void setOperatorB(PalOperator operatorB) {
		this.operatorB = operatorB;
	}

	public void setCiProvider(PalNavTreeContextItemProvider ciProvider) {
		this.ciProvider = ciProvider;
	}

	public void setInputSize(int inputSize) {
		this.inputSize = inputSize;
	}

	/**
	 * The output generator keeps the queue it got at construction, so after this call next() reads
	 * a queue the generator no longer fills.
	 */
	public void setBufferQueue(Queue<PalTuple> bufferQueue) {
		this.bufferQueue = bufferQueue;
	}

	/**
	 * Changing the axis after construction affects only the filter chosen in open() and
	 * reverseRequired(); operatorB and the output generator stay as built.
	 */
	public void setAxis(int axis) {
		this.axis = axis;
	}

	public void setInputAisOuter(boolean inputAisOuter) {
		this.inputAisOuter = inputAisOuter;
	}

	public void setReturnA(boolean returnA) {
		this.returnA = returnA;
	}

	public void setReturnB(boolean returnB) {
		this.returnB = returnB;
	}

	/**
	 * The provider and the output generator keep the join position they were built with; only the
	 * filters and next() read this field.
	 */
	public void setJoinPosA(int joinPosA) {
		this.joinPosA = joinPosA;
	}

	/**
	 * The output generator keeps its own rtlOrder copy, so this does not change how pairs are
	 * ordered.
	 */
	public void setRtlOrder(boolean rtlOrder) {
		this.rtlOrder = rtlOrder;
	}

	public void setUseElementIndexScan(boolean useElementIndexScan) {
		this.useElementIndexScan = useElementIndexScan;
	}

}
