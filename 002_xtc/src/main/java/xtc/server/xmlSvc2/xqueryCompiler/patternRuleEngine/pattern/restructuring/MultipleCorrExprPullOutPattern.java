package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.util.TwinArrayList;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAndExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryOrExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmGroupByOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmMergeOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.RewritingHelper;

/*
 * <p>Pulls out correlated access operators of the first (for) tuple variable
 * of a select which has more than one such operator to pull out:</p>
 * <ul>
 *   <li>the input of the first tuple variable is detached and placed below a
 *   new split operator, which is closed by a new merge operator</li>
 *   <li>for each access operator to pull out, a dot select and a group by are
 *   placed between the split and the merge</li>
 *   <li>the pulled out operators are replaced by references to the first
 *   tuple variable of the select, whose input becomes the merge</li>
 * </ul>
 * <p>A correlated edges correction observer redirects the correlation edges of
 * the select's first tuple variable to the for tuple variable of each dot
 * select.</p>
 */
public class MultipleCorrExprPullOutPattern extends AbstractPattern 
implements Pattern {
    public boolean keepInMesh() {
        // do not leave this pattern in the mesh
        return false;
    }
    /**
     * Precondition check: at least two tuple variables, a FOR first variable with at least one
     * correlated operator, and at least one correlated access operator.
     */
    private static boolean containsExpressionsToPullOut(QgmSelectOp s) 
    throws XTCexception {
        // more than one tuple variable?
        if (s.getNoOfTupleVariables() < 2) {
            return false;
        }
        // first tuple variable has correlated expressions
        QgmTupleVariable var = s.getTupleVariables().get(0);
        if (var.getCorrelatedOperators().size() < 1) {
            return false;
        }
        // it is a for tuple variable
        if (!var.isFor()) {
            return false;
        }
        // select does not have constraints
        if ((!s.hasCorrelatedInput())
                && s.allTupleVariablesAreDependent()
                && s.getSortingSpecification() == null) {
            // check that the predicate is no or / and expression
            try {
                QgmExpression predExpr = s.getPredicate();
                if (predExpr != null) {
                    QgmOperator op = predExpr.getExpression();
                    if (op instanceof XTCxqueryOrExpr
                            || op instanceof XTCxqueryAndExpr) {
                        return false;
                    }
                }
            } catch (XTCexception e) {
                return false;
            }
        } else {
            return false;
        }
        // at least one correlated operator is an access operator
        ArrayList<QgmOperator> correlatedOperators =
            var.getCorrelatedOperators();
        int noOfCollAccesses = 0;
        Iterator<QgmOperator> it = correlatedOperators.iterator();
        while (it.hasNext()) {
            QgmOperator op = it.next();
            if (op instanceof QgmAccessOp) {
                noOfCollAccesses++;
            }
        }
        if (noOfCollAccesses > 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns each pulled access paired with the FOR tuple variable to detach, found among the
     * ancestors of the candidate; an empty list means nothing to pull.
     */
    public static TwinArrayList<QgmOperator, QgmTupleVariable>
    findOperatorsToPull(QgmSelectOp select) throws XTCexception {
        ArrayList<QgmOperator> correlatedOperators =
            select.getTupleVariables().get(0).getCorrelatedOperators();
        TwinArrayList<QgmOperator, QgmTupleVariable> operatorsToPull =
            new TwinArrayList<QgmOperator, QgmTupleVariable>(
                    correlatedOperators.size());
        ArrayList<QgmTupleVariable> markVarCandidates =
            select.getDependentTupleVariables(true);
        // iterate in reverse
        for (int i = markVarCandidates.size() - 1; i >= 0; i--) {
            QgmTupleVariable markVarCandidate = markVarCandidates.get(i);
            // only let or exists tuple variables are candidates
            if (!( markVarCandidate.isLet()
                    || markVarCandidate.isExists())) { 
                continue;
            }
            // With fewer correlated operators than candidates this index throws.
            QgmOperator op = correlatedOperators.get(i);
            if (op instanceof QgmAccessOp) {
                QgmTupleVariable tupVarToMark =
                    RewritingHelper.getForTupVarFromAncestors(markVarCandidate,
                            op.getContainingTupleVariable(), false);
                if (tupVarToMark == null) {
                    // no usable ancestor
                    continue;
                }
                // include each access operator only once, as accesses can
                // repeat for different correlation edges
                if (operatorsToPull.getL1().contains(op)) {
                    continue;
                }
                operatorsToPull.add(op, tupVarToMark);
            }
        }
        return operatorsToPull;
    }
    
    public MultipleCorrExprPullOutPattern(QgmTranslationContext tc) {
        super(tc);           
        // create pattern as a matching tree
        // root node is a select operator
        ProgrammedMatcher pm = new ProgrammedMatcher() {
            public boolean match(PatternNodeHit pnh) {
                try {
                    QgmSelectOp s = (QgmSelectOp) pnh.getHitMatchable();
                    if (!containsExpressionsToPullOut(s)) {
                        return false;
                    }
                    // At least two distinct operators are required; a single one is left to a
                    // simpler rewrite.
                    return (2 <= findOperatorsToPull(s).size());
                } catch (XTCexception e) {
                    // Errors during matching are printed and treated as no match, so they never
                    // stop the engine.
                    System.out.println(
                            "MultipleCorrExprPullOutPattern [match] caught "
                            + "exception: " + e.toString());
                    return false;
                }
            }
        };
        patternRoot = new PatternNode("QgmSelectOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, pm);
        patternNodes = exposePatternNodes();
    }

    public void transform(Match m) throws XTCexception {
        MatchNode mn = m.getMatchNode();
        QgmSelectOp selectOperator = (QgmSelectOp) mn.getHit().getHitMatchable();
        QgmTupleVariable selectFirstTupVar =
            selectOperator.getTupleVariables().get(0);
        TwinArrayList<QgmOperator, QgmTupleVariable> tupVarMap =
            findOperatorsToPull(selectOperator);
        // Decides whether column 0 of the merge output, the split input, stays in the projection.
        boolean selectContainsItsFirstTupleVariable =
            selectOperator.getProjectionSpecification().containsTupleVariable(
                    selectFirstTupVar.getId());
        // True when every correlated operator of the first variable is pulled, i.e. none stays on
        // the original input.
        boolean allCollAccessesFound =
            (selectFirstTupVar.getCorrelatedOperators().size() == tupVarMap.size());
        // check explicite selection of predicate expression reference as output
        QgmExpression predExpr = selectOperator.getPredicate();
        if (predExpr != null) {
            if (predExpr.containsTupleVariableRef(selectFirstTupVar.getId())) {
                selectContainsItsFirstTupleVariable = true;
            }
        }
        // Iteration order of L1 matches L2 indices, used by iterationCount - 1 below.
        Iterator<QgmOperator> opIt = tupVarMap.getL1().iterator();
        // detach the input of the first var and place it below an open split
        // which is closed by a merge operator
        QgmOperator selectFirstInput = selectFirstTupVar.getInput();
        selectFirstInput.detachFrom(selectFirstTupVar, true);
        QgmSplitOp openSplitOperator = new QgmSplitOp(translationContext,
                QgmSplitOp.SplitMode.PROJ);
        openSplitOperator.addTupleVar(new QgmTupleVariable(
                translationContext.getTupVarId(), "fs:split",
                openSplitOperator, selectFirstInput, QgmTupleVariable.Quantifier.FOR));
        QgmMergeOp closingMergeOperator = new QgmMergeOp(translationContext);
        openSplitOperator.setClosingMergeOperator(closingMergeOperator);
        closingMergeOperator.setOpeningSplitOperator(openSplitOperator);
        QgmTupleVariable closingMergeFirstTupVar = new QgmTupleVariable(
                translationContext.getTupVarId(), "fs:split", closingMergeOperator,
                openSplitOperator, QgmTupleVariable.Quantifier.FOR);
        // Outer join on the first merge input keeps split rows that have no group result.
        closingMergeFirstTupVar.setOuter(true);
        closingMergeOperator.addTupleVar(closingMergeFirstTupVar);
        // Starts at 1 because merge column 0 is the split itself; pulled access k maps to column
        // k.
        int iterationCount = 1;
        while (opIt.hasNext()) {
            // access operator
            opIt.next();
            QgmTupleVariable accessOpParentTupVar =
                tupVarMap.getL2(iterationCount - 1);
            // detach the input of the parent tuple variable
            QgmOperator detachedOperator = accessOpParentTupVar.getInput();
            detachedOperator.detachFrom(accessOpParentTupVar, true);
            // create dot select and its first tuple variable for use in let
            // inside dot select
            QgmSelectOp dotSelectOperator = new QgmSelectOp(translationContext);
            QgmTupleVariable dotSecondTupVar =
                new QgmTupleVariable(
                        translationContext.getTupVarId(),
                        "fs:dot",
                        dotSelectOperator,
                        openSplitOperator,
                        QgmTupleVariable.Quantifier.FOR);
            // Inner branches are forced not outer so they do not spawn outer semantics of their
            // own.
            dotSecondTupVar.setForceNotOuter(true);
            dotSelectOperator.addTupleVar(dotSecondTupVar);
            // The nest reference column defaults to 1 when the detached operator has no
            // projection, otherwise equals its output count, which is where the dot's FOR column
            // lands.
            int dotLetTupVarNr = 1;
            if (detachedOperator.getProjectionSpecification() != null) {
                dotLetTupVarNr =
                    detachedOperator.getProjectionSpecification().getOutputExpressions().size();
            }
            // insert a let over the detached operator
            QgmTupleVariable dotLetTupVar =
                new QgmTupleVariable(
                        translationContext.getTupVarId(),
                        "fs:dot",
                        dotSelectOperator,
                        detachedOperator,
                        QgmTupleVariable.Quantifier.LET);
            dotSelectOperator.addTupleVar(dotLetTupVar);
            // redirect the correlated edges of the select's first tuple
            // variable below the let to the for tuple variable of the dot
            TreeWalker walker = new TreeWalker();
            walker.register(
                    new RewritingHelper.CorrelatedEdgesCorrectionObserver(
                            selectFirstTupVar,
                            dotSecondTupVar));
            // Top-down walk rewrites correlations below the let to point at the dot's FOR variable
            // instead of the select's.
            walker.traverseTopDown(dotLetTupVar);
            // create group by, the for tuple variable connects it to the above
            // dot
            QgmGroupByOp groupByOperator = new QgmGroupByOp(translationContext);
            QgmTupleVariable groupForTupleVar =
                new QgmTupleVariable(
                        translationContext.getTupVarId(),
                        "fs:grp", groupByOperator,
                        dotSelectOperator,
                        QgmTupleVariable.Quantifier.FOR);
            groupByOperator.addTupleVar(groupForTupleVar);
            // nest specification
            groupByOperator.createAndGetNestingSpecification().addNestRef(
                    new QgmTupleVariableRef(groupForTupleVar, dotLetTupVarNr));
            // projection specification
            QgmProjectionSpecification projectionSpec =
                groupByOperator.createAndGetProjectionSpecification();
            // reference to the first column, before the nest reference
            projectionSpec.addOutputExpression(
                    new QgmTupleVariableRef(
                            groupForTupleVar,
                            0));
            projectionSpec.addOutputExpression(
                    new QgmTupleVariableRef(groupForTupleVar, dotLetTupVarNr));
            
            // tuple variable of the merge over the group by
            QgmTupleVariable closingMergeTupVar =
                new QgmTupleVariable(
                        translationContext.getTupVarId(),
                        "fs:dot",
                        closingMergeOperator,
                        groupByOperator,
                        QgmTupleVariable.Quantifier.FOR);
            closingMergeTupVar.setForceNotOuter(true);
            // projection of the dot: all columns of the let, then the for
            // tuple variable
            QgmProjectionSpecification dotProjectionSpecification =
                dotSelectOperator.createAndGetProjectionSpecification();
            // Example: 3 let outputs give dot columns 0..2 for the let and column 3 for the FOR
            // variable, matching dotLetTupVarNr = 3.
            for (int i = 0; i < dotLetTupVarNr; i++) {
                dotProjectionSpecification.addOutputExpression(
                        new QgmTupleVariableRef(dotLetTupVar, i));
            }
            dotProjectionSpecification.addOutputExpression(
                    new QgmTupleVariableRef(dotSecondTupVar));

            closingMergeOperator.addTupleVar(closingMergeTupVar);
            // insert reference to the merge column for the correlated
            // expression
            int refIndex = iterationCount;
            // Example: second access, first column dropped, refIndex 2 becomes 1.
            if (!selectContainsItsFirstTupleVariable
                    && allCollAccessesFound) {
                // shift by one in the case where the first select tuple
                // variable is not contained in the merge operator output
                // projection specification
                refIndex -= 1;
            }
            QgmTupleVariableRef newRef =
                new QgmTupleVariableRef(selectFirstTupVar, refIndex);
            // Outside the select, replacing the child is enough; inside it, the variable itself
            // must vanish.
            if (accessOpParentTupVar.getHousingOperator() != selectOperator) {
                // preferred method
                accessOpParentTupVar.replaceChild(detachedOperator, newRef);
            } else {
                // the parent tuple variable is housed by the select, thus
                // all its local references are replaced
                Iterator<QgmTupleVariableRef> localReferences =
                    accessOpParentTupVar.getLocalReferences().iterator();
                while (localReferences.hasNext()) {
                    QgmTupleVariableRef tupVarRef = localReferences.next();
                    tupVarRef.getParent().replaceChild(tupVarRef, newRef);
                    QgmExpression containingExpression =
                        newRef.getContainingExpression();
                    if (containingExpression != null) {
                        // Reorganizing after each replacement keeps the expression's reference
                        // bookkeeping consistent.
                        containingExpression.reorganizeTupVarRefs();
                    }
                }
                // remove accessOpParentTupVar from select
                accessOpParentTupVar.getHousingOperator().removeTupleVar(
                        accessOpParentTupVar);
            }
            iterationCount++;
        } // end iteration creation
        
        ArrayList<QgmTupleVariable> tupVarRefs =
            closingMergeOperator.getTupleVariables();
        // set for each tuple variable if it should be part of the
        // projection of the merge operator and add a merge group
        ArrayList<QgmTupleVariableRef> mergeGroup = new ArrayList<QgmTupleVariableRef>();
        QgmProjectionSpecification mergeOperatorProjectionSpec =
            closingMergeOperator.createAndGetProjectionSpecification();
        // Merge groups column 0 of the split branch with column 1 of each group-by branch, the
        // join key; projection takes column 0 of every branch.
        for (int i = 0; i < tupVarRefs.size(); i++) {
            if (i == 0) {
                // the first is special
                mergeGroup.add(new QgmTupleVariableRef(tupVarRefs.get(i), 0));
                if (selectContainsItsFirstTupleVariable || !allCollAccessesFound) {
                    mergeOperatorProjectionSpec.addOutputExpression(
                            new QgmTupleVariableRef(tupVarRefs.get(i), 0));
                } // note: else first tup var is not part of the projection specification
            } else {
                // followers
                mergeGroup.add(new QgmTupleVariableRef(tupVarRefs.get(i), 1));
                mergeOperatorProjectionSpec.addOutputExpression(
                        new QgmTupleVariableRef(tupVarRefs.get(i), 0));
            }
        }
        closingMergeOperator.createAndGetMergeSpecification().addMergeGroup(
                mergeGroup);
        // the merge operator becomes the input of the select's first tuple
        // variable
        selectFirstTupVar.replaceChild(selectFirstInput, closingMergeOperator);
        notifyModification(mn.getHit());
        // retraverse
        selectOperator.setRetraverse(true);
    } // end transform()
}
