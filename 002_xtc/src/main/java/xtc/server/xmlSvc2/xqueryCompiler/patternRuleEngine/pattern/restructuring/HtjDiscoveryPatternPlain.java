package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import xtc.server.XTCexception;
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
 * Detects an unnesting structural join based operator tree and translates it into an 
 * HTJ operator where each plain XPath step is represented by an HTJ tuple variable
 * and the main skeleton tuple variable is the common inner-most variable of the different
 * paths.
 *
 */
public class HtjDiscoveryPatternPlain extends AbstractPattern implements Pattern {

	/**
	 * A pattern is deleted immediately without intermediate storing.
	 */
	@Override
	public boolean keepInMesh() {
		return false;
	}

	/**
	 * The leaf is a QgmStructuralJoinOp and needs to fulfill complex matching criteria.
	 */
	public HtjDiscoveryPatternPlain(QgmTranslationContext translationContext) {
		super(translationContext);
		ProgrammedMatcher m1 = new ProgrammedMatcher() {
			@Override
			public boolean match(PatternNodeHit hit) throws XTCexception {
				// Index 0 is the bottom (inner) input and index 1 the top, as
				// integrateStructuralJoinOp uses them.
				QgmStructuralJoinOp snij = (QgmStructuralJoinOp)hit.getHitMatchable();
				
				// Structural join operator not yet rewritten
				if(snij.isHtjConsumed()) return false;
				
				// Must semantically be a structural join operator
				if(!checkStructuralJoinOp(snij)) return false;
				
				// Both inputs must be access operators
				QgmTupleVariable inputRight = snij.getTupleVariables().get(1);
				QgmTupleVariable inputLeft = snij.getTupleVariables().get(0);
				if(!checkInput(inputRight) || !checkInput(inputLeft)) return false;
				
				// Do not match if input is unnest or merge operator or subsequent a structural join operator
				QgmTupleVariable snijul = snij.getContainingTupleVariable();
				// A join with no containing tuple variable has no parent, so the upward traversal
				// could not start.
				if(snijul == null) return false; // graph does not meet algebraic requirements
				QgmOperator ulhost = snijul.getHousingOperator();
				if(ulhost instanceof QgmMergeOp) return false;
				if(ulhost instanceof QgmUnnestOp) return false;
				if(ulhost instanceof QgmGroupByOp) return false;
				if(ulhost instanceof QgmSetOp) return false;
				if(ulhost instanceof QgmHtjOp) return false;
				
				// Annoying to check but needs to be down for basis join operators: select and reverse
				if(ulhost instanceof QgmReverseOp) return false;
				// A parent structural join is acceptable only if it can itself be integrated; any
				// other select-based parent is rejected.
				if(ulhost instanceof QgmStructuralJoinOp && !checkStructuralJoinOp((QgmStructuralJoinOp)ulhost)) return false;
				if(ulhost instanceof QgmSelectOp && !(ulhost instanceof QgmStructuralJoinOp)) return false;
				
				// Do not match for normalization
				if(ulhost instanceof QgmSplitOp) {
					QgmSplitOp.SplitMode mode = ((QgmSplitOp)ulhost).getSplitMode();
					// LET and PROJ splits directly above the start join are rejected here,
					// although PROJ splits met higher up are integrated.
					if(mode == QgmSplitOp.SplitMode.LET || mode == QgmSplitOp.SplitMode.PROJ) return false;
				}
				
				return true;
			}
			private boolean checkInput(QgmTupleVariable inputtv) throws XTCexception {
				QgmOperator inputOp = inputtv.getInput();
				if(inputOp instanceof QgmAccessOp) return true;
				return false;
			}
		};
		patternRoot = new PatternNode("QgmStructuralJoinOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, m1);
		patternNodes = exposePatternNodes();
	}
	
	/**
	 * Descends recursively the tuple variable to the access operator
	 */
	private static NodeTest findNodeTest(QgmTupleVariable tv) throws XTCexception {
		QgmOperator inputOp = tv.getInput();
		if(inputOp instanceof QgmAccessOp) {
			return ((QgmAccessOp)inputOp).getNodeTest();
		}
		QgmProjectionSpecification ps = inputOp.getProjectionSpecification();
		if(ps == null) {
			if(inputOp.getTupleVariables().size() != 1) throw new XTCexception("Could not find node test");
			return findNodeTest(inputOp.getTupleVariables().get(0));
		}
		if(ps.getOutputExpressions().size() != 1) throw new XTCexception("Could not find node test");
		QgmExpression pse = ps.getOutputExpressions().get(0);
		if(pse.getTupleVariableRefs().size() != 1) throw new XTCexception("Could not find node test");
		return findNodeTest(pse.getTupleVariableRefs().get(0).getTupleVariable());
	}
	
	@Override
	public void transform(Match match) throws XTCexception {
		QgmStructuralJoinOp root = (QgmStructuralJoinOp)match.getMatchNode().getHit().getHitMatchable();
		DiscoveredHtjOperator discoveredOp = discoverTwigOperator(translationContext, root, false);
		
		// Integrate the new HTJ operator into the operator tree
		QgmHtjOp htj = discoveredOp.getHtjOp();
		QgmTupleVariable activeInputTup = discoveredOp.getContext().getActiveInputTupVar();
		QgmOperator input = activeInputTup.getInput();
		// The operator found below the active input tuple variable is replaced by the HTJ,
		// splicing the HTJ in where the traversal stopped.
		input.detachFrom(activeInputTup, false);
		activeInputTup.replaceChild(input, htj);
		
		// Check if a select operator is sitting on top that can be integrated
		// notice that the select operator has not been changed so far.
		integrateSelectOp(activeInputTup);
		
		// Setting all leaf nodes from output expressions as output nodes
		Iterator<QgmExpression> expIt = htj.getProjectionSpecification().getOutputExpressions().iterator();
		while(expIt.hasNext()) {
			QgmExpression qge = expIt.next();
			Iterator<QgmTupleVariableRef> refIt = qge.getTupleVariableRefs().iterator();
			while(refIt.hasNext()) {
				QgmTupleVariableRef ref = refIt.next();
				QgmTupleVariable ftv = ref.getTupleVariable();
				if(!(ftv instanceof QgmHtjNode)) throw new XTCexception("Qgm HTJ node expected");
		    	((QgmHtjNode)ftv).setOutputPriority(AbstractTwigOptNode.OutputPriority.EXTERNAL);
			}			
		}
		
		// Embed positional predicates and other optimizations
		htj.getHtjSpec().getRootNode().embedPositionalPredicates();
		
		// Eventual nodes in the mesh must be replaced
		htj.getHtjSpec().getRootNode().analyzeOutputInfo();
		// Must be applied newly if output priorities were adjusted
		htj.getHtjSpec().getRootNode().calculateTupleAccessPositions();
		// The pattern is not kept in the mesh, so its match state is dropped once the rewrite is
		// done.
		this.clearPattern();
	}
		
	/**
	 * Builds a new HTJ operator based on a set of QgM structural joins that use input they join
	 * directly from storage without subsequent nesting operation or complex projection specification.
	 * @param tc translation context
	 * @param root structural join operator the discovery starts at
	 * @param allowOptional not evaluated
	 * @return the discovered HTJ operator together with its construction context
	 */
	private static DiscoveredHtjOperator discoverTwigOperator(QgmTranslationContext tc, QgmStructuralJoinOp root, boolean allowOptional) throws XTCexception {
		
		QgmHtjOp htj = new QgmHtjOp(tc);
		QgmOperator currentOp = root;
		QgmTupleVariable currentTup = root.getTupleVariables().get(0);
		// Holds, maintains, and propagate the construction parameters during the upward traversal
		QgmHtjConstructionContext currentContext = new QgmHtjConstructionContext();
		
		// In order to discover split nodes based twig HTJ operators, the link backs to the split
		// nodes must be known and the branches must be discovered when the closing merge node is reached
		Stack<SplitOpMemento> clearStack = new Stack<HtjDiscoveryPatternPlain.SplitOpMemento>();
		// When a checkpoint is reached that must be continued later, the context must be duplicated and also stored
		Stack<QgmHtjConstructionContext> contextStack = new Stack<QgmHtjConstructionContext>();
		// Store the local contexts of branches for possible later merging (split and merge nodes inside loops)
		TreeMap<Integer,QgmHtjConstructionContext> mergeLocalBranches = new TreeMap<Integer, QgmHtjConstructionContext>();
		
		// Traverse the operator tree upwards
		while(currentOp != null) {
			
			if(currentOp instanceof QgmStructuralJoinOp) {
				// Check whether the join op can be integrated
				if(!checkStructuralJoinOp((QgmStructuralJoinOp)currentOp)) break;
				// Integrate the join operator into the HTJ operator
				htj = integrateStructuralJoinOp(tc, currentContext, htj, (QgmStructuralJoinOp)currentOp);
				
			} else if(currentOp instanceof QgmSplitOp) {
				
				QgmSplitOp.SplitMode splitMode = ((QgmSplitOp)currentOp).getSplitMode();
				if(splitMode != QgmSplitOp.SplitMode.AND 
						&& splitMode != QgmSplitOp.SplitMode.OR
						&& splitMode != QgmSplitOp.SplitMode.PROJ) 
					break;
				
				QgmSplitOp splitOp = ((QgmSplitOp)currentOp);
				
				// Final check whether all branches lead to the closing merge operator
				// that no structural joins are involved that cannot be integrated,
				// and that there are no grouping or nesting operations inside the branches
				boolean abortDeeper = false;
				QgmOperator endOp = splitOp.getClosingMergeOperator();
				// All branches are checked before anything is changed, so an unsuitable branch
				// stops the traversal with the HTJ still unaltered by this split.
				for(QgmTupleVariable branchTv : splitOp.getContainingTupleVariables()) {
					if(!checkSplitBranch(endOp, branchTv)) {
						abortDeeper = true;
						break;
					}
				}
				if(abortDeeper) break;
				
				// A PROJ split makes only the next integrated HTJ node optional; the flag clears
				// itself on first use.
				if(splitMode == QgmSplitOp.SplitMode.PROJ) {
					currentContext.setNextHtjNodeOptional();
				}
				
				if(splitMode == QgmSplitOp.SplitMode.AND || splitMode == QgmSplitOp.SplitMode.OR) {
					// The current context of the branches depends on the context at the moment of the split,
					// against which the split might integrate a new AND/OR HTJ node 
					contextStack.push(currentContext.clone());
					
					// Fails if more than one output position or node is active, so an AND/OR split
					// can only hang below a single node.
					QgmHtjNode cn = currentContext.getActiveOutputNodes().getSingleQgmHtjNode();
					
					QgmHtjNode orHN = null;
					if(splitMode == QgmSplitOp.SplitMode.OR) orHN = new QgmHtjNode(tc, QgmHtjNode.HtjNodeType.OR);
					else orHN = new QgmHtjNode(tc, QgmHtjNode.HtjNodeType.AND);
					cn.appendHtjNode(orHN);
					currentContext.getActiveOutputNodes().setSingleQgmHtjNode(orHN);					
				}
				
				// Copy unprocessed tuple list and contexts of the branches
				ArrayList<QgmTupleVariable> branches = new ArrayList<QgmTupleVariable>();
				branches.addAll(splitOp.getContainingTupleVariables());
				// The first branch is processed immediately; every remaining branch gets its own
				// clone of the post-split context, in the same order, for later use.
				QgmTupleVariable currentBranch = branches.remove(0);
				ArrayList<QgmHtjConstructionContext> contexts = new ArrayList<QgmHtjConstructionContext>(branches.size());
				for(QgmTupleVariable branch : branches) {
					contexts.add(currentContext.clone());
				}
				SplitOpMemento splitMemento = new SplitOpMemento(splitOp, branches, contexts);
				
				// Place the memento on the stack and continue with the first branch
				clearStack.push(splitMemento);
				currentContext.setActiveInputTupVar(currentBranch);
				
			} else if(currentOp instanceof QgmSetOp || currentOp instanceof QgmMergeOp) {
				// Only the closing merge operator of the innermost open split switches between the branches,
				// any other set or merge operator is passed on the way up
				if(!clearStack.isEmpty() 
						&& currentOp == clearStack.peek().splitOp.getClosingMergeOperator()) {

					// Before continuing at the new branch, store the mapping evaluations of the local context 
					if(currentOp instanceof QgmMergeOp) {
						// Complex merges carry predicates and sort specs that refer to
						// branch-local fields, so those references are rebound to HTJ nodes now,
						// while this branch's context is still active.
						if(((QgmMergeOp)currentOp).isComplexMergeOperator()) {
							// Replace the local references and work with the unchanged, parameterized context as before
							replaceLocalReferences(currentContext, currentTup);
						} else {
							// Simple merges keep a snapshot of each branch's context, keyed by the
							// branch tuple variable id, so the merge's output can be rebuilt once
							// the last branch is done.
							mergeLocalBranches.put(currentTup.getId(), currentContext.clone());
						}
						// A qgm set operator has outgoing references to closed split operators
						// we want to have integrated them before the merge
					}
					
					// Find next branch
					SplitOpMemento splitMemento = clearStack.peek();
					// The memento holds the branches still to process; a continue here skips the
					// move-up step, so the merge is left unconsumed until every branch has reached
					// it.
					if(splitMemento.branches.size() > 0) {
						// If we have remaining branches, continue here
						currentTup = splitMemento.branches.remove(0);
						currentContext = splitMemento.contexts.remove(0);
						currentContext.setActiveInputTupVar(currentTup);
						currentOp = currentTup.getHousingOperator();
						continue;
					}
					
					// Remove the closed split operator 
					clearStack.pop();
					if(currentOp instanceof QgmMergeOp) {
						if(((QgmMergeOp)currentOp).isComplexMergeOperator()) {
							replaceLocalReferences(currentContext, currentTup);
							// A complex merge folds its predicate, ordering and projection into
							// the HTJ operator and ends the discovery. The merge itself is not
							// marked consumed.
							htj = finalizeMergeOp(currentContext, htj, (QgmMergeOp)currentOp);
							break;
						}
						// Rebuild the active output nodes from the stored local contexts of the branches
						QgmProjectionSpecification mergePs = currentOp.getProjectionSpecification();
						ActiveOutputNodes aos = new ActiveOutputNodes();
						ArrayList<QgmExpression> mergeExps = mergePs.getOutputExpressions();
						// Position i of the merge output is filled from the branch context its
						// reference points to. A missing snapshot means that branch never reached
						// this merge, and the method throws.
						for(int i = mergeExps.size()-1; i >= 0; i--) {
							QgmTupleVariableRef tvr = (QgmTupleVariableRef)mergeExps.get(i).getExpression();
							QgmHtjConstructionContext localContext = mergeLocalBranches.get(tvr.getTupleVariable().getId());
							if(localContext == null) throw new XTCexception("Could not find local context");
							for(QgmHtjNode hn : localContext.getActiveOutputNodes().get(tvr.getProjectionMask())) {
								aos.put(i, hn);
							}
						}
						currentContext.setActiveOutputNodes(aos);
						currentContext.setActiveInputTupVar(currentOp.getContainingTupleVariable());
					} else {
						// Continue with the context stored at the split
						currentContext = contextStack.pop();
						currentContext.setActiveInputTupVar(currentOp.getContainingTupleVariable());
					}
				}
				
			} else if(currentOp instanceof QgmDummyExpression) {
				break;
			} else {
				break;
			}
			
			// Any projection specification that adds values to the tuple ends the addition of further steps
			QgmProjectionSpecification ps = currentOp.getProjectionSpecification();
			// A position or context-size attribute ends the upward walk. This operator stays
			// unconsumed, and the flags are copied onto the HTJ projection.
			if(ps != null && (ps.hasContextSizeAttribute() || ps.hasPosAttribute())) {
				currentContext.setContextPosition(ps.hasPosAttribute());
				currentContext.setContextSize(ps.hasContextSizeAttribute());
				break;
			}
			
			// Move up
			currentOp.setHtjConsumed(true);
			currentTup = currentOp.getContainingTupleVariable();
			currentOp = currentTup.getHousingOperator();
		}
		
		// If the proj spec has context attributes, return them to the operator
		currentContext.completeProjSpec(htj.createAndGetProjectionSpecification());
		
		return new DiscoveredHtjOperator(htj, currentContext);
	}
	
	/**
	 * Checks whether the traversal after a split node can include this nodes or if the traversal contains operations that prevents this.
	 */
	private static boolean checkSplitBranch(QgmOperator endOp, QgmTupleVariable branch) throws XTCexception {
		// Iterative upward traversal of the branch up to the end operator
		LinkedList<QgmTupleVariable> visit = new LinkedList<QgmTupleVariable>();
		visit.add(branch);
		HashSet<QgmSplitOp> splits = new HashSet<QgmSplitOp>();
		while(!visit.isEmpty()) {
			QgmTupleVariable current = visit.poll();
			QgmOperator currentHost = current.getHousingOperator();
			
			// Stopping at the closing merge keeps the check inside this split's scope.
			if(currentHost == endOp) continue; // do not descend into the end operator
			
			if(currentHost instanceof QgmSplitOp) {
				QgmSplitOp split = (QgmSplitOp)currentHost;
				// Let and proj splits inside a branch are excluded
				if(split.getSplitMode() == QgmSplitOp.SplitMode.LET || split.getSplitMode() == QgmSplitOp.SplitMode.PROJ) {
					return false;
				}
				// Register the split for possible block below
				splits.add((QgmSplitOp)currentHost);
				// Collect all branches for continuing the recursion
				visit.addAll(((QgmSplitOp)currentHost).getContainingTupleVariables());
				continue;
			}
			if(currentHost instanceof QgmMergeOp) {
				// If this is a branch merge of a closed split, traversal should continue with the open split's branches
				if(!splits.contains(((QgmMergeOp)currentHost).getOpeningSplitOperator())) {
					return false;
				}
			}
			if(currentHost instanceof QgmSetOp) {
				// If this is a loop merge, check whether this loop along with other parts of the HTJ operator are below a split operator
				// (the loop split merge must not be uncovered by the HTJ anchoring split operator
				QgmSplitOp openSplit = ((QgmSetOp)currentHost).getOpeningSplitOperator();
				if(openSplit == null) { // a set op on input level
					return false;
				} else {
					if(!splits.contains(openSplit)) {
						return false;
					}
				}
			}
			
			// Plain select operators inside a branch are rejected, while merges and integrable
			// structural joins pass.
			if(currentHost instanceof QgmSelectOp && !(currentHost instanceof QgmMergeOp) && !(currentHost instanceof QgmStructuralJoinOp)) {
				return false;
			}
			if(currentHost instanceof QgmStructuralJoinOp && !checkStructuralJoinOp((QgmStructuralJoinOp)currentHost, current)) {
				return false;
			}
			if(currentHost instanceof QgmGroupByOp) {
				return false;
			}
			if(currentHost instanceof QgmUnnestOp) {
				return false;
			}
			if(currentHost instanceof QgmReverseOp) {
				return false;
			}
			visit.add(currentHost.getContainingTupleVariable());
		}

		return true;
	}
	
	/**
	 * Overload for callers outside a split branch: with a null branch the node-test filter applies
	 * to every input tuple variable.
	 */
	private static boolean checkStructuralJoinOp(QgmStructuralJoinOp ulhost) throws XTCexception {
		return checkStructuralJoinOp(ulhost,null);
	}
	
	/**
	 * Rejects joins without twig axes or with outer inputs, and access inputs that test for text,
	 * any kind, or a wildcard or prefix name, for element and attribute tests alike.
	 */
	private static boolean checkStructuralJoinOp(QgmStructuralJoinOp snij, QgmTupleVariable splitBranch) throws XTCexception {
		// Must be only twig axes
		if(!snij.hasTwigAxis()) return false;
		
		// Must not be outer and must not have text node or any node test
		for(QgmTupleVariable tv : snij.getTupleVariables()) {
			// Outer relationships handled by multi entries
			if(tv.isOuter()) return false;
			
			// The tuple variable that arrives from the split branch is not fed by an access
			// operator, so its input is exempt from the node-test checks.
			if(splitBranch != null && tv.getId() == splitBranch.getId()) continue;
			// Check for text test
			QgmOperator input = tv.getInput();
			if(input instanceof QgmAccessOp) {
				NodeTest nt = ((QgmAccessOp)input).getNodeTest();
				if(nt instanceof XTCxqueryTextTest) return false;
				if(nt instanceof XTCxqueryAnyKindTest) return false;
				if(nt instanceof XTCxqueryNameTest) {
					String qname = IndexMatchingUtil.getQnameFromNodeTest(nt, false);
					// A null qname is treated like a wildcard, so only fully named steps are
					// accepted.
					if(qname == null || qname.equals("*")) return false; // name prefix test, or wildcard not allowed
				}
				if(nt instanceof XTCxqueryAttributeTest) {
					String qname = IndexMatchingUtil.getQnameFromNodeTest(nt, false);
					if(qname == null || qname.equals("*")) return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * Checks whether the HTJ operator is followed by a select operator that indicates an existential test
	 * that can be integrated into the HTJ operator by converting this into an existential condition.
	 * @param activeInputTupVar tuple variable that holds the HTJ operator as input
	 */
	private void integrateSelectOp(QgmTupleVariable activeInputTupVar) throws XTCexception {
		
		QgmOperator sel = activeInputTupVar.getHousingOperator();
		// The operator above the HTJ operator must be a select operator, otherwise the integration is cumbersome
		if(!(sel instanceof QgmSelectOp)) return;
		// Select operator must not have any order specs (this can hardly occur because sorting is typically done
		// in re-ordering focussed operators like let or project operator
		if(sel.getSortingSpecification() != null) return;
		// The select operator cannot perform any joins
		if(sel.getTupleVariables().size() != 1) return;
		// The tuple variable must be a for variable
		if(!activeInputTupVar.isFor()) return;
		
		// Get the projection specification of the (embedded, unchanged so far) input proj spec
		QgmProjectionSpecification psFeed = activeInputTupVar.getInput().getProjectionSpecification();
		QgmExpression predicate = ((QgmSelectOp)sel).getPredicate();
		
		// Only if the predicate is a plain tuple variable reference, we can embed it into the HTJ operator
		if(predicate!=null && !(predicate.getExpression() instanceof QgmTupleVariableRef)) return;
		
		// Make the field that is tested with the predicate for existence a non-optional AND node
		if(predicate != null) {
			int outputmask = ((QgmTupleVariableRef)predicate.getExpression()).getProjectionMask();
			// The predicate's projection mask indexes the HTJ output, whose expressions reference
			// HTJ nodes directly.
			QgmTupleVariableRef tvr = (QgmTupleVariableRef)psFeed.getOutputExpressions().get(outputmask).getExpression();
			((QgmHtjNode)tvr.getTupleVariable()).setOptional(false); // predicate field must exist
		}
		
		// Unmask select operator's tuple var references with the column indexes from the embedded input 
		QgmProjectionSpecification psApply = sel.getProjectionSpecification();
		for(QgmExpression qge : psApply.getOutputExpressions()) {
			for(QgmTupleVariableRef tvr : qge.getTupleVariableRefs()) {
				int outputmask = tvr.getProjectionMask();
				// resolve reference to field at position outputmask to tuple variable of the parent (feed) projection specification 
				QgmTupleVariableRef parenttvr = (QgmTupleVariableRef)psFeed.getOutputExpressions().get(outputmask).getExpression();
				tvr.getParent().replaceChild(tvr, parenttvr); // embed the variable and delete the select ref
			}
			
			// In particular cases, it cannot be avoided that the same reference as been put as child to
			// different nodes, do compensate in such cases
			qge.reorganizeTupVarRefs();
		}
		
		// Install the new proj specification that refers to the parent (feed) projection specification
		activeInputTupVar.getInput().setProjectionSpecification(psApply);
		
		// Replace the select operator with its input and adjust the tuple variables
		sel.getContainingTupleVariable().replaceChild(sel, activeInputTupVar.getInput());
	}

	/**
	 * Moves the merge predicate, ordering and projection onto the HTJ, and clears the active nodes
	 * because the merge projection now describes the output.
	 */
	private static QgmHtjOp finalizeMergeOp(QgmHtjConstructionContext currentContext, QgmHtjOp htj, QgmMergeOp merge) throws XTCexception {
		QgmExpression mergePredicate = merge.getPredicate();
		if(mergePredicate != null) {
			htj.mergePredicate(mergePredicate.getExpression());
		}
		
		QgmSortingSpecification sortSpec = merge.getSortingSpecification();
		if(sortSpec != null) {
			htj.setSortingSpecification(sortSpec);
		}
		htj.setProjectionSpecification(merge.getProjectionSpecification());
		currentContext.setActiveInputTupVar(merge.getContainingTupleVariable());
		currentContext.clearActiveOutputNodes();
		return htj;
	}

	private static void replaceLocalReferences(QgmHtjConstructionContext currentContext, QgmTupleVariable mergeTv) throws XTCexception {
		ActiveOutputNodes aos = currentContext.getActiveOutputNodes();
		// Merge predicate and sort specs must be replaced with the local references 
		// if we have a complex merge operator. Replacement is done with the first 
		// active context node that belongs to the branch
		for(QgmTupleVariableRef tvr : mergeTv.getLocalReferences()) {
			// Each local reference is rebound to the single active node at its projection mask, or
			// getFirst throws. A set context mode is kept; otherwise 0 is used.
			QgmHtjNode activeNode = aos.getFirst(tvr.getProjectionMask());
			if(tvr.getContextMode() != null) {
				// Caution: the tvr is used in expression belonging to the loop (restructuring) context
				tvr.resetTupleVariable(activeNode, tvr.getContextMode());
			} else {
				tvr.resetTupleVariable(activeNode, 0);
			}
		}
	}
	
	private static QgmHtjOp integrateStructuralJoinOp(QgmTranslationContext tc, QgmHtjConstructionContext currentContext, QgmHtjOp htj, QgmStructuralJoinOp current) throws XTCexception {
		
		QgmHtjSpecification spec = htj.createAndGetHtjSpecification();
		
		// The predicate has top and bottom tuple variables to which node tests are assigned implicitly
		QgmTupleVariable top = current.getTupleVariables().get(1);
		QgmTupleVariable bottom = current.getTupleVariables().get(0);
		
		// The reference indexes of the output expressions determine the "active output nodes" that receive
		// plain attributes from the structural join operator.
		QgmProjectionSpecification ps = current.getProjectionSpecification();
		// Only plain tuple-variable references can be mapped to active output nodes; any computed
		// output expression aborts the discovery with an exception.
		if(ps.isComplexProjSpec()) throw new XTCexception("HtjDiscoveryPattern [transform] complex proj specs in struct joins not allowed");
		ArrayList<QgmExpression> exps = ps.getOutputExpressions();
		ArrayList<QgmTupleVariableRef> outputRefs = new ArrayList<QgmTupleVariableRef>(exps.size());
		for(QgmExpression exp : exps) {
			outputRefs.addAll(exp.getTupleVariableRefs());
		}
		
		// Nodes are labeled here with the axis of the join predicate
		QgmAxisPredicate ap = (QgmAxisPredicate)current.getPredicate().getExpression();
		int evalAxis = ap.getAxis();
		
		// No active output nodes means no join has been integrated yet, so both join inputs become
		// HTJ tuple variables instead of one.
		if(!currentContext.hasActiveOutputNode()) {
			// This must be the initial evaluation that includes the input of the HTJ operator
			QgmOperator input1 = top.getInput();
			QgmOperator input2 = bottom.getInput();
			
			input1.detachFrom(top, false);
			input2.detachFrom(bottom, false);
			
			QgmTupleVariable htjTuple1 = new QgmTupleVariable(tc.getTupVarId(), "$htjtupvar", htj, input1, QgmTupleVariable.Quantifier.FOR);
			QgmTupleVariable htjTuple2 = new QgmTupleVariable(tc.getTupVarId(), "$htjtupvar", htj, input2, QgmTupleVariable.Quantifier.FOR);
		
			htj.addTupleVar(htjTuple1);
			htj.addTupleVar(htjTuple2);
			
			QgmHtjNode root = new QgmHtjNode(htjTuple1);
			spec.setRootNode(root);
			
			// Second tuple variable is appended below the root with the join axis
			QgmHtjNode second = new QgmHtjNode(evalAxis, htjTuple2);
			root.appendHtjNode(second);
			
			// Associate first tuple variables position with the new nodes
			int i = 0;
			ActiveOutputNodes aos = new ActiveOutputNodes();
			for(QgmTupleVariableRef tvr : outputRefs) {
				if(tvr.getTupleVariable().getId() == top.getId()) {
					aos.put(i, root);
				} else {
					aos.put(i, second); // There is only bottom and top
				}
				i++;
			}
			currentContext.setActiveOutputNodes(aos);
			currentContext.setActiveInputTupVar(current.getContainingTupleVariable());
			
		} else {
			// Extend the current twig operator with the new tuple variable and one more node
			QgmTupleVariable currentTv = currentContext.getActiveInputTupVar();
			QgmTupleVariable addTupleVar = null;
			// The active input is whichever join side already belongs to the HTJ, so the other
			// side is the one to add.
			if(currentTv == top) addTupleVar = bottom;
			else addTupleVar = top;
			
			// Detach input from next nesting operator and connect to HTJ, assign the relative depth axis
			// (needed to hold relative distances in the operator, not in the twig node
			QgmOperator input = addTupleVar.getInput();
			input.detachFrom(addTupleVar, false);
			QgmTupleVariable htjTuple = new QgmTupleVariable(tc.getTupVarId(), "$htjtupvar", htj, input, QgmTupleVariable.Quantifier.FOR);
			htj.addTupleVar(htjTuple);
			QgmHtjNode node = new QgmHtjNode(evalAxis, htjTuple);
			// The node is optional if the tuple variable it joins through is outer, or if a PROJ
			// split just armed the one-shot flag; reading the flag clears it.
			node.setOptional(currentContext.nextHtjNodeOptional() || currentTv.isOuter());
			// The new node is appended to the active output node referenced by the current tuple
			// in the join predicate.
			QgmTupleVariableRef innerref = ap.getTupVarRefForId(currentTv.getId());
			// getFirst throws unless exactly one HTJ node is active at the referenced position, so
			// the parent of the new node is never ambiguous.
			QgmHtjNode preHtj = currentContext.getActiveOutputNodes().getFirst(innerref.getProjectionMask());
			preHtj.appendHtjNode(node);
			
			ActiveOutputNodes aos = new ActiveOutputNodes();
			ActiveOutputNodes old = currentContext.getActiveOutputNodes();
			// Built from the highest index downward, and every position gets exactly one node
			// because each output reference yields one put. With outputRefs [top, bottom] and
			// bottom added, position 1 gets the new node and position 0 keeps the node the old
			// context held at top's projection mask.
			for(int i = outputRefs.size()-1; i >= 0; i--) {
				QgmTupleVariableRef outref = outputRefs.get(i);
				if(outref.getTupleVariable().getId() == addTupleVar.getId()) {
					aos.put(i, node);
				} else {
					aos.put(i, old.getFirst(outref.getProjectionMask()));
				}
			}
			currentContext.setActiveOutputNodes(aos);
			currentContext.setActiveInputTupVar(current.getContainingTupleVariable());
		}
		
		return htj;
	}
	
	private static class DiscoveredHtjOperator {
		private QgmHtjOp htjOp;
		private QgmHtjConstructionContext context;
		public DiscoveredHtjOperator(QgmHtjOp htjOp, QgmHtjConstructionContext context) {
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
	 * Memento to remember the last state of a split to allow it for multiple traversal of the branches from a single split.
	 *
	 */
	private static class SplitOpMemento {
		private QgmSplitOp splitOp;
		// Free (not processed) branches, starting with the lowest and containing all free branches 
		private ArrayList<QgmTupleVariable> branches;
		// Contexts of the unprocessed branches in same order as branches
		private ArrayList<QgmHtjConstructionContext> contexts;
		
		public SplitOpMemento(QgmSplitOp split,
				ArrayList<QgmTupleVariable> branches,
				ArrayList<QgmHtjConstructionContext> contexts) {
			this.splitOp = split;
			this.branches = branches;
			this.contexts = contexts;
		}
	}

	/**
	 * Context required for continuing the construction of the HTJ operator at a specific place
	 * of the tuple variable construction (which is traversed bottom up).
	 *
	 */
	private static class QgmHtjConstructionContext {
		/**
		 * Keyed by output position; a position holds several nodes only after a merge has combined
		 * branches.
		 */
		private ActiveOutputNodes activeOutputNodes;
		// The HTJ operator based on the translated operators is built from the 
		// inside (the main skeleton) to the outside (by means of constructing the input suffix paths). 
		QgmTupleVariable activeInputTupVar;
		private boolean contextPosition;
		private boolean contextSize;
		private boolean nextHtjNodeOptional = false;

		public QgmHtjConstructionContext() {
			activeOutputNodes = new ActiveOutputNodes();
		}
		
		public QgmHtjConstructionContext(ActiveOutputNodes activeOutputNodes,
				QgmTupleVariable activeInputTupVar, boolean contextPosition,
				boolean contextSize, boolean nextHtjNodeOptional) {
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
			return "AI: "+activeInputTupVar+", AO: "+activeOutputNodes.toString();
		}
		
		@Override
		public QgmHtjConstructionContext clone() {
			return new QgmHtjConstructionContext(activeOutputNodes.clone(), activeInputTupVar, contextPosition, contextSize, nextHtjNodeOptional);
		}

		public QgmProjectionSpecification completeProjSpec(QgmProjectionSpecification ps) throws XTCexception {
			ps.setContextSizeAttribute(contextSize);
		    ps.setPosAttribute(contextPosition);
		    // Place output expressions onto the fresh (still empty) HTJ operator
		    for(Integer outputId : activeOutputNodes.keySet()) {
		    	ArrayList<QgmHtjNode> nodes = activeOutputNodes.get(outputId);
		    	if(nodes.size() == 1) {
		    		// in the twig node, there could be groups; if the group root has an
		    		// output expression, the group root is referenced instead of the node
		    		QgmHtjNode singleActiveNode = nodes.get(0);
		    		QgmHtjNode singleActiveNodeRoot = singleActiveNode.getGroupRoot();
		    		if(singleActiveNodeRoot == null) {
		    			ps.addOutputExpression(new QgmTupleVariableRef(singleActiveNode));
		    		} else {
		    			if(singleActiveNodeRoot.getOutputExpression() != null) {
		    				ps.addOutputExpression(new QgmTupleVariableRef(singleActiveNodeRoot));
		    			} else {
		    				ps.addOutputExpression(new QgmTupleVariableRef(singleActiveNode));
		    			}
		    		}
			    	
		    	} else {
		    		ArrayList<QgmTupleVariableRef> exps = new ArrayList<QgmTupleVariableRef>(nodes.size());
		    		for(QgmHtjNode haon : nodes) {
		    			exps.add(new QgmTupleVariableRef(haon));
		    		}
		    		ps.addOutputExpression(new QgmTupleBuilderExpr(exps));
		    	}
		    }
		    return ps;
		}
		public boolean hasActiveOutputNode() {
			return this.activeOutputNodes.size() > 0;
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
		 * Reading the flag consumes it: the first call after the setter returns true, and every
		 * later call returns false.
		 */
		public boolean nextHtjNodeOptional() {
			if(nextHtjNodeOptional) {
				nextHtjNodeOptional = false;
				return true;
			}
			return nextHtjNodeOptional;
		}
		public void setNextHtjNodeOptional() {
			nextHtjNodeOptional = true;
		}	
	}
	
	/**
	 * Activate output nodes are fields in a list of positions to which current HTJ nodes (plus relative axes) point
	 * bottom (initially main skeleton), top, top.top...
	 * Each position can point to more than one tuple variable 
	 *
	 */
	private static class ActiveOutputNodes {
		private TreeMap<Integer, ArrayList<QgmHtjNode>> activeOutputNodes;
		
		public ActiveOutputNodes() {
			this.activeOutputNodes = new TreeMap<Integer, ArrayList<QgmHtjNode>>();
		}

		private ActiveOutputNodes(
				TreeMap<Integer, ArrayList<QgmHtjNode>> activeOutputNodes) {
			this.activeOutputNodes = activeOutputNodes;
		}

		@Override
		public String toString() {
			return activeOutputNodes.toString();
		}
		
		
		@SuppressWarnings("unchecked")
		@Override
		public ActiveOutputNodes clone() {
			// The lists are copied so that branch contexts can add nodes independently; the HTJ
			// nodes themselves are shared.
			TreeMap<Integer, ArrayList<QgmHtjNode>> aoc = new TreeMap<Integer, ArrayList<QgmHtjNode>>();
			for(Integer key : this.activeOutputNodes.keySet()) {
				aoc.put(key, (ArrayList<QgmHtjNode>)activeOutputNodes.get(key).clone());
			}
			return new ActiveOutputNodes(aoc);
		}

		public int size() {
			return activeOutputNodes.size();
		}

		public Set<Integer> keySet() {
			return activeOutputNodes.keySet();
		}
		
		public ArrayList<QgmHtjNode> get(int index) {
			return activeOutputNodes.get(index);
		}
		
		public QgmHtjNode getSingleQgmHtjNode() throws XTCexception {
			if(activeOutputNodes.size() != 1) throw new XTCexception("Cannot return single HTJ node, because multiple nodes are active.");
			int srcatt = activeOutputNodes.keySet().iterator().next();
			ArrayList<QgmHtjNode> autvs = activeOutputNodes.get(srcatt);
			if(autvs.size() != 1) throw new XTCexception("Cannot return single HTJ node, because multiple nodes are active.");
			return autvs.get(0);
		}	
		
		public void setSingleQgmHtjNode(QgmHtjNode node) throws XTCexception {
			if(activeOutputNodes.size() != 1) throw new XTCexception("Cannot return single HTJ node, because multiple nodes are active.");
			int srcatt = activeOutputNodes.keySet().iterator().next();
			ArrayList<QgmHtjNode> autvs = activeOutputNodes.get(srcatt);
			if(autvs.size() != 1) throw new XTCexception("Cannot return single HTJ node, because multiple nodes are active.");
			autvs.set(0, node);
		}	
		
		public QgmHtjNode getFirst(int index) throws XTCexception {
			ArrayList<QgmHtjNode> hns = activeOutputNodes.get(index);
			if(hns == null) throw new XTCexception("No active output nodes on key "+index+" found");
			if(hns.size() != 1) throw new XTCexception("Found wrong number of active output nodes "+hns.size());
			return hns.get(0);
		}
		
		/**
		 * Adding again at an existing position appends rather than replaces, so one position can
		 * collect nodes from several merge branches.
		 */
		public void put(int att, QgmHtjNode node) {
			ArrayList<QgmHtjNode> nodeList = activeOutputNodes.get(att);
			if(nodeList == null) {
				nodeList = new ArrayList<QgmHtjNode>(3);
			}
			nodeList.add(node);
			activeOutputNodes.put(att, nodeList);
		}	
	}
	
}
