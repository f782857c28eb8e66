package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.LastFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.PositionFunction;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAnyKindTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAttributeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryTextTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmAxisPredicate;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmDummyExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmTupleBuilderExpr;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmGroupByOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmMergeOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmReverseOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmStructuralJoinOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmUnnestOp;

public class HtjDiscoveryPatternSafe extends AbstractPattern implements Pattern
{

	@Override
	public boolean keepInMesh()
	{
		return false;
	}

	public HtjDiscoveryPatternSafe(QgmTranslationContext transCon)
	{
		super(transCon);

		ProgrammedMatcher prog = new ProgrammedMatcher()
		{

			public boolean match(PatternNodeHit hit) throws XTCexception
			{
				QgmStructuralJoinOp op = (QgmStructuralJoinOp) hit.getHitMatchable();

				// Make sure this operator wasn't already consumed by HTJ.
				if (op.isHtjConsumed())
					return false;

				// Check the structural join to make sure it is usable.
				if (!checkStructuralJoinOp(op))
					return false;

				// Index 1 is treated as the first HTJ input and index 0 as the second, the reverse
				// of list order, and both must come straight from access operators.
				QgmTupleVariable htjInput1 = op.getTupleVariables().get(1);
				QgmTupleVariable htjInput2 = op.getTupleVariables().get(0);
				// These have to come from access operators, the base case for discovery
				if (!checkInput(htjInput1))
					return false;
				if (!checkInput(htjInput2))
					return false;

				// Check the operator the join hangs under
				QgmTupleVariable tv = op.getContainingTupleVariable();
				// We need a tuple variable....
				if (tv == null)
					return false;
				// The join's housing operator decides whether discovery may start here; merge,
				// unnest, group-by, set, HTJ and reverse operators above reject the match.
				QgmOperator tvh = tv.getHousingOperator();
				// Nothing below a merge -- unnest semantics like this are unclear among projection groups
				if (tvh instanceof QgmMergeOp)
				{
					return false;
				}
				// Not allowed because of the semantics of the unnest op
				if (tvh instanceof QgmUnnestOp)
				{
					return false;
				}
				// Not allowed
				if (tvh instanceof QgmGroupByOp)
				{
					return false;
				}
				// Nothing below sets -- basically same as with merge
				if (tvh instanceof QgmSetOp)
				{
					return false;
				}
				//We cannot support nesting of HTJ ops in QGMs which the PatternRewriter detects other HtjOps
				if (tvh instanceof QgmHtjOp)
				{
					return false;
				}

				if (tvh instanceof QgmReverseOp)
				{
					return false;
				}

				// Structural joins and selects above must be usable themselves
				if (tvh instanceof QgmStructuralJoinOp)
				{
					QgmStructuralJoinOp strucJoin = (QgmStructuralJoinOp) tvh;
					// Check the structural join to make sure it is usable.
					if (!checkStructuralJoinOp(strucJoin))
						return false;
				}
				else if (tvh instanceof QgmSelectOp)
				{

					if (!(tvh instanceof QgmStructuralJoinOp))
					{
						QgmSelectOp select = (QgmSelectOp) tvh;
						// Check the select to make sure it is usable.
						if (!checkSelectOp(select))
							return false;
					}
				}

				// A let-mode split directly above rejects the match, as let splits also fail
				// checkSplitBranch.
				if (tvh instanceof QgmSplitOp)
				{
					if (((QgmSplitOp) tvh).getSplitMode() == QgmSplitOp.SplitMode.LET)
					{
						return false;
					}
				}

				return true;
			}

			private boolean checkInput(QgmTupleVariable tv) throws XTCexception
			{
				if (tv.getInput() instanceof QgmAccessOp)
				{
					return true;
				}
				return false;
			}

		};

		// Matches exactly one structural join node; all real conditions are in the programmed
		// matcher.
		this.patternRoot = new PatternNode("QgmStructuralJoinOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, prog);
		this.patternNodes = exposePatternNodes();
	}

	/**
	 * Follows single-input operators and single-reference projections down to the access operator
	 * that holds the node test; any ambiguity throws.
	 */
	private static NodeTest findNodeTest(QgmTupleVariable tv) throws XTCexception
	{
		QgmOperator qgm = tv.getInput();
		if (qgm instanceof QgmAccessOp)
		{
			return ((QgmAccessOp) qgm).getNodeTest();
		}
		QgmProjectionSpecification projSpec = qgm.getProjectionSpecification();
		if (projSpec == null)
		{
			if (qgm.getTupleVariables().size() != 1)
			{
				throw new XTCexception("Could not find node test");
			}
			return findNodeTest(qgm.getTupleVariables().get(0));
		}
		if (projSpec.getOutputExpressions().size() != 1)
		{
			throw new XTCexception("Could not find node test");
		}
		QgmExpression qgmExp = projSpec.getOutputExpressions().get(0);
		if (qgmExp.getTupleVariableRefs().size() != 1)
		{
			throw new XTCexception("Could not find node test");
		}
		return findNodeTest(qgmExp.getTupleVariableRefs().get(0).getTupleVariable());
	}

	/**
	 * Builds the HTJ, swaps it in for the merge or path root under the last active tuple variable,
	 * then finishes the twig.
	 */
	@Override
	public void transform(Match m) throws XTCexception
	{
		// Create the htj operator
		QgmStructuralJoinOp structJoin = (QgmStructuralJoinOp) m.getMatchNode().getHit().getHitMatchable();
		DiscoveredHtjOperator dhtj = HtjDiscoveryPatternSafe.discoverTwigOperator(translationContext, structJoin,
				false);
		QgmHtjOp htj = dhtj.getHtjOp();
		QgmTupleVariable tv = dhtj.getContext().getActiveInputTupVar();
		
		QgmOperator merge = tv.getInput(); // such as merge or location path
		QgmProjectionSpecification mergeProSpec = merge.getProjectionSpecification();
		//adopt the distinct doc order behavior in to the Htj operator from the rewritten qgm plan
		QgmProjectionSpecification htjProjSpec = htj.getProjectionSpecification();
		// Distinct document order on the replaced top operator has to carry over, or the HTJ
		// result would keep duplicates or order that the replaced plan removed.
		if (mergeProSpec!=null) {
			if (mergeProSpec.getDistinctDocOrder()) {
				htjProjSpec.setDistinctDocOrder(true);
			}
		}
		
		
		// Reset things in QGM
		merge.detachFrom(tv, false);
		// The merge is detached first so the tuple variable holds only the HTJ as input.
		tv.replaceChild(merge, htj);

		// Scan for selects, cannot do that recursively, since otherwise we might integrate things we should not
		integrateSelectOp(tv);

		// Mark output nodes
		Iterator ite = htjProjSpec.getOutputExpressions().iterator();
		while (ite.hasNext()) {
			QgmExpression e = (QgmExpression) ite.next();
			ArrayList tupleVarRefs = e.getTupleVariableRefs();
			Iterator tupVarRefIte = tupleVarRefs.iterator();
			
			while (tupVarRefIte.hasNext()) {
				QgmTupleVariableRef tupVarRef = (QgmTupleVariableRef) tupVarRefIte.next();
				QgmTupleVariable qgmTupleVariable = tupVarRef.getTupleVariable();
				// After completeProjSpec every output reference must point to an HTJ node;
				// anything else indicates a broken construction.
				if (!(qgmTupleVariable instanceof QgmHtjNode)) {
					throw new XTCexception("Qgm HTJ node expected");
				} else {
					((QgmHtjNode)qgmTupleVariable).setOutputPriority(AbstractTwigOptNode.OutputPriority.EXTERNAL);
				}				
			}						
		}
		
		// Embed positional predicates for efficient twig processing
		htj.getHtjSpec().getRootNode().embedPositionalPredicates(); 
		
		// Update output info
		htj.getHtjSpec().getRootNode().analyzeOutputInfo();
		//calculate tuple positions
		htj.getHtjSpec().getRootNode().calculateTupleAccessPositions();
		//optional edge recheck
		htj.getHtjSpec().getRootNode().recheckOptionalEdges();

		// To be sure rule directly outplaces matching code
		this.clearPattern();

	}

	/**
	 * Breadth-first walk upward from a split branch to the given end operator. Let splits fail;
	 * merges and set operators pass only when their opening split was seen on this walk; selects
	 * and joins must pass the usual checks; reverse operators fail.
	 */
	private static boolean checkSplitBranch(QgmOperator end, QgmTupleVariable initTV) throws XTCexception
	{
		LinkedList<QgmTupleVariable> queue = new LinkedList<QgmTupleVariable>();
		queue.add(initTV);
		HashSet<QgmSplitOp> openSplitOps = new HashSet<QgmSplitOp>();
		while (!queue.isEmpty())
		{
			QgmTupleVariable tv = queue.poll();
			QgmOperator qo = tv.getHousingOperator();
			if (qo == end)
			{
				continue;
			}
			if (qo instanceof QgmSplitOp)
			{
				QgmSplitOp split = (QgmSplitOp) qo;
				if (split.getSplitMode() == QgmSplitOp.SplitMode.LET)
				{
					return false;
				}
				openSplitOps.add(split);
				queue.addAll(((QgmSplitOp) qo).getContainingTupleVariables());
				continue;
			}
			if (qo instanceof QgmMergeOp)
			{
				QgmMergeOp merge = (QgmMergeOp) qo;
				if (!openSplitOps.contains(merge.getOpeningSplitOperator()))
				{
					return false;
				}
			}
			if (qo instanceof QgmSetOp)
			{
				QgmSetOp setOp = (QgmSetOp) qo;
				QgmSplitOp openSplit = setOp.getOpeningSplitOperator();
				if (openSplit == null)
				{
					return false;
				}
				else if (!openSplitOps.contains(openSplit))
				{
					return false;
				}
			}
			if (qo instanceof QgmSelectOp && !(qo instanceof QgmMergeOp) && !(qo instanceof QgmStructuralJoinOp))
			{
				if (!checkSelectOp((QgmSelectOp) qo))
				{
					return false;
				}
			}
			if (qo instanceof QgmStructuralJoinOp)
			{
				QgmStructuralJoinOp strucJoin = (QgmStructuralJoinOp) qo;
				// The tuple variable we arrived through is skipped, because its input is the
				// already-checked lower part of the branch.
				if (!checkStructuralJoinOp(strucJoin, tv))
				{
					return false;
				}
			}
			if (qo instanceof QgmReverseOp)
			{
				return false;
			}
			// Non-split operators continue with their containing tuple variable; the end operator
			// is not expanded.
			queue.add(qo.getContainingTupleVariable());
		}
		return true;
	}

	/**
	 * Position or last in a group-by output is allowed only if the nearest select above passes
	 * checkSelectOp; having no select above rejects it.
	 */
	private static boolean checkGroupByOp(QgmGroupByOp groupByOp) throws XTCexception
	{

		QgmProjectionSpecification groupProjSpec = groupByOp.getProjectionSpecification();
		Iterator outIte = groupProjSpec.getOutputExpressions().iterator();

		while (outIte.hasNext())
		{
			QgmExpression expr = (QgmExpression) outIte.next();
			QgmOperator op = expr.getExpression();
			if (op instanceof XTCxqueryFunctionCall)
			{
				XTCxqueryFunctionCall funcCall = (XTCxqueryFunctionCall) op;
				Function groupFunc = funcCall.getFunction();
				if (groupFunc instanceof PositionFunction || groupFunc instanceof LastFunction)
				{
					/*
					 * If we look at either, we need to ensure select support at least for these two cases
					 */
					QgmOperator qgmOperator = groupByOp.getContainingTupleVariable().getHousingOperator();
					while (qgmOperator != null)
					{
						if (qgmOperator instanceof QgmSelectOp)
						{
							return checkSelectOp((QgmSelectOp) qgmOperator);
						}
						qgmOperator = qgmOperator.getContainingTupleVariable().getHousingOperator();
					}
					return false;
				}
			}
		}
		return true;
	}

	private static boolean checkStructuralJoinOp(QgmStructuralJoinOp structJoin) throws XTCexception
	{
		return checkStructuralJoinOp(structJoin, null);
	}

	/**
	 * Requires a twig axis and rejects text, any-kind, wildcard and unnamed name or attribute
	 * tests on access inputs. Inputs that are not access operators are not checked here, and the
	 * skip variable is matched by id.
	 */
	private static boolean checkStructuralJoinOp(QgmStructuralJoinOp structJoin, QgmTupleVariable skip)
			throws XTCexception
	{

		// Check axis types -- we need to have an axis of a certain type
		if (!structJoin.hasTwigAxis())
		{
			return false;
		}

		// Source must be a qname
		for (QgmTupleVariable tv : structJoin.getTupleVariables())
		{
			if (skip != null)
			{
				if (tv.getId() == skip.getId())
				{
					continue;
				}
			}
			QgmOperator src = tv.getInput();
			if (!(src instanceof QgmAccessOp))
			{
				continue;
			}
			NodeTest nodeTest = ((QgmAccessOp) src).getNodeTest();
			if (nodeTest instanceof XTCxqueryTextTest)
			{
				return false;
			}
			if (nodeTest instanceof XTCxqueryAnyKindTest)
			{
				return false;
			}
			if (nodeTest instanceof XTCxqueryNameTest)
			{
				String qname = IndexMatchingUtil.getQnameFromNodeTest(nodeTest, false);
				if (qname == null || qname.equals("*"))
				{
					return false;
				}
			}
			if (nodeTest instanceof XTCxqueryAttributeTest)
			{
				String qname = IndexMatchingUtil.getQnameFromNodeTest(nodeTest, false);
				//TODO non qname attribute tests are not handled yet
				if (qname == null || qname.equals("*"))
				{
					return false;
				}
			}
		}

		// Otherwise, and the fact that we are in a matcher, it's ok
		return true;
	}

	/**
	 * A select qualifies with one for-bound tuple variable and no sort. If its predicate has
	 * several references, all must be context references to the same tuple variable.
	 */
	private static boolean checkSelectOp(QgmSelectOp opSel) throws XTCexception
	{
		// Number of tuple variables must be 1

		if (opSel.getNoOfTupleVariables() != 1)
		{
			return false;
		}
		// Sort spec is not supported
		if (opSel.getSortingSpecification() != null)
		{
			return false;
		}
		// Make sure the tuple variable is a for variable
		QgmTupleVariable tv = opSel.getTupleVariables().get(0);
		if (!tv.isFor())
		{
			return false;
		}

		int noOfCtxAccesses = 0;
		QgmExpression pred = opSel.getPredicate();

		if (pred != null)
		{
			// Several references are only supported if all are context references to the same tuple variable
			ArrayList<QgmTupleVariableRef> refs = pred.getTupleVariableRefs();

			if (refs.size() > 1)
			{
				QgmTupleVariable ref0 = refs.get(0).getTupleVariable();

				for (int i = 0; i < refs.size(); i++)
				{
					if (refs.get(i).wasContextRef())
					{
						noOfCtxAccesses++;
						if (refs.get(i).getTupleVariable().getId() != ref0.getId())
						{
							return false;
						}
					}
					else
					{
						return false;
					}
				}
			}
			else
			{
				if (refs.size() == 1 && refs.get(0).wasContextRef())
				{
					noOfCtxAccesses++;
				}
			}
		}
		return true;
	}

	/**
	 * Folds a select directly above the new HTJ into it, if it has one for variable, no sort and
	 * at most a bare reference predicate. Its references are rewritten to the HTJ nodes through
	 * the HTJ projection, and the select is then removed from the plan.
	 */
	private void integrateSelectOp(QgmTupleVariable tv) throws XTCexception
	{
		QgmOperator select = tv.getHousingOperator();
		if (!(select instanceof QgmSelectOp))
		{
			return;
		}
		if (select.getSortingSpecification() != null)
		{
			return;
		}
		QgmSelectOp selOp = (QgmSelectOp) select;
		if (selOp.getTupleVariables().size() != 1)
		{
			return;
		}
		if (!tv.isFor())
		{
			return;
		}
		QgmProjectionSpecification prospec = tv.getInput().getProjectionSpecification();
		QgmTupleVariableRef htjNode = null;
		QgmExpression pred = selOp.getPredicate();
		if (pred != null)
		{
			// We know for sure, we only support context node refs
			if (!(pred.getExpression() instanceof QgmTupleVariableRef))
			{
				return;
			}
		}
		// Now, find the ref if its a select -- it will point a compatible proj spec
		if (pred != null)
		{
			// The predicate's projection mask picks the HTJ output whose node becomes mandatory.
			int pm = ((QgmTupleVariableRef) pred.getExpression()).getProjectionMask();
			QgmExpression refExpr = prospec.getOutputExpressions().get(pm);
			htjNode = (QgmTupleVariableRef) refExpr.getExpression();
			// Mark down, that this is mandatory
			((QgmHtjNode) htjNode.getTupleVariable()).setOptional(false);
			// dont need the ref anymore at this point
			htjNode = null;
		}
		QgmProjectionSpecification selectProSpec = selOp.getProjectionSpecification();
		for (QgmExpression expr : selectProSpec.getOutputExpressions())
		{
			for (QgmTupleVariableRef ref : expr.getTupleVariableRefs())
			{
				// Get the node reference from the ref of the sel expression
				int pm = ref.getProjectionMask();
				QgmExpression refExpr = prospec.getOutputExpressions().get(pm);
				QgmTupleVariableRef qval = (QgmTupleVariableRef) refExpr.getExpression();
				ref.getParent().replaceChild(ref, qval);
			}
			// This is not all that clean, but should work
			expr.reorganizeTupVarRefs();
		}
		// The select projection replaces the HTJ projection, and the HTJ takes the select's place
		// under the select's containing tuple variable.
		tv.getInput().setProjectionSpecification(selectProSpec);
		QgmOperator houseOp = tv.getHousingOperator();
		tv.getHousingOperator().getContainingTupleVariable().replaceChild(houseOp, tv.getInput());
	}

	private static QgmHtjOp finalizeMergeOp(QgmHtjConstructionContext context, QgmHtjOp htj, QgmMergeOp mergeOp)
			throws XTCexception
	{
		QgmExpression mpred = mergeOp.getPredicate();
		if (mpred != null)
		{
			// Merge predicate, sort and projection spec move onto the HTJ, and the active outputs
			// are cleared because the projection now lives on the HTJ.
			htj.mergePredicate(mpred.getExpression());
		}
		QgmSortingSpecification msort = mergeOp.getSortingSpecification();
		if (msort != null)
		{
			htj.setSortingSpecification(msort);
		}
		htj.setProjectionSpecification(mergeOp.getProjectionSpecification());
		context.setActiveInputTupVar(mergeOp.getContainingTupleVariable());
		context.clearActiveOutputNodes();
		return htj;
	}

	private static void replaceLocalReferences(QgmHtjConstructionContext context, QgmTupleVariable tv)
			throws XTCexception
	{
		// Maps outputs on output nodes to replace them
		/*
		 * TODO: These can be more than one and are always outer since references, caution must be taken here, some are
		 * mandatory some are optional
		 */
		ActiveOutputNodes activeOutputNodes = context.getActiveOutputNodes();
		for (QgmTupleVariableRef ref : tv.getLocalReferences())
		{
			// Each local reference is redirected to the active node at its projection mask;
			// without a context mode it is reset with mode 0.
			QgmHtjNode node = activeOutputNodes.getFirst(ref.getProjectionMask());
			if (ref.getContextMode() != null)
			{
				ref.resetTupleVariable(node, ref.getContextMode());
			}
			else
			{
				ref.resetTupleVariable(node, 0);
			}
		}
	}

	private static QgmHtjOp integrateSelectOp(QgmHtjConstructionContext context, QgmHtjOp htj, QgmSelectOp opSel)
			throws XTCexception
	{
		// We dont support multiple tuple variables
		if (opSel.getNoOfTupleVariables() != 1)
		{
			throw new XTCexception(
					"HtjDiscoveryPattern [transform] could not integrate select operator; too many tuple variables.");
		}
		// Make sure we have an HTJ Spec
		htj.createAndGetHtjSpecification();
		// Get the mechanism for incorporating thing -- active output nodes in context
		if (!context.hasActiveOutputNode())
		{
			throw new XTCexception("HtjDiscoveryPattern [transform] no active output node found");
		}
		// This has to be the same in the active context
		if (opSel.getTupleVariables().get(0).getId() != context.getActiveInputTupVar().getId())
		{
			throw new XTCexception("HtjDicoveryPattern [transform] uncorrect input tuple variable");
		}
		// We get the projection spec
		QgmProjectionSpecification spec2 = opSel.getProjectionSpecification();
		// This is not allowed, never
		if (opSel.getSortingSpecification() != null)
		{
			throw new XTCexception("HtjDiscoveryPattern [transform] cannot integerate sorting specification");
		}
		// We make new active output nodes, this is exactly what is going on here
		ActiveOutputNodes activeOutputNodes = context.getActiveOutputNodes();
		ActiveOutputNodes newActiveOutputNodes = new ActiveOutputNodes();
		ArrayList<QgmExpression> exprs = spec2.getOutputExpressions();
		// Iterate over the expressions in the projection spec, they have an active output node each, again
		for (int i = exprs.size() - 1; i >= 0; i--)
		{
			QgmExpression expr = exprs.get(i);
			//We make a special case if this is just a forward, bounces to active output node of the guy the bounces are
			if (expr.getExpression() instanceof QgmTupleVariableRef)
			{
				// A plain forward reuses the node found at the referenced mask and adds no output
				// expression.
				int pm = expr.getTupleVariableRefs().get(0).getProjectionMask();
				// try to protect if there is no output expression, insist
				QgmHtjNode val = activeOutputNodes.getFirst(pm);
				newActiveOutputNodes.put(i, val);
			}
			else
			{
				ArrayList<QgmTupleVariableRef> exprs2 = expr.getTupleVariableRefs();
				ArrayList<QgmHtjNode> htjRefs = new ArrayList<QgmHtjNode>();
				// Every output node might have some and we reset them
				// TODO: We might have to look out whether we reference outer nodes here
				for (QgmTupleVariableRef ref : exprs2)
				{
					int pm = ref.getProjectionMask();
					QgmHtjNode val = activeOutputNodes.getFirst(pm);
					htjRefs.add(val);
					ref.resetTupleVariable(val, 0);
				}
				// Now take the output expression -- place it at this pm and set it
				QgmHtjNode htjn = QgmHtjNode.getLcaHtjNode(htjRefs);
				newActiveOutputNodes.put(i, htjn);
				htjn.setOutputExpression(expr, false);
			}
		}
		// Also we have to remember integrate the predicate -- active outputnodes still correctly pointing 
		QgmExpression selectPredicate = opSel.getPredicate();
		if (selectPredicate != null)
		{
			ArrayList<QgmTupleVariableRef> exprs2 = selectPredicate.getTupleVariableRefs();

			QgmTupleVariableRef firstRef = null;
			for (QgmTupleVariableRef ref : exprs2)
			{
				// Resetting the tuple variable may clear the context flag, so the flag is saved
				// before and restored after.
				boolean needResetCtx = ref.wasContextRef();
				int pm = ref.getProjectionMask();
				QgmHtjNode val = activeOutputNodes.getFirst(pm);
				if (ref.getContextMode() != null)
				{
					ref.resetTupleVariable(val, ref.getContextMode());
				}
				else
				{
					ref.resetTupleVariable(val, 0);
				}
				if (needResetCtx)
				{
					ref.setWasContextRef(true);
				}
			}

			// we make all of the references between output and predicates mandatory
			// Otherwise we would not need this branch (well, maybe could deal with context ref)
			firstRef = selectPredicate.getTupleVariableRefs().get(0);

			QgmHtjNode predNode = (QgmHtjNode) firstRef.getTupleVariable();
			// A predicate that is not a bare reference becomes an output filter on the group root;
			// a bare reference only makes its node mandatory.
			if (!(selectPredicate.getExpression() instanceof QgmTupleVariableRef))
			{
				// Its only an output filter, cannot hang alone
				QgmHtjNode topNode = predNode.getGroupRoot();
				if (topNode == null)
				{
					throw new XTCexception("Could not find group root to integrate predicate in twig");
				}
				topNode.addOutputFilter(selectPredicate);
			}
			else
			{
				predNode.setOptional(false);
			}
		}
		context.setActiveOutputNodes(newActiveOutputNodes);
		// Very important, there is previously some compatibility between, input and proj expression
		context.setActiveInputTupVar(opSel.getContainingTupleVariable());

		return htj;
	}

	private static QgmHtjOp integrateUnnestOp(QgmHtjConstructionContext context, QgmHtjOp htj, QgmUnnestOp opUnnest)
			throws XTCexception
	{
		// Make sure we have an HTJ Spec
		htj.createAndGetHtjSpecification();
		// Get the mechanism for incorporating thing -- active output nodes in context
		if (!context.hasActiveOutputNode())
		{
			throw new XTCexception("HtjDiscoveryPattern [transform] no active output node found");
		}
		// This has to be the same in the active context
		if (opUnnest.getTupleVariables().get(0).getId() != context.getActiveInputTupVar().getId())
		{
			throw new XTCexception("HtjDicoveryPattern [trasform] uncorrect input tuple variable");
		}
		// We get the projection spec
		QgmProjectionSpecification spec2 = opUnnest.getProjectionSpecification();
		// This is not allowed, never
		if (spec2.isComplexProjSpec())
		{
			throw new XTCexception("HtjDiscoveryPattern [transform] complex proj spec in unnest not allowed");
		}
		// Make sure the nesting specification exists
		opUnnest.createAndGetNestingSpecification().getNestRefs();

		// We make new active output nodes, this is exactly what is going on here
		ActiveOutputNodes activeOutputNodes = context.getActiveOutputNodes();
		ActiveOutputNodes newActiveOutputNodes = new ActiveOutputNodes();
		ArrayList<QgmExpression> exprs = spec2.getOutputExpressions();
		// Number of context position/size attributes in front of the node outputs
		int curLevel = 0;
		// Iterate over the expressions in the projection spec, they have an active output node each, again
		for (int i = 0; i < exprs.size(); i++)
		{
			QgmExpression expr = exprs.get(i);
			QgmTupleVariableRef ref = (QgmTupleVariableRef) expr.getExpression();
			int pm = ref.getProjectionMask();
			QgmHtjNode val = null;

			// Until the first node with context position or size is seen, projection masks map
			// straight to active output keys. After that, masks up to curLevel go to key 0 and
			// higher masks shift down by curLevel. For example, with position and size both
			// present, curLevel is 2 and mask 3 reads key 1.
			if (curLevel == 0)
			{
				val = activeOutputNodes.getFirst(pm);
			}
			else if (pm <= curLevel)
			{
				val = activeOutputNodes.getFirst(0);
			}
			else
			{
				val = activeOutputNodes.getFirst(pm - curLevel);
			}

			//Ugly, just to make implementation here easier
			if (val.hasContextPosition() && val.hasContextSize() && curLevel == 0)
			{
				curLevel++;
				curLevel++;
			}
			else if (val.hasContextSize() && curLevel == 0)
			{
				curLevel++;
			}
			else if (val.hasContextPosition() && curLevel == 0)
			{
				curLevel++;
			}

			QgmHtjNode parent = val.getParent();

			// Unnesting removes the nesting and group root marks from the parent of each output
			// node.
			if (parent != null)
			{
				parent.setNested(false);
				parent.setGroupRoot(null);
			}

			newActiveOutputNodes.put(i, val);

		}
		context.setActiveOutputNodes(newActiveOutputNodes);
		// Very important, there is previously some compatibility between, input and proj expression
		context.setActiveInputTupVar(opUnnest.getContainingTupleVariable());
		return htj;
	}

	private static QgmHtjOp integrateGroupByOp(QgmHtjConstructionContext context, QgmHtjOp htj, QgmGroupByOp opGroupBy)
			throws XTCexception
	{
		htj.createAndGetHtjSpecification();

		QgmProjectionSpecification spec2 = opGroupBy.getProjectionSpecification();
		ArrayList<QgmTupleVariableRef> nestRefs = opGroupBy.createAndGetNestingSpecification().getNestRefs();
		ActiveOutputNodes activeOutputNodes = context.getActiveOutputNodes();
		ArrayList<QgmHtjNode> nestNodes = new ArrayList<QgmHtjNode>();
		for (QgmTupleVariableRef ref : nestRefs)
		{
			QgmHtjNode val = activeOutputNodes.getFirst(ref.getProjectionMask());
			//mark these children as nested
			val.setNested(true);
			nestNodes.add(val);
		}
		// The first nesting reference's node is the group root; at least one nesting reference is
		// required, otherwise get(0) throws.
		QgmHtjNode groupRoot = nestNodes.get(0);
		ArrayList<QgmTupleVariableRef> groupBySpec = opGroupBy.getGroupSpec();
		// We make new active output nodes, this is exactly what is going on here
		ActiveOutputNodes newActiveOutputNodes = new ActiveOutputNodes();
		ArrayList<QgmExpression> exprs = spec2.getOutputExpressions();
		for (int epos = 0; epos < exprs.size(); epos++)
		{
			QgmExpression expr = exprs.get(epos);
			QgmOperator opExp = expr.getExpression();
			QgmHtjNode htjNode = null;
			if (opExp instanceof XTCxqueryFunctionCall)
			{
				boolean needsPos = false;
				boolean needsSize = false;

				Function groupFunc = ((XTCxqueryFunctionCall) opExp).getFunction();
				if (groupFunc.getName().equals("xtc-fn:position"))
				{
					needsPos = true;
				}
				if (groupFunc.getName().equals("xtc-fn:last"))
				{
					needsSize = true;
				}

				// Handles one level of nested position/last calls, such as last over position; the
				// innermost argument must be a tuple variable reference.
				QgmOperator op = ((XTCxqueryFunctionCall) opExp).getQgmArguments().get(0);

				if (op instanceof XTCxqueryFunctionCall)
				{
					groupFunc = ((XTCxqueryFunctionCall) op).getFunction();

					if (groupFunc.getName().equals("xtc-fn:position"))
					{
						needsPos = true;
					}
					if (groupFunc.getName().equals("xtc-fn:last"))
					{
						needsSize = true;
					}

					op = ((XTCxqueryFunctionCall) op).getQgmArguments().get(0);
				}
				else if (!(op instanceof QgmTupleVariableRef))
				{
					throw new XTCexception("HtjDiscoveryPattern [transform] need tuple variable reference as function paramter");
				}
				QgmTupleVariableRef tupleVarRef = (QgmTupleVariableRef) op;

				htjNode = activeOutputNodes.getFirst(tupleVarRef.getProjectionMask());
				htjNode.setContextPosition(needsPos);
				htjNode.setContextSize(needsSize);

				//check if descendant of the group by pivot, if so add it to the subtree of the group by pivot
				if ((htjNode.getLightID()).isDescendantOf(groupRoot.getLightID()))
				{
					htjNode.setGroupRoot(groupRoot);
				}
			}
			else if (opExp instanceof QgmTupleVariableRef)
			{
				QgmTupleVariableRef tupleVarRef = (QgmTupleVariableRef) opExp;
				// A mask 0 reference with several group-by labels leaves htjNode null, so the
				// position gets one active node per group label.
				if (tupleVarRef.getProjectionMask() != 0 || groupBySpec.size() == 1)
				{
					htjNode = activeOutputNodes.getFirst(tupleVarRef.getProjectionMask());

					if ((htjNode.getLightID()).isDescendantOf(groupRoot.getLightID()))
					{
						htjNode.setGroupRoot(groupRoot);
					}
				}

			}
			else
			{
				throw new XTCexception("HtjDiscoveryPattern [transform] could not manage output expression");
			}
			if (htjNode == null)
			{
				//It can only be a group by with multiple labels in group spec
				for (QgmTupleVariableRef tupleVarRef : groupBySpec)
				{
					QgmHtjNode val = activeOutputNodes.getFirst(tupleVarRef.getProjectionMask());
					newActiveOutputNodes.put(epos, val);

				}
			}
			else
			{
				newActiveOutputNodes.put(epos, htjNode);
			}
		}
		context.setActiveOutputNodes(newActiveOutputNodes);
		// Very important, there is previously some compatibility between, input and proj expression
		context.setActiveInputTupVar(opGroupBy.getContainingTupleVariable());
		return htj;
	}

	@SuppressWarnings("unchecked")
	private static QgmHtjOp integrateStructuralJoinOp(QgmTranslationContext transContext,
			QgmHtjConstructionContext context, QgmHtjOp htj, QgmStructuralJoinOp structJoin) throws XTCexception
	{
		QgmHtjSpecification spec = htj.createAndGetHtjSpecification();
		// Get the two participating tuple variables
		QgmTupleVariable tv2 = structJoin.getTupleVariables().get(1);
		QgmTupleVariable tv1 = structJoin.getTupleVariables().get(0);
		// Projection spec will reference both of them
		QgmProjectionSpecification prj = structJoin.getProjectionSpecification();
		if (prj.isComplexProjSpec())
		{
			throw new XTCexception("HtjDiscoveryPattern [transform] complex proj specs in struct joins not allowed");
		}
		// Get all of the refs
		ArrayList<QgmExpression> prjexps = prj.getOutputExpressions();
		ArrayList<QgmTupleVariableRef> refs = new ArrayList<QgmTupleVariableRef>(prjexps.size());
		for (QgmExpression e : prjexps)
		{
			refs.addAll(e.getTupleVariableRefs());
		}
		// There is also a predicate
		QgmAxisPredicate pred = (QgmAxisPredicate) structJoin.getPredicate().getExpression();
		int axis = pred.getAxis();

		// The first join in a discovery creates the twig root from the second tuple variable and
		// hangs the first one below it with the join axis.
		if (!context.hasActiveOutputNode())
		{
			// Nothing active, add two new tuple variables and make an HTJ res spec
            QgmOperator io2 = tv2.getInput();
            QgmOperator io1 = tv1.getInput();
            
            // This is very important in all cases
            io2.detachFrom(tv2, false);
            io1.detachFrom(tv1, false);
            
			QgmTupleVariable tvin2 = new QgmTupleVariable(transContext.getTupVarId(), "$htjtupvar", htj,
					io2, QgmTupleVariable.Quantifier.FOR);
            

			QgmTupleVariable tvin1 = new QgmTupleVariable(transContext.getTupVarId(), "$htjtupvar", htj,
					io1, QgmTupleVariable.Quantifier.FOR);

            // Add them to htj
            htj.addTupleVar(tvin2);
            htj.addTupleVar(tvin1);
            // Create a node each
            QgmHtjNode n2 = new QgmHtjNode(tvin2);
            spec.setRootNode(n2);
            QgmHtjNode n1 = new QgmHtjNode(axis, tvin1);
            n2.appendHtjNode(n1);
            // Now get output for both
            int k = 0;
            ActiveOutputNodes onodes = new ActiveOutputNodes();
            for (QgmTupleVariableRef ref : refs)
            {
                // Position k counts tuple variable references across all output expressions, not
                // expressions, so an expression with two references fills two keys.
                if (ref.getTupleVariable().getId() == tv2.getId())
                {
                	onodes.put(k, n2);
                }
                else 
                {
                	onodes.put(k, n1);
                }
                k++;
            }
            // Set them
            context.setActiveOutputNodes(onodes);
            context.setActiveInputTupVar(structJoin.getContainingTupleVariable());
		}
		else
		{
			// Check whether we have tv1 or tv2 active on the input
			QgmTupleVariable actInp = context.getActiveInputTupVar();
			// And which is the other one
			QgmTupleVariable otherTv = null;
			if (actInp == tv2)
			{
				otherTv = tv1;
			}
			else
			{
				otherTv = tv2;
			}
			// Detach other item as tuple variable
			QgmOperator ipt = otherTv.getInput();
			ipt.detachFrom(otherTv, false);
			// Make an entry node for the htj spec
			QgmTupleVariable tvn = new QgmTupleVariable(transContext.getTupVarId(), "$htjtupvar", htj, ipt,
					QgmTupleVariable.Quantifier.FOR);
			// Add it to htj
			htj.addTupleVar(tvn);
			// Make a new node
			QgmHtjNode node = new QgmHtjNode(axis, tvn);

			// The new node is optional when the active input is outer or a preceding PROJ split
			// set the one-shot optional flag; reading the flag clears it.
			node.setOptional(context.nextHtjNodeOptional() || actInp.isOuter());

			// Get active node we are appending that too
			QgmTupleVariableRef ref = pred.getTupVarRefForId(actInp.getId());
			QgmHtjNode cur = context.getActiveOutputNodes().getFirst(ref.getProjectionMask());
			cur.appendHtjNode(node);

			// Make new output for all others
			ActiveOutputNodes onodes = new ActiveOutputNodes();
			ActiveOutputNodes oldNodes = context.getActiveOutputNodes();
			// Output positions follow the flattened order of tuple variable references in the join
			// projection; references to the newly added side map to the new node, and the others
			// keep the node they mapped to before at their projection mask.
			for (int tpos = refs.size() - 1; tpos >= 0; tpos--)
			{
				QgmTupleVariableRef tref = refs.get(tpos);

				if (tref.getTupleVariable().getId() == otherTv.getId())
				{
					onodes.put(tpos, node);
				}
				else
				{
					int pm = tref.getProjectionMask();
					QgmHtjNode prevNode = oldNodes.getFirst(pm);
					onodes.put(tpos, prevNode);
				}
			}
			// Set them
			context.setActiveOutputNodes(onodes);
			context.setActiveInputTupVar(structJoin.getContainingTupleVariable());
		}
		return htj;
	}

	/*
	 * Nested class for transporting new locale Discoverd operator infos
	 */

	private static class QgmHtjConstructionContext
	{

		private ActiveOutputNodes activeOutputNodes;
		QgmTupleVariable activeInputTupVar;
		private boolean contextPosition;
		private boolean contextSize;
		private boolean nextHtjNodeOptional = false;

		public QgmHtjConstructionContext()
		{
			activeOutputNodes = new ActiveOutputNodes();
		}

		public QgmHtjConstructionContext(ActiveOutputNodes activeOutputNodes, QgmTupleVariable activeInputTupVar,
				boolean contextPosition, boolean contextSize, boolean optional)
		{
			this.activeOutputNodes = activeOutputNodes;
			this.activeInputTupVar = activeInputTupVar;
			this.contextPosition = contextPosition;
			this.contextSize = contextSize;
			this.nextHtjNodeOptional = optional;
		}

		public void clearActiveOutputNodes()
		{
			this.activeOutputNodes = new ActiveOutputNodes();
		}

		public String toString()
		{
			return "AI: " + this.activeInputTupVar + ", AO: " + this.activeOutputNodes.toString();
		}

		public QgmHtjConstructionContext clone()
		{
			return new QgmHtjConstructionContext(this.activeOutputNodes.clone(), this.activeInputTupVar,
					this.contextPosition, this.contextSize, this.nextHtjNodeOptional);
		}

		/**
		 * Emits one output expression per active key in ascending key order. A single node is
		 * referenced directly, or through its group root when the root has an output expression;
		 * several nodes at a key become a tuple builder expression.
		 */
		public QgmProjectionSpecification completeProjSpec(QgmProjectionSpecification spec) throws XTCexception
		{
			spec.setContextSizeAttribute(contextSize);
			spec.setPosAttribute(contextPosition);
			for (Integer pm : this.activeOutputNodes.keySet())
			{
				ArrayList<QgmHtjNode> nodesForPM = this.activeOutputNodes.get(pm);
				if (nodesForPM.size() == 1)
				{
					QgmHtjNode node = nodesForPM.get(0);
					if (node.getGroupRoot() == null)
					{
						QgmTupleVariableRef tvr = new QgmTupleVariableRef(node);
						spec.addOutputExpression(tvr);

					}
					else
					{
						// Try to create the group root output expression
						if (node.getGroupRoot().getOutputExpression() != null)
						{
							spec.addOutputExpression(new QgmTupleVariableRef(node.getGroupRoot()));
						}
						else
						{
							QgmTupleVariableRef tvr = new QgmTupleVariableRef(node);
							spec.addOutputExpression(tvr);
						}
					}
				}
				else
				{
					// Some nodes alltogether
					ArrayList<QgmTupleVariableRef> tvrefs = new ArrayList<QgmTupleVariableRef>(nodesForPM.size());
					for (QgmHtjNode n2 : nodesForPM)
					{
						QgmTupleVariableRef r2 = new QgmTupleVariableRef(n2);
						tvrefs.add(r2);
					}
					QgmTupleBuilderExpr m2 = new QgmTupleBuilderExpr(tvrefs);
					spec.addOutputExpression(m2);
				}
			}

			return spec;
		}

		public boolean hasActiveOutputNode()
		{
			return this.activeOutputNodes.size() > 0;
		}

		public QgmTupleVariable getActiveInputTupVar()
		{
			return activeInputTupVar;
		}

		public void setActiveInputTupVar(QgmTupleVariable activeInputTupVar)
		{
			this.activeInputTupVar = activeInputTupVar;
		}

		public ActiveOutputNodes getActiveOutputNodes()
		{
			return activeOutputNodes;
		}

		public void setActiveOutputNodes(ActiveOutputNodes activeOutputNodes)
		{
			this.activeOutputNodes = activeOutputNodes;
		}

		public boolean isContextPosition()
		{
			return contextPosition;
		}

		public void setContextPosition(boolean contextPosition)
		{
			this.contextPosition = contextPosition;
		}

		public boolean isContextSize()
		{
			return contextSize;
		}

		public void setContextSize(boolean contextSize)
		{
			this.contextSize = contextSize;
		}

		/**
		 * One-shot flag: returns true once after setNextHtjNodeOptional and then resets, so only
		 * the next created node becomes optional.
		 */
		public boolean nextHtjNodeOptional()
		{

			if (this.nextHtjNodeOptional)
			{
				this.nextHtjNodeOptional = false;
				return true;
			}
			return this.nextHtjNodeOptional;
		}

		public void setNextHtjNodeOptional()
		{
			this.nextHtjNodeOptional = true;
		}

	}

	/**
	 * Maps an output position to the twig nodes that produce it, sorted by position. Most
	 * positions hold one node; group-by with several labels can hold more.
	 */
	private static class ActiveOutputNodes
	{
		private TreeMap<Integer, ArrayList<QgmHtjNode>> activeOutputNodes;

		public ActiveOutputNodes()
		{
			activeOutputNodes = new TreeMap<Integer, ArrayList<QgmHtjNode>>();
		}

		private ActiveOutputNodes(TreeMap<Integer, ArrayList<QgmHtjNode>> activeOutputNodes)
		{
			this.activeOutputNodes = activeOutputNodes;
		}

		public String toString()
		{
			return activeOutputNodes.toString();
		}

		/**
		 * Copies each list so branch contexts can add nodes independently; the nodes themselves
		 * stay shared.
		 */
		public ActiveOutputNodes clone()
		{
			TreeMap<Integer, ArrayList<QgmHtjNode>> theClone = new TreeMap<Integer, ArrayList<QgmHtjNode>>();
			for (Integer i : this.activeOutputNodes.keySet())
			{
				ArrayList<QgmHtjNode> nodeList = activeOutputNodes.get(i);
				ArrayList<QgmHtjNode> newList = (ArrayList<QgmHtjNode>) nodeList.clone();
				theClone.put(i, newList);
			}
			return new ActiveOutputNodes(theClone);
		}

		public int size()
		{
			return activeOutputNodes.size();
		}

		public Set<Integer> keySet()
		{
			return activeOutputNodes.keySet();
		}

		public ArrayList<QgmHtjNode> get(int i)
		{
			return activeOutputNodes.get(i);
		}

		/**
		 * Valid only when exactly one position with exactly one node is active, as for AND/OR
		 * splits.
		 */
		public QgmHtjNode getSingleQgmHtjNode() throws XTCexception
		{
			if (activeOutputNodes.size() != 1)
			{
				throw new XTCexception("Cannot return single HTJ node, because multiple nodes are active.");
			}
			Integer key = activeOutputNodes.keySet().iterator().next();
			ArrayList<QgmHtjNode> keyVal = activeOutputNodes.get(key);
			if (keyVal.size() != 1)
			{
				throw new XTCexception("Cannot return single HTJ node, because multiple nodes are active.");
			}
			return keyVal.get(0);
		}

		public void setSingleQgmHtjNode(QgmHtjNode node) throws XTCexception
		{
			if (activeOutputNodes.size() != 1)
			{
				throw new XTCexception("Cannot return single HTJ node, because multiple nodes are active.");
			}
			Integer key = activeOutputNodes.keySet().iterator().next();
			ArrayList<QgmHtjNode> keyVal = activeOutputNodes.get(key);
			if (keyVal.size() != 1)
			{
				throw new XTCexception("Cannot return single HTJ node, because multiple nodes are active.");
			}
			keyVal.set(0, node);
		}

		/**
		 * Throws unless the position maps to exactly one node, so multi-node positions must be
		 * read through get.
		 */
		public QgmHtjNode getFirst(int i) throws XTCexception
		{
			ArrayList<QgmHtjNode> list = activeOutputNodes.get(i);
			if (list == null)
			{
				throw new XTCexception("No active output nodes on key " + i + " found");
			}
			if (list.size() != 1)
			{
				throw new XTCexception("Found wrong number of active output nodes " + list.size());
			}
			return list.get(0);
		}

		/**
		 * Appends to an existing list instead of replacing it, so repeated puts on one position
		 * collect several nodes.
		 */
		public void put(int i, QgmHtjNode node)
		{
			ArrayList<QgmHtjNode> list = activeOutputNodes.get(i);
			if (list == null)
			{
				list = new ArrayList<QgmHtjNode>(3);
			}
			list.add(node);
			activeOutputNodes.put(i, list);
		}

	}

	/*
	 * Helper class to memorize the state when switching to the next branch on leaving an split merge operator
	 */
	private static class SplitOpMemento
	{
		private QgmSplitOp splitOp;
		private ArrayList<QgmTupleVariable> branches;
		private ArrayList<QgmHtjConstructionContext> contexts;

		public SplitOpMemento(QgmSplitOp splitOp, ArrayList<QgmTupleVariable> branches,
				ArrayList<QgmHtjConstructionContext> contexts)
		{
			this.splitOp = splitOp;
			this.branches = branches;
			this.contexts = contexts;
		}

	}

	/*
	 * Result of the discovery: the HTJ operator and its construction context
	 */
	private static class DiscoveredHtjOperator
	{

		private QgmHtjOp htj;
		private QgmHtjConstructionContext context;

		public DiscoveredHtjOperator(QgmHtjOp htj, QgmHtjConstructionContext context)
		{
			this.htj = htj;
			this.context = context;
		}

		public QgmHtjOp getHtjOp()
		{
			return htj;
		}

		public QgmHtjConstructionContext getContext()
		{
			return context;
		}
	}

	/*
	 * The meat: discovers the HTJ operator
	 */

	private static DiscoveredHtjOperator discoverTwigOperator(QgmTranslationContext transContext,
			QgmStructuralJoinOp structJoin, boolean outOfRef) throws XTCexception
	{
		// Walks upward from the matched structural join, folding each supported operator into one
		// HTJ operator until an unsupported or non-integrable operator, a context position/size
		// projection, or the top of the plan ends the walk. Operators passed through are marked as
		// consumed so the matcher does not start a second HTJ from them.
		QgmHtjOp htj = new QgmHtjOp(transContext);
		QgmOperator curOp = structJoin;
		QgmTupleVariable curTV = structJoin.getTupleVariables().get(0);
		// Create a new context
		QgmHtjConstructionContext context = new QgmHtjConstructionContext();

		// We can have nestings of split ops, dont ask
		Stack<SplitOpMemento> splitStack = new Stack<SplitOpMemento>();

		// We need a stack for giant multi variable set ops
		Stack<QgmHtjConstructionContext> contextStack = new Stack<QgmHtjConstructionContext>();

		TreeMap<Integer, QgmHtjConstructionContext> localContexts = new TreeMap<Integer, QgmHtjConstructionContext>();

		// Each pass integrates curOp, then moves to the operator housing the containing tuple
		// variable of curOp; a break leaves the remaining operators above untouched.
		while (curOp != null)
		{
			if (curOp instanceof QgmStructuralJoinOp)
			{
				QgmStructuralJoinOp op = (QgmStructuralJoinOp) curOp;
				if (!checkStructuralJoinOp(op))
				{
					break;
				}
				htj = integrateStructuralJoinOp(transContext, context, htj, op);

			}
			else if (curOp instanceof QgmSelectOp && !(curOp instanceof QgmMergeOp))
			{
				QgmSelectOp op = (QgmSelectOp) curOp;
				if (!checkSelectOp(op))
				{
					break;
				}
				htj = integrateSelectOp(context, htj, op);
			}
			else if (curOp instanceof QgmGroupByOp)
			{
				QgmGroupByOp op = (QgmGroupByOp) curOp;
				if (!checkGroupByOp(op))
				{
					break;
				}
				htj = integrateGroupByOp(context, htj, op);

			}
			else if (curOp instanceof QgmUnnestOp)
			{
				QgmUnnestOp op = (QgmUnnestOp) curOp;
				htj = integrateUnnestOp(context, htj, op);
			}
			else if (curOp instanceof QgmSplitOp)
			{
				// A split pushes a memento holding the remaining branches and one cloned context
				// per branch, so each branch is walked from the same starting state and the
				// closing merge can switch to the next branch.
				QgmSplitOp split = (QgmSplitOp) curOp;
				QgmSplitOp.SplitMode mode = split.getSplitMode();
				// Only AND, OR and PROJ splits are supported, otherwise we break
				if (!(mode == QgmSplitOp.SplitMode.AND || mode == QgmSplitOp.SplitMode.OR || mode == QgmSplitOp.SplitMode.PROJ))
				{
					break;
				}

				// Check all the later branches of this for being balanced in a way
				QgmSplitOp splitOp = (QgmSplitOp) curOp;
				boolean balanced = true;
				// Every branch must reach the closing merge through operators that integration
				// supports; otherwise discovery stops at the split.
				QgmOperator end = splitOp.getClosingMergeOperator();
				for (QgmTupleVariable splitBranchTV : splitOp.getContainingTupleVariables())
				{
					if (!checkSplitBranch(end, splitBranchTV))
					{
						balanced = false;
						break;
					}
				}

				if (!balanced)
				{
					break;
				}

				// A projection split makes the next HTJ node optional
				if (mode == QgmSplitOp.SplitMode.PROJ)
				{
					context.setNextHtjNodeOptional();
				}

				// We get the current context onto the context stack, make the merge node based on the split mode and move ctxt over
				if (mode == QgmSplitOp.SplitMode.AND || mode == QgmSplitOp.SplitMode.OR)
				{
					// AND and OR splits insert a combining node below the single active output
					// node, and the pre-split context is kept on the context stack for set
					// operators that close the split. This requires exactly one active output
					// node, otherwise getSingleQgmHtjNode throws.
					contextStack.push(context.clone());
					QgmHtjNode splitNode = context.getActiveOutputNodes().getSingleQgmHtjNode();
					QgmHtjNode newNode = null;
					// Make new node based on the merge node type
					if (mode == QgmSplitOp.SplitMode.OR)
					{
						newNode = new QgmHtjNode(transContext, QgmHtjNode.HtjNodeType.OR);
					}
					else
					{
						newNode = new QgmHtjNode(transContext, QgmHtjNode.HtjNodeType.AND);
					}
					// This one is new
					splitNode.appendHtjNode(newNode);
					context.getActiveOutputNodes().setSingleQgmHtjNode(newNode);
				}
				// Proceed
				ArrayList<QgmTupleVariable> branchTVs = new ArrayList<QgmTupleVariable>();
				branchTVs.addAll(splitOp.getContainingTupleVariables());
				// The first branch is walked directly; the others wait in the memento, each paired
				// with its cloned context at the same index.
				QgmTupleVariable first = branchTVs.remove(0);
				ArrayList<QgmHtjConstructionContext> otherContexts = new ArrayList<QgmHtjConstructionContext>(
						branchTVs.size());
				for (QgmTupleVariable b : branchTVs)
				{
					otherContexts.add(context.clone());
				}
				// Push on stack to go back there afterwards
				splitStack.push(new SplitOpMemento(splitOp, branchTVs, otherContexts));
				context.setActiveInputTupVar(first);
			}
			else if (curOp instanceof QgmSetOp || curOp instanceof QgmMergeOp)
			{
				// A merge or set operator reached with no open split is skipped without
				// integration, and the walk just continues upward.
				if (!splitStack.isEmpty())
				{
					// If this is the merge we were looking for, we switch to the next branch at least
					QgmOperator theMergeOp = splitStack.peek().splitOp.getClosingMergeOperator();
					// Only the merge closing the innermost open split switches branches; an inner
					// merge that closes nothing on the stack is passed through.
					if (curOp == theMergeOp)
					{
						if (curOp instanceof QgmMergeOp)
						{
							QgmMergeOp mgOp = (QgmMergeOp) curOp;
							if (mgOp.isComplexMergeOperator())
							{
								// This is already here. After that we continue
								replaceLocalReferences(context, curTV);
							}
							else
							{
								//Remember the current context for replacement later on
								localContexts.put(curTV.getId(), context.clone());
							}
						}
						SplitOpMemento splitMem = splitStack.peek();
						if (splitMem.branches.size() > 0)
						{
							curTV = splitMem.branches.remove(0);
							context = splitMem.contexts.remove(0);
							context.setActiveInputTupVar(curTV);
							curOp = curTV.getHousingOperator();
							// Restarts the walk at the housing operator of the next branch tuple
							// variable, skipping the consumed marking and the upward step for the
							// merge until the last branch arrives.
							continue;
						}
						else
						{
							//No more branches -- for both merge types
							splitStack.pop();
							if (curOp instanceof QgmMergeOp)
							{
								QgmMergeOp mgOp = (QgmMergeOp) curOp;
								if (mgOp.isComplexMergeOperator())
								{
									// This is already here. After that we continue
									replaceLocalReferences(context, curTV);
									// A complex merge ends discovery: its predicate, sort and
									// projection move onto the HTJ, and the active input becomes
									// the merge's containing tuple variable, which transform later
									// rewires.
									htj = finalizeMergeOp(context, htj, mgOp);
									break;
								}
								else
								{
									// Rebuild the active output nodes from the local contexts of the branches
									QgmProjectionSpecification projSpec = curOp.getProjectionSpecification();
									ActiveOutputNodes newActiveNodes = new ActiveOutputNodes();
									ArrayList<QgmExpression> outexps = projSpec.getOutputExpressions();
									// Goes from the last output position to the first, so keys are
									// filled in reverse. Each output must be a plain tuple
									// variable reference whose branch context was recorded
									// earlier.
									for (int i = outexps.size() - 1; i >= 0; i--)
									{
										QgmExpression outexp = outexps.get(i);
										QgmTupleVariableRef ref = (QgmTupleVariableRef) outexp.getExpression();
										QgmTupleVariable refTV = ref.getTupleVariable();
										QgmHtjConstructionContext ctx = localContexts.get(refTV.getId());
										if (ctx == null)
										{
											throw new XTCexception("Could not find local context");
										}
										ArrayList<QgmHtjNode> nodesToAdd = ctx.getActiveOutputNodes().get(
												ref.getProjectionMask());
										for (QgmHtjNode node : nodesToAdd)
										{
											newActiveNodes.put(i, node);
										}
									}
									context.setActiveOutputNodes(newActiveNodes);
									curTV = curOp.getContainingTupleVariable();
									context.setActiveInputTupVar(curTV);

								}
							}
							else
							{
								//Multivariable set operator -- get this a context to continue
								context = contextStack.pop();
								curTV = curOp.getContainingTupleVariable();
								context.setActiveInputTupVar(curTV);
							}

						}
					}
				}
			}
					else if (curOp instanceof QgmDummyExpression)
					{
						break;
					}
					else
					{
						// Any other construct is not supported
						throw new XTCexception("HtjDiscoveryPattern [transform] discovery over operator of type "
								+ curOp.getClass().getSimpleName() + " not allowed.");
					}
			// Stop at projections requiring context position or size
			QgmProjectionSpecification ps = curOp.getProjectionSpecification();
			if (ps != null)
			{
				// A projection with a position or size attribute ends discovery before this
				// operator is marked consumed; its flags carry into the final projection spec.
				if (ps.hasContextSizeAttribute()||ps.hasPosAttribute())
				{
					context.setContextPosition(ps.hasPosAttribute());
					context.setContextSize(ps.hasContextSizeAttribute());
					break;
				}
			}
			curOp.setHtjConsumed(true);

			curTV = curOp.getContainingTupleVariable();
			curOp = curTV.getHousingOperator();

		}
		// Builds the HTJ output expressions from the active output nodes left by the last
		// integrated operator.
		context.completeProjSpec(htj.createAndGetProjectionSpecification());
		return new DiscoveredHtjOperator(htj, context);
	}
}
