package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation.structJoinMappingPattern;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmAxisPredicate;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmStructuralJoinOp;

/**
 * Transformation pattern for structural join mapping to navigational tree with default document access. 
 * 
 * <p><b>The pattern applies under the following premises:</b>
 * <ul><li> there is no complex projection specification
 *     <li> there is no sorting specification
 *     <li> the predicate is an axis predicate
 *     <li> there are exactly two tuple variables
 *     <li> the first tuple variable is not outer, derives from an access operator
 *          and has no projection specification
 * </p>
 */
public class StructJoinToNavTreeDocAccessPattern extends StructJoinToNavTreePattern implements Pattern {

    
    /**
     * Constructor.
     * @param context context object
     */
    public StructJoinToNavTreeDocAccessPattern(XTCxqueryContext context) {
        // false tells the shared mapping to build the navigational tree without the element index.
        super(context, false);
        
        ProgrammedMatcher structJoinPatternMatcher = new ProgrammedMatcher() {
            @Override
            public boolean match(PatternNodeHit hit) {
                // Any XTCexception while inspecting the join means no match rather than an error,
                // so the rule is simply skipped.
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
                    // The mapping in the superclass casts the predicate expression to
                    // QgmAxisPredicate, so anything else must be rejected here.
                    if (predicate.getExpression() instanceof QgmAxisPredicate == false) {
                        return false;
                    }
                    
                    ArrayList tupleVariables = structJoinOp.getTupleVariables();
                    // The superclass reads tuple variables 0 and 1 as left and right, so exactly
                    // two are required.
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
                    QgmProjectionSpecification projSpec = firstTupleVariable.getInput().getProjectionSpecification();
                    // Any projection specification on the first input, even a trivial one,
                    // excludes the match.
                    if (projSpec != null) {
                        return false;
                    }
                    
                    return true;
                } catch (XTCexception xe) {
                    return false;
                }
            }
        };
        
        patternRoot = new PatternNode("QgmStructuralJoinOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, structJoinPatternMatcher);
        patternNodes = exposePatternNodes();
        
    }


}
