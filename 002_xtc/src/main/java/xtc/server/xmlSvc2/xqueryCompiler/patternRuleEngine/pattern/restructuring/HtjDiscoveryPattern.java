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
 * The Holistic-Twig-Join-Discovery Pattern replaces structural joins with holistic twig joins.
 */
public class HtjDiscoveryPattern extends AbstractPattern implements Pattern {

    /**
     * Walks upward breadth-first from a branch variable: each step takes the variable's housing
     * operator and queues that operator's containing variable, or all containing variables of a
     * split. A path ends when it reaches closingMergeOperator. The method returns false on a LET
     * split, a reverse operator, a merge or set operator whose opening split was not passed on
     * this walk, a set operator without an opening split, or a select or structural join that
     * fails its check. It returns true once the queue empties.
     */
    public static boolean splitBranchRewritable(QgmOperator closingMergeOperator, QgmTupleVariable branchStartTupleVariable) throws XTCexception {
        LinkedList<QgmTupleVariable> queue = new LinkedList<QgmTupleVariable>();
        queue.add(branchStartTupleVariable);
        // Splits passed on the way; a nested merge or set operator inside the branch is accepted
        // only if its opening split is in this set.
        HashSet<QgmSplitOp> openedSplitOps = new HashSet<QgmSplitOp>();

        while (!queue.isEmpty()) {
            QgmTupleVariable tupleVariable = queue.poll();
            QgmOperator operator = tupleVariable.getHousingOperator();
            // The closing operator is not queued past, so the walk never leaves the split/merge
            // block it was started in.
            if (operator == closingMergeOperator) {
                //We have arrived at the closing operator.
                //No problems found.
                continue;
            }
            if (operator instanceof QgmSplitOp) {
                if (((QgmSplitOp) operator).getSplitMode() == QgmSplitOp.SplitMode.LET) {
                    return false;
                }
                openedSplitOps.add((QgmSplitOp) operator);
                // A split fans out into all its branch variables; continue skips the single-parent
                // step at the end of the loop.
                queue.addAll(((QgmSplitOp) operator).getContainingTupleVariables());
                continue;
            }
            if (operator instanceof QgmMergeOp) {
                // A merge whose split was opened inside this branch is accepted and the walk
                // continues above it.
                if (!openedSplitOps.contains((((QgmMergeOp) operator).getOpeningSplitOperator()))) {
                    //We stepped over an unmatched merge operator.
                    return false;
                }
            }
            if (operator instanceof QgmSetOp) {
                QgmSplitOp openingSplitOp = ((QgmSetOp) operator).getOpeningSplitOperator();
                if (openingSplitOp != null) {
                    if (openedSplitOps.contains(openingSplitOp)) {
                        //It is OK.
                    } else {
                        //openingSplit unknown
                        return false;
                    }
                } else {
                    return false;
                }

            }
            // Merge and structural join operators are excluded here so they are judged only by
            // their own checks.
            if (operator instanceof QgmSelectOp &&
                    !(operator instanceof QgmMergeOp) &&
                    !(operator instanceof QgmStructuralJoinOp)) {
                if (!checkSelectOp((QgmSelectOp) operator)) {
                    return false;
                }
            }
            if (operator instanceof QgmStructuralJoinOp) {
                // The variable the walk arrived through is passed so only the join's other inputs
                // get their node tests inspected.
                if (!checkStructuralJoinOp((QgmStructuralJoinOp) operator, tupleVariable)) {
                    return false;
                }
            }
            if (operator instanceof QgmReverseOp) {
                return false;
            }

            // Every operator that passed the checks continues the path through its single
            // containing variable.
            queue.add(operator.getContainingTupleVariable());
        }


        return true;
    }

