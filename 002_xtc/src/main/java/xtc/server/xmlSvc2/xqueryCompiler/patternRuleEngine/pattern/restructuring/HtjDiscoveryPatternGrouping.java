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

/**
 * Searches for structural joins to construct htj on top
 */
// TODO support let clause in split operators
public class HtjDiscoveryPatternGrouping extends AbstractPattern implements Pattern {
	
	/**
	 * The pattern is not kept for later rounds once it has been applied.
	 */
	@Override
	public boolean keepInMesh() {
		return false;
	}

	
	/**
	 * Matches structural joins which can be integrated into an htj operator.
	 * @param txc
	 */
	public HtjDiscoveryPatternGrouping(QgmTranslationContext txc) {
		super(txc);
		this.patternRoot = new PatternNode(
				QgmStructuralJoinOp.class.getSimpleName(),
				null,
				PatternNode.PATTERN_DESCENDANT_AXIS,
				PatternNode.PATTERN_ONCE_OCCURRENCE,
				new ProgrammedMatcher() {
					@Override
					public boolean match(PatternNodeHit hit) throws XTCexception {
						
						QgmStructuralJoinOp sjop = (QgmStructuralJoinOp) hit.getHitMatchable();
						/*
						 * Do not take a previous integrated structural join node
						 */
						if (sjop.isHtjConsumed() == true)
							return false;
						
						if (checkStructuralJoinOp(sjop) == false)
							return false;
						
						// Index 0 is the left and index 1 the right tuple variable; both must be
						// fed directly by access operators.
						QgmTupleVariable tupleVarRight = sjop.getTupleVariables().get(1);
						QgmTupleVariable tupleVarLeft = sjop.getTupleVariables().get(0);
						
						/*
						 * Check input type
						 */
						if (checkInput(tupleVarRight) == false || checkInput(tupleVarLeft) == false)
							return false;
						
						QgmTupleVariable containingTupVar = sjop.getContainingTupleVariable();
						
						if (containingTupVar == null)
							return false;
						QgmOperator housingOperator = containingTupVar.getHousingOperator();						
						
						if (housingOperator instanceof QgmMergeOp)
							return false;
						
						if (housingOperator instanceof QgmUnnestOp)
							return false;
						
						if (housingOperator instanceof QgmGroupByOp)
							return false;
						
						if (housingOperator instanceof QgmSetOp)
							return false;
						
						if (housingOperator instanceof QgmHtjOp)
							return false;
						
						if (housingOperator instanceof QgmReverseOp)
							return false;
						
						if (housingOperator instanceof QgmStructuralJoinOp) {
							QgmStructuralJoinOp inputSjop = (QgmStructuralJoinOp) housingOperator;
							
							/*
							 * The consuming structural join has to be integrable as well
							 */
							if (checkStructuralJoinOp(inputSjop) == false)
								return false;
						}
						
						// Of the select operators, only structural joins may consume the match.
						// Other selects end the match.
						if (housingOperator instanceof QgmSelectOp && !(housingOperator instanceof QgmStructuralJoinOp)) {
							return false;
						}
						
						if (housingOperator instanceof QgmSplitOp) {
							// Let clauses are not allowed for htj integration
							QgmSplitOp.SplitMode splitMode = ((QgmSplitOp) housingOperator).getSplitMode();
							
							if (splitMode == QgmSplitOp.SplitMode.LET) 
								return false;
						}
						
						return true;
					}

					/**
					 * Check the input of a tuple variable. Only access operators are accepted.
					 * @param tupleVar TupleVariable to be checked
					 * @return true if input is correct
					 * @throws XTCexception
					 */
					private boolean checkInput(QgmTupleVariable tupleVar) throws XTCexception {
						QgmOperator tupleVarInput = tupleVar.getInput();
						
						if (tupleVarInput instanceof QgmAccessOp == false)
							return false;
						
						return true;
					}
					
				});
		
		// Expose pattern nodes
		this.patternNodes = exposePatternNodes();
	}
	
	/**
	 * Finds a node test for a given variable
	 * @param tupVar
	 * @return
	 * @throws XTCexception
	 */
	private static NodeTest findNodeTest(QgmTupleVariable tupVar) throws XTCexception {
		// Follows single-input or single-reference projections down to an access operator and
		// returns its node test. It throws when more than one input or reference makes the path
		// ambiguous.
		QgmOperator inputOp = tupVar.getInput();
		
		if (inputOp instanceof QgmAccessOp) {
			QgmAccessOp accessOp = (QgmAccessOp) inputOp;
			return accessOp.getNodeTest();
			
		} else {
			QgmProjectionSpecification projSpec = inputOp.getProjectionSpecification();
			
			if (projSpec == null) {
				if (inputOp.getTupleVariables().size() != 1)
					throw new XTCexception("Could not find node test");
				
				return HtjDiscoveryPatternGrouping.findNodeTest(inputOp.getTupleVariables().get(0));
				
			} else {
				if (projSpec.getOutputExpressions().size() != 1)
					throw new XTCexception("Could not find node test");
				
				QgmExpression expr = projSpec.getOutputExpressions().get(0);
				
				if (expr.getTupleVariableRefs().size() != 1)
					throw new XTCexception("Could not find node test");
				
				QgmTupleVariableRef tupVarRef = expr.getTupleVariableRefs().get(0);
				
				return findNodeTest(tupVarRef.getTupleVariable());
			}
		}
	}
	
