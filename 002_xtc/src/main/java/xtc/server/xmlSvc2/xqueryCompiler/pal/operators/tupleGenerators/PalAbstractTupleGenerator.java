package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDependentHashJoinOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDependentMergeJoinOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDocScanFilter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalElIdxScanFilter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalExceptOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalGroupingOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalIntersectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalMergeOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalUnionOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalUnnestingOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin.PalNavTreeOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin.PalStackTreeOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public abstract class PalAbstractTupleGenerator extends PalAbstractOperator implements PalTupleGenerator {
	/**
	 * Order matters: a variable's index in this list is the slot index used in inputOperators,
	 * inputCounts and predefinedProjects.
	 */
	protected ArrayList<QgmTupleVariable> tupVars;
	protected PalOperator[] inputOperators;
	protected long[] inputCounts;
	/**
	 * A non-null entry makes setInputOperator hand a new input to that project instead of
	 * overwriting the slot.
	 */
	protected PalProjectOperator[] predefinedProjects;

	/**
	 * The input array is left null here and is allocated later, sized to tupVars, by
	 * setInputOperator.
	 */
	protected PalAbstractTupleGenerator(XTCxqueryContext ctx, ArrayList<QgmTupleVariable> tupVars) {
		super(ctx);
		this.tupVars = tupVars;
	}

	/**
	 * Leaves tupVars null; setInputOperator calls indexOf on it, so a subclass using this
	 * constructor must assign tupVars before any input is set.
	 */
	protected PalAbstractTupleGenerator(XTCxqueryContext ctx) {
		super(ctx);
	}

	/**
	 * Both arrays are kept as the same references the caller passed, so later changes through
	 * either side are visible to the other.
	 */
	protected PalAbstractTupleGenerator(XTCxqueryContext ctx, ArrayList<QgmTupleVariable> tupVars, PalOperator[] inputs,
			PalProjectOperator[] projects) {
		super(ctx);
		this.tupVars = tupVars;
		this.inputOperators = inputs;
		this.predefinedProjects = projects;
	}

	@Override
	public void setInputOperator(QgmTupleVariable tv, PalOperator input) throws XTCexception {
		// indexOf compares with equals; a variable not in the list yields -1 and the array access
		// below throws ArrayIndexOutOfBoundsException.
		int pos = this.tupVars.indexOf(tv);
		if (this.inputOperators == null) {
			this.inputOperators = new PalOperator[this.tupVars.size()];
		}
		// A predefined project only receives the input when the slot is already occupied. For
		// example, if slot 1 holds an operator and predefinedProjects[1] exists, the new input
		// becomes the project's child and slot 1 is unchanged; if slot 1 is still empty, the input
		// is stored there directly even though a project is defined.
		if (this.inputOperators[pos] != null && this.predefinedProjects != null
				&& this.predefinedProjects[pos] != null) {
			// Connect the predefined project to the newly generated operator
			this.predefinedProjects[pos].setInputOperator(input);
		} else {
			// Just store the operator
			this.inputOperators[pos] = input;
		}
	}

	public PalTuple getContextTuple() throws XTCexception {
		// Always throws here; a generator that has a context tuple has to override this method.
		throw new XTCexception("A general tuple generator does not provide a context tuple");
	}

	public abstract void open() throws XTCexception;

	public abstract PalTuple next() throws XTCexception;

	public abstract void close();

	public String toDotString() throws XTCexception {
		// The label is a single table row with the simple class name of the concrete subclass and
		// this operator's id.
		String[] row = {this.getClass().getSimpleName() + " (" + this.id + ")"};
		String content = this.getDotTableStart() + this.getDotTableRow(2, row);
		content = content + this.getDotTableEnd();
		String ret = "";
		// The colour is looked up by the base class name rather than the subclass name, so every
		// tuple generator is drawn in the same colour.
		ret = "node" + this.id + " [shape=\"box\",label=<" + content + ">,color=\""
				+ DotColorManager.getColor(PalAbstractTupleGenerator.class.getSimpleName()) + "\"];\n";
		// Add edges to children
		for (int i = 0; i < this.inputOperators.length; i++) {
			// Empty slots are skipped, so a generator with unset inputs draws no edge for them.
			if (this.inputOperators[i] != null) {
				String label = "";
				// Example: this id 7, input id 9 and count 120 give the edge line node7 ->
				// node9[label=" #Input: 120"];. A count of zero or a null counts array gives an
				// unlabelled edge.
				if (this.inputCounts != null && this.inputCounts[i] != 0) {
					label = "[label=\" #Input: " + this.inputCounts[i] + "\"]";
				}
				ret += "node" + this.id + " -> node" + this.inputOperators[i].getId() + label + ";\n";
				// The child's own dot text, including its subtree, is appended right after the
				// edge, so the output is a depth-first walk of the operator tree.
				ret += this.inputOperators[i].toDotString();
			}
		}
		return ret;
	}

	public void setInputOperators(PalOperator[] inputOperators) {
		// Replaces the whole array with no check that its length matches tupVars.
		this.inputOperators = inputOperators;
	}
	
	@Override
	public PalOperator clone() {
		// Each branch tests one concrete class with instanceof and the first match wins, so a
		// class that extends one tested earlier takes the earlier branch.
		try {
			if (this instanceof PalDependentHashJoinOperator) {
				PalDependentHashJoinOperator hjop = (PalDependentHashJoinOperator) this;
				PalDependentHashJoinOperator clone = new PalDependentHashJoinOperator(context, hjop.tupVars, hjop.isForIsFirstTupVar(), 
						hjop.isGeneralComparison(), hjop.getForExpr(), hjop.getLetExpr(), hjop.isReturnFor(), hjop.isReturnLet(), hjop.getForTupleSize(), hjop.getLetTupleSize());
				// The for and let inputs are cloned, but the hash table, buffer queue and order
				// spec below are shared by reference with the original.
				clone.setForInput(hjop.getForInput().clone());
				clone.setLetInput(hjop.getLetInput().clone());
				clone.setForIsFirstTupVar(hjop.isForIsFirstTupVar());
				clone.setHt(hjop.getHt());
				clone.setBufferQueue(hjop.getBufferQueue());
				clone.setOrderSpec(hjop.getOrderSpec());
				clone.setTupleHashedMultipleTimes(hjop.isTupleHashedMultipleTimes());
				clone.setPreviousIndex(hjop.getPreviousIndex());
				return (PalDependentHashJoinOperator) cloneHelp(hjop, clone);
			} else if (this instanceof PalDependentMergeJoinOperator) {
				PalDependentMergeJoinOperator mjop = (PalDependentMergeJoinOperator) this;
				PalDependentMergeJoinOperator clone = new PalDependentMergeJoinOperator(context, mjop.tupVars, mjop.isForIsFirstTupVar(), 
						mjop.isForIsFirstExpr(), mjop.getComparisonMethod(), mjop.getForExpr(), mjop.getLetExpr(), mjop.isReturnFor(), mjop.isReturnLet(), 
						mjop.getForTupleSize(), mjop.getLetTupleSize());
				// As with the hash join, the inputs are cloned while the list and order spec are
				// shared with the original.
				clone.setForInput(mjop.getForInput().clone());
				clone.setLetInput(mjop.getLetInput().clone());
				clone.setList(mjop.getList());
				clone.setOrderSpec(mjop.getOrderSpec());
				clone.setTupleHashedMultipleTimes(mjop.isTupleHashedMultipleTimes());
				clone.setPreviousIndex(mjop.getPreviousIndex());
				clone.setLastOpenedOnEqual(mjop.isLastOpenedOnEqual());
				// The constructor switched the method again for a switched order; keep the original's.
				clone.setComparisonMethod(mjop.getComparisonMethod());
				return (PalDependentMergeJoinOperator) cloneHelp(mjop, clone);
			} else if (this instanceof PalDocScanFilter) {
				PalDocScanFilter docop = (PalDocScanFilter)this;
				// The node test is cloned with a new CloningContext, and the input is cloned only
				// when present so a null input stays null.
				PalDocScanFilter clone = new PalDocScanFilter(context, docop.getNodeTest()==null?null:(NodeTest) docop.getNodeTest().clone(new CloningContext(), true), docop.getDocument(), docop.getInput()==null?null:docop.getInput().clone());
				clone.setActivated(docop.isActivated());
				return (PalDocScanFilter)cloneHelp(docop, clone);
			} else if (this instanceof PalElIdxScanFilter) {
				PalElIdxScanFilter idxop = (PalElIdxScanFilter)this;
				PalElIdxScanFilter clone = new PalElIdxScanFilter(context, idxop.getElementName(),idxop.getDocument(), idxop.getInput()==null?null:idxop.getInput().clone());
				clone.setActivated(idxop.isActivated());
				// After the constructor has received a clone of getInput, the operator from
				// getInputOperator is set on the copy by reference.
				clone.setInputOperator(idxop.getInputOperator());
				return (PalElIdxScanFilter)cloneHelp(idxop, clone);
			} else if (this instanceof PalExceptOperator) {
				PalExceptOperator exceptop = (PalExceptOperator)this;
				// Except, intersect and union copies are built from this generator's tupVars and
				// share the node collection of the original.
				PalExceptOperator clone = new PalExceptOperator(context, tupVars);
				clone.setNodes(exceptop.getNodes());
				return (PalExceptOperator) cloneHelp(exceptop, clone);
			} else if (this instanceof PalGroupingOperator) {
				PalGroupingOperator gop = (PalGroupingOperator) this;
				// The input operator, buffer queue and current tuple are shared with the original,
				// not cloned.
				PalGroupingOperator clone = new PalGroupingOperator(context, this.tupVars, gop.getGroupDef(), gop.getInputTupleSize(), gop.isSeparateGroups());
				clone.setBufferQueue(gop.getBufferQueue());
				clone.setInputOperator(gop.getInputOperator());
				clone.setResultTupleSize(gop.getResultTupleSize());
				clone.setGroupDefSize(gop.getGroupDefSize());
				clone.setCurrentTuple(gop.getCurrentTuple());
				return (PalGroupingOperator) cloneHelp(gop, clone);
			} else if (this instanceof PalIntersectOperator) {
				PalIntersectOperator intersectop = (PalIntersectOperator)this;
				PalIntersectOperator clone = new PalIntersectOperator(context, tupVars);
				clone.setNodes(intersectop.getNodes());
				return (PalIntersectOperator) cloneHelp(intersectop, clone);
			} else if (this instanceof PalMergeOperator) {
				PalMergeOperator mergeop = (PalMergeOperator) this;
				PalMergeOperator clone = new PalMergeOperator(context, this.tupVars, mergeop.getMergeSpec(), mergeop.getOuterInput());
				clone.setMergePositions(mergeop.getMergePositions());
				clone.setBufferQueue(mergeop.getBufferQueue());
				clone.setCurrentTuples(mergeop.getCurrentTuples());
				clone.setTupleLength(mergeop.getTupleLength());
				clone.setTupleSizes(mergeop.getTupleSizes());
				clone.setMatchedTuples(mergeop.getMatchedTuples());
				return (PalMergeOperator) cloneHelp(mergeop, clone);
			} else if (this instanceof PalUnionOperator) {
				PalUnionOperator unionop = (PalUnionOperator)this;
				PalUnionOperator clone = new PalUnionOperator(context, tupVars);
				clone.setNodes(unionop.getNodes());
				return (PalUnionOperator) cloneHelp(unionop, clone);
			} else if (this instanceof PalUnnestingOperator) {
				PalUnnestingOperator unnestop = (PalUnnestingOperator) this;
				PalUnnestingOperator clone = new PalUnnestingOperator(context, this.tupVars,unnestop.getUnnestingPos(),unnestop.getInputTupleSize(),unnestop.getGroupTupleSize());
				// Unlike grouping, the unnesting copy gets a cloned input operator; its current
				// tuple is still shared.
				clone.setInputOperator(unnestop.getInputOperator().clone());
				clone.setMultiUnnest(unnestop.getMultiUnnest());
				clone.setCurrentTuple(unnestop.getCurrentTuple());
				return (PalUnnestingOperator) cloneHelp(unnestop, clone);
			} else if (this instanceof PalNavTreeOperator) {
				PalNavTreeOperator navop = (PalNavTreeOperator) this;
				// This is the only branch that clones the tuple variables, each with its own fresh
				// CloningContext, so the copy does not share them with the original.
				ArrayList<QgmTupleVariable> tupVarsClone = new ArrayList<QgmTupleVariable>();
				for(QgmTupleVariable cp :tupVars) tupVarsClone.add((QgmTupleVariable) cp.clone(new CloningContext(), true));
				PalNavTreeOperator clone = new PalNavTreeOperator(context, tupVarsClone, navop.getAxis(), navop.isInputAisOuter(), navop.isReturnA(), navop.isReturnB(), navop.getJoinPosA(), navop.isRtlOrder(), navop.isUseElementIndexScan());
				clone.setOutputGenerator(navop.getOutputGenerator());
				if (navop.getOperatorB() != null) clone.setOperatorB(navop.getOperatorB().clone());
				// The context item provider is cloned only when present, and the result is cast
				// back to the nested provider type.
				if (navop.getCiProvider() !=null) clone.setCiProvider((PalNavTreeOperator.PalNavTreeContextItemProvider)navop.getCiProvider().clone());
				clone.setInputSize(navop.getInputSize());
				clone.setBufferQueue(navop.getBufferQueue());
				clone.setUseElementIndexScan(navop.isUseElementIndexScan());
				return (PalNavTreeOperator)cloneHelp(navop, clone);
			} else if (this instanceof PalStackTreeOperator) {
				PalStackTreeOperator stackop = (PalStackTreeOperator) this;
				PalStackTreeOperator clone = new PalStackTreeOperator(context, tupVars, stackop.getAxis(), stackop.isInputAisOuter(), stackop.isInputBisOuter(), stackop.isReturnA(), stackop.isReturnB(), stackop.getJoinPosA(), stackop.getJoinPosB(), stackop.getATupleSize(), stackop.getBTupleSize(), stackop.isRtlOrder());
				// Both join inputs are cloned independently, and each only if it is non-null.
				if (stackop.getOperatorA() != null) clone.setOperatorA(stackop.getOperatorA().clone());
				if (stackop.getOperatorB() != null) clone.setOperatorB(stackop.getOperatorB().clone());
				clone.setSwapInputOutput(stackop.isSwapInputOutput());
				return (PalStackTreeOperator) cloneHelp(stackop, clone);
			} else if (this instanceof PalEagerSelectTupleGenerator) {
				PalEagerSelectTupleGenerator selectop = (PalEagerSelectTupleGenerator) this;
				// The context tuple and position arrays are copied by reference.
				PalEagerSelectTupleGenerator clone = new PalEagerSelectTupleGenerator(context, tupVars);
				clone.setContextTuple(selectop.getContextTuple());
				clone.setTupleLength(selectop.getTupleLength());
				clone.setTupleSizes(selectop.getTupleSizes());
				clone.setStartPositions(selectop.getStartPositions());
				clone.setContextItemGeneratingTupVarPos(selectop.getContextItemGeneratingTupVarPos());
				clone.setContextItemGeneratingTupVarPosAssigned(selectop.isContextItemGeneratingTupVarPosAssigned());
				return (PalEagerSelectTupleGenerator) cloneHelp(selectop, clone);
			} else if (this instanceof PalLazySelectTupleGenerator) {
				PalLazySelectTupleGenerator selectop = (PalLazySelectTupleGenerator) this;
				// The delivery flags are carried over so the copy resumes in the same state as the
				// original.
				PalLazySelectTupleGenerator clone = new PalLazySelectTupleGenerator(context, tupVars);
				clone.setContextTuple(selectop.getContextTuple());
				clone.setContextItemGeneratingTupVarPos(selectop.getContextItemGeneratingTupVarPos());
				clone.setDummyTupleDeliveredOnce(selectop.isDummyTupleDeliveredOnce());
				clone.setContextItemDeliveredOnce(selectop.isContextItemDeliveredOnce());
				clone.setLetResultDelivered(selectop.isLetResultDelivered());
				return (PalLazySelectTupleGenerator) cloneHelp(selectop, clone);
			} else if (this instanceof TwigOptOperator) {
				TwigOptOperator twigop = (TwigOptOperator) this;
				// The twig root node is cloned first, and inputs are re-registered only after
				// cloneHelp has returned the copy.
				TwigOptOperator clone = new TwigOptOperator(context, tupVars, twigop.getTwigRootNode().clone());
				clone = (TwigOptOperator) cloneHelp(twigop, clone);
				// Each non-null input of the copy is set again through the three-argument
				// setInputOperator with the variable's id and position. This requires
				// clone.inputOperators to be non-null and at least tupVars.size() long.
				for(int i = 0; i< tupVars.size(); i++)
					if(clone.inputOperators[i] != null)
						clone.setInputOperator(tupVars.get(i).getId(),i, clone.inputOperators[i]);
				// Runs after the inputs are attached so that the cloned twig tree's parent links
				// are set up for the copy.
				clone.getTwigRootNode().correctPathParents();
				return clone;
			} 
		} catch (XTCexception e) {
			// An XTCexception from any branch is printed and swallowed, and control falls through
			// to the return below.
			e.printStackTrace();
		}
		// Reached for subclasses with no branch above and after a caught exception; it returns the
		// inherited input field instead of a copy of this operator.
		return input;
	}

}