    /**
     * Requires a twig axis. For each input other than the one arrived through, if that input is
     * fed directly by an access operator, rejects text and any-kind tests, and name or attribute
     * tests whose formatted QName is null or "*". Inputs fed by any other operator are not
     * inspected.
     */
    public static boolean checkStructuralJoinOp(QgmStructuralJoinOp operator, QgmTupleVariable comingFromTupleVariable) throws XTCexception {
        if (!operator.hasTwigAxis()) {
            return false;
        }

        //Reject text, any-kind and wildcard node tests on the other inputs
        for (QgmTupleVariable tupleVariable : operator.getTupleVariables()) {
            // Tuple variables are told apart by id, not by object identity.
            if (tupleVariable.getId() != comingFromTupleVariable.getId()) {
                if (tupleVariable.getInput() instanceof QgmAccessOp) {
                    QgmAccessOp accessOp = (QgmAccessOp) tupleVariable.getInput();
                    NodeTest nodeTest = accessOp.getNodeTest();

                    if (nodeTest instanceof XTCxqueryTextTest) {
                        return false;
                    }

                    if (nodeTest instanceof XTCxqueryAnyKindTest) {
                        return false;
                    }

                    String formattedNodeTestString = null;
                    if (nodeTest instanceof XTCxqueryNameTest) {
                        formattedNodeTestString = IndexMatchingUtil.getQnameFromNodeTest(nodeTest, false);
                        if (formattedNodeTestString == null || formattedNodeTestString.equals("*")) {
                            return false;
                        }
                    }
                    if (nodeTest instanceof XTCxqueryAttributeTest) {
                        formattedNodeTestString = IndexMatchingUtil.getQnameFromNodeTest(nodeTest, false);
                        if (formattedNodeTestString == null || formattedNodeTestString.equals("*")) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Accepts a select with exactly one FOR tuple variable and no sorting. A null predicate, or
     * one with a single tuple variable reference, passes. With several references, every one must
     * be a context reference to the same variable as the first. For example, two context
     * references to $a pass, while a context and a non-context reference to $a fail.
     */
    public static boolean checkSelectOp(QgmSelectOp operator) throws XTCexception {
        if (operator.getNoOfTupleVariables() != 1) {
            return false;
        }
        if (operator.getSortingSpecification() != null) {
            return false;
        }
        QgmTupleVariable tupleVariable = operator.getTupleVariables().get(0);
        if (!tupleVariable.isFor()) {
            return false;
        }

        QgmExpression predicate = operator.getPredicate();
        if (predicate != null) {
            ArrayList<QgmTupleVariableRef> tupVarRefs = predicate.getTupleVariableRefs();
            if (tupVarRefs.size() > 1) {
                QgmTupleVariable firstTupleVariable = tupVarRefs.get(0).getTupleVariable();
                for (int i = 0; i < tupVarRefs.size(); i++) {
                    boolean wasContextRef = tupVarRefs.get(i).wasContextRef();
                    if (!wasContextRef) {
                        return false;
                    } else {
                        if (tupVarRefs.get(i).getTupleVariable().getId() != firstTupleVariable.getId()) {
                            return false;
                        }
                    }
                }
            } else if (tupVarRefs.size() == 1) {
                tupVarRefs.get(0).wasContextRef();
            }
        }
        return true;
    }

    /**
     * Only output expressions that are a direct call to position or last constrain a group-by. For
     * the first such call, the method climbs from the group-by's parent operator to the nearest
     * select and returns that select's checkSelectOp result. It returns false if no select is
     * found before the housing operator becomes null. A group-by without such calls passes.
     */
    public static boolean checkGroupByOp(QgmGroupByOp operator) throws XTCexception {
        for (QgmExpression expression : operator.getProjectionSpecification().getOutputExpressions()) {
            if (expression.getExpression() instanceof XTCxqueryFunctionCall) {
                Function func = ((XTCxqueryFunctionCall) expression.getExpression()).getFunction();
                if (func instanceof PositionFunction || func instanceof LastFunction) {
                    // The search starts at the operator containing the group-by, not at the
                    // group-by itself.
                    QgmOperator op = operator.getContainingTupleVariable().getHousingOperator();
                    while (op != null) {
                        if (op instanceof QgmSelectOp) {
                            return checkSelectOp((QgmSelectOp) op);
                        } else {
                            op = op.getContainingTupleVariable().getHousingOperator();
                        }
                    }
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean keepInMesh() {
        return false;
    }

    /**
     * The HTJ-Discovery pattern searches for all patterns that contain structural joins.
     */
    public HtjDiscoveryPattern(QgmTranslationContext context) {
        // All match conditions live in the programmed matcher below; the pattern graph is a single
        // node carrying it.
        super(context);

        // The root match node tests for structural joins.
        ProgrammedMatcher structuralJoinMatcher = new ProgrammedMatcher() {
            // True when the variable's input is a twig-axis structural join, or a split whose
            // first input variable is fed by one. The matcher uses this to reject any join that
            // has another twig join below it, so matching always starts at the bottom of a chain.
            private boolean hasStructuralJoinInInputOf(QgmTupleVariable tupleVariable) throws XTCexception {
                if (tupleVariable.getInput() instanceof QgmStructuralJoinOp) {
                    return ((QgmStructuralJoinOp) tupleVariable.getInput()).hasTwigAxis();
                } else if (tupleVariable.getInput() instanceof QgmSplitOp) {
                    // Only the split's first input variable is inspected.
                    QgmTupleVariable input_input_Variable = ((QgmSplitOp) tupleVariable.getInput()).getTupleVariables().get(0);
                    if (input_input_Variable.getInput() instanceof QgmStructuralJoinOp) {
                        return ((QgmStructuralJoinOp) input_input_Variable.getInput()).hasTwigAxis();
                    }
                } else if (tupleVariable.getInput() instanceof QgmAccessOp) {
                    //ok
                }
                return false;
            }

            @Override
            public boolean match(PatternNodeHit hit) throws XTCexception {
                // The pattern root names QgmStructuralJoinOp, so the hit is expected to be such an
                // operator.
                QgmStructuralJoinOp structuralJoinOp = (QgmStructuralJoinOp) hit.getHitMatchable();

                // Joins already absorbed by an earlier transform carry the consumed flag and are
                // not matched again.
                if (structuralJoinOp.isHtjConsumed()) {
                    return false;
                }

                if (!structuralJoinOp.hasTwigAxis()) {
                    return false;
                }


                // A twig-compatible axis is present.
                // Only match the innermost structural join of a chain.
                QgmTupleVariable rightTupleVariable = structuralJoinOp.getTupleVariables().get(1);
                QgmTupleVariable leftTupleVariable = structuralJoinOp.getTupleVariables().get(0);
                // Both inputs are checked: index 1 is taken as the right side and index 0 as the
                // left, the same order integrateStructuralJoinOp uses.
                if (hasStructuralJoinInInputOf(rightTupleVariable) || hasStructuralJoinInInputOf(leftTupleVariable)) {
                    return false;
                }

                // Found a twig compatible structural join.
                // Let's go and see which elements can be used to build the twig structure.
                QgmTupleVariable containingTupleVariable = structuralJoinOp.getContainingTupleVariable();
                // A join with no containing variable has nothing above it to fuse with.
                if (containingTupleVariable == null) {
                    return false;
                }
                QgmOperator housingOperator = containingTupleVariable.getHousingOperator();

                // Only a twig join or a split directly above lets the match succeed; every other
                // parent kind listed rejects it, so a lone join under a select, group-by, merge
                // and so on is left as it is.
                if (housingOperator instanceof QgmStructuralJoinOp) {
                    return ((QgmStructuralJoinOp) housingOperator).hasTwigAxis();
                } else if (housingOperator instanceof QgmMergeOp) {
                    return false;
                } else if (housingOperator instanceof QgmUnnestOp) {
                    return false;
                } else if (housingOperator instanceof QgmGroupByOp) {
                    return false;
                } else if (housingOperator instanceof QgmSelectOp) {
                    return false;
                } else if (housingOperator instanceof QgmSetOp) {
                    return false;
                } else if (housingOperator instanceof QgmHtjOp) {
                    return false;
                } else if (housingOperator instanceof QgmReverseOp) {
                    return false;
                } else if (housingOperator instanceof QgmSplitOp) {
                    QgmSplitOp splitOp = (QgmSplitOp) housingOperator;
                    //First, check it is not a LET split operator
                    if (splitOp.getSplitMode() == QgmSplitOp.SplitMode.LET) {
                        // LET splits are rejected here as well as in splitBranchRewritable, before
                        // any branch is walked.
                        return false;
                    }
                    // The split's closing merge bounds each branch walk.
                    QgmOperator closinOperator = splitOp.getClosingMergeOperator();

                    //Test if all branches from the split operator can be merged into an HTJ plan.
                    for (QgmTupleVariable tupleVariable : splitOp.getContainingTupleVariables()) {
                        // A single branch that cannot be rewritten rejects the whole match.
                        if (!splitBranchRewritable(closinOperator, tupleVariable)) {
                            return false;
                        }
                    }
                    return true;
                } else {
                    return false;
                }
            }
        };

        // Make the pattern graph.
        patternRoot = new PatternNode("QgmStructuralJoinOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, structuralJoinMatcher);
        patternNodes = exposePatternNodes();
    }

    /**
     * Records an open split during transform: the branches still to walk, and one context clone
     * per branch, taken before the first branch changed the context. Both lists are consumed in
     * step by remove(0) at the closing operator, so branch k always resumes with context k.
     */
    private class SplitOpMemento {
        private QgmSplitOp splitOp;
        private ArrayList<QgmTupleVariable> branches;
        private ArrayList<QgmHtjConstructionContext> contexts;

        public SplitOpMemento(QgmSplitOp splitOp, ArrayList<QgmTupleVariable> branches, ArrayList<QgmHtjConstructionContext> contexts) {
            this.splitOp = splitOp;
            this.branches = branches;
            this.contexts = contexts;
        }
    }

    @Override
    public void transform(Match m) throws XTCexception {
        // The match's only node is the structural join accepted by the matcher, the lowest twig
        // join of its chain.
        QgmStructuralJoinOp startOp = (QgmStructuralJoinOp) m.getMatchNode().getHit().getHitMatchable();

        // The HTJ specification is created lazily inside the integrate methods through
        // createAndGetHtjSpecification.
        QgmHtjOp htjOp = new QgmHtjOp(translationContext);

        QgmOperator currentOperator = startOp;
        // Starts as the join's left input variable; after each operator it becomes that operator's
        // containing variable. At merges it names the branch that just finished.
        QgmTupleVariable currentInputVariable = startOp.getTupleVariables().get(0);

        // A fresh context has no active output nodes, which tells integrateStructuralJoinOp to
        // create the twig root.
        QgmHtjConstructionContext currentContext = new QgmHtjConstructionContext();

        // splitOpMementos holds the open splits, innermost on top. splitMementos holds a context
        // snapshot taken before an AND or OR node was inserted, and it is restored when a set
        // operator closes that block.
        Stack<SplitOpMemento> splitOpMementos = new Stack<SplitOpMemento>();
        Stack<QgmHtjConstructionContext> splitMementos = new Stack<QgmHtjConstructionContext>();

        // Keyed by the id of each branch's last tuple variable. It is filled at simple
        // (non-complex) merges and read when the last branch ends, to link each merge output to
        // the nodes of its branch.
        TreeMap<Integer, QgmHtjConstructionContext> mergedComplexMergeOpContext = new TreeMap<Integer, QgmHtjConstructionContext>();

        // Each pass folds currentOperator into the twig and then climbs to the operator housing
        // its containing variable. Any break ends the walk and leaves the operator that caused it,
        // and everything above, in the plan.
        while (currentOperator != null) {
            if (currentOperator instanceof QgmStructuralJoinOp) {
                if (!((QgmStructuralJoinOp) currentOperator).hasTwigAxis()) {
                    break;//Only twig axes can be integrated
                }
                // The returned operator is the same htjOp; the twig itself grows through the
                // context and the specification's nodes.
                htjOp = integrateStructuralJoinOp(currentContext, htjOp, (QgmStructuralJoinOp) currentOperator);
            } else if (currentOperator instanceof QgmSelectOp && !(currentOperator instanceof QgmMergeOp)) {
                if (!checkSelectOp((QgmSelectOp) currentOperator)) {
                    break;
                }
                htjOp = integrateSelectOp(currentContext, htjOp, (QgmSelectOp) currentOperator);
            } else if (currentOperator instanceof QgmGroupByOp) {
                // A group-by that needs position or last is only absorbed when the select above it
                // passes checkSelectOp.
                if (!checkGroupByOp((QgmGroupByOp) currentOperator)) {
                    break;
                }
                htjOp = integrateGroupByOp(currentContext, htjOp, (QgmGroupByOp) currentOperator);
            } else if (currentOperator instanceof QgmUnnestOp) {
                // Unnest operators are absorbed without a separate check; integrateUnnestOp throws
                // if its preconditions fail.
                htjOp = integrateUnnestOp(currentContext, htjOp, (QgmUnnestOp) currentOperator);
            } else if (currentOperator instanceof QgmSplitOp) {
                QgmSplitOp splitOp = (QgmSplitOp) currentOperator;
                QgmSplitOp.SplitMode splitMode = splitOp.getSplitMode();
                // LET and any other split modes end the walk at this split.
                if (splitMode != QgmSplitOp.SplitMode.AND && splitMode != QgmSplitOp.SplitMode.OR && splitMode != QgmSplitOp.SplitMode.PROJ) {
                    break;// Only AND, OR and PROJ splits are supported
                } else {
                    //Checking branch
                    boolean breakOuterLoop = false;
                    // This repeats the matcher's branch test, because the walk can reach splits
                    // higher up than the one the matcher checked.
                    QgmOperator closinOperator = splitOp.getClosingMergeOperator();
                    //Test if all branches from the split operator can be merged into an HTJ plan.
                    for (QgmTupleVariable tupleVariable : splitOp.getContainingTupleVariables()) {
                        if (!splitBranchRewritable(closinOperator, tupleVariable)) {
                            breakOuterLoop = true;
                            break;
                        }
                    }
                    if (breakOuterLoop) {
                        break;
                    }


                    if (splitMode == QgmSplitOp.SplitMode.PROJ) {
                        //The next HTJ node of a PROJ split becomes optional
                        currentContext.setNextHtjNodeOptional();
                    }
                    // The snapshot is pushed before the new node is installed, so restoring it
                    // later makes the node above the AND/OR node active again.
                    if (splitMode == QgmSplitOp.SplitMode.AND || splitMode == QgmSplitOp.SplitMode.OR) {
                        //AND and OR splits insert a corresponding HTJ node
                        splitMementos.push(currentContext.clone());
                        // getSingleQgmHtjNode throws unless exactly one position with one node is
                        // active. An AND/OR split is therefore only folded in when the twig has a
                        // single active node, and the new node hangs under it.
                        QgmHtjNode singleHtjNode = currentContext.getActiveOutputNodes().getSingleQgmHtjNode();
                        QgmHtjNode newNode = null;
                        if (splitMode == QgmSplitOp.SplitMode.OR) {
                            newNode = new QgmHtjNode(translationContext, QgmHtjNode.HtjNodeType.OR);
                        } else {
                            newNode = new QgmHtjNode(translationContext, QgmHtjNode.HtjNodeType.AND);
                        }
                        singleHtjNode.appendHtjNode(newNode);
                        // The AND/OR node replaces the old node as the single active node, so
                        // joins inside the branches attach beneath it.
                        currentContext.getActiveOutputNodes().setSingleQgmHtjNode(newNode);
                    }
                    //Continue with the first branch and remember the others
                    ArrayList<QgmTupleVariable> branches = new ArrayList<QgmTupleVariable>();
                    // The list is a copy, so removing branches does not change the split's own
                    // variable list.
                    branches.addAll(splitOp.getContainingTupleVariables());
                    QgmTupleVariable nextTupleVariable = branches.remove(0);
                    // One clone per remaining branch is taken now, before the first branch edits
                    // currentContext. With three branches, for example, two branches and two
                    // clones are stored.
                    ArrayList<QgmHtjConstructionContext> contexts = new ArrayList<QgmHtjConstructionContext>(branches.size());
                    for (QgmTupleVariable ignore : branches) {
                        contexts.add(currentContext.clone());
                    }
                    splitOpMementos.push(new SplitOpMemento(splitOp, branches, contexts));
                    // The next integrated operator compares its input against this active input,
                    // so the first branch variable is set here.
                    currentContext.setActiveInputTupVar(nextTupleVariable);
                }
            } else if (currentOperator instanceof QgmSetOp || currentOperator instanceof QgmMergeOp) {
                //Enter if we are in a branch. Leave if we reach the closing operator
                if (!splitOpMementos.isEmpty() && currentOperator == splitOpMementos.peek().splitOp.getClosingMergeOperator()) {
                    if (currentOperator instanceof QgmMergeOp) {
                        // A complex merge rebinds each branch's references directly to that
                        // branch's nodes, while a simple merge saves the branch context to
                        // assemble outputs when the last branch ends.
                        if (((QgmMergeOp) currentOperator).isComplexMergeOperator()) {
                            // Point the local references of the branch variable to the active output nodes

                            replaceLocalReferences(currentContext, currentInputVariable);

                        } else {
                            mergedComplexMergeOpContext.put(currentInputVariable.getId(), currentContext.clone());
                        }
                    }
                    // peek rather than pop: the memento stays until its last branch has been
                    // walked.
                    SplitOpMemento splitOpMemento = splitOpMementos.peek();
                    if (splitOpMemento.branches.size() > 0) {
                        //Next branch in the split merge operation
                        currentInputVariable = splitOpMemento.branches.remove(0);
                        currentContext = splitOpMemento.contexts.remove(0);
                        currentContext.setActiveInputTupVar(currentInputVariable);

                        currentOperator = currentInputVariable.getHousingOperator();
                        continue;
                    } else {
                        //Leave the current split merge block
                        splitOpMementos.pop();

                        if (currentOperator instanceof QgmMergeOp) {
                            if (((QgmMergeOp) currentOperator).isComplexMergeOperator()) {
                                // Point the local references of the branch variable to the active output nodes
                                replaceLocalReferences(currentContext, currentInputVariable);
                                // A complex merge ends the walk; finalizeMergeOp moves its
                                // predicate, sorting and projection onto htjOp.
                                htjOp = finalizeMergeOp(currentContext, htjOp, (QgmMergeOp) currentOperator);
                                // We have merged the tree. Complete the algorithm
                                break;
                            } else {
                                //Simple merge: connect the active nodes of each branch to the output of this level.
                                //The n-th output expression refers to a branch context saved above.
                                QgmProjectionSpecification projectionSpecification = currentOperator.getProjectionSpecification();
                                ActiveOutputNodes mergeOpOutputNodes = new ActiveOutputNodes();
                                ArrayList<QgmExpression> expressions = projectionSpecification.getOutputExpressions();
                                // Output position i reads its branch context by the referenced
                                // variable's id and that branch's nodes at the reference's mask.
                                // For example, outputs [ref(var 7, mask 0), ref(var 9, mask 0)]
                                // give key 0 the nodes of branch 7 and key 1 those of branch 9.
                                for (int i = expressions.size() - 1; i >= 0; i--) {
                                    QgmExpression expr_i = expressions.get(i);
                                    // Each merge output expression is expected to be a bare tuple
                                    // variable reference.
                                    QgmTupleVariableRef variableRef = (QgmTupleVariableRef) expr_i.getExpression();
                                    QgmHtjConstructionContext contextOfcurrentTupleVariable = mergedComplexMergeOpContext.get(variableRef.getTupleVariable().getId());
                                    if (contextOfcurrentTupleVariable == null) {
                                        // Raised when a referenced branch variable never had its
                                        // context recorded at this merge.
                                        throw new XTCexception("Could not find local context");
                                    }
                                    ArrayList<QgmHtjNode> htjNodes = contextOfcurrentTupleVariable.getActiveOutputNodes().get(variableRef.getProjectionMask());

                                    for (QgmHtjNode htjNode : htjNodes) {
                                        // put appends, so a branch position holding several nodes
                                        // passes all of them to position i.
                                        mergeOpOutputNodes.put(i, htjNode);
                                    }
                                }

                                // The walk continues above the merge with the combined positions
                                // as the active set.
                                currentContext.setActiveOutputNodes(mergeOpOutputNodes);
                                currentContext.setActiveInputTupVar(currentOperator.getContainingTupleVariable());
                            }
                        } else {
                            // A closing set operator restores the snapshot taken before its AND/OR
                            // node was added; the branch nodes stay in the tree under that node.
                            currentContext = splitMementos.pop();
                            currentContext.setActiveInputTupVar(currentOperator.getContainingTupleVariable());
                        }
                    }
                }
            } else if (currentOperator instanceof QgmDummyExpression) {
                //Entry point of the tree
                break;
            } else {
                // Operator kinds not handled above raise an exception instead of ending the walk.
                throw new XTCexception("HtjDiscoveryPattern [transform] discovery over operator of type " + currentOperator.getClass().getSimpleName() + " not allowed.");
            }

            //Check if there are some relevant attributes.
            QgmProjectionSpecification projectionSpecification = currentOperator.getProjectionSpecification();

            //Stop if position or last is required; the flags are passed on to the final projection.
            if (projectionSpecification != null && (projectionSpecification.hasContextSizeAttribute() || projectionSpecification.hasPosAttribute())) {
                // The operator asking for position or context size has been folded in but is not
                // flagged consumed; its flags reach the HTJ projection through completeProjSpec.
                currentContext.setContextPosition(projectionSpecification.hasPosAttribute());
                currentContext.setContextSize(projectionSpecification.hasContextSizeAttribute());
                break;
            }

            // Consumed operators are skipped by the matcher's isHtjConsumed test in later passes.
            currentOperator.setHtjConsumed(true);
            currentInputVariable = currentOperator.getContainingTupleVariable();
            // Climbs one level: the operator that reads this operator's output through its
            // containing variable.
            currentOperator = currentInputVariable.getHousingOperator();
        }

        // Writes the context flags onto the HTJ projection and adds one output expression per
        // active position, in ascending key order.
        QgmProjectionSpecification finalProj = currentContext.completeProjSpec(htjOp.createAndGetProjectionSpecification());
        // The active input is the containing variable of the last folded operator, so its input is
        // the top of the consumed chain.
        QgmTupleVariable varToReplace = currentContext.getActiveInputTupVar();
        QgmOperator housingOperator = varToReplace.getInput();
        housingOperator.detachFrom(varToReplace, false);
        // Detaching and replacing cuts the whole consumed chain out; the original leaf inputs live
        // on under htjOp's own tuple variables.
        varToReplace.replaceChild(housingOperator, htjOp);

        //Try to merge a following select operator into the HTJ
        integrateSelectOp(varToReplace);

        //Set the output operators in the constructed tree
        for (QgmExpression outputExpr : finalProj.getOutputExpressions()) {
            ArrayList<QgmTupleVariableRef> tupVarRefs = outputExpr.getTupleVariableRefs();
            for (QgmTupleVariableRef tupVarRef : tupVarRefs) {
                QgmTupleVariable tupleVariable = tupVarRef.getTupleVariable();
                if (!(tupleVariable instanceof QgmHtjNode)) {
                    throw new XTCexception("Qgm HTJ node expected");
                }
                QgmHtjNode htjNode = (QgmHtjNode) tupleVariable;
                htjNode.setOutputPriority(AbstractTwigOptNode.OutputPriority.EXTERNAL);
            }
        }


        // Embed the positional predicates.
        htjOp.getHtjSpec().getRootNode().embedPositionalPredicates();
        // Compute output identifiers (1, ..., c) for output-relevant tuple variables.
        htjOp.getHtjSpec().getRootNode().analyzeOutputInfo();
        // Compute to-be-accessed tuple positions.
        htjOp.getHtjSpec().getRootNode().calculateTupleAccessPositions();

        clearPattern();
    }

    /**
     * Folds the select that houses var into var's input (the new HTJ operator). It does so only
     * when the select has no sorting and one tuple variable, var is FOR, and the predicate is
     * absent or a bare reference. The select's output references are redirected to the HTJ's
     * outputs, its projection moves onto the HTJ operator, and the select is replaced in its
     * parent by that operator.
     */
    private void integrateSelectOp(QgmTupleVariable var) throws XTCexception {
        QgmOperator housingOperator = var.getHousingOperator();
        if (!(housingOperator instanceof QgmSelectOp)) {
            return;
        }

        if (housingOperator.getSortingSpecification() != null) {
            return;
        }

        QgmSelectOp selectOp = (QgmSelectOp) housingOperator;

        if (selectOp.getTupleVariables().size() != 1) {
            return;
        }

        if (!var.isFor()) {
            return;
        }

        //Get proj operator
        QgmProjectionSpecification outerProj = var.getInput().getProjectionSpecification();

        QgmExpression predicate = selectOp.getPredicate();
        if (predicate != null) {
            // Only a bare reference predicate can be expressed as a required node; any other
            // predicate leaves the select in place.
            if (!(predicate.getExpression() instanceof QgmTupleVariableRef)) {
                //Cannot integrate
                return;
            } else {
                int projectionMask = ((QgmTupleVariableRef) predicate.getExpression()).getProjectionMask();
                // Mask m selects output m of the HTJ projection. For example, a predicate with
                // mask 1 makes the node behind the second output non-optional.
                QgmHtjNode htjNode = (QgmHtjNode) ((QgmTupleVariableRef) outerProj.getOutputExpressions().get(projectionMask).getExpression()).getTupleVariable();
                htjNode.setOptional(false);
            }
        }

        QgmProjectionSpecification selectProjSpec = selectOp.getProjectionSpecification();

        for (QgmExpression expression : selectProjSpec.getOutputExpressions()) {
            for (QgmTupleVariableRef tupleVariableRef : expression.getTupleVariableRefs()) {
                int projectionMask = tupleVariableRef.getProjectionMask();
                QgmExpression expr = outerProj.getOutputExpressions().get(projectionMask);
                // Each reference into the select's input is replaced by the HTJ output reference
                // at the same mask, so the select's expressions read the HTJ nodes directly.
                tupleVariableRef.getParent().replaceChild(tupleVariableRef, (QgmTupleVariableRef) expr.getExpression());
            }
            expression.reorganizeTupVarRefs();
        }

        // After this the HTJ operator produces what the select used to produce.
        var.getInput().setProjectionSpecification(selectProjSpec);

        // The select is removed by attaching the HTJ operator directly to the select's consumer
        // variable.
        selectOp.getContainingTupleVariable().replaceChild(selectOp, var.getInput());

    }

    /**
     * Moves a complex merge's predicate (merged into any existing one), sorting and projection
     * onto htjOp. The active input becomes the merge's containing variable, so the merge itself is
     * the operator replaced after the walk. Active outputs are cleared, so completeProjSpec adds
     * only its flags to the projection taken over from the merge.
     */
    private QgmHtjOp finalizeMergeOp(QgmHtjConstructionContext currentContext, QgmHtjOp htjOp, QgmMergeOp mergeOp) throws XTCexception {
        QgmExpression predicate = mergeOp.getPredicate();
        if (predicate != null) {
            htjOp.mergePredicate(predicate.getExpression());
        }
        QgmSortingSpecification sortingSpecification = mergeOp.getSortingSpecification();
        if (sortingSpecification != null) {
            htjOp.setSortingSpecification(sortingSpecification);
        }
        htjOp.setProjectionSpecification(mergeOp.getProjectionSpecification());
        currentContext.setActiveInputTupVar(mergeOp.getContainingTupleVariable());
        currentContext.clearActiveOutputNodes();
        return htjOp;
    }

    /**
     * Rebinds each local reference of the branch variable to the single active node at its mask. A
     * reference keeps its context mode, or gets 0 when it has none. getFirst throws when a mask
     * has no node or several.
     */
    private void replaceLocalReferences(QgmHtjConstructionContext currentContext, QgmTupleVariable currentInputVariable) throws XTCexception {
        //Point the local references of the variable to the active output nodes
        ActiveOutputNodes activeOutputNodes = currentContext.getActiveOutputNodes();
        ArrayList<QgmTupleVariableRef> localRefs = currentInputVariable.getLocalReferences();
        for (QgmTupleVariableRef tupleVariableRef : localRefs) {
            QgmHtjNode activeOutputNode = activeOutputNodes.getFirst(tupleVariableRef.getProjectionMask());
            if (tupleVariableRef.getContextMode() != null) {
                tupleVariableRef.resetTupleVariable(activeOutputNode, tupleVariableRef.getContextMode());
            } else {
                tupleVariableRef.resetTupleVariable(activeOutputNode, 0);
            }
        }
    }

    /**
     * Maps a single-variable select onto the current twig. Bare reference outputs keep the node at
     * their mask. Computed outputs have their references rebound to active nodes and are hung on
     * the node getLcaHtjNode returns, which then becomes that position's active node. The
     * predicate's references are rebound as well.
     */
    private QgmHtjOp integrateSelectOp(QgmHtjConstructionContext currentContext, QgmHtjOp htjOp, QgmSelectOp selectOp) throws XTCexception {
        if (selectOp.getNoOfTupleVariables() != 1) {
            throw new XTCexception("HtjDiscoveryPattern [transform] could not integrate select operator; too many tuple variables.");
        }
        // Creates the HTJ specification if it does not exist yet.
        htjOp.createAndGetHtjSpecification();

        if (!currentContext.hasActiveOutputNode()) {
            throw new XTCexception("HtjDiscoveryPattern [transform] no active output node found");
        }


        //check active input
        QgmTupleVariable activeInput = currentContext.getActiveInputTupVar();
        // The select must consume exactly the variable the previous step left as active input.
        if (selectOp.getTupleVariables().get(0).getId() != activeInput.getId()) {
            throw new XTCexception("HtjDicoveryPattern [transform] uncorrect input tuple variable");
        }

        QgmProjectionSpecification activeProjection = selectOp.getProjectionSpecification();
        QgmSortingSpecification sortingSpecification = selectOp.getSortingSpecification();
        if (sortingSpecification != null) {
            throw new XTCexception("HtjDiscoveryPattern [transform] cannot integerate sorting specification");
        }


        //Map the output expressions of the select operator onto the active output nodes
        ActiveOutputNodes activeOutputNodes = currentContext.getActiveOutputNodes();
        ActiveOutputNodes newActiveNodes = new ActiveOutputNodes();

        ArrayList<QgmExpression> expressions = activeProjection.getOutputExpressions();

        // Each position i is written once, so the backward loop gives the same sorted map as a
        // forward one.
        for (int i = expressions.size() - 1; i >= 0; i--) {
            QgmExpression expr_i = expressions.get(i);
            if (!(expr_i.getExpression() instanceof QgmTupleVariableRef)) {
                //Attach the expression to the lowest common ancestor of its referenced nodes
                ArrayList<QgmTupleVariableRef> tupVarRefs = expr_i.getTupleVariableRefs();
                ArrayList<QgmHtjNode> activeHtjNodes = new ArrayList<QgmHtjNode>();

                for (QgmTupleVariableRef tupleVariableRef : tupVarRefs) {
                    QgmHtjNode currentOutputNode = activeOutputNodes.getFirst(tupleVariableRef.getProjectionMask());
                    activeHtjNodes.add(currentOutputNode);
                    // Rebinding with context mode 0 makes the expression read the twig node
                    // instead of the select's input variable.
                    tupleVariableRef.resetTupleVariable(currentOutputNode, 0);
                }

                QgmHtjNode lca = QgmHtjNode.getLcaHtjNode(activeHtjNodes);
                newActiveNodes.put(i, lca);
                // The ancestor node that getLcaHtjNode returns evaluates the computed expression
                // and stands in for output position i.
                lca.setOutputExpression(expr_i, false);
            } else {
                newActiveNodes.put(i, activeOutputNodes.getFirst(expr_i.getTupleVariableRefs().get(0).getProjectionMask()));

            }

        }

        QgmExpression predicate = selectOp.getPredicate();
        if (predicate != null) {
            ArrayList<QgmTupleVariableRef> tupVarRefs = predicate.getTupleVariableRefs();

            for (QgmTupleVariableRef tupleVariableRef : tupVarRefs) {
                // The flag is read before rebinding and set again afterwards, so it is kept across
                // resetTupleVariable.
                boolean wasContextRef = tupleVariableRef.wasContextRef();
                QgmHtjNode currentOutputNode = activeOutputNodes.getFirst(tupleVariableRef.getProjectionMask());

                if (tupleVariableRef.getContextMode() != null) {
                    tupleVariableRef.resetTupleVariable(currentOutputNode, tupleVariableRef.getContextMode());
                } else {
                    tupleVariableRef.resetTupleVariable(currentOutputNode, 0);
                }

                if (wasContextRef) {
                    tupleVariableRef.setWasContextRef(true);
                }
            }

            // After rebinding, the node of the first reference decides where the predicate goes.
            QgmHtjNode htjNode = (QgmHtjNode) predicate.getTupleVariableRefs().get(0).getTupleVariable();

            if (!(predicate.getExpression() instanceof QgmTupleVariableRef)) {
                // A predicate other than a bare reference becomes an output filter on the group
                // root of that node; if the node has no group root, the transform fails.
                QgmHtjNode groupRoot = htjNode.getGroupRoot();
                if (groupRoot == null) {
                    throw new XTCexception("Could not find group root to integrate predicate in twig");
                }
                groupRoot.addOutputFilter(predicate);
            } else {
                // A bare reference predicate only asks that the node exist, so it stops being
                // optional.
                htjNode.setOptional(false);
            }
        }

        // Proceed!
        currentContext.setActiveOutputNodes(newActiveNodes);
        currentContext.setActiveInputTupVar(selectOp.getContainingTupleVariable());

        return htjOp;
    }

    /**
     * Maps each unnest output position to an active node and clears nesting on that node's parent,
     * so the parent no longer groups it. Once the first mapped node with context position or size
     * is seen, later masks are shifted down by one or two. For example, if that node has both
     * flags the offset is 2: mask 3 then reads key 1, and masks 0 to 2 read key 0.
     */
    private QgmHtjOp integrateUnnestOp(QgmHtjConstructionContext currentContext, QgmHtjOp htjOp, QgmUnnestOp unnestOp) throws XTCexception {
        htjOp.createAndGetHtjSpecification();


        if (!currentContext.hasActiveOutputNode()) {
            throw new XTCexception("HtjDiscoveryPattern [transform] no active output node found");
        }

        //check active input
        QgmTupleVariable activeInput = currentContext.getActiveInputTupVar();
        // Like a select, the unnest must consume the active input variable.
        if (unnestOp.getTupleVariables().get(0).getId() != activeInput.getId()) {
            throw new XTCexception("HtjDicoveryPattern [trasform] uncorrect input tuple variable");
        }
        QgmProjectionSpecification activeProjection = unnestOp.getProjectionSpecification();
        if (activeProjection.isComplexProjSpec()) {
            throw new XTCexception("HtjDiscoveryPattern [transform] complex proj spec in unnest not allowed");
        }

        unnestOp.createAndGetNestingSpecification().getNestRefs();

        ActiveOutputNodes activeOutputNodes = currentContext.getActiveOutputNodes();

        ActiveOutputNodes nextOutputNodes = new ActiveOutputNodes();
        ArrayList<QgmExpression> outputExpressions = activeProjection.getOutputExpressions();

        int offset = 0;

        for (int i = 0; i < outputExpressions.size(); i++) {
            // Each unnest output is expected to be a bare tuple variable reference.
            QgmTupleVariableRef tupleVariableRef = (QgmTupleVariableRef) outputExpressions.get(i).getExpression();
            QgmHtjNode correspondingHtjNode = null;
            int projectionMask = tupleVariableRef.getProjectionMask();
            if (offset == 0) {
                correspondingHtjNode = activeOutputNodes.getFirst(projectionMask);
            } else if (projectionMask <= offset) {
                correspondingHtjNode = activeOutputNodes.getFirst(0);
            } else {
                correspondingHtjNode = activeOutputNodes.getFirst(projectionMask - offset);
            }

            // offset is set at most once, by the first node that carries either flag, because both
            // branches require offset to still be 0.
            if (correspondingHtjNode.hasContextPosition() && correspondingHtjNode.hasContextSize() && offset == 0) {
                offset += 2;
            } else if ((correspondingHtjNode.hasContextSize() || correspondingHtjNode.hasContextPosition()) && offset == 0) {
                offset += 1;
            }

            QgmHtjNode parent = correspondingHtjNode.getParent();
            if (parent != null) {
                // Clearing the parent's nested flag and group root undoes what integrateGroupByOp
                // set for the grouping being unnested.
                parent.setNested(false);
                parent.setGroupRoot(null);
            }
            nextOutputNodes.put(i, correspondingHtjNode);
        }

        // Proceed!
        currentContext.setActiveOutputNodes(nextOutputNodes);
        currentContext.setActiveInputTupVar(unnestOp.getContainingTupleVariable());


        return htjOp;
    }

    /**
     * Folds a group-by into the twig. The nodes named by the nesting references are flagged
     * nested, and the first of them becomes the group root. Each output position is then mapped to
     * a node, and a position that is a position() or last() call also marks its node with context
     * position or size.
     */
    private QgmHtjOp integrateGroupByOp(QgmHtjConstructionContext currentContext, QgmHtjOp htjOp, QgmGroupByOp groupByOp) throws XTCexception {
        htjOp.createAndGetHtjSpecification();

        QgmProjectionSpecification activeProjection = groupByOp.getProjectionSpecification();
        ArrayList<QgmTupleVariableRef> nestRefs = groupByOp.createAndGetNestingSpecification().getNestRefs();


        ActiveOutputNodes activeOutputNodes = currentContext.getActiveOutputNodes();

        ArrayList<QgmHtjNode> nestRefNodes = new ArrayList<QgmHtjNode>();
        for (QgmTupleVariableRef tupleVariableRef : nestRefs) {
            QgmHtjNode htjNode = activeOutputNodes.getFirst(tupleVariableRef.getProjectionMask());
            htjNode.setNested(true);
            nestRefNodes.add(htjNode);
        }

        // The first nest reference's node is the group root; only nodes below it in the twig are
        // tied to it.
        final QgmHtjNode groupRoot = nestRefNodes.get(0);
        ArrayList<QgmTupleVariableRef> groupRefs = groupByOp.getGroupSpec();
        ActiveOutputNodes nextOutputNodes = new ActiveOutputNodes();
        ArrayList<QgmExpression> outputExpressions = activeProjection.getOutputExpressions();

        for (int i = 0; i < outputExpressions.size(); i++) {
            QgmExpression expr_i = outputExpressions.get(i);
            QgmOperator operator = expr_i.getExpression();

            QgmHtjNode activeOutputNode = null;
            if (operator instanceof XTCxqueryFunctionCall) {
                boolean hasPositionFunctionCall = false;
                boolean hasLastFunctionCall = false;

                Function function = ((XTCxqueryFunctionCall) operator).getFunction();
                // Functions are recognised by name. At most two nested calls are unwrapped, taking
                // the first argument each time, down to the tuple variable reference.
                if (function.getName().equals("xtc-fn:position")) {
                    hasPositionFunctionCall = true;
                }
                if (function.getName().equals("xtc-fn:last")) {
                    hasLastFunctionCall = true;
                }
                operator = ((XTCxqueryFunctionCall) operator).getQgmArguments().get(0);
                if (operator instanceof XTCxqueryFunctionCall) {
                    Function function_1 = ((XTCxqueryFunctionCall) operator).getFunction();
                    if (function_1.getName().equals("xtc-fn:position")) {
                        hasPositionFunctionCall = true;
                    }
                    if (function_1.getName().equals("xtc-fn:last")) {
                        hasLastFunctionCall = true;
                    }
                    operator = ((XTCxqueryFunctionCall) operator).getQgmArguments().get(0);
                } else {
                    if (!(operator instanceof QgmTupleVariableRef)) {
                        // A single call whose argument is not a tuple variable reference cannot be
                        // mapped to a node.
                        throw new XTCexception("HtjDiscoveryPattern [transform] need tuple variable reference as function paramter");
                    }
                }
                activeOutputNode = activeOutputNodes.getFirst(((QgmTupleVariableRef) operator).getProjectionMask());
                activeOutputNode.setContextPosition(hasPositionFunctionCall);
                activeOutputNode.setContextSize(hasLastFunctionCall);

                // Descendant order is tested on the nodes' light ids; nodes outside the group
                // root's subtree keep no group root.
                if (activeOutputNode.getLightID().isDescendantOf(groupRoot.getLightID())) {
                    activeOutputNode.setGroupRoot(groupRoot);
                }
            } else if (operator instanceof QgmTupleVariableRef) {
                QgmTupleVariableRef tupleVariableRef = (QgmTupleVariableRef) operator;
                // A mask-0 reference with several group references stays unmapped here and is
                // handled by the fallback below.
                if (tupleVariableRef.getProjectionMask() != 0 || groupRefs.size() == 1) {
                    activeOutputNode = activeOutputNodes.getFirst(tupleVariableRef.getProjectionMask());
                    if (activeOutputNode.getLightID().isDescendantOf(groupRoot.getLightID())) {
                        activeOutputNode.setGroupRoot(groupRoot);
                    }
                }
            } else {
                throw new XTCexception("HtjDiscoveryPattern [transform] could not manage output expression");
            }

            if (activeOutputNode == null) {
                // The position receives the nodes of all group references. For example, group
                // references with masks 1 and 2 put two nodes at key i, which completeProjSpec
                // later emits as a tuple builder expression.
                for (QgmTupleVariableRef tupleVariableRef : groupRefs) {
                    nextOutputNodes.put(i, activeOutputNodes.getFirst(tupleVariableRef.getProjectionMask()));
                }
            } else {
                nextOutputNodes.put(i, activeOutputNode);
            }
        }

        // Proceed!
        currentContext.setActiveOutputNodes(nextOutputNodes);
        currentContext.setActiveInputTupVar(groupByOp.getContainingTupleVariable());

        return htjOp;
    }

    /**
     * Adds one structural join to the twig. For the first join, both inputs move under htjOp: the
     * right input (index 1) becomes the root and the left (index 0) its child on the join's axis.
     * For later joins, the input that is not the active input becomes a new child of the active
     * node the axis predicate refers to.
     */
    private QgmHtjOp integrateStructuralJoinOp(QgmHtjConstructionContext currentContext, QgmHtjOp htjOp, QgmStructuralJoinOp structuralJoinOp) throws XTCexception {
        QgmHtjSpecification htjSpecification = htjOp.createAndGetHtjSpecification();

        QgmTupleVariable rightTupleVariable = structuralJoinOp.getTupleVariables().get(1);
        QgmTupleVariable leftTupleVariable = structuralJoinOp.getTupleVariables().get(0);

        QgmProjectionSpecification projectionSpecification = structuralJoinOp.getProjectionSpecification();

        if (projectionSpecification.isComplexProjSpec()) {
            throw new XTCexception("HtjDiscoveryPattern [transform] complex proj specs in struct joins not allowed");
        }

        ArrayList<QgmExpression> outputExpressions = projectionSpecification.getOutputExpressions();

        //Collect the tuple variable references of the output expressions

        ArrayList<QgmTupleVariableRef> projSpecTupleVarRefs = new ArrayList<QgmTupleVariableRef>(outputExpressions.size());
        for (QgmExpression qgmExpression : outputExpressions) {
            projSpecTupleVarRefs.addAll(qgmExpression.getTupleVariableRefs());
        }


        // The join predicate is expected to be an axis predicate; its axis labels the edge to the
        // new child node.
        QgmAxisPredicate axisPredicate = (QgmAxisPredicate) structuralJoinOp.getPredicate().getExpression();
        int xqueryAxis = axisPredicate.getAxis();


        if (!currentContext.hasActiveOutputNode()) {
            //No twig yet: the input of the second tuple variable becomes the root, the other one its child
            QgmOperator rightOperator = rightTupleVariable.getInput();
            QgmOperator leftOperator = leftTupleVariable.getInput();

            // Each input operator is detached from the join's variable and re-attached under a new
            // FOR variable owned by htjOp.
            rightOperator.detachFrom(rightTupleVariable, false);
            leftOperator.detachFrom(leftTupleVariable, false);

            QgmTupleVariable newRightTupleVariable = new QgmTupleVariable(translationContext.getTupVarId(), "$htjtupvar", htjOp, rightOperator, QgmTupleVariable.Quantifier.FOR);
            QgmTupleVariable newLeftTupleVariable = new QgmTupleVariable(translationContext.getTupVarId(), "$htjtupvar", htjOp, leftOperator, QgmTupleVariable.Quantifier.FOR);

            htjOp.addTupleVar(newRightTupleVariable);
            htjOp.addTupleVar(newLeftTupleVariable);


            QgmHtjNode rightHtjNode = new QgmHtjNode(newRightTupleVariable);
            htjSpecification.setRootNode(rightHtjNode);

            QgmHtjNode leftHtjNode = new QgmHtjNode(xqueryAxis, newLeftTupleVariable);
            rightHtjNode.appendHtjNode(leftHtjNode);

            // Keys count projection references in order. For example, a projection [$r, $l] gives
            // key 0 the root node and key 1 the child node.
            int counter = 0;
            ActiveOutputNodes activeOutputNodes = new ActiveOutputNodes();
            for (QgmTupleVariableRef projSpecTupleVarRef : projSpecTupleVarRefs) {
                if (projSpecTupleVarRef.getTupleVariable().getId() == rightTupleVariable.getId()) {
                    activeOutputNodes.put(counter, rightHtjNode);
                } else {
                    activeOutputNodes.put(counter, leftHtjNode);
                }
                counter++;
            }

            currentContext.setActiveOutputNodes(activeOutputNodes);
            currentContext.setActiveInputTupVar(structuralJoinOp.getContainingTupleVariable());
        } else {
            QgmTupleVariable activeInputTupVar = currentContext.getActiveInputTupVar();
            QgmTupleVariable nextTupleVariable = null;
            // The side the walk arrived through is already in the twig, so the other side becomes
            // the new child.
            if (activeInputTupVar == rightTupleVariable) {
                nextTupleVariable = leftTupleVariable;
            } else {
                nextTupleVariable = rightTupleVariable;
            }

            QgmOperator childOperator = nextTupleVariable.getInput();
            childOperator.detachFrom(nextTupleVariable, false);

            QgmTupleVariable newTupleVariable = new QgmTupleVariable(translationContext.getTupVarId(), "$htjtupvar", htjOp, childOperator, QgmTupleVariable.Quantifier.FOR);
            htjOp.addTupleVar(newTupleVariable);

            QgmHtjNode nextHtjNode = new QgmHtjNode(xqueryAxis, newTupleVariable);
            // nextHtjNodeOptional() clears the pending PROJ flag when it returns true, so only
            // this one node is made optional by it; an outer active input makes it optional too.
            nextHtjNode.setOptional(currentContext.nextHtjNodeOptional() || activeInputTupVar.isOuter());
            //Append new node


            QgmTupleVariableRef activeOutputTupVarRef = axisPredicate.getTupVarRefForId(activeInputTupVar.getId());
            QgmHtjNode activeOutputNode = currentContext.getActiveOutputNodes().getFirst(activeOutputTupVarRef.getProjectionMask());

            activeOutputNode.appendHtjNode(nextHtjNode);

            ActiveOutputNodes activeOutputNodes = new ActiveOutputNodes();
            ActiveOutputNodes nextHtjNodeMap = currentContext.getActiveOutputNodes();
            // References to the new side map to the new node; all others keep the node stored at
            // their mask. For example, [$a (mask 0), $new] gives key 0 the old node at mask 0 and
            // key 1 the new node.
            for (int i = projSpecTupleVarRefs.size() - 1; i >= 0; i--) {
                QgmTupleVariableRef tupleVariableRef = projSpecTupleVarRefs.get(i);
                if (tupleVariableRef.getTupleVariable().getId() == nextTupleVariable.getId()) {
                    activeOutputNodes.put(i, nextHtjNode);
                } else {
                    activeOutputNodes.put(i, nextHtjNodeMap.getFirst(tupleVariableRef.getProjectionMask()));
                }
            }
            currentContext.setActiveOutputNodes(activeOutputNodes);
            currentContext.setActiveInputTupVar(structuralJoinOp.getContainingTupleVariable());
        }
        return htjOp;
    }

    /**
     * Walk state shared by the integrate methods: active output nodes per position, the variable
     * the next operator must consume, the position/size flags for the final projection, and a
     * one-shot optional flag for the next join node. Contexts are cloned at splits so each branch
     * starts from the same state.
     */
    private class QgmHtjConstructionContext {
        private ActiveOutputNodes activeOutputNodes;
        /**
         * The variable the next folded operator must read; at the end of the walk, its input is
         * the operator replaced by htjOp.
         */
        QgmTupleVariable activeInputTupVar;

        /**
         * Set only when the walk stops at a projection that needs position or context size.
         */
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

        @Override
        public String toString() {
            return "AI: " + activeInputTupVar + ", AO: " + activeOutputNodes.toString();
        }

        /**
         * The position map and its lists are copied, while the nodes and the tuple variable are
         * shared; tree edits made in one branch are therefore seen by all.
         */
        @Override
        public QgmHtjConstructionContext clone() {
            return new QgmHtjConstructionContext(this.activeOutputNodes.clone(), this.activeInputTupVar, this.contextPosition, this.contextSize, this.nextHtjNodeOptional);
        }

        /**
         * Sets the flags and adds one output expression per position in ascending key order. A
         * single node gives a reference to it, or to its group root when that root carries an
         * output expression. Several nodes give a tuple builder. For example, {0:[A], 1:[B, C]}
         * yields ref(A) and builder(ref B, ref C).
         */
        public QgmProjectionSpecification completeProjSpec(QgmProjectionSpecification finalProj) throws XTCexception {
            finalProj.setContextSizeAttribute(contextSize);
            finalProj.setPosAttribute(contextPosition);

            for (Integer integer : activeOutputNodes.keySet()) {
                ArrayList<QgmHtjNode> qgmHtjNodes = activeOutputNodes.get(integer);
                if (qgmHtjNodes.size() == 1) {
                    QgmHtjNode qgmHtjNode = qgmHtjNodes.get(0);
                    if (qgmHtjNode.getGroupRoot() == null) {
                        finalProj.addOutputExpression(new QgmTupleVariableRef(qgmHtjNode));
                    } else {
                        if (qgmHtjNode.getGroupRoot().getOutputExpression() != null) {
                            finalProj.addOutputExpression(new QgmTupleVariableRef((qgmHtjNode.getGroupRoot())));
                        } else {
                            finalProj.addOutputExpression(new QgmTupleVariableRef(qgmHtjNode));
                        }
                    }
                } else {
                    ArrayList<QgmTupleVariableRef> tupVarRefs = new ArrayList<QgmTupleVariableRef>(qgmHtjNodes.size());
                    for (QgmHtjNode node : qgmHtjNodes) {
                        tupVarRefs.add(new QgmTupleVariableRef(node));
                    }
                    finalProj.addOutputExpression(new QgmTupleBuilderExpr(tupVarRefs));
                }
            }
            return finalProj;
        }

        /**
         * False only before the first join is folded in; the integrate methods use this to create
         * the root or to require an existing twig.
         */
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
         * Returns true once after setNextHtjNodeOptional and resets the flag, so later calls
         * return false.
         */
        public boolean nextHtjNodeOptional() {
            if (nextHtjNodeOptional) {
                nextHtjNodeOptional = false;
                return true;
            }
            return nextHtjNodeOptional;
        }

        public void setNextHtjNodeOptional() {
            this.nextHtjNodeOptional = true;
        }
    }

    /**
     * Maps output positions, which are projection masks, to HTJ nodes. Most positions hold one
     * node; put with a repeated key adds more, as group-by and simple merge assembly do.
     */
    private class ActiveOutputNodes {
        //Sorted by key, so the output expressions are added in projection order.
        private TreeMap<Integer, ArrayList<QgmHtjNode>> activeOutputNodes;

        public ActiveOutputNodes() {
            activeOutputNodes = new TreeMap<Integer, ArrayList<QgmHtjNode>>();
        }

        private ActiveOutputNodes(TreeMap<Integer, ArrayList<QgmHtjNode>> nextHtjNodeMap) {
            this.activeOutputNodes = nextHtjNodeMap;
        }

        @Override
        public String toString() {
            return activeOutputNodes.toString();
        }

        /**
         * New map and new lists with the same node objects, so one branch can rebind positions
         * without changing another branch's map.
         */
        @Override
        public ActiveOutputNodes clone() {
            TreeMap<Integer, ArrayList<QgmHtjNode>> nextHtjNodeMap = new TreeMap<Integer, ArrayList<QgmHtjNode>>();
            for (Integer projectionMask : activeOutputNodes.keySet()) {
                nextHtjNodeMap.put(projectionMask, (ArrayList<QgmHtjNode>) activeOutputNodes.get(projectionMask).clone());
            }
            return new ActiveOutputNodes(nextHtjNodeMap);
        }

        public int size() {
            return activeOutputNodes.size();
        }

        public Set<Integer> keySet() {
            return activeOutputNodes.keySet();
        }

        public ArrayList<QgmHtjNode> get(int key) {
            return activeOutputNodes.get(key);
        }

        /**
         * Valid only when exactly one position holds exactly one node, the state AND/OR split
         * integration needs.
         */
        public QgmHtjNode getSingleQgmHtjNode() throws XTCexception {
            if (activeOutputNodes.size() != 1) {
                throw new XTCexception("Cannot return single HTJ node, because multiple nodes are active.");
            }
            Integer next = activeOutputNodes.keySet().iterator().next();
            ArrayList<QgmHtjNode> qgmHtjNodes = activeOutputNodes.get(next);
            if (qgmHtjNodes.size() != 1) {
                throw new XTCexception("Cannot return single HTJ node, because multiple nodes are active.");
            }
            return qgmHtjNodes.get(0);
        }

        /**
         * Replaces the node inside the existing list; a context cloned earlier keeps the old node
         * because clone copied the list.
         */
        public void setSingleQgmHtjNode(QgmHtjNode qgmHtjNode) throws XTCexception {
            if (activeOutputNodes.size() != 1) {
                throw new XTCexception("Cannot return single HTJ node, because multiple nodes are active.");
            }
            Integer next = activeOutputNodes.keySet().iterator().next();
            ArrayList<QgmHtjNode> qgmHtjNodes = activeOutputNodes.get(next);
            if (qgmHtjNodes.size() != 1) {
                throw new XTCexception("Cannot return single HTJ node, because multiple nodes are active.");
            }
            qgmHtjNodes.set(0, qgmHtjNode);
        }

        /**
         * Throws when the mask has no entry or more than one node, so a multi-node position cannot
         * be used where a single node is needed.
         */
        public QgmHtjNode getFirst(int projectionMask) throws XTCexception {
            ArrayList<QgmHtjNode> qgmHtjNodes = activeOutputNodes.get(projectionMask);
            if (qgmHtjNodes == null) {
                throw new XTCexception("No active output nodes on key " + projectionMask + " found");
            }
            if (qgmHtjNodes.size() != 1) {
                throw new XTCexception("Found wrong number of active output nodes " + qgmHtjNodes.size());
            }
            return qgmHtjNodes.get(0);
        }

        /**
         * Appends instead of replacing: a second put on the same key leaves two nodes there.
         */
        public void put(int key, QgmHtjNode qgmHtjNode) {
            ArrayList<QgmHtjNode> qgmHtjNodes = activeOutputNodes.get(key);
            if (qgmHtjNodes == null) {
                qgmHtjNodes = new ArrayList<QgmHtjNode>(3);
            }
            qgmHtjNodes.add(qgmHtjNode);
            activeOutputNodes.put(key, qgmHtjNodes);
        }
    }

}
