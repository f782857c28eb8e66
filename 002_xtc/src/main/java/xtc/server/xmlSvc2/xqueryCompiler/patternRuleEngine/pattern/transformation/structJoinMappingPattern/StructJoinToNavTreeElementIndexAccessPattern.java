package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.structJoinMappingPattern;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmAxisPredicate;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmStructuralJoinOp;

/**
 * Transformation pattern for structural join mapping to navigational tree with element index access. 
 * 
 * <p><b>The pattern applies under the following premises:</b>
 * <ul><li> there is no complex projection specification
 *     <li> there is no sorting specification
 *     <li> the predicate is an axis predicate whose axis is not one of the excluded axes
 *     <li> there are exactly two tuple variables
 *     <li> the first tuple variable is not outer, derives from an access operator
 *          and has no projection specification
 * </p>
 * 
 * <p><b>Dynamic checks performed:</b>
 * <ul><li> check for element index
 * </p>
 * 
 * <p>Mapping is done by superclass.
 */
public class StructJoinToNavTreeElementIndexAccessPattern extends StructJoinToNavTreePattern implements Pattern {
    
    
    /**
     * Constructor.
     * @param context context object
     */
    public StructJoinToNavTreeElementIndexAccessPattern(XTCxqueryContext context) {
        // true makes the navigational tree operator use the element index; matchDynamically
        // confirms the index exists.
        super(context, true);
        
        ProgrammedMatcher elementIndexPatternMatcher = new ProgrammedMatcher() {
            @Override
            public boolean match(PatternNodeHit hit) {
                try {
                    QgmStructuralJoinOp structJoinOp = (QgmStructuralJoinOp)hit.getHitMatchable();
                    
                    // no complex projection specification
                    if (structJoinOp.getProjectionSpecification().isComplexProjSpec()) {
                        return false;
                    }
                    
                    // no sorting specification
                    if (structJoinOp.getSortingSpecification() != null) {
                        return false;
                    }
                    
                    // predicate is axis predicate
                    QgmExpression predicate = structJoinOp.getPredicate();
                    if (predicate.getExpression() instanceof QgmAxisPredicate == false) {
                        return false;
                    }
                    
                    // check type of axis
                    int axis = ((QgmAxisPredicate)predicate.getExpression()).getAxis();
                    // These axis codes are excluded from element index mapping; every other axis
                    // value passes on to the remaining checks.
                    switch(axis) {
                        case XTCxqueryAxisStep.ATTRIBUTE_STEP:
                            return false;
                            
                        case XTCxqueryAxisStep.SELF_STEP:
                            return false;
                            
                        case XTCxqueryAxisStep.PARENT_STEP:
                            return false;
                            
                        case XTCxqueryAxisStep.ANCESTOR_OR_SELF_STEP:
                            return false;
                            
                        case XTCxqueryAxisStep.ANCESTOR_STEP:
                            return false;
                            
                        default:
                            break;
                    }
                    
                    ArrayList tupleVariables = structJoinOp.getTupleVariables();
                    if (tupleVariables.size() != 2) {
                        return false;
                    }
                    
                    // first input variable is not outer
                    QgmTupleVariable firstTupleVariable = (QgmTupleVariable) tupleVariables.get(0);
                    if (firstTupleVariable.isOuter()) {
                        return false;
                    }
                    
                    // first input variable derives from access
                    if (firstTupleVariable.getInput() instanceof QgmAccessOp == false) {
                        return false;
                    }
                    
                    // first input variable is not projecting
                    QgmProjectionSpecification projSpec = ((QgmAccessOp)firstTupleVariable.getInput()).getProjectionSpecification();
                    if (projSpec != null) {
                        return false;
                    }
                    
                    return true;
                } catch (XTCexception xe) {
                    return false;
                }
            }
        };
        
        patternRoot = new PatternNode("QgmStructuralJoinOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, elementIndexPatternMatcher);
        patternNodes = exposePatternNodes();
        
    }
    
    
    /**
     * Dynamic check for index matching
     * @see IndexMatchingUtil#checkForElementIndex
     */
    @Override
    public boolean matchDynamically(Match m) throws XTCexception {
        // Relies on the static matcher having guaranteed two tuple variables with an access
        // operator as the first input, so the casts here cannot fail for a matched node.
        QgmStructuralJoinOp structJoinOp = (QgmStructuralJoinOp)m.getMatchNode().getHit().getHitMatchable();
        
        ArrayList tupleVariables = structJoinOp.getTupleVariables();
        QgmTupleVariable firstTupleVariable = (QgmTupleVariable) tupleVariables.get(0);
        QgmAccessOp accessOp = (QgmAccessOp) firstTupleVariable.getInput();
        
        // The index is checked on the first (left) input only; the right input is not examined.
        return IndexMatchingUtil.checkForElementIndex(context, accessOp);
    }
 
}