	/**
	 * Transform a matched structural join and integrate it into a new htj operator.
	 * @param match Encapsules the matching result
	 * @throws XTCexception
	 */
	@Override
	public void transform(Match match) throws XTCexception {
		
		// The htj operator replaces the input of the context's final active input tuple variable.
		// Everything consumed below it is reached only through the new operator from then on.
		QgmStructuralJoinOp sjop = (QgmStructuralJoinOp) match.getMatchNode().getHit().getHitMatchable();
		
		DiscoveredHtjOperator discoveredHtjOp = discoverTwigOperator(translationContext, sjop, false);
		QgmHtjOp htjOp = discoveredHtjOp.getHtjOp();
		QgmHtjConstructionContext context = discoveredHtjOp.getContext();
		
		QgmTupleVariable leftVar = context.getActiveInputTupVar();
		
		QgmOperator input = leftVar.getInput();
		
		/*
		 * Replace the input of the active input tuple variable by the htj operator.
		 */
		input.detachFrom(leftVar, false);
		leftVar.replaceChild(input, htjOp);
		
		/*
		 * Mark output nodes
		 */
		QgmProjectionSpecification projSpec = htjOp.getProjectionSpecification();
		
		Iterator<QgmExpression> iter = projSpec.getOutputExpressions().iterator();
		
		while (iter.hasNext()) {
			QgmExpression expr = iter.next();
			
			ArrayList<QgmTupleVariableRef> tupVarRefs = expr.getTupleVariableRefs();
			
			for (QgmTupleVariableRef tupVarRef : tupVarRefs) {
				QgmTupleVariable tupleVar = tupVarRef.getTupleVariable();
				
				if (tupleVar instanceof QgmHtjNode == false)
					throw new XTCexception("Qgm HTJ node expected");
				
				((QgmHtjNode) tupleVar).setOutputPriority(AbstractTwigOptNode.OutputPriority.EXTERNAL);
			}
		}
		
		/*
		 * Rearrange twig nodes for positional predicates
		 */
		htjOp.getHtjSpec().getRootNode().embedPositionalPredicates();
		htjOp.getHtjSpec().getRootNode().analyzeOutputInfo();
		htjOp.getHtjSpec().getRootNode().calculateTupleAccessPositions();
		
		// The pattern state is reset so the next match starts clean.
		clearPattern();
		return;
	}
	
