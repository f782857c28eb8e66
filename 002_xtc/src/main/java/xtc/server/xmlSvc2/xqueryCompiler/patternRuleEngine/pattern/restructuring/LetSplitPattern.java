package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/*
 * <p>Selects, which have two or more tuple variables that are all let tuple
 * variables, are decomposed by moving the first let tuple variable into a
 * split operator and using this split for all correlated tuple variable
 * references.</p> 
 */
public class LetSplitPattern extends AbstractPattern 
implements Pattern {
    /**
     * Returning false drops the pattern from the mesh after use.
     */
    public boolean keepInMesh() {
        // do not leave this pattern in the mesh
        return false;
    }
    public LetSplitPattern(QgmTranslationContext tc) {
        super(tc);           
        // create pattern as a matching tree
        // root node is a select operator
        ProgrammedMatcher pm = new ProgrammedMatcher() {
            public boolean match(PatternNodeHit pnh) {
                QgmSelectOp selectOperator = (QgmSelectOp) pnh.getHitMatchable();
                // contains a correlated input? 
                // contains an ordering specification?
                if (selectOperator.hasCorrelatedInput()
                        || ((selectOperator.getNoOfTupleVariables() < 2)
                        || selectOperator.hasPredicate()
                        || selectOperator.hasSortingSpecification())) {
                    return false;
                }
                // all tuple var LET?
                for (QgmTupleVariable tupleVar : 
                    selectOperator.getTupleVariables()) {
                    // A single FOR variable disqualifies the select, since only LET bindings can
                    // be shared through a split.
                    if (!tupleVar.isLet()) {
                        return false;
                    }
                }
                // all correlated operators of the first tuple variable are
                // tuple variable refs or select operators?
                try {
                    // first tuple variable is crucial
                    ArrayList<QgmOperator> ops =
                        selectOperator.getTupleVariables().get(0).getCorrelatedOperators();
                    // A first variable nobody references gives the split no consumers, so no
                    // match.
                    if (ops == null || ops.size() == 0) {
                        return false;
                    }
                    Iterator<QgmOperator> i = ops.iterator();
                    while (i.hasNext()) {
                        QgmOperator o = i.next();
                        // Selects are tolerated here but skipped in transform; any other
                        // correlated operator kind blocks the rewrite.
                        if ((o instanceof QgmTupleVariableRef)
                                || o instanceof QgmSelectOp) {
                            continue;
                        }
                        // one correlation that is important
                        return false;
                    }
                } catch (XTCexception e) {
                    return false;
                }
                // everything ok
                return true;
            }
        };
        patternRoot = new PatternNode("QgmSelectOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, pm);
        patternNodes = exposePatternNodes();
    }

    /**
     * Must only run after match succeeded: the cast to QgmTupleVariableRef below depends on every
     * non-select correlation being a ref.
     */
    public void transform(Match m) throws XTCexception {
        MatchNode mn = m.getMatchNode();
        QgmSelectOp selectOperator = (QgmSelectOp) mn.getHit().getHitMatchable();
        // detach and insert split
        QgmTupleVariable tupleVar =
            selectOperator.getTupleVariables().get(0);
        ArrayList<QgmTupleVariableRef> refs = new ArrayList<QgmTupleVariableRef>();
        // Refs are collected before detach so the correlation list is read while the variable is
        // still attached.
        ArrayList<QgmOperator> ops = tupleVar.getCorrelatedOperators();
        // skip correlated selects
        for(QgmOperator o : ops) {
            if (!(o instanceof QgmSelectOp)) {
                refs.add((QgmTupleVariableRef) o);
            }
        }
        // One split is shared by all references; the loop below attaches it to each consumer.
        QgmSplitOp splitOperator = new QgmSplitOp(
                translationContext, QgmSplitOp.SplitMode.LET);
        tupleVar.detach();
        splitOperator.addTupleVar(tupleVar);
        // replace each correlated operator with this split
        for (QgmTupleVariableRef op : refs) {
            QgmTupleVariable parentTupleVar = op.getContainingTupleVariable();
            parentTupleVar.replaceChild(op, splitOperator);
            // Called once per reference, so the split's containing variable ends up as the last
            // parent; with one ref that is exact.
            splitOperator.setContainingTupleVariable(parentTupleVar);
        }
        notifyModification(mn.getHit());
        // retraverse
        selectOperator.setRetraverse(true);
    }
}
