/*
 * Replaces a chain of query graph operators, starting at a structural join over two access
 * operators, with one HTJ operator holding a twig of HTJ nodes. The constructor's matcher picks
 * the starting join. transform calls discoverTwigOperator, which climbs from that join through
 * each consumer, folding in joins, selects, group-bys, unnests and AND/OR/PROJ split regions until
 * an operator cannot be absorbed, then plugs the HTJ operator into the last consumer reached. A
 * QgmHtjConstructionContext carries the walk's state, mapping output positions to HTJ nodes. Split
 * branches are walked one at a time using SplitOpMemento and cloned contexts, and the check
 * methods gate each step.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;
import java.util.HashSet;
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

/**
 * Discovers and constructs HTJ operators for XQuery.
 * 
 */
public class HtjDiscoveryPatternExpr extends AbstractPattern implements Pattern {

	@Override
	public boolean keepInMesh() {
		return false;
	}

	/**
	 * Constructs a pattern to discover HTJ operators.
	 * 
	 * @param translationContext
	 */
	public HtjDiscoveryPatternExpr(QgmTranslationContext translationContext) {
		// Builds a single pattern node for QgmStructuralJoinOp with the descendant-axis and
		// once-occurrence flags; each candidate join must also pass the matcher below.
		super(translationContext);

		// //////////////////
		// Twig structural join root node
		// //////////////////

		ProgrammedMatcher structuralJoinInTwig = new ProgrammedMatcher() {
			@Override
			public boolean match(final PatternNodeHit hit) throws XTCexception {
				QgmStructuralJoinOp joinOp = ((QgmStructuralJoinOp) hit.getHitMatchable());

				// discoverTwigOperator marks absorbed operators as consumed, so a join already
				// inside an earlier HTJ operator cannot start a second twig.
				if (joinOp.isHtjConsumed())
					return false;

				if (!checkStructuralJoinOp(joinOp))
					return false;

				// a twig only starts at a join whose inputs are both access operators
				QgmTupleVariable l = joinOp.getTupleVariables().get(1);
				QgmTupleVariable r = joinOp.getTupleVariables().get(0);
				if (!(checkInput(l)) || !(checkInput(r)))
					return false;

				// A join without a consuming tuple variable offers no place where transform could
				// plug in the HTJ operator.
				QgmTupleVariable containingVar = joinOp.getContainingTupleVariable();
				if (containingVar == null)
					return false;
				QgmOperator containingOp = containingVar.getHousingOperator();

				// Any of these consumers rules the join out as a twig start, even though unnest
				// and group-by operators can still be absorbed later in a walk that began at
				// another join.
				if (containingOp instanceof QgmMergeOp)
					return false;
				if (containingOp instanceof QgmUnnestOp)
					return false;
				if (containingOp instanceof QgmGroupByOp)
					return false;
				if (containingOp instanceof QgmSetOp)
					return false;
				if (containingOp instanceof QgmHtjOp)
					return false;
				if (containingOp instanceof QgmReverseOp)
					return false;
				// A consuming join or select must pass the same checks used during the walk; for a
				// split only LET mode is refused here, while the walk itself goes on only through
				// AND, OR and PROJ splits.
				if (containingOp instanceof QgmStructuralJoinOp) {
					if (!checkStructuralJoinOp((QgmStructuralJoinOp) containingOp))
						return false;
				} else if (containingOp instanceof QgmSelectOp) {
					if (!checkSelectOp((QgmSelectOp) containingOp))
						return false;
				} else if (containingOp instanceof QgmSplitOp) {
					QgmSplitOp splitOp = (QgmSplitOp) containingOp;
					if (splitOp.getSplitMode() == QgmSplitOp.SplitMode.LET)
						return false;
				}
				return true;
			}

			private boolean checkInput(QgmTupleVariable var) throws XTCexception {
				if (!(var.getInput() instanceof QgmAccessOp))
					return false;
				return true;
			}
		};
		// The matcher is attached to the root pattern node, so every structural join hit is
		// filtered through it before transform can run.
		patternRoot = new PatternNode("QgmStructuralJoinOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, structuralJoinInTwig);

		patternNodes = exposePatternNodes();

	}

	/**
	 * Follows a tuple variable down to the node test of the access operator that feeds it. An
	 * operator without a projection specification is passed through only when it has exactly one
	 * tuple variable. Otherwise its projection must hold a single output expression with a single
	 * tuple variable reference, which is followed. Any other shape throws an XTCexception.
	 */
	private static NodeTest findNodeTest(QgmTupleVariable var) throws XTCexception {
		QgmOperator op = var.getInput();
		if (op instanceof QgmAccessOp)
			return ((QgmAccessOp) op).getNodeTest();
		QgmProjectionSpecification projSpec = op.getProjectionSpecification();
		if (projSpec == null) {
			if (op.getTupleVariables().size() != 1)
				throw new XTCexception("Could not find node test");
			return findNodeTest(op.getTupleVariables().get(0));
		} else {
			if (projSpec.getOutputExpressions().size() != 1)
				throw new XTCexception("Could not find node test");
			QgmExpression expr = projSpec.getOutputExpressions().get(0);
			if (expr.getTupleVariableRefs().size() != 1)
				throw new XTCexception("Could not find node test");
			else
				return findNodeTest(expr.getTupleVariableRefs().get(0).getTupleVariable());
		}
	}

	@Override
	public void transform(Match match) throws XTCexception {
		QgmStructuralJoinOp twigRootJoinOp = (QgmStructuralJoinOp) match.getMatchNode().getHit()
				.getHitMatchable();
		DiscoveredHtjOperator discoveredHtjOperator = discoverTwigOperator(translationContext,
				twigRootJoinOp, false);

		QgmHtjOp htjOp = discoveredHtjOperator.getHtjOp();

		// The active input variable left by the walk is the consumer of the last absorbed
		// operator; plugging the HTJ operator in there bypasses every operator the walk absorbed.
		QgmTupleVariable activeInputVar = discoveredHtjOperator.getContext().getActiveInputTupVar();

		QgmOperator oldInput = activeInputVar.getInput();
		// The old input is detached from this variable before the HTJ operator takes its place as
		// the variable's input.
		oldInput.detachFrom(activeInputVar, false);

		activeInputVar.replaceChild(oldInput, htjOp);

		// set output priority of all output nodes to external
		for (QgmExpression expr : htjOp.getProjectionSpecification().getOutputExpressions()) {
			for (QgmTupleVariableRef ref : expr.getTupleVariableRefs()) {
				QgmTupleVariable var = ref.getTupleVariable();
				// Output expressions of the HTJ operator are expected to reference only HTJ nodes;
				// any other tuple variable raises an XTCexception.
				if (var instanceof QgmHtjNode) {
					QgmHtjNode htjRef = (QgmHtjNode) var;
					htjRef.setOutputPriority(AbstractTwigOptNode.OutputPriority.EXTERNAL);
				} else
					throw new XTCexception("Qgm HTJ node expected");
			}
		}

		// Post-processing starts at the twig root, the node created for the left, ancestor input
		// of the root join, and runs only after the whole twig and its output priorities are in
		// place.
		htjOp.getHtjSpec().getRootNode().embedPositionalPredicates();

		htjOp.getHtjSpec().getRootNode().analyzeOutputInfo();

		htjOp.getHtjSpec().getRootNode().calculateTupleAccessPositions();

		this.clearPattern();

	}

	/**
	 * Climbs from rootJoinOp one consumer at a time and folds each absorbable operator into
	 * twigOp. The loop stops at the first operator that fails its check, is of an unhandled kind,
	 * or carries positional attributes, and also at a complex merge. The returned context names
	 * the tuple variable whose input the caller must replace. Its output nodes have already been
	 * written into the HTJ operator's projection.
	 */
	private static DiscoveredHtjOperator discoverTwigOperator(QgmTranslationContext translationContext,
			QgmStructuralJoinOp rootJoinOp, boolean contextComputation) throws XTCexception {
		QgmHtjOp twigOp = new QgmHtjOp(translationContext);

		QgmOperator iteratingOperator = rootJoinOp;
		// input tracks the tuple variable through which the walk reached iteratingOperator; merge
		// handling uses it to key branch contexts and to redirect local references.
		QgmTupleVariable input = rootJoinOp.getTupleVariables().get(0);

		QgmHtjConstructionContext context = new QgmHtjConstructionContext();
		// mergeContextStack keeps the context from before each AND/OR split, to be restored at a
		// closing set operator. splitMergeMementoStack holds, for each open split, the branches
		// still to walk. finalContextMap keeps the end context of each branch that reached a
		// simple merge, keyed by the id of that branch's merge tuple variable.
		Stack<QgmHtjConstructionContext> mergeContextStack = new Stack<QgmHtjConstructionContext>();
		Stack<SplitOpMemento> splitMergeMementoStack = new Stack<SplitOpMemento>();
		TreeMap<Long, QgmHtjConstructionContext> finalContextMap = new TreeMap<Long, QgmHtjConstructionContext>();

		while (iteratingOperator != null) {
			if (iteratingOperator instanceof QgmStructuralJoinOp) {
				// A failed check ends the walk without absorbing this operator, so the active
				// input variable still points at the tuple variable feeding it and the HTJ
				// operator is inserted there.
				if (!checkStructuralJoinOp((QgmStructuralJoinOp) iteratingOperator))
					break;
				twigOp = integrateStructuralJoinOp(translationContext, context, twigOp,
						(QgmStructuralJoinOp) iteratingOperator);
			} else if (iteratingOperator instanceof QgmSelectOp
					&& !(iteratingOperator instanceof QgmMergeOp)) {
				// Merge operators are excluded from this case so they reach the set/merge handling
				// below; any other select must pass checkSelectOp.
				if (!checkSelectOp((QgmSelectOp) iteratingOperator))
					break;
				twigOp = integrateSelectOp(context, twigOp, (QgmSelectOp) iteratingOperator);
			} else if (iteratingOperator instanceof QgmGroupByOp) {
				// Group-bys whose outputs call position or last at top level stop the walk.
				if (!checkGroupByOp((QgmGroupByOp) iteratingOperator))
					break;
				twigOp = integrateGroupByOp(context, twigOp, (QgmGroupByOp) iteratingOperator);
			} else if (iteratingOperator instanceof QgmUnnestOp) {
				// Unnests are absorbed without a separate check; integrateUnnestOp throws on a
				// complex projection.
				twigOp = integrateUnnestOp(context, twigOp, (QgmUnnestOp) iteratingOperator);
			} else if (iteratingOperator instanceof QgmSplitOp) {
				QgmSplitOp.SplitMode mode = ((QgmSplitOp) iteratingOperator).getSplitMode();
				// Only AND, OR and PROJ splits are absorbed; LET and any other mode stop the walk.
				if (!(mode == QgmSplitOp.SplitMode.AND || mode == QgmSplitOp.SplitMode.OR
						|| mode == QgmSplitOp.SplitMode.PROJ))
					break;

				QgmSplitOp splitOp = (QgmSplitOp) iteratingOperator;
				boolean splitError = false;
				QgmOperator closingMergeOp = splitOp.getClosingMergeOperator();
				// Every branch must reach the closing merge through absorbable operators. This is
				// checked before the context changes, so a refused split leaves the twig as it
				// was.
				for (QgmTupleVariable var : splitOp.getContainingTupleVariables())
					if (!checkSplitBranch(closingMergeOp, var)) {
						splitError = true;
						break;
					}
				if (splitError)
					break;

				// Set before the branch contexts are cloned below, so the first node that each
				// branch attaches through a structural join becomes optional.
				if (mode == QgmSplitOp.SplitMode.PROJ)
					context.setNextHtjNodeOptional();

				if (mode == QgmSplitOp.SplitMode.AND || mode == QgmSplitOp.SplitMode.OR) {
					// For AND/OR, the context before the split is saved for a closing set
					// operator, and a new AND or OR node is hung below the single active output
					// node and becomes that node. getSingleQgmHtjNode throws unless exactly one
					// node is active.
					mergeContextStack.push(context.clone());
					QgmHtjNode branchTarget = context.getActiveOutputNodes().getSingleQgmHtjNode();
					QgmHtjNode newBranchingNode = null;
					if (mode == QgmSplitOp.SplitMode.OR)
						newBranchingNode = new QgmHtjNode(translationContext, QgmHtjNode.HtjNodeType.OR);
					else
						newBranchingNode = new QgmHtjNode(translationContext, QgmHtjNode.HtjNodeType.AND);
					branchTarget.appendHtjNode(newBranchingNode);
					context.getActiveOutputNodes().setSingleQgmHtjNode(newBranchingNode);
				}

				// The first branch is walked now with the current context; every other branch gets
				// a clone taken at this point, so all branches start from the same twig position.
				// Example: three branches leave one active branch and a memento holding two
				// branches and two contexts.
				ArrayList<QgmTupleVariable> subBranches = new ArrayList<QgmTupleVariable>();
				subBranches.addAll(splitOp.getContainingTupleVariables());
				QgmTupleVariable branch = subBranches.remove(0);

				ArrayList<QgmHtjConstructionContext> contexts = new ArrayList<QgmHtjConstructionContext>(
						subBranches.size());
				for (QgmTupleVariable var : subBranches)
					contexts.add(context.clone());

				splitMergeMementoStack.push(new SplitOpMemento(splitOp, subBranches, contexts));
				// Only the first branch is followed now; the other branches are resumed from the
				// memento when the walk reaches the closing merge.
				context.setActiveInputTupVar(branch);
			} else if (iteratingOperator instanceof QgmSetOp
					|| iteratingOperator instanceof QgmMergeOp) {

				// Only the set or merge operator that closes the innermost open split is handled
				// here; any other set or merge falls through and is passed over like an absorbed
				// operator.
				if (!splitMergeMementoStack.isEmpty()
						&& iteratingOperator == splitMergeMementoStack.peek().splitOp
								.getClosingMergeOperator()) {

					// At the end of each branch, a complex merge gets its local references to this
					// branch's variable redirected to the branch's output nodes. For a simple
					// merge, a copy of the branch context is stored under the id of the variable
					// the branch arrived on.
					if (iteratingOperator instanceof QgmMergeOp) {
						if (((QgmMergeOp) iteratingOperator).isComplexMergeOperator())
							replaceLocalReferences(context, input);
						else
							finalContextMap.put((long) input.getId(), context.clone());
					}
					// handling back-history for merge operator
					SplitOpMemento memento = splitMergeMementoStack.peek();
					// Switching restarts the walk at the next stored branch with its own context.
					// continue skips the consumed mark and the positional check, so the merge is
					// handled again when that branch arrives.
					if (memento.branches.size() > 0) {
						input = memento.branches.remove(0);
						context = memento.contexts.remove(0);
						context.setActiveInputTupVar(input);
						iteratingOperator = input.getHousingOperator();
						continue;
					} else {
						splitMergeMementoStack.pop();
						if (iteratingOperator instanceof QgmMergeOp) {
							// A complex merge ends the walk: after its references are redirected,
							// finalizeMergeOp moves the merge's predicate, sorting and projection
							// onto the HTJ operator.
							if (((QgmMergeOp) iteratingOperator).isComplexMergeOperator()) {

								replaceLocalReferences(context, input);
								twigOp = finalizeMergeOp(context, twigOp,
										(QgmMergeOp) iteratingOperator);
								break;
							} else {
								// For a simple merge, each output expression is a reference to one
								// branch variable, and its nodes come from that branch's stored
								// context at the reference's mask. Example: refs to branch
								// variables with ids 7 and 9 take output 0 from the context stored
								// under 7 and output 1 from the one under 9.
								QgmProjectionSpecification projSpec = iteratingOperator
										.getProjectionSpecification();
								ActiveOutputNodes newOutputNodes = new ActiveOutputNodes();
								ArrayList<QgmExpression> projSpecExprs = projSpec
										.getOutputExpressions();
								for (int i = projSpecExprs.size() - 1; i >= 0; i--) {
									QgmTupleVariableRef ref = (QgmTupleVariableRef) projSpecExprs
											.get(i).getExpression();
									QgmHtjConstructionContext ref_context = finalContextMap.get((long) ref
											.getTupleVariable().getId());
									if (ref_context == null)
										throw new XTCexception("Could not find local context");
									for (QgmHtjNode node : ref_context.getActiveOutputNodes().get(
											ref.getProjectionMask()))
										newOutputNodes.put(i, node);
								}

								context.setActiveOutputNodes(newOutputNodes);
								context.setActiveInputTupVar(iteratingOperator
										.getContainingTupleVariable());
							}
						} else {
							// pop context from stack for set operator
							context = mergeContextStack.pop();
							context.setActiveInputTupVar(iteratingOperator.getContainingTupleVariable());
						}
					}
				}
			} else if (iteratingOperator instanceof QgmDummyExpression) {
				// A dummy expression stops the walk, as does any operator kind not handled above.
				break;
			} else {
				break;
			}

			// handle local positional tuple variable references
			QgmProjectionSpecification projSpec = iteratingOperator.getProjectionSpecification();
			// An operator whose projection exposes position or context size stops the walk right
			// after being absorbed. Its flags reach the HTJ projection through completeProjSpec,
			// and the operator is not marked consumed.
			if (projSpec != null
					&& (projSpec.hasContextSizeAttribute() || projSpec.hasPosAttribute())) {
				context.setContextPosition(projSpec.hasPosAttribute());
				context.setContextSize(projSpec.hasContextSizeAttribute());
				break;
			}

			// next step
			iteratingOperator.setHtjConsumed(true);

			// Absorbed operators are marked consumed above, so the matcher refuses a structural
			// join among them as a new twig start; the walk then moves to this operator's
			// consumer.
			input = iteratingOperator.getContainingTupleVariable();
			iteratingOperator = input.getHousingOperator();
		}

		// Turns the final active output nodes into the HTJ operator's projection, in ascending
		// output position.
		context.completeProjSpec(twigOp.createAndGetProjectionSpecification());

		return new DiscoveredHtjOperator(twigOp, context);
	}

	/**
	 * Checks breadth-first that a split branch starting at input reaches closingMergeOp only
	 * through operators the walk can absorb. Nested splits must not be LET; their branches are
	 * queued and the split is remembered, so a nested merge or set operator passes only if it
	 * closes a split seen on the way. Reverse operators, failing selects and failing structural
	 * joins reject the branch. Returns true when the queue empties, that is, once each queued path
	 * has reached closingMergeOp.
	 */
	private static boolean checkSplitBranch(QgmOperator closingMergeOp, QgmTupleVariable input)
			throws XTCexception {

		LinkedList<QgmTupleVariable> queue = new LinkedList<QgmTupleVariable>();
		queue.add(input);
		HashSet<QgmOperator> knownSplitOperators = new HashSet<QgmOperator>();
		while (!queue.isEmpty()) {
			QgmTupleVariable var = queue.poll();
			QgmOperator housingOp = var.getHousingOperator();
			if (housingOp == closingMergeOp) {
				continue;
			} else if (housingOp instanceof QgmSplitOp) {
				QgmSplitOp splittOp = (QgmSplitOp) housingOp;
				QgmSplitOp.SplitMode mode = splittOp.getSplitMode();
				if (mode == QgmSplitOp.SplitMode.LET)
					return false;
				knownSplitOperators.add(splittOp);
				queue.addAll(((QgmSplitOp) housingOp).getContainingTupleVariables());
				continue;
			} else if (housingOp instanceof QgmMergeOp
					&& !knownSplitOperators.contains(((QgmMergeOp) housingOp)
							.getOpeningSplitOperator())) {
				return false;
			} else if (housingOp instanceof QgmSetOp) {
				QgmSplitOp splitOp = ((QgmSetOp) housingOp).getOpeningSplitOperator();
				if (splitOp == null)
					return false;
				if (!knownSplitOperators.contains(splitOp))
					return false;
			} else if (housingOp instanceof QgmSelectOp && !(housingOp instanceof QgmMergeOp)
					&& !(housingOp instanceof QgmStructuralJoinOp)
					&& !checkSelectOp((QgmSelectOp) housingOp)) {
				return false;
			} else if (housingOp instanceof QgmStructuralJoinOp
					&& !checkStructuralJoinOp((QgmStructuralJoinOp) housingOp, var)) {
				return false;
			} else if (housingOp instanceof QgmReverseOp) {
				return false;
			}
			// Operators that pass, including a nested merge or set operator closing a known split,
			// lead on to their consumer.
			queue.add(housingOp.getContainingTupleVariable());
		}
		return true;
	}

	/**
	 * Refuses a group-by when any output expression is a top-level call to the position or last
	 * function; calls nested inside other expressions are not inspected here.
	 */
	private static boolean checkGroupByOp(QgmGroupByOp groupByOp) throws XTCexception {
		QgmProjectionSpecification projSpec = groupByOp.getProjectionSpecification();
		for (QgmExpression expr : projSpec.getOutputExpressions()) {
			if (expr.getExpression() instanceof XTCxqueryFunctionCall) {
				Function fun = ((XTCxqueryFunctionCall) expr.getExpression()).getFunction();
				if (fun instanceof PositionFunction || fun instanceof LastFunction)
					return false;
			}
		}
		return true;
	}

	/**
	 * Checks whether the structural join can be integrated into a twig.
	 * 
	 * @param structuralJoinOp
	 *            operator to be checked
	 * @return true if the structural join can be integrated, false otherwise
	 * @throws XTCexception
	 */
	private static boolean checkStructuralJoinOp(QgmStructuralJoinOp structuralJoinOp)
			throws XTCexception {
		return checkStructuralJoinOp(structuralJoinOp, null);
	}

	/**
	 * Requires a twig axis, then checks the node test of each input fed directly by an access
	 * operator, skipping knownLegalTupVar when given. Text and any-kind tests are refused, and
	 * name or attribute tests need a qualified name that is neither null nor "*". Inputs fed by
	 * other operators are not checked. Example: an attribute test whose qualified name comes back
	 * as "*" rejects the join.
	 */
	private static boolean checkStructuralJoinOp(QgmStructuralJoinOp structuralJoinOp,
			QgmTupleVariable knownLegalTupVar) throws XTCexception {
		if (!structuralJoinOp.hasTwigAxis())
			return false;
		for (QgmTupleVariable var : structuralJoinOp.getTupleVariables()) {
			if (knownLegalTupVar != null && var.getId() == knownLegalTupVar.getId())
				continue;

			QgmOperator opInput = var.getInput();
			if (opInput instanceof QgmAccessOp) {
				// node test
				QgmAccessOp accessOp = (QgmAccessOp) opInput;
				NodeTest nodeTest = accessOp.getNodeTest();

				if (nodeTest instanceof XTCxqueryTextTest) {
					return false;
				} else if (nodeTest instanceof XTCxqueryAnyKindTest) {
					return false;
				}

				if (nodeTest instanceof XTCxqueryNameTest) {
					String nameSpace = IndexMatchingUtil.getQnameFromNodeTest(nodeTest, false);
					if (nameSpace != null && !nameSpace.equals("*")) {
						// fine
					} else {
						return false;
					}
				}

				if (nodeTest instanceof XTCxqueryAttributeTest) {
					String nameSpace = IndexMatchingUtil.getQnameFromNodeTest(nodeTest, false);
					if (nameSpace != null && !nameSpace.equals("*")) {
						// fine
					} else {
						return false;
					}
				}
			}

		}
		return true;
	}

	/**
	 * Accepts only a select with one for-quantified tuple variable and no sorting specification,
	 * matching what integrateSelectOp demands. The predicate check below can still reject it.
	 */
	private static boolean checkSelectOp(QgmSelectOp selectOp) throws XTCexception {

		if (selectOp.getNoOfTupleVariables() != 1)
			return false;

		if (selectOp.getSortingSpecification() != null)
			return false;

		if (!(selectOp.getTupleVariables().get(0).isFor()))
			return false;

		boolean contextFound = false;

		// check predicate
		QgmExpression predicate = selectOp.getPredicate();
		if (predicate != null) {
			// with more than one variable, all must be identical
			ArrayList<QgmTupleVariableRef> tvRefs = predicate.getTupleVariableRefs();
			// A single reference is checked for context use; a predicate that holds none is
			// accepted without further checks.
			if (tvRefs.size() > 1) {
				QgmTupleVariable var = tvRefs.get(0).getTupleVariable();
				// Each reference must be a context reference to the first reference's variable;
				// refs to variable ids 4, 4 and 5 fail at the third.
				for (int tvc = 0; tvc < tvRefs.size(); tvc++)
					if (tvRefs.get(tvc).wasContextRef()) {
						if (tvRefs.get(tvc).getTupleVariable().getId() == var.getId())
							contextFound = true;
						else
							return false;
					} else
						return false;
			} else if (tvRefs.size() == 1 && tvRefs.get(0).wasContextRef()) {
				contextFound = true;
			}
		}

		return true;
	}

	/**
	 * Folds a select directly into its input operator rather than into a twig. The select's
	 * projection is rewritten in terms of the input's projection and handed to the input operator,
	 * which then replaces the select in its consumer. Nothing changes when the select has sorting,
	 * more than one tuple variable, a non-for variable, or a predicate that is not a bare tuple
	 * variable reference.
	 */
	private void integrateSelectOp(QgmTupleVariable var) throws XTCexception {
		QgmOperator housingOp = var.getHousingOperator();
		if (!(housingOp instanceof QgmSelectOp))
			return;
		if (housingOp.getSortingSpecification() != null)
			return;
		QgmSelectOp selectOp = (QgmSelectOp) housingOp;
		if (selectOp.getTupleVariables().size() != 1)
			return;
		if (!var.isFor())
			return;

		QgmProjectionSpecification input_projSpec = var.getInput().getProjectionSpecification();

		QgmProjectionSpecification select_projSpec = null;

		QgmExpression predicate = selectOp.getPredicate();

		if (predicate != null) {
			if (!(predicate.getExpression() instanceof QgmTupleVariableRef))
				return;
		}

		if (predicate != null) {
			// set optional state of corresponding HTJ node to false
			int projMask = ((QgmTupleVariableRef) predicate.getExpression()).getProjectionMask();
			QgmHtjNode htjNode = (QgmHtjNode) ((QgmTupleVariableRef) input_projSpec
					.getOutputExpressions().get(projMask).getExpression()).getTupleVariable();
			htjNode.setOptional(false);
		}

		select_projSpec = selectOp.getProjectionSpecification();
		// reorganize projection specification
		for (QgmExpression expr : select_projSpec.getOutputExpressions()) {
			for (QgmTupleVariableRef ref : expr.getTupleVariableRefs()) {
				// A reference with mask m is replaced by the reference found in the input's output
				// expression at position m. Example: a ref with mask 2 takes the reference in the
				// input's third output expression.
				int projMask = ref.getProjectionMask();
				QgmTupleVariableRef newRef = (QgmTupleVariableRef) input_projSpec
						.getOutputExpressions().get(projMask).getExpression();
				ref.getParent().replaceChild(ref, newRef);
			}
			// The expression's reference bookkeeping is rebuilt after its references were swapped.
			expr.reorganizeTupVarRefs();
		}
		var.getInput().setProjectionSpecification(select_projSpec);

		// The select leaves the graph: its consumer now reads the input operator directly.
		selectOp.getContainingTupleVariable().replaceChild(selectOp, var.getInput());

	}

	/**
	 * Used when a complex merge closes the last split branch. The HTJ operator takes over the
	 * merge's predicate, sorting and projection, so its output has the merge's shape. Clearing the
	 * active output nodes leaves completeProjSpec nothing to add from them.
	 */
	private static QgmHtjOp finalizeMergeOp(QgmHtjConstructionContext context, QgmHtjOp htjOp,
			QgmMergeOp mergeOp) throws XTCexception {
		QgmExpression predicate = mergeOp.getPredicate();
		if (predicate != null)
			htjOp.mergePredicate(predicate.getExpression());
		QgmSortingSpecification sortSpec = mergeOp.getSortingSpecification();
		if (sortSpec != null)
			htjOp.setSortingSpecification(sortSpec);

		QgmProjectionSpecification projSpec = mergeOp.getProjectionSpecification();
		htjOp.setProjectionSpecification(projSpec);

		context.setActiveInputTupVar(mergeOp.getContainingTupleVariable());
		context.clearActiveOutputNodes();

		return htjOp;
	}

	/**
	 * Rebinds each local reference of var to the single active output node at the reference's
	 * mask, keeping its context mode or using 0 when none is set; getFirst throws when a mask has
	 * no node or several.
	 */
	private static void replaceLocalReferences(QgmHtjConstructionContext context, QgmTupleVariable var)
			throws XTCexception {
		// redirect the local references of the variable to the active output nodes
		ActiveOutputNodes activeOutputNodes = context.getActiveOutputNodes();
		for (QgmTupleVariableRef localRef : var.getLocalReferences()) {
			QgmHtjNode outNode = activeOutputNodes.getFirst(localRef.getProjectionMask());
			if (localRef.getContextMode() != null)
				localRef.resetTupleVariable(outNode,
						localRef.getContextMode());
			else
				localRef.resetTupleVariable(outNode, 0);
		}
	}

	/**
	 * Absorbs a select on top of the twig: its output positions are remapped onto existing HTJ
	 * nodes, and its predicate is attached to the twig. It throws when the select has more than
	 * one tuple variable or a sorting specification, when it does not read the current active
	 * input variable, or when no output node is active yet.
	 */
	private static QgmHtjOp integrateSelectOp(QgmHtjConstructionContext context, QgmHtjOp htjOp,
			QgmSelectOp selectOp) throws XTCexception {
		// select op must provide one entry in the proj spec for each outgoing
		// tuple var
		if (selectOp.getNoOfTupleVariables() != 1)
			throw new XTCexception(
					"HtjDiscoveryPattern [transform] could not integrate select operator; too many tuple variables.");

		htjOp.createAndGetHtjSpecification();

		if (!context.hasActiveOutputNode())
			throw new XTCexception("HtjDiscoveryPattern [transform] no active output node found");

		if (selectOp.getTupleVariables().get(0).getId() != context.getActiveInputTupVar().getId())
			throw new XTCexception("HtjDicoveryPattern [transform] uncorrect input tuple variable");

		QgmProjectionSpecification projSpec = selectOp.getProjectionSpecification();
		QgmSortingSpecification sortSpec = selectOp.getSortingSpecification();

		if (sortSpec != null)
			throw new XTCexception(
					"HtjDiscoveryPattern [transform] cannot integerate sorting specification");

		ActiveOutputNodes oldOutputNodes = context.getActiveOutputNodes();
		ActiveOutputNodes newOutputNodes = new ActiveOutputNodes();

		ArrayList<QgmExpression> projSpecExprs = projSpec.getOutputExpressions();
		// Output positions are rebuilt from the select's projection. A bare reference reuses the
		// node at its mask. A computed expression is rebound to its nodes and placed on the node
		// that QgmHtjNode.getLcaHtjNode returns for them, and that node also carries the
		// expression.
		for (int i = projSpecExprs.size() - 1; i >= 0; i--) {
			QgmExpression expr = projSpecExprs.get(i);
			if (expr.getExpression() instanceof QgmTupleVariableRef) {
				newOutputNodes
						.put(i, oldOutputNodes.getFirst(expr
								.getTupleVariableRefs().get(0).getProjectionMask()));
			} else {
				ArrayList<QgmTupleVariableRef> tvRefs = expr.getTupleVariableRefs();
				ArrayList<QgmHtjNode> nodeList = new ArrayList<QgmHtjNode>();
				for (QgmTupleVariableRef ref : tvRefs) {
					QgmHtjNode node = oldOutputNodes.getFirst(ref.getProjectionMask());
					nodeList.add(node);
					ref.resetTupleVariable(node, 0);
				}

				QgmHtjNode lca = QgmHtjNode.getLcaHtjNode(nodeList);
				newOutputNodes.put(i, lca);
				lca.setOutputExpression(expr, false);
			}
		}

		QgmExpression predicate = selectOp.getPredicate();
		if (predicate != null) {
			// integrate predicate
			ArrayList<QgmTupleVariableRef> tvRefs = predicate.getTupleVariableRefs();
			// find output node to relate predicate to
			QgmTupleVariableRef condInputTupVarRef = null;
			// Each predicate reference is rebound to the HTJ node at its mask; wasContextRef is
			// read first and set again afterwards, so a context reference is still marked as one
			// after rebinding.
			for (QgmTupleVariableRef ref : tvRefs) {
				boolean isContext = ref.wasContextRef();
				QgmHtjNode outputNode = oldOutputNodes.getFirst(ref.getProjectionMask());
				if (ref.getContextMode() != null)
					ref.resetTupleVariable(outputNode, ref.getContextMode());
				else
					ref.resetTupleVariable(outputNode, 0);
				if (isContext)
					ref.setWasContextRef(true);
			}
			// The predicate is tied to the node of its first reference. A bare reference only
			// makes that node non-optional; any other predicate becomes an output filter on the
			// node's group root, and a node without a group root throws.
			condInputTupVarRef = predicate.getTupleVariableRefs().get(0);

			QgmHtjNode outputNode = (QgmHtjNode) condInputTupVarRef.getTupleVariable();
			if (predicate.getExpression() instanceof QgmTupleVariableRef)
				outputNode.setOptional(false);
			else {
				// set predicate as output filter
				QgmHtjNode groupRoot = outputNode.getGroupRoot();
				if (groupRoot != null)
					groupRoot.addOutputFilter(predicate);
				else
					throw new XTCexception("Could not find group root to integrate predicate in twig");
			}

		}

		// The select's output positions now map to twig nodes, and the select's consumer becomes
		// the next active input.
		context.setActiveOutputNodes(newOutputNodes);
		context.setActiveInputTupVar(selectOp.getContainingTupleVariable());

		return htjOp;
	}

	/**
	 * Absorbs an unnest: each output reference is mapped back to an active node, and the parents
	 * of these nodes stop being nested or grouped. It throws when no output node is active, when
	 * the unnest does not read the active input, or when its projection is complex.
	 */
	private static QgmHtjOp integrateUnnestOp(QgmHtjConstructionContext context, QgmHtjOp htjOp,
			QgmUnnestOp unnestOp) throws XTCexception {
		htjOp.createAndGetHtjSpecification();

		if (!context.hasActiveOutputNode())
			throw new XTCexception("HtjDiscoveryPattern [transform] no active output node found");

		if (unnestOp.getTupleVariables().get(0).getId() != context.getActiveInputTupVar().getId())
			throw new XTCexception("HtjDicoveryPattern [trasform] uncorrect input tuple variable");

		QgmProjectionSpecification projSpec = unnestOp.getProjectionSpecification();

		if (projSpec.isComplexProjSpec())
			throw new XTCexception(
					"HtjDiscoveryPattern [transform] complex proj spec in unnest not allowed");

		unnestOp.createAndGetNestingSpecification().getNestRefs();

		ActiveOutputNodes oldOutputNodes = context.getActiveOutputNodes();
		ActiveOutputNodes newOutputNodes = new ActiveOutputNodes();

		ArrayList<QgmExpression> projSpecExprs = projSpec.getOutputExpressions();

		// once a node with context position and/or size is found, the
		// following projection masks are shifted by the number of these
		// context entries
		int contextOffset = 0;
		for (int i = 0; i < projSpecExprs.size(); i++) {
			QgmTupleVariableRef ref = (QgmTupleVariableRef) projSpecExprs.get(i).getExpression();
			QgmHtjNode ref_old = null;
			int projMask = ref.getProjectionMask();
			if (contextOffset == 0)
				ref_old = oldOutputNodes.getFirst(projMask);
			else {
				// Example: if the node at mask 0 carries both position and size, the offset
				// becomes 2; a later reference with mask 1 or 2 then maps to key 0, and mask 3
				// maps to key 1.
				if (projMask <= contextOffset) {
					ref_old = oldOutputNodes.getFirst(0);
				} else
					ref_old = oldOutputNodes.getFirst(projMask - contextOffset);
			}
			// The offset is set at most once, by the first node found with position or size;
			// position plus size adds 2, either one alone adds 1.
			if (ref_old.hasContextPosition() && ref_old.hasContextSize() && contextOffset == 0) {
				contextOffset += 2;
			} else if ((ref_old.hasContextSize() || ref_old.hasContextPosition()) && contextOffset == 0) {
				contextOffset++;
			}

			// HTJ does not maintain groups and lists anymore, so we can stop
			// output generation at all group root nodes from now on
			QgmHtjNode parent = ref_old.getParent();
			if (parent != null) {
				parent.setNested(false);
				parent.setGroupRoot(null);
			}

			newOutputNodes.put(i, ref_old);
		}

		context.setActiveOutputNodes(newOutputNodes);
		context.setActiveInputTupVar(unnestOp.getContainingTupleVariable());

		return htjOp;
	}

	/**
	 * Absorbs a group-by. Nodes named by its nesting references are marked nested, output
	 * positions are remapped onto nodes, and nodes below the first nesting node get it as their
	 * group root. Position and last calls set flags on their argument's node. A reference with
	 * mask 0 under a multi-variable group specification stands for the whole group key.
	 */
	private static QgmHtjOp integrateGroupByOp(QgmHtjConstructionContext context, QgmHtjOp htjOp,
			QgmGroupByOp groupByOp) throws XTCexception {
		htjOp.createAndGetHtjSpecification();

		QgmProjectionSpecification projSpec = groupByOp.getProjectionSpecification();

		ArrayList<QgmTupleVariableRef> nestRefs = groupByOp.createAndGetNestingSpecification()
				.getNestRefs();

		ActiveOutputNodes oldOutputNodes = context.getActiveOutputNodes();

		ArrayList<QgmHtjNode> nestingNodes = new ArrayList<QgmHtjNode>();
		for (QgmTupleVariableRef ref : nestRefs) {
			QgmHtjNode node = oldOutputNodes.getFirst(ref.getProjectionMask());
			node.setNested(true);
			nestingNodes.add(node);
		}

		// Throws IndexOutOfBoundsException when the group-by has no nesting references.
		QgmHtjNode firstNestingNode = nestingNodes.get(0);

		ArrayList<QgmTupleVariableRef> groupSpec = groupByOp.getGroupSpec();

		ActiveOutputNodes newOutputNodes = new ActiveOutputNodes();

		ArrayList<QgmExpression> projSpecExprs = projSpec.getOutputExpressions();
		for (int i = 0; i < projSpecExprs.size(); i++) {
			QgmOperator operator = projSpecExprs.get(i).getExpression();
			QgmHtjNode outputNode = null;
			// One level of wrapping is unwrapped, so position called over last over a reference
			// sets both flags on that reference's node.
			if (operator instanceof XTCxqueryFunctionCall) {
				boolean contextPosition = false;
				boolean contextSize = false;
				XTCxqueryFunctionCall call = (XTCxqueryFunctionCall) operator;
				Function fun = call.getFunction();
				if (fun.getName().equals("xtc-fn:position"))
					contextPosition = true;
				if (fun.getName().equals("xtc-fn:last"))
					contextSize = true;

				QgmOperator childOperator = call.getQgmArguments().get(0);
				if (childOperator instanceof XTCxqueryFunctionCall) {
					call = (XTCxqueryFunctionCall) childOperator;
					fun = call.getFunction();
					if (fun.getName().equals("xtc-fn:position"))
						contextPosition = true;
					if (fun.getName().equals("xtc-fn:last"))
						contextSize = true;
					childOperator = call.getQgmArguments().get(0);
				} else if (!(childOperator instanceof QgmTupleVariableRef))
					throw new XTCexception(
							"HtjDiscoveryPattern [transform] need tuple variable reference as function paramter");

				QgmTupleVariableRef childRef = (QgmTupleVariableRef) childOperator;

				outputNode = oldOutputNodes.getFirst(childRef.getProjectionMask());
				outputNode.setContextPosition(contextPosition);
				outputNode.setContextSize(contextSize);

				// Only nodes below the first nesting node are grouped under it.
				if (outputNode.getLightID().isDescendantOf(firstNestingNode.getLightID()))
					outputNode.setGroupRoot(firstNestingNode);
			} else if (operator instanceof QgmTupleVariableRef) {
				QgmTupleVariableRef ref = (QgmTupleVariableRef) operator;
				// a reference to position 0 stands for the group spec, unless
				// it consists of a single variable
				if (ref.getProjectionMask() != 0 || groupSpec.size() == 1) {
					outputNode = oldOutputNodes.getFirst(ref.getProjectionMask());
					if (outputNode.getLightID().isDescendantOf(firstNestingNode.getLightID()))
						outputNode.setGroupRoot(firstNestingNode);
				}
			} else
				throw new XTCexception(
						"HtjDiscoveryPattern [transform] could not manage output expression");

			// outputNode stays null only for a mask-0 reference under a multi-variable group
			// specification. All key nodes then share position i, which completeProjSpec turns
			// into a tuple builder; group spec refs with masks 0 and 1 put both nodes under key i.
			if (outputNode == null) {
				for (QgmTupleVariableRef ref : groupSpec) {
					newOutputNodes.put(i, oldOutputNodes.getFirst(ref.getProjectionMask()));
				}
			} else {
				newOutputNodes.put(i, outputNode);
			}
		}

		context.setActiveOutputNodes(newOutputNodes);
		context.setActiveInputTupVar(groupByOp.getContainingTupleVariable());

		return htjOp;
	}

	/**
	 * Adds one structural join to the twig. The first join detaches both access inputs, gives each
	 * a new FOR tuple variable on the HTJ operator, and makes the ancestor node the root with the
	 * descendant below it on the join's axis. Later joins attach only the input not yet in the
	 * twig, as a child of the node for the active input.
	 */
	private static QgmHtjOp integrateStructuralJoinOp(QgmTranslationContext translationContext,
			QgmHtjConstructionContext context, QgmHtjOp htjOp, QgmStructuralJoinOp structuralJoinOp)
			throws XTCexception {

		QgmHtjSpecification htjSpec = htjOp.createAndGetHtjSpecification();

		QgmTupleVariable rightInput = structuralJoinOp.getTupleVariables().get(0); // descendants
		QgmTupleVariable leftInput = structuralJoinOp.getTupleVariables().get(1); // ancestors

		QgmProjectionSpecification projSpec = structuralJoinOp.getProjectionSpecification();
		if (projSpec.isComplexProjSpec())
			throw new XTCexception(
					"HtjDiscoveryPattern [transform] complex proj specs in struct joins not allowed");
		// collect the output tuple variable refs of the proj spec
		ArrayList<QgmExpression> projExprs = projSpec.getOutputExpressions();
		ArrayList<QgmTupleVariableRef> outputRefs = new ArrayList<QgmTupleVariableRef>(
				projExprs.size());
		for (QgmExpression expr : projExprs)
			outputRefs.addAll(expr.getTupleVariableRefs());
		// The join's predicate is expected to be an axis predicate; its axis labels the edge to
		// each new node.
		QgmAxisPredicate axisPredicate = (QgmAxisPredicate) structuralJoinOp.getPredicate()
				.getExpression();
		int axis = axisPredicate.getAxis();

		// No active output node means this is the twig's first join.
		if (!context.hasActiveOutputNode()) {
			QgmOperator leftInputOp = leftInput.getInput();
			QgmOperator rightInputOp = rightInput.getInput();
			// detach from old parent
			leftInputOp.detachFrom(leftInput, false);
			rightInputOp.detachFrom(rightInput, false);

			QgmTupleVariable newAncestorTupVar = new QgmTupleVariable(translationContext
					.getTupVarId(), "$htjtupvar", htjOp, leftInputOp, QgmTupleVariable.Quantifier.FOR);

			QgmTupleVariable newDescendantTupVar = new QgmTupleVariable(translationContext
					.getTupVarId(), "$htjtupvar", htjOp, rightInputOp,
					QgmTupleVariable.Quantifier.FOR);

			htjOp.addTupleVar(newAncestorTupVar);
			htjOp.addTupleVar(newDescendantTupVar);

			QgmHtjNode ancestorHtjNode = new QgmHtjNode(newAncestorTupVar);
			htjSpec.setRootNode(ancestorHtjNode);
			QgmHtjNode descendantHtjNode = new QgmHtjNode(axis, newDescendantTupVar);

			ancestorHtjNode.appendHtjNode(descendantHtjNode);

			int ordinal = 0;
			ActiveOutputNodes newOutputNodes = new ActiveOutputNodes();
			// Output positions follow the order of references in the join's projection; references
			// to the left input map to the ancestor node, all others to the descendant. Example:
			// refs (right, left) give position 0 the descendant and position 1 the ancestor.
			for (QgmTupleVariableRef ref : outputRefs) {
				if (ref.getTupleVariable().getId() == leftInput.getId())
					newOutputNodes.put(ordinal, ancestorHtjNode);
				else
					newOutputNodes.put(ordinal, descendantHtjNode);

				ordinal++;
			}

			context.setActiveOutputNodes(newOutputNodes);
			context.setActiveInputTupVar(structuralJoinOp.getContainingTupleVariable());
		} else {
			// the input not yet in the twig is attached as a new node below
			// the active output node of the active input
			QgmTupleVariable variable = context.getActiveInputTupVar();
			QgmTupleVariable nextInput = null;
			// The active input variable is the join input that already leads to the twig, so the
			// other input is the new one; identity comparison decides which.
			if (variable == leftInput) {
				nextInput = rightInput;
			} else
				nextInput = leftInput;

			QgmOperator nextInputOp = nextInput.getInput();
			nextInputOp.detachFrom(nextInput, false);
			QgmTupleVariable newTupVar = new QgmTupleVariable(translationContext.getTupVarId(),
					"$htjtupvar", htjOp, nextInputOp, QgmTupleVariable.Quantifier.FOR);
			htjOp.addTupleVar(newTupVar);
			QgmHtjNode newHtjNode = new QgmHtjNode(axis, newTupVar);
			// nextHtjNodeOptional is called first, so a pending PROJ flag is consumed by this node
			// even when the variable is outer, which also makes the node optional.
			newHtjNode.setOptional(context.nextHtjNodeOptional() || variable.isOuter());

			// The axis predicate's reference to the active input gives the mask of the node that
			// the new node hangs under.
			QgmTupleVariableRef activeInputRef = axisPredicate.getTupVarRefForId(variable.getId());
			QgmHtjNode activeInputNode = context.getActiveOutputNodes().getFirst(
					activeInputRef.getProjectionMask());

			activeInputNode.appendHtjNode(newHtjNode);

			// create new active output nodes, i.e. reassign activenodes where
			// needed
			ActiveOutputNodes newOutputNodes = new ActiveOutputNodes();
			ActiveOutputNodes oldActiveNodes = context.getActiveOutputNodes();
			// References to the new input map to the new node; the others keep the node found at
			// their mask in the previous mapping.
			for (int i = outputRefs.size() - 1; i >= 0; i--) {
				QgmTupleVariableRef ref = outputRefs.get(i);
				if (ref.getTupleVariable().getId() == nextInput.getId())
					newOutputNodes.put(i, newHtjNode);
				else
					newOutputNodes.put(i, oldActiveNodes.getFirst(ref.getProjectionMask()));
			}
			context.setActiveOutputNodes(newOutputNodes);
			context.setActiveInputTupVar(structuralJoinOp.getContainingTupleVariable());
		}

		return htjOp;
	}

	/**
	 * State of one path of the upward walk. activeInputTupVar is the variable the next absorbed
	 * operator must read and where the HTJ operator is finally plugged in. activeOutputNodes maps
	 * each output position of the last absorbed operator to HTJ nodes. The position and size flags
	 * end up in the HTJ projection, and nextHtjNodeOptional is a one-shot flag set by PROJ splits.
	 */
	private static class QgmHtjConstructionContext {
		private ActiveOutputNodes activeOutputNodes;
		QgmTupleVariable activeInputTupVar;

		private boolean contextPosition;
		private boolean contextSize;
		private boolean nextHtjNodeOptional = false;

		public QgmHtjConstructionContext() {
			super();
			activeOutputNodes = new ActiveOutputNodes();
		}

		public QgmHtjConstructionContext(ActiveOutputNodes activeOutputNodes,
				QgmTupleVariable activeInputTupVar, boolean contextPosition, boolean contextSize,
				boolean nextHtjNodeOptional) {
			super();
			this.activeOutputNodes = activeOutputNodes;
			this.activeInputTupVar = activeInputTupVar;
			this.contextPosition = contextPosition;
			this.contextSize = contextSize;
			this.nextHtjNodeOptional = nextHtjNodeOptional;
		}

		public void clearActiveOutputNodes() {
			this.activeOutputNodes = new ActiveOutputNodes();
		}

		@Override
		public String toString() {
			return "AI: " + activeInputTupVar + ", AO: " + activeOutputNodes.toString();
		}

		@Override
		public QgmHtjConstructionContext clone() {
			// Output-node lists are copied, so one branch can remap positions without touching
			// another branch's lists; the HTJ nodes and the tuple variable are shared.
			return new QgmHtjConstructionContext(activeOutputNodes.clone(), activeInputTupVar,
					contextPosition, contextSize, nextHtjNodeOptional);
		}

		/**
		 * Writes the flags, then one output expression per active position in ascending key order.
		 * A single node becomes a reference to it, or to its group root when that root carries an
		 * output expression. Several nodes become a tuple builder over references to each.
		 */
		public QgmProjectionSpecification completeProjSpec(QgmProjectionSpecification projSpec)
				throws XTCexception {
			projSpec.setContextSizeAttribute(this.contextSize);
			projSpec.setPosAttribute(contextPosition);

			for (Integer i : activeOutputNodes.keySet()) {
				ArrayList<QgmHtjNode> outputNodes = activeOutputNodes.get(i);
				if (outputNodes.size() == 1) {
					QgmHtjNode outputNode = outputNodes.get(0);
					if (outputNode.getGroupRoot() == null) {
						projSpec.addOutputExpression(new QgmTupleVariableRef(outputNode));
					} else {
						if (outputNode.getGroupRoot().getOutputExpression() != null)
							projSpec.addOutputExpression(new QgmTupleVariableRef(outputNode
									.getGroupRoot()));
						else
							projSpec.addOutputExpression(new QgmTupleVariableRef(outputNode));
					}
				} else {
					ArrayList<QgmTupleVariableRef> refs = new ArrayList<QgmTupleVariableRef>(
							outputNodes.size());
					for (QgmHtjNode ref : outputNodes)
						refs.add(new QgmTupleVariableRef(ref));
					projSpec.addOutputExpression(new QgmTupleBuilderExpr(refs));
				}
			}

			return projSpec;
		}

		public boolean hasActiveOutputNode() {
			return activeOutputNodes.size() > 0;
		}

		public QgmTupleVariable getActiveInputTupVar() {
			return activeInputTupVar;
		}

		public void setActiveInputTupVar(QgmTupleVariable activeInputTupVar) {
			this.activeInputTupVar = activeInputTupVar;
		}

		public ActiveOutputNodes getActiveOutputNodes() {
			return activeOutputNodes;
		}

		public void setActiveOutputNodes(ActiveOutputNodes activeOutputNodes) {
			this.activeOutputNodes = activeOutputNodes;
		}

		public boolean isContextPosition() {
			return contextPosition;
		}

		public void setContextPosition(boolean contextPosition) {
			this.contextPosition = contextPosition;
		}

		public boolean isContextSize() {
			return contextSize;
		}

		public void setContextSize(boolean contextSize) {
			this.contextSize = contextSize;
		}

		/**
		 * Returns the flag and clears it, so only the first caller after setNextHtjNodeOptional
		 * sees true.
		 */
		public boolean nextHtjNodeOptional() {
			if (nextHtjNodeOptional) {
				nextHtjNodeOptional = false;
				return true;
			} else
				return nextHtjNodeOptional;
		}

		public void setNextHtjNodeOptional() {
			this.nextHtjNodeOptional = true;
		}
	}

	/**
	 * Maps output positions to lists of HTJ nodes in ascending key order. Most positions hold one
	 * node; a group-by key can place several under one position.
	 */
	private static class ActiveOutputNodes {

		private TreeMap<Integer, ArrayList<QgmHtjNode>> activeOutputNodes;

		/**
		 * Constructs an empty ActiveOutputNodes bucket datastructur.
		 */
		public ActiveOutputNodes() {
			this.activeOutputNodes = new TreeMap<Integer, ArrayList<QgmHtjNode>>();
		}

		private ActiveOutputNodes(TreeMap<Integer, ArrayList<QgmHtjNode>> activeOutputNodes) {
			this.activeOutputNodes = activeOutputNodes;
		}

		@Override
		public String toString() {
			return activeOutputNodes.toString();
		}

		@Override
		public ActiveOutputNodes clone() {
			TreeMap<Integer, ArrayList<QgmHtjNode>> newMap = new TreeMap<Integer, ArrayList<QgmHtjNode>>();
			for (Integer key : activeOutputNodes.keySet())
				newMap.put(key, (ArrayList<QgmHtjNode>) activeOutputNodes.get(key).clone());
			return new ActiveOutputNodes(newMap);
		}

		public int size() {
			return this.activeOutputNodes.size();
		}

		public Set<Integer> keySet() {
			return activeOutputNodes.keySet();
		}

		public ArrayList<QgmHtjNode> get(int i) {
			return activeOutputNodes.get(i);
		}

		/**
		 * Requires exactly one position holding exactly one node, as at an AND/OR split; otherwise
		 * it throws.
		 */
		public QgmHtjNode getSingleQgmHtjNode() throws XTCexception {
			if (activeOutputNodes.size() != 1)
				throw new XTCexception(
						"Cannot return single HTJ node, because multiple nodes are active.");
			Integer key = activeOutputNodes.keySet().iterator().next();
			ArrayList<QgmHtjNode> list = activeOutputNodes.get(key);
			if (list.size() != 1)
				throw new XTCexception(
						"Cannot return single HTJ node, because multiple nodes are active.");
			return list.get(0);
		}

		public void setSingleQgmHtjNode(QgmHtjNode node) throws XTCexception {
			if (activeOutputNodes.size() != 1)
				throw new XTCexception(
						"Cannot return single HTJ node, because multiple nodes are active.");
			Integer key = activeOutputNodes.keySet().iterator().next();
			ArrayList<QgmHtjNode> list = activeOutputNodes.get(key);
			if (list.size() != 1)
				throw new XTCexception(
						"Cannot return single HTJ node, because multiple nodes are active.");
			// The node is replaced inside the existing list, so the list object itself stays the
			// same.
			list.set(0, node);
		}

		/**
		 * Throws both when the position is missing and when it holds more than one node, so
		 * callers may use it only where the mapping is one to one.
		 */
		public QgmHtjNode getFirst(int i) throws XTCexception {
			ArrayList<QgmHtjNode> nodes = activeOutputNodes.get(i);
			if (nodes == null)
				throw new XTCexception("No active output nodes on key " + i + " found");
			else {
				if (nodes.size() != 1)
					throw new XTCexception("Found wrong number of active output nodes "
							+ nodes.size());
				return nodes.get(0);
			}
		}

		/**
		 * Appends rather than replaces: two puts on the same position leave two nodes there. The
		 * list is created on first use.
		 */
		public void put(int i, QgmHtjNode node) {
			ArrayList<QgmHtjNode> outputList = activeOutputNodes.get(i);
			if (outputList == null)
				outputList = new ArrayList<QgmHtjNode>(3);

			outputList.add(node);
			activeOutputNodes.put(i, outputList);
		}
	}

	/**
	 * Pairs the built HTJ operator with the final context, whose active input variable tells
	 * transform where to plug the operator in.
	 */
	private static class DiscoveredHtjOperator {
		private QgmHtjOp htjOp;
		private QgmHtjConstructionContext context;

		public DiscoveredHtjOperator(QgmHtjOp htjOp, QgmHtjConstructionContext context) {
			super();
			this.htjOp = htjOp;
			this.context = context;
		}

		public QgmHtjOp getHtjOp() {
			return htjOp;
		}

		public QgmHtjConstructionContext getContext() {
			return context;
		}
	}

	/**
	 * Bookkeeping for one open split: branches and contexts are parallel lists of the branches not
	 * yet walked and the context each starts from, taken from the front together.
	 */
	private static class SplitOpMemento {
		private QgmSplitOp splitOp;
		private ArrayList<QgmTupleVariable> branches;
		private ArrayList<QgmHtjConstructionContext> contexts;

		public SplitOpMemento(QgmSplitOp splitOp, ArrayList<QgmTupleVariable> branches,
				ArrayList<QgmHtjConstructionContext> contexts) {
			super();
			this.splitOp = splitOp;
			this.branches = branches;
			this.contexts = contexts;
		}
	}

}