	/**
	 * Walks upward from the start join through consuming operators and folds supported ones into
	 * one htj operator. It stops at the first operator it cannot integrate. usePredicates is not
	 * read here.
	 */
	private static DiscoveredHtjOperator discoverTwigOperator(QgmTranslationContext txc, QgmStructuralJoinOp startSjop, boolean usePredicates) throws XTCexception {
		/*
		 * Create the initial htj operator and add the input of the structural join.
		 */
		QgmHtjOp htjOp = new QgmHtjOp(txc);
		QgmOperator curOp = startSjop;
		QgmTupleVariable curTupVar = startSjop.getTupleVariables().get(0);
		
		/*
		 * Maintenance complex data structures
		 */
		QgmHtjConstructionContext context = new QgmHtjConstructionContext();
		Stack<SplitOpMemento> splitStack = new Stack<>();
		Stack<QgmHtjConstructionContext> contextStack = new Stack<>();
		TreeMap<Integer, QgmHtjConstructionContext> localMergeContexts = new TreeMap<>();
		
		/*
		 * Start traversion and integration of qgm operators into the htj operator
		 */
		while (curOp != null) {
			if (curOp instanceof QgmStructuralJoinOp) {
				QgmStructuralJoinOp sjOp = (QgmStructuralJoinOp) curOp;
				
				if (checkStructuralJoinOp(sjOp) == false)
					break;
				
				htjOp = integrateStructuralJoinOp(txc, context, htjOp, sjOp);
				
			} else if (curOp instanceof QgmGroupByOp) {
				QgmGroupByOp groupByOp = (QgmGroupByOp) curOp;
				
				if (checkGroupByOp(groupByOp) == false)
					break;
				
				htjOp = integrateGroupByOp(context, htjOp, groupByOp);
				
			} else if (curOp instanceof QgmUnnestOp) {
				QgmUnnestOp unnestOp = (QgmUnnestOp) curOp;
				
				htjOp = integrateUnnestOp(context, htjOp, unnestOp);
				
			} else if (curOp instanceof QgmSplitOp) {
				QgmSplitOp splitOp2 = (QgmSplitOp) curOp;
				QgmSplitOp.SplitMode splitMode = splitOp2.getSplitMode();
				
				/*
				 * Let clauses are not allowed in this version
				 */
				
				if (splitMode != QgmSplitOp.SplitMode.AND
						&& splitMode != QgmSplitOp.SplitMode.OR
						&& splitMode != QgmSplitOp.SplitMode.PROJ)
					break;
				
				QgmSplitOp splitOp = (QgmSplitOp) curOp;
				boolean unsupportedSplitBranchSpotted = false;
				
				QgmOperator closingMerge = splitOp.getClosingMergeOperator();
				
				/*
				 * Check, whether this kind of split construction is really supported
				 */ 
				for (QgmTupleVariable branchVar : splitOp.getContainingTupleVariables()) {
					boolean checkSplitBranch = checkSplitBranch(closingMerge, branchVar);
					
					if (checkSplitBranch == false) {
						unsupportedSplitBranchSpotted = true;
						break;
					}
				}
				
				if (unsupportedSplitBranchSpotted == true)
					break;
				
				if (splitMode == QgmSplitOp.SplitMode.PROJ) {
					context.setNextHtjNodeOptional();
				}
				
				// AND and OR splits insert a typed HTJ node below the single active output node. A
				// copy of the pre-split context is pushed so that a closing set operator can
				// restore it. getSingleQgmHtjNode throws if more than one output node is active.
				if (splitMode == QgmSplitOp.SplitMode.AND || splitMode == QgmSplitOp.SplitMode.OR) {
					contextStack.push(context.clone());
					QgmHtjNode inputNode = context.getActiveOutputNodes().getSingleQgmHtjNode();
					
					QgmHtjNode.HtjNodeType htjNodeType = null;
					
					switch(splitMode) {
					case AND:
						htjNodeType = QgmHtjNode.HtjNodeType.AND;
						break;
					case OR:
						htjNodeType = QgmHtjNode.HtjNodeType.OR;
						break;
					}
					
					QgmHtjNode newInputNode = new QgmHtjNode(txc, htjNodeType);
					inputNode.appendHtjNode(newInputNode);
					
					context.getActiveOutputNodes().setSingleQgmHtjNode(newInputNode);
				}
				
				ArrayList<QgmTupleVariable> tupleVars = new ArrayList<>();
				tupleVars.addAll(splitOp.getContainingTupleVariables());
				// The first branch is traversed right away, and the remaining branches each get
				// their own clone of the context taken at this point. That keeps their state
				// independent of the first branch.
				QgmTupleVariable startTupVar = tupleVars.remove(0);
				
				ArrayList<QgmHtjConstructionContext> htjContexts = new ArrayList<QgmHtjConstructionContext>(tupleVars.size());
				
				/*
				 * Integrate split operator and store associated branch contexts.
				 */
				for (@SuppressWarnings("unused") QgmTupleVariable var : tupleVars) {
					htjContexts.add(context.clone());
				}
				
				splitStack.push(new SplitOpMemento(splitOp, tupleVars, htjContexts));
				
				context.setActiveInputTupVar(startTupVar);
				
			} else if (curOp instanceof QgmMergeOp || curOp instanceof QgmSetOp) {
				
				// Only the merge or set operator that closes the innermost open split is handled
				// here. Any other merge or set operator falls through to the projection check and
				// is consumed like an ordinary step.
				if (!splitStack.isEmpty() && curOp == splitStack.peek().splitOp.getClosingMergeOperator()) {
					
					if (curOp instanceof QgmMergeOp) {
						/*
						 * No handling for complex merge mods. Replace these special cases
						 * instead.
						 */
						QgmMergeOp mergeOp = (QgmMergeOp) curOp;
						boolean complexOrderingRequired = mergeOp.isComplexMergeOperator();
						
						// A complex merge cannot be mapped onto twig output nodes, so its local
						// references are rebound to the active output nodes. The traversal then
						// stops at this merge once the last branch arrives.
						if (complexOrderingRequired == true) {
							replaceLocalReferences(context, curTupVar);
						} else {
							// Each branch's final context is saved under the branch's tuple
							// variable id. The final merge later looks it up by the id of each
							// output reference.
							localMergeContexts.put(curTupVar.getId(), context.clone());
						}
					}
					
					SplitOpMemento branchSplitMemento = splitStack.peek();
					
					// Further branches of the split remain, so traversal restarts at the housing
					// operator of the next branch with that branch's own cloned context. The
					// shared curOp advance at the end of the loop is skipped by the continue.
					if (branchSplitMemento.branches.size() > 0) {
						curTupVar = branchSplitMemento.branches.remove(0);
						context = branchSplitMemento.contexts.remove(0);
						context.setActiveInputTupVar(curTupVar);
						curOp = curTupVar.getHousingOperator();
						continue;
					} else {
						/*
						 * Local references are set and merge operators are no
						 * longer in use. The following logic merges the output
						 * node set into the appropriate context.
						 */
						splitStack.pop();
						
						if (curOp instanceof QgmMergeOp) {
							QgmMergeOp mergeOp = (QgmMergeOp) curOp;
							boolean complexOrderingRequired = mergeOp.isComplexMergeOperator();
							
							if (complexOrderingRequired == true) {
								replaceLocalReferences(context, curTupVar);
								htjOp = finalizeMergeOp(context, htjOp, mergeOp);
								break;
							}
							
							QgmProjectionSpecification projSpec = curOp.getProjectionSpecification();
							ActiveOutputNodes mergeNodeSet = new ActiveOutputNodes();
							// TODO the active output nodes should be replaced by a hint, which cardinalities are wanted, so there is need to recalculate the position
							ArrayList<QgmExpression> expressions = projSpec.getOutputExpressions();
							
							// Expressions are walked from last to first, so output nodes are
							// written into mergeNodeSet right to left. Every referenced tuple
							// variable must have a context saved in localMergeContexts when its
							// branch reached this merge.
							for (int i = expressions.size() - 1; i >= 0; i--) {
								QgmExpression expr = expressions.get(i);
								QgmTupleVariableRef tupVarRef = (QgmTupleVariableRef) expr.getExpression();
								QgmHtjConstructionContext localContext = localMergeContexts.get(tupVarRef.getTupleVariable().getId());
								
								/*
								 * Every reference needs a context. Otherwise a critical error occured.
								 */
								if (localContext == null)
									throw new XTCexception("Could not find local context");
								
								ArrayList<QgmHtjNode> outputNodes = localContext.getActiveOutputNodes().get(tupVarRef.getProjectionMask());
								
								/*
								 * Fill the active output node array based on the proj mask for this
								 * local reference.
								 */
								for (QgmHtjNode node : outputNodes) {
									mergeNodeSet.put(i, node);
								}
							}
							
							context.setActiveOutputNodes(mergeNodeSet);
							context.setActiveInputTupVar(curOp.getContainingTupleVariable());
						} else {
							context = contextStack.pop();
							context.setActiveInputTupVar(curOp.getContainingTupleVariable());
						}
					}
				}
				
			} else if (curOp instanceof QgmDummyExpression) {
				break;
			} else {
				// Stop here on source level
				
				break;
			}
			
			/* Proj spec reached a point, which support could not be guaranteed
			 * but integrated penddings are applied on this point. 
			 */
			QgmProjectionSpecification projSpec = curOp.getProjectionSpecification();
			
			// A position or context-size attribute on a projection stops integration at this
			// operator. The flags are carried into the final projection of the htj operator, and
			// this operator is not marked as consumed.
			if (projSpec != null
					&& (projSpec.hasContextSizeAttribute() == true || projSpec.hasPosAttribute() == true)) {
				context.setContextPosition(projSpec.hasPosAttribute());
				context.setContextSize(projSpec.hasContextSizeAttribute());
				
				break;
			}
			
			// The operator is marked consumed before moving up to its consumer, so the matcher
			// later rejects already-integrated structural joins.
			curOp.setHtjConsumed(true);
			curTupVar = curOp.getContainingTupleVariable();
			curOp = curTupVar.getHousingOperator();
			
		}
		
		/*
		 * Complete the output information for the AFTER proj specification
		 */
		context.completeProjSpec(htjOp.createAndGetProjectionSpecification());
		
		return new DiscoveredHtjOperator(htjOp, context);
	}
	
