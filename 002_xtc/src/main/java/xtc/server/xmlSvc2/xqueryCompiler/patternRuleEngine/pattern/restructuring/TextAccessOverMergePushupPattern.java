/*
 * Removes a select operator that projects an xtc-fn:text call when a merge operator lies somewhere
 * above it, moving the text call into the merge's projections instead. The matcher requires a text
 * call among the select's output expressions and a merge on its parent chain. It also rejects a
 * select whose parent tuple variable belongs to a select with more than one child. `transform`
 * repeats these parent checks, finds the merge and the node just below it on the path, wraps each
 * matching merge projection in a text function call, and splices the select's input into the
 * select's place.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.TextFunction;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmMergeOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 *  QgmSelectOp (SRC) projecting xtc-fn:text somewhere below a merge op:
 *
 * PATTERN:
 *   Select (SRC) 
 *        | 
 *     SRC input tup
 *        |
 *       Merge
 *        |
 *         \
 *          \____src input operator (A)
 *
 * TRANSFORMATION:
 *         (A)             
 *
 * The merge projections referring to that branch are wrapped in a text function call.
 */
public class TextAccessOverMergePushupPattern extends AbstractPattern {
    
    public TextAccessOverMergePushupPattern() {
        ProgrammedMatcher matcher= new ProgrammedMatcher() {
                      
            public boolean match(PatternNodeHit hit) throws XTCexception {
                QgmSelectOp srcRootOp= (QgmSelectOp) hit.getHitMatchable();
                ArrayList<QgmExpression> outputExprs= srcRootOp.getProjectionSpecification().getOutputExpressions();
                boolean srcInProjections= false; 
                // Only the function name is compared, and the first text call found ends the scan;
                // other output expressions are not examined.
                for (QgmExpression opExpr : outputExprs) {
                    if (opExpr.getExpression() instanceof XTCxqueryFunctionCall) {
                        if (((XTCxqueryFunctionCall) opExpr.getExpression()).getFunctionName().equals("xtc-fn:text")) {
                            srcInProjections= true;
                            break;
                        }                            
                    }
                }
                // A select sitting in a tuple variable of another select that has several children
                // is rejected, so only parents with a single child are rewritten.
                Matchable mstc= srcRootOp.getParent();
                if (mstc instanceof QgmTupleVariable) {
                    QgmTupleVariable tup= (QgmTupleVariable) mstc;                    
                    if (tup.getHousingOperator() instanceof QgmSelectOp && 
                    		tup.getHousingOperator().getChildren().size() > 1)
                        return false;
                }       
                boolean mergefound= false;
                Matchable matchable= srcRootOp.getParent();
                // The walk goes upward until a merge is found or a null parent ends the chain; a
                // merge at any distance counts, not only a direct parent.
                while (matchable != null) {
                    if (matchable instanceof QgmMergeOp) {
                        mergefound= true;
                        break;
                    }
                    matchable= matchable.getParent();
                }
                return srcInProjections && mergefound;
            }
        };
        
        this.patternRoot= new PatternNode("QgmSelectOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, matcher);
        this.patternNodes = exposePatternNodes();
    }
    
    
    public void transform(Match m) throws XTCexception {
        QgmSelectOp selOp= (QgmSelectOp) m.getMatchNode().getHit().getHitMatchable();
        
        // The matcher's parent checks are repeated here, and if they fail the method returns
        // without touching the graph.
        Matchable mstc= m.getMatchNode().getHit().getHitMatchable().getParent();        
        if (mstc instanceof QgmTupleVariable) {
            QgmTupleVariable tup= (QgmTupleVariable) mstc;                    
            if (tup.getHousingOperator() instanceof QgmSelectOp && 
            		tup.getHousingOperator().getChildren().size() > 1)
                return;
        }
        Matchable matchable= mstc;
        Matchable lastMatchable= null;
        boolean mergefound= false;
        // `lastMatchable` trails one step behind, so when the merge is found it holds the merge's
        // child on this path; the cast further down expects that child to be a tuple variable.
        while (matchable != null) {
            if (matchable instanceof QgmMergeOp) {
                mergefound= true;
                break;
            }
            lastMatchable= matchable;    
            matchable= matchable.getParent();
        }
        if (! mergefound)
            return;
        QgmMergeOp mrgOp= (QgmMergeOp) matchable;
        QgmTupleVariable parentMrgTup= (QgmTupleVariable) mrgOp.getParent();
        QgmOperator inputToSrc= selOp.getTupleVariables().get(0).getInput();
        QgmTupleVariable parentSrcTup= (QgmTupleVariable) selOp.getParent();
        //push src op over  
        ArrayList<QgmExpression> projections= mrgOp.getProjectionSpecification().getOutputExpressions();
        // Collects the index of each merge output expression that references that tuple variable.
        // For projections [x, y, z] where only y and z refer to it, `positionList` becomes [1, 2].
        ArrayList<Integer> positionList = new ArrayList<Integer>(); 
        for (QgmExpression pe : projections) {
            if (pe.getTupleVariableRef(( (QgmTupleVariable) lastMatchable).getId()) != null) {
                positionList.add(Integer.valueOf(projections.indexOf(pe)));
            }
        }
        for (Integer i : positionList) {
            int position= i;
            // The new call takes every tuple variable reference found in the expression as its
            // parameters, and the same expression object is stored back at its position.
            ArrayList<QgmOperator> tupleVarRefs= new ArrayList<QgmOperator>(); 
            QgmExpression pe= projections.get(position); 
            for (QgmTupleVariableRef tvfound : pe.getTupleVariableRefs())
                tupleVarRefs.add(tvfound);
            pe.setExpression(new XTCxqueryFunctionCall("xtc:fn:text", new TextFunction(), tupleVarRefs));
            projections.set(position, pe); 
        }
        // The select's parent tuple variable now points directly at the select's former input,
        // which drops the select from the graph.
        parentSrcTup.replaceChild(selOp, inputToSrc);

        mrgOp.getMergeSpecification().getMergeGroups();
        // The engine is notified about the modified hit and the merge gets its retraverse flag
        // set.
        notifyModification(m.getMatchNode().getHit());
        mrgOp.setRetraverse(true);
    }
    
}
