package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;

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
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/*
 * <p>A pattern lifting up a tuple variable which:</p>
 * <ul>
 *   <li>is an let variable and</li>
 *   <li>does not have any local references and</li>
 *   <li>has one correlated operator which is a "tuple variable ref"</li>
 * </ul>
 * <p>The transformation consists in replacing the reference to the variable by
 * the input of this variable and deleting the variable from its housing
 * operator.</p>
 */
public class LetTupVarVarRefPattern extends AbstractPattern implements Pattern {
    /**
     * One-shot pattern, removed from the mesh after application.
     */
    public boolean keepInMesh() {
        // do not leave this pattern in the mesh
        return false;
    }
    public LetTupVarVarRefPattern() {
        super();
        // create pattern as a matching tree
        // root node is a tuple variable (any variable and input operator)
        ProgrammedMatcher pm = new ProgrammedMatcher() {
            public boolean match(PatternNodeHit pnh) throws XTCexception {
                QgmTupleVariable var = (QgmTupleVariable) pnh.getHitMatchable();
                // let variable ?
                if (!var.isLet()) {
                    return false;
                }
                // any local references ?
                if (var.getLocalReferences().size() > 0) {
                    return false;
                }
                // exactly one correlated operator ?
                ArrayList<QgmOperator> ops = var.getCorrelatedOperators();
                // Exactly one consumer, so the input can be moved instead of cloned.
                if (ops.size() != 1) {
                    return false;
                }
                // correlated operator is a tuple variable ref?
                if (!(ops.get(0) instanceof QgmTupleVariableRef)) {
                    return false;
                }
                return true;
            }
        };
        patternRoot = new PatternNode("QgmTupleVariable", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, pm);
        patternNodes = exposePatternNodes();
    }

    public void transform(Match m) throws XTCexception {
        try {
            MatchNode mn = m.getMatchNode();
            QgmTupleVariable var = (QgmTupleVariable) mn.getHit().getHitMatchable();
            // take the input and lift it up
            QgmOperator o = var.getInput();
            // The input is detached first so it has no parent when it replaces the reference.
            o.detachFrom(var, true);
            // get reference operator and replace it with the tuple variable
            // operator
            QgmTupleVariableRef ref = (QgmTupleVariableRef) var.getCorrelatedOperators().get(0);
            ref.getParent().replaceChild(ref, o);
            // The housing operator is fetched after replacement but before removal, since removal
            // may clear it.
            QgmOperator housingOp = var.getHousingOperator();
            // remove the tuple variable
            housingOp.removeTupleVar(var);
            notifyModification(mn.getHit());
            housingOp.setRetraverse(true);
        } catch (Exception e) {
            throw new XTCexception(e);
        }
    }
}