	/**
	 * Checks, whether the content of a split branch can be translated
	 * into a htj pattern.
	 * @param closeMergeOp
	 * @param var
	 * @return
	 * @throws XTCexception
	 */
	private static boolean checkSplitBranch(QgmOperator closeMergeOp, QgmTupleVariable var) throws XTCexception {
		LinkedList<QgmTupleVariable> tWorkQueue = new LinkedList<>();
		tWorkQueue.add(var);
		
		HashSet<QgmSplitOp> splitOperators = new HashSet<>();
		
		/*
		 * Try to reach merge operator step by step
		 */
		while (tWorkQueue.isEmpty() == false) {
			var = tWorkQueue.poll();
			QgmOperator op = var.getHousingOperator();
			
			// The closing merge ends only this path of the search. Other queued paths continue,
			// and nothing is queued beyond the merge.
			if (op == closeMergeOp) {
				/*
				 * Merge is reached
				 */
				continue;
			} else {
				if (op instanceof QgmSplitOp) {
					QgmSplitOp subSplitOp = ((QgmSplitOp) op);
					QgmSplitOp.SplitMode splitMode = subSplitOp.getSplitMode();
					
					/*
					 * For brave users: Let clauses are not allowed in this version.
					 * Otherwise there is a valid merge operator reached in the recursion,
					 * which should not be used.
					 */
					if (splitMode == QgmSplitOp.SplitMode.LET)
						return false;
					
					splitOperators.add(subSplitOp);
					// All branches of a nested split are queued. Nested merges and set operators
					// are accepted only if they close one of the splits seen so far.
					tWorkQueue.addAll(((QgmSplitOp) op).getContainingTupleVariables());
					continue;
				} else if (op instanceof QgmMergeOp) {
					/*
					 * Only valid merges are taken into account.
					 */
					QgmMergeOp mergeOp = (QgmMergeOp) op;
					
					if (splitOperators.contains(mergeOp.getOpeningSplitOperator()) == false) {
						return false;
					}
				}
				if (op instanceof QgmSetOp) {
					QgmSetOp setOp = (QgmSetOp) op;
					QgmSplitOp splitOp = setOp.getOpeningSplitOperator();
					
					if (splitOp == null)
						return false;
					if (splitOperators.contains(splitOp) == false)
						return false;
				}
				
				if (op instanceof QgmSelectOp == true) {
					if (op instanceof QgmMergeOp == false && op instanceof QgmStructuralJoinOp == false) {
						return false;
					}
				}
				
				/*
				 * Check correctness of structural joins. These should only
				 * based on index enabled name tests. Wildcards are not allowed.
				 */
				if (op instanceof QgmStructuralJoinOp) {
					// Inside a branch the variable the walk arrived on is exempt from the node
					// test check, so any operator may feed that side.
					if (checkStructuralJoinOp((QgmStructuralJoinOp) op, var) == false)
						return false;
				}
				
				if (op instanceof QgmReverseOp)
					return false;
			}
			
			// Every accepted operator queues its consumer, so the walk climbs toward the closing
			// merge. A branch that never reaches it would keep climbing until
			// getContainingTupleVariable no longer yields a consumer.
			tWorkQueue.add(op.getContainingTupleVariable());
		}
		
		return true;
	}
	
	private static boolean checkGroupByOp(QgmGroupByOp groupByOp) throws XTCexception {
		// Block proj modifiers
		QgmProjectionSpecification projSpec = groupByOp.getProjectionSpecification();
		ArrayList<QgmExpression> outputExpressions = projSpec.getOutputExpressions();
		
		for (QgmExpression outExpr : outputExpressions) {
			/*
			 * No position and last supported here.
			 */
			if (outExpr.getExpression() instanceof XTCxqueryFunctionCall) {
				XTCxqueryFunctionCall xcfc = (XTCxqueryFunctionCall) outExpr.getExpression();
				Function function = xcfc.getFunction();
				
				if (function instanceof PositionFunction || function instanceof LastFunction) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	private static boolean checkStructuralJoinOp(QgmStructuralJoinOp sjOp) throws XTCexception {
		return checkStructuralJoinOp(sjOp, null);
	}
	
	/**
	 * A structural join qualifies only with a twig axis and, for every access-operator input, a
	 * node test that is not a text test, any-kind test or wildcard name. Inputs other than access
	 * operators are not checked. leftVar, when given, is skipped by id.
	 */
	private static boolean checkStructuralJoinOp(QgmStructuralJoinOp sjOp, QgmTupleVariable leftVar) throws XTCexception {
		if (sjOp.hasTwigAxis() == false)
			return false;
		
		for (QgmTupleVariable tupVar : sjOp.getTupleVariables()) {
			
			/*
			 * TODO Allow any type of operator on the left side
			 */
			if (leftVar != null) {
				if (tupVar.getId() == leftVar.getId()) {
					continue;
				}
			}
			
			
			QgmOperator input = tupVar.getInput();
			
			// Only access operator inputs are checked
			if (input instanceof QgmAccessOp == false)
				continue;
			
			
			// No wildcards supported
			NodeTest nodeTest = ((QgmAccessOp) input).getNodeTest();
			
			if (nodeTest instanceof XTCxqueryTextTest)
				return false;
			if (nodeTest instanceof XTCxqueryAnyKindTest)
				return false;
			if (nodeTest instanceof XTCxqueryNameTest) {
				String qname = IndexMatchingUtil.getQnameFromNodeTest(nodeTest, false);
				
				// A name or attribute test without a resolvable qname is rejected the same way as
				// the * wildcard.
				if (qname == null)
					return false;
				
				if (qname.equals("*"))
					return false;
			}
			if (nodeTest instanceof XTCxqueryAttributeTest) {
				String qname = IndexMatchingUtil.getQnameFromNodeTest(nodeTest, false);
				
				if (qname == null)
					return false;
				
				if (qname.equals("*"))
					return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Takes the predicate, sorting and projection of the complex merge into the htj operator and
	 * clears the output nodes. Its output then comes from that projection and not from twig nodes.
	 */
	private static QgmHtjOp finalizeMergeOp(QgmHtjConstructionContext context, QgmHtjOp htjOp, QgmMergeOp mergeOp) throws XTCexception {
		
		QgmExpression predicate = mergeOp.getPredicate();
		if (predicate != null) {
			htjOp.mergePredicate(predicate.getExpression());
		}
		
		/*
		 * Integrate sorting specs if any
		 */
		QgmSortingSpecification mergeOpSortSpec = mergeOp.getSortingSpecification();
		
		if (mergeOpSortSpec != null) {
			htjOp.setSortingSpecification(mergeOpSortSpec);
		}
		
		htjOp.setProjectionSpecification(mergeOp.getProjectionSpecification());
		
		context.setActiveInputTupVar(mergeOp.getContainingTupleVariable());
		
		context.clearActiveOutputNodes();
		
		return htjOp;
	}
	
	/**
	 * There are no more HTJ node references for a reversed path. All left over
	 * references have to be replaced by an appropriate active output node.
	 * @throws XTCexception
	 */
	private static void replaceLocalReferences(QgmHtjConstructionContext context, QgmTupleVariable activeLocalTupVar) throws XTCexception {
		ActiveOutputNodes outputNodes = context.getActiveOutputNodes();
		
		ArrayList<QgmTupleVariableRef> refs = activeLocalTupVar.getLocalReferences();
		
		for (QgmTupleVariableRef ref : refs) {
			QgmHtjNode outputNode = outputNodes.getFirst(ref.getProjectionMask());
			
			if (ref.getContextMode() != null) {
				ref.resetTupleVariable(outputNode, ref.getContextMode());
			} else {
				ref.resetTupleVariable(outputNode, 0);
			}
		}
	}
	
	private static QgmHtjOp integrateStructuralJoinOp(QgmTranslationContext txc, QgmHtjConstructionContext context, QgmHtjOp htjOp, QgmStructuralJoinOp sjOp) throws XTCexception {
		// Get or create a HTJ specification
		QgmHtjSpecification htjSpec = htjOp.createAndGetHtjSpecification();
		
		QgmTupleVariable rightTupVar = sjOp.getTupleVariables().get(1);
		QgmTupleVariable leftTupVar = sjOp.getTupleVariables().get(0);
		
		QgmOperator rightInput = null;
		QgmOperator leftInput = null;
		
		QgmProjectionSpecification projSpec = sjOp.getProjectionSpecification();
		
		if (projSpec.isComplexProjSpec()) {
			throw new XTCexception("HtjDiscoveryPattern [transform] complex proj specs in struct joins not allowed");
		}
		
		ArrayList<QgmExpression> refs = projSpec.getOutputExpressions();
		
		ArrayList<QgmTupleVariableRef> outputTupleVarRefs = new ArrayList<QgmTupleVariableRef>(refs.size());
		
		for (QgmExpression expr : refs) {
			outputTupleVarRefs.addAll(expr.getTupleVariableRefs());
		}
		
		QgmAxisPredicate predExpr = (QgmAxisPredicate) sjOp.getPredicate().getExpression();
		int axis = predExpr.getAxis();
		
		QgmOperator newInputOp = null;
		
		// An empty output set means this is the first structural join. Both inputs become htj
		// tuple variables, and the node on the right tuple variable becomes the twig root with the
		// other node as its child along the join axis.
		if (context.hasActiveOutputNode() == false) {
			/*
			 * If there is no active output node, add a branch to the
			 * htj specification.
			 */
			
			rightInput = rightTupVar.getInput();
			leftInput  = leftTupVar.getInput();
			
			rightInput.detachFrom(rightTupVar, false);
			leftInput.detachFrom(leftTupVar, false);
			
			// Both new tuple variables take fresh ids from the translation context and are housed
			// by the htj operator.
			QgmTupleVariable newRightTupVar = new QgmTupleVariable(txc.getTupVarId(), "$htjtupvar", htjOp, rightInput, QgmTupleVariable.Quantifier.FOR);	
			QgmTupleVariable newLeftTupVar = new QgmTupleVariable(txc.getTupVarId(), "$htjtupvar", htjOp, leftInput, QgmTupleVariable.Quantifier.FOR);
			
			htjOp.addTupleVar(newRightTupVar);
			htjOp.addTupleVar(newLeftTupVar);		
			
			QgmHtjNode left = new QgmHtjNode(newRightTupVar);
			htjSpec.setRootNode(left);
			
			QgmHtjNode right = new QgmHtjNode(axis, newLeftTupVar);
			left.appendHtjNode(right);
			
			int outputIndex = 0;
			
			ActiveOutputNodes newOutputNodes = new ActiveOutputNodes();
			
			// Output keys are consecutive positions in projection order, starting at 0. References
			// to the right tuple variable map to the root node and all others map to the child.
			for (QgmTupleVariableRef tupVarRef : outputTupleVarRefs) {
				if (tupVarRef.getTupleVariable().getId() == rightTupVar.getId()) {
					newOutputNodes.put(outputIndex, left);
				} else {
					newOutputNodes.put(outputIndex, right);
				}
				
				outputIndex++;
			}
			
			context.setActiveOutputNodes(newOutputNodes);
			context.setActiveInputTupVar(sjOp.getContainingTupleVariable());
			
		} else {
			QgmTupleVariable activeLeftInputTupVar = context.getActiveInputTupVar();
			boolean followRight = true;
			QgmTupleVariable activeRightInputTupVar = null;
			
			/*
			 * The new htj node is built from the side which is not the active input
			 */
			if (activeLeftInputTupVar == rightTupVar) {
				followRight = false;
				activeRightInputTupVar = leftTupVar;
			} else {
				activeRightInputTupVar = rightTupVar;
			}
			if (followRight) {
				rightInput = rightTupVar.getInput();
				rightInput.detachFrom(rightTupVar, false);
				
				newInputOp = rightInput;
			} else {
				leftInput = leftTupVar.getInput();
				leftInput.detachFrom(leftTupVar, false);
				
				newInputOp = leftInput;
			}
			
			QgmTupleVariable newInputTupleVar = new QgmTupleVariable(txc.getTupVarId(), "$htjtupvar", htjOp, newInputOp, QgmTupleVariable.Quantifier.FOR);		
			htjOp.addTupleVar(newInputTupleVar);
			
			QgmHtjNode left = new QgmHtjNode(axis, newInputTupleVar);
			
			/*
			 * Switch NODEs on 'Optional'
			 */
			left.setOptional(context.nextHtjNodeOptional() || activeLeftInputTupVar.isOuter());
			
			QgmTupleVariableRef rtupVarRefLeft = predExpr.getTupVarRefForId(activeLeftInputTupVar.getId());
			// The new node is attached under the active output node that the axis predicate
			// reference to the active input selects by projection mask.
			context.getActiveOutputNodes().getFirst(rtupVarRefLeft.getProjectionMask()).appendHtjNode(left);
			
			ActiveOutputNodes newOutputNodes = new ActiveOutputNodes();
			
			ActiveOutputNodes oldOutputNodes = context.getActiveOutputNodes();
			
			// read left to right, but write right to left
			for (int i = outputTupleVarRefs.size() - 1; i >= 0; i--) {
				QgmTupleVariableRef tupVarRef = outputTupleVarRefs.get(i);
				if (tupVarRef.getTupleVariable().getId() == activeRightInputTupVar.getId()) {
					newOutputNodes.put(i, left);
				} else {
					newOutputNodes.put(i, oldOutputNodes.getFirst(tupVarRef.getProjectionMask()));
				}
			}
			
			context.setActiveOutputNodes(newOutputNodes);
			context.setActiveInputTupVar(sjOp.getContainingTupleVariable());
		}
		
		return htjOp;		
	}
	
	private static QgmHtjOp integrateGroupByOp(QgmHtjConstructionContext context, QgmHtjOp htjOp, QgmGroupByOp groupByOp) throws XTCexception {
		/*
		 * TODO Structural joins feature an grouping assocaition but change the cardinality. Actually,
		 * this logic is exploited. But if the nesting specfication describes a structural join, then
		 * removal is incorrect and it should be blocked. So that group by for structural joins can be
		 * still supported by htj.
		 */
		htjOp.createAndGetHtjSpecification();
		
		QgmProjectionSpecification projSpec = groupByOp.getProjectionSpecification();
		
		/*
		 * The nesting specification is no Qgm Htj node, therefore use the active output expressions
		 * to mark the grouping nodes
		 */
		ArrayList<QgmTupleVariableRef> nestRefs = groupByOp.createAndGetNestingSpecification().getNestRefs();
		ActiveOutputNodes actOutputNodes = context.getActiveOutputNodes();
		
		ArrayList<QgmHtjNode> groupOutputNodes = new ArrayList<>();
		
		for (QgmTupleVariableRef nestRef : nestRefs) {
			QgmHtjNode outputNode = actOutputNodes.getFirst(nestRef.getProjectionMask());
			outputNode.setNested(true);
			groupOutputNodes.add(outputNode);
		}
		
		// The first nest reference's node serves as group root. This assumes nestRefs is not
		// empty, otherwise get(0) throws.
		QgmHtjNode groupRoot = groupOutputNodes.get(0);
		
		// Group spec in QGM has position and last counting
		ArrayList<QgmTupleVariableRef> groupSpec = groupByOp.getGroupSpec();
		
		ActiveOutputNodes newActiveOutputNodes = new ActiveOutputNodes();
		
		ArrayList<QgmExpression> outputExpressions = projSpec.getOutputExpressions();
		
		for (int i = 0; i < outputExpressions.size(); i++) {
			QgmExpression outExpr = outputExpressions.get(i);
			
			QgmOperator expression = outExpr.getExpression();
			
			QgmHtjNode inputNode = null;
			
			if (expression instanceof XTCxqueryFunctionCall) {
				boolean contextPosition = false;
				boolean contextSize = false;
				
				XTCxqueryFunctionCall functionCall = (XTCxqueryFunctionCall) expression;
				Function function = functionCall.getFunction();
				
				if (function.getName().equals("xtc-fn:position"))
					contextPosition = true;
				
				if (function.getName().equals("xtc-fn:last"))
					contextSize = true;
				
				// A position or last call can wrap a second one, for example position(last($x)).
				// Both flags are collected and the innermost argument must be a tuple variable
				// reference.
				QgmOperator operator = functionCall.getQgmArguments().get(0);
				
				if (operator instanceof XTCxqueryFunctionCall) {
					functionCall = (XTCxqueryFunctionCall) operator;
					function = functionCall.getFunction();
					
					if (function.getName().equals("xtc-fn:position"))
						contextPosition = true;
					
					if (function.getName().equals("xtc-fn:last"))
						contextSize = true;
					
					operator = functionCall.getQgmArguments().get(0);
				} else if (operator instanceof QgmTupleVariableRef == false) {
					throw new XTCexception("HtjDiscoveryPattern [transform] need tuple variable reference as function paramter");
				}
				
				inputNode = context.getActiveOutputNodes().getFirst(((QgmTupleVariableRef) operator).getProjectionMask());
				
				inputNode.setContextPosition(contextPosition);
				inputNode.setContextSize(contextSize);
				
				/*
				 * Reassign group root, if any. If the id is an descendant of the group root id, assign it.
				 * Otherwhise, this node on this level is not under the control of grouping policies.
				 */
				if (inputNode.getLightID().isDescendantOf(groupRoot.getLightID()) == true)
					inputNode.setGroupRoot(groupRoot);
				
			} else if (expression instanceof QgmTupleVariableRef == true) {
				QgmTupleVariableRef tupVarRef = (QgmTupleVariableRef) expression;
				
				/*
				 * Insert only references which are actual real references or if no difference between
				 * the grouping level can be made. The need for a distinction between grouping levels
				 * is justified by nested groupings.
				 */
				if (tupVarRef.getProjectionMask() != 0 || groupSpec.size() == 1) {
					inputNode = context.getActiveOutputNodes().getFirst(tupVarRef.getProjectionMask());
					
					/*
					 * Reassign group root, if any. If the id is an descendant of the group root id, assign it.
					 * Otherwhise, this node on this level is not under the control of grouping policies.
					 */
					if (inputNode.getLightID().isDescendantOf(groupRoot.getLightID()) == true)
						inputNode.setGroupRoot(groupRoot);
				}
				
			} else {
				throw new XTCexception("HtjDiscoveryPattern [transform] could not manage output expression");
			}
			
			if (inputNode != null) {
				newActiveOutputNodes.put(i, inputNode);
			} else {
				// Several nodes under one key later become a tuple builder expression in
				// completeProjSpec.
				for (QgmTupleVariableRef groupRef : groupSpec) {
					newActiveOutputNodes.put(i, context.getActiveOutputNodes().getFirst(groupRef.getProjectionMask()));
				}
			}
		}
		
		// Renew the output nodes
		context.setActiveOutputNodes(newActiveOutputNodes);
		// Input tuple variable is the input of the group by operator
		context.setActiveInputTupVar(groupByOp.getContainingTupleVariable());
		
		return htjOp;
	}
	
	private static QgmHtjOp integrateUnnestOp(QgmHtjConstructionContext context, QgmHtjOp htjOp, QgmUnnestOp unnestOp) throws XTCexception {
		
		/*
		 * TODO Check type of nesting. If a structural join nests by a grouping, this is should not
		 * be detacted. As in htj structural joins create one tuple variable, which is then handled
		 * on output. So then a structural join grouping is just the same as an unnest.
		 */
		htjOp.createAndGetHtjSpecification();
		
		if (context.hasActiveOutputNode() == false)
			throw new XTCexception("HtjDiscoveryPattern [transform] no active output node found");
		
		/*
		 * Since an unnest operator does not have a predicate which is correlated in the growing
		 * twig pattern, it is assumed, that the active twig hit is connected by a direct input relation.
		 */
		QgmTupleVariable inputTupleVar = unnestOp.getTupleVariables().get(0);
		
		// An unnest carries no correlating predicate, so its input must be the currently active
		// input tuple variable. Otherwise the twig could not be extended and an exception is
		// thrown.
		if (inputTupleVar.getId() != context.getActiveInputTupVar().getId())
			throw new XTCexception("HtjDicoveryPattern [trasform] uncorrect input tuple variable");
		
		QgmProjectionSpecification projSpec = unnestOp.getProjectionSpecification();
		
		if (projSpec.isComplexProjSpec() == true) {
			throw new XTCexception("HtjDiscoveryPattern [transform] complex proj spec in unnest not allowed");
		}
		
		unnestOp.createAndGetNestingSpecification().getNestRefs();
		
		ActiveOutputNodes actOutputNodes = context.getActiveOutputNodes();
		
		ActiveOutputNodes newActiveOutputNodes = new ActiveOutputNodes();
		
		ArrayList<QgmExpression> outputExpressions = projSpec.getOutputExpressions();
		
		int removedSubNodes = 0;
		
		/*
		 * TODO Multi proj not allowed
		 */
		for (int i = 0; i < outputExpressions.size(); i++) {
			QgmExpression outExpr = outputExpressions.get(i);
			QgmOperator expression = outExpr.getExpression();
			QgmTupleVariableRef tupVarRef = (QgmTupleVariableRef) expression;
			
			QgmHtjNode inputNode2 = null;		
			
			int projMask = tupVarRef.getProjectionMask();

			/*
			 * If there was a context removing before, then increase the references
			 * to get the correct output node.
			 */
			if (removedSubNodes == 0) {
				inputNode2 = actOutputNodes.getFirst(projMask);
			} else {
				// After a position or last column was dropped, masks up to removedSubNodes all map
				// to key 0 and higher masks shift down by that count. Example: with
				// removedSubNodes 2, mask 1 reads key 0 and mask 4 reads key 2.
				if (projMask <= removedSubNodes) {
					inputNode2 = actOutputNodes.getFirst(0);
				} else {
					inputNode2 = actOutputNodes.getFirst(projMask - removedSubNodes);
				}
			}
			
			// Only the first output expression can raise removedSubNodes, because both branches
			// require it to still be zero. A node with both position and size flags removes two
			// columns, a node with one flag removes one.
			if (inputNode2.hasContextPosition() == true && inputNode2.hasContextSize() == true && removedSubNodes == 0) {
				removedSubNodes +=2;
			} else if ((inputNode2.hasContextSize() == true || inputNode2.hasContextPosition() == true) && removedSubNodes == 0) {
				removedSubNodes++;
			}
			
			/*
			 * Remove nesting mark and group root
			 */
			QgmHtjNode parentNode = inputNode2.getParent();
			
			// Unnesting reverses a prior grouping, so the nested mark and group root are cleared
			// on the parent of each output node.
			if (parentNode != null) {
				parentNode.setNested(false);
				parentNode.setGroupRoot(null);
			}
			
			newActiveOutputNodes.put(i, inputNode2);
		}
		
		// Renew the output nodes
		context.setActiveOutputNodes(newActiveOutputNodes);
		// Input tuple variable is the input of the unnest operator
		context.setActiveInputTupVar(unnestOp.getContainingTupleVariable());
		return htjOp;
	}
	
	private static class DiscoveredHtjOperator {
		private QgmHtjOp htjOp;
		private QgmHtjConstructionContext context;
		
		public DiscoveredHtjOperator(QgmHtjOp htjOp, QgmHtjConstructionContext context) {
			this.htjOp = htjOp;
			this.context = context;
		}
		
		public QgmHtjOp getHtjOp() {
			return this.htjOp;
		}
		
		public QgmHtjConstructionContext getContext() {
			return this.context;
		}
	}
	
	private static class QgmHtjConstructionContext {
		private ActiveOutputNodes activeOutputNodes;
		QgmTupleVariable activeInputTupVar;
		private boolean contextPosition;
		private boolean contextSize;
		private boolean nextHtjNodeOptional = false;
		
		public QgmHtjConstructionContext() {
			activeOutputNodes = new ActiveOutputNodes();
		}
		
		public QgmHtjConstructionContext(ActiveOutputNodes activeOutputNodes, QgmTupleVariable activeInputTupVar, boolean contextPosition, boolean contextSize, boolean nextHtjNodeOptional) {
			this.activeOutputNodes = activeOutputNodes;
			this.activeInputTupVar = activeInputTupVar;
			this.contextPosition = contextPosition;
			this.contextSize = contextSize;
			this.nextHtjNodeOptional = nextHtjNodeOptional;
		}
		
		public void clearActiveOutputNodes() {
			this.activeOutputNodes = new ActiveOutputNodes();
		}
		
		public String toString() {
			return "AI: " + this.activeInputTupVar + ", AO: " + this.activeOutputNodes.toString();
		}
		
		/**
		 * The output node lists are copied, while the nodes themselves and the input variable are
		 * shared between clones.
		 */
		public QgmHtjConstructionContext clone() {
			return new QgmHtjConstructionContext(this.activeOutputNodes.clone(), this.activeInputTupVar, this.contextPosition, this.contextSize, this.nextHtjNodeOptional);
		}

		/**
		 * A key holding one node yields a direct reference, redirected to the group root when that
		 * root has an output expression. A key holding several nodes yields a tuple builder.
		 * Output order follows ascending keys.
		 */
		public QgmProjectionSpecification completeProjSpec(QgmProjectionSpecification projSpec) throws XTCexception {
			projSpec.setContextSizeAttribute(contextSize);
			projSpec.setPosAttribute(contextPosition);
			
			for (Integer key : activeOutputNodes.keySet()) {
				ArrayList<QgmHtjNode> outputNodes = activeOutputNodes.get(key);
				
				if (outputNodes.size() == 1) {
					QgmHtjNode outputNode = outputNodes.get(0);
					
					if (outputNode.getGroupRoot() == null) {
						QgmTupleVariableRef tupVarRef = new QgmTupleVariableRef(outputNode);
						
						projSpec.addOutputExpression(tupVarRef);
						
						continue;
					} else if (outputNode.getGroupRoot().getOutputExpression() != null) {
						QgmTupleVariableRef tupVarRef = new QgmTupleVariableRef(outputNode.getGroupRoot());
						
						projSpec.addOutputExpression(tupVarRef);
						
						continue;
					} else {
						QgmTupleVariableRef tupVarRef = new QgmTupleVariableRef(outputNode);
						
						projSpec.addOutputExpression(tupVarRef);
						
						continue;
					}
					
				} else {
					ArrayList<QgmTupleVariableRef> refs = new ArrayList<QgmTupleVariableRef>(outputNodes.size());
					
					for (QgmHtjNode outputNode : outputNodes) {
						QgmTupleVariableRef tupVarRef = new QgmTupleVariableRef(outputNode);
						refs.add(tupVarRef);
					}
					
					QgmTupleBuilderExpr builder = new QgmTupleBuilderExpr(refs);
					projSpec.addOutputExpression(builder);
				}
			}
			
			return projSpec;
		}
		
		public boolean hasActiveOutputNode() {
			return activeOutputNodes.size() > 0;
		}
		
		public QgmTupleVariable getActiveInputTupVar() { return activeInputTupVar; }
		public void setActiveInputTupVar(QgmTupleVariable tupVar) { this.activeInputTupVar = tupVar; }

		public ActiveOutputNodes getActiveOutputNodes() { return this.activeOutputNodes; }
		public void setActiveOutputNodes(ActiveOutputNodes newActiveOutputNodes) { this.activeOutputNodes = newActiveOutputNodes; }

		public boolean isContextPosition() { return contextPosition; }
		public void setContextPosition(boolean contextPosition) { this.contextPosition = contextPosition; }

		public boolean isContextSize() { return contextSize; }
		public void setContextSize(boolean contextSize) { this.contextSize = contextSize; }

		// Returns the optional flag once and resets it
		public boolean nextHtjNodeOptional() { 
			if (this.nextHtjNodeOptional == true) {
				this.nextHtjNodeOptional = false;
				return true;
			}
			return this.nextHtjNodeOptional;
		}

		public void setNextHtjNodeOptional() { 
			this.nextHtjNodeOptional = true;
		}
	}
	
	/**
	 * Maintenance logic for the active output nodes. Supports cloning for backup.
	 * Output nodes are organized in a mapping array based on a cardinality key.
	 * This key is realized, so that left over references can be restored by
	 * a given projection mask.
	 */
	private static class ActiveOutputNodes {
		private TreeMap<Integer, ArrayList<QgmHtjNode>> activeOutputNodes;
		
		public ActiveOutputNodes() {
			this.activeOutputNodes = new TreeMap<Integer, ArrayList<QgmHtjNode>>();
		}
		
		private ActiveOutputNodes(TreeMap<Integer, ArrayList<QgmHtjNode>> activeOutputNodes) {
			this.activeOutputNodes = activeOutputNodes;
		}
		
		public String toString() {
			return this.activeOutputNodes.toString();
		}
		
		@SuppressWarnings("unchecked")
		public ActiveOutputNodes clone() {
			TreeMap<Integer, ArrayList<QgmHtjNode>> map = new TreeMap<Integer, ArrayList<QgmHtjNode>>();
			
			for (Integer key : this.activeOutputNodes.keySet()) {
				ArrayList<QgmHtjNode> list2 = this.activeOutputNodes.get(key);
				map.put(key, (ArrayList<QgmHtjNode>) list2.clone());
			}
			
			return new ActiveOutputNodes(map);
		}
		
		public int size() {
			return this.activeOutputNodes.size();
		}
		
		public Set<Integer> keySet() {
			return this.activeOutputNodes.keySet();
		}
		
		public ArrayList<QgmHtjNode> get(int key) {
			return this.activeOutputNodes.get(key);
		}
		
		/**
		 * Valid only with exactly one key that holds exactly one node.
		 */
		public QgmHtjNode getSingleQgmHtjNode() throws XTCexception {
			// TODO make this handling for or, and, and proj branches
			if (activeOutputNodes.size() != 1)
				throw new XTCexception("Cannot return single HTJ node, because multiple nodes are active.");
			
			Iterator<Integer> iter = activeOutputNodes.keySet().iterator();
			Integer key = iter.next();
			
			ArrayList<QgmHtjNode> cell = activeOutputNodes.get(key);
			
			if (cell.size() != 1)
				throw new XTCexception("Cannot return single HTJ node, because multiple nodes are active.");
			
			return cell.get(0);
		}
		
		public void setSingleQgmHtjNode(QgmHtjNode activeNode) throws XTCexception {
			// TODO make this handling for or, and, and proj branches
			if (activeOutputNodes.size() != 1)
				throw new XTCexception("Cannot return single HTJ node, because multiple nodes are active.");
			
			Iterator<Integer> iter = activeOutputNodes.keySet().iterator();
			Integer key = iter.next();
			
			ArrayList<QgmHtjNode> cell = activeOutputNodes.get(key);
			
			if (cell.size() != 1)
				throw new XTCexception("Cannot return single HTJ node, because multiple nodes are active.");
			
			cell.set(0, activeNode);
		}
		
		/**
		 * Requires exactly one node at the mask and throws when it is missing or has several
		 * nodes.
		 */
		public QgmHtjNode getFirst(int projMask) throws XTCexception {
			ArrayList<QgmHtjNode> activeNodes = this.activeOutputNodes.get(projMask);
			
			if (activeNodes == null)
				throw new XTCexception("No active output nodes on key " + projMask + " found");
			
			if (activeNodes.size() != 1)
				throw new XTCexception("Found wrong number of active output nodes " + activeNodes.size());
			
			return activeNodes.get(0);
		}
		
		public void put(int projMask, QgmHtjNode outputNode) {
			ArrayList<QgmHtjNode> activeNodes = this.activeOutputNodes.get(projMask);
			
			if (activeNodes == null)
				activeNodes = new ArrayList<>(3);
			
			activeNodes.add(outputNode);
			this.activeOutputNodes.put(projMask, activeNodes);
		}
	}
	
	/**
	 * Holds the branches of an open split that are still to traverse, paired by index with their
	 * saved contexts. Both lists are consumed from the front.
	 */
	private static class SplitOpMemento {
		private QgmSplitOp splitOp;
		private ArrayList<QgmTupleVariable> branches;
		private ArrayList<QgmHtjConstructionContext> contexts;
		
		public SplitOpMemento(QgmSplitOp splitOp, ArrayList<QgmTupleVariable> branches, ArrayList<QgmHtjConstructionContext> contexts) {
			this.splitOp = splitOp;
			this.branches = branches;
			this.contexts = contexts;
		}
	}
}
