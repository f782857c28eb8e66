/*
 * Removes a child-axis text() node access that is correlated with a tuple variable, replacing the
 * single reference to its output with an xtc-fn:text call. The matcher accepts only plain node
 * accesses with no predicate, projection or sorting. The access's containing tuple variable must
 * have exactly one local reference and share its housing operator with the correlated input.
 * `transform` climbs through selects whose single projection only passes the tuple variable on. It
 * then either rewrites the reference in the housing operator directly, or rewrites the outermost
 * pass-through reference and redirects the inner one to the correlated input. Both paths detach
 * the access, remove its tuple variable, flag an operator for retraversal and notify the engine.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;
import java.util.List;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.InScopeFunctions;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryTextTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class TextAccessRemovalPattern
extends AbstractPattern
implements Pattern {

    public TextAccessRemovalPattern() {
        ProgrammedMatcher matcher= new ProgrammedMatcher() {
            public boolean match(PatternNodeHit hit) throws XTCexception {
            	QgmAccessOp access= (QgmAccessOp) hit.getHitMatchable();
            	// Each condition rejects early: the access must be a node access with a text()
            	// node test on the child axis.
            	if (! access.isNodeAccess()) return false;
            	if (! (access.getNodeTest() instanceof XTCxqueryTextTest)) return false;
            	if (access.getPredicate() != null) return false;
                if (access.getProjectionSpecification() != null) return false;
            	if (access.getSortingSpecification() != null) return false;
            	if (access.getAxis() != XTCxqueryAxisStep.CHILD_STEP) return false;
            	QgmTupleVariable corrTvar= access.getCorrelatedInput();
            	// Without a correlated input there is nothing for the new text call to refer to.
            	if (corrTvar == null) return false;
            	QgmTupleVariable contTvar= access.getContainingTupleVariable();
            	// Exactly one local reference is required because only that one reference is
            	// replaced later.
            	if (contTvar.getLocalReferences().size() != 1) return false;
            	// Both tuple variables must be housed by the same operator so the rewritten
            	// reference can point at the correlated input in place of the access's output.
            	if (contTvar.getHousingOperator() != corrTvar.getHousingOperator()) 
            		return false;
                return true;
            }
          
        };
        
        this.patternRoot= new PatternNode("QgmAccessOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, matcher);
        this.patternNodes = exposePatternNodes();
    }

    public void transform(Match m) throws XTCexception {
        QgmAccessOp access= (QgmAccessOp) m.getMatchNode().getHit().getHitMatchable();
        QgmTupleVariable corrTvar= access.getCorrelatedInput();
        QgmTupleVariable contTvar= access.getContainingTupleVariable();

        //find the outermost select that only passes the tuple variable through
        QgmTupleVariable outermostFS= contTvar;
        // `outermostFS` and `prevFS` start at the access's tuple variable; each accepted step
        // moves up to the select whose single projection is a reference to `prevFS`.
        QgmTupleVariable prevFS= contTvar;
        QgmOperator parentOp= contTvar.getHousingOperator();
        // The first three exits set `parentOp` to `prevFS`'s input. They fire on a non-select
        // housing operator, on one that also owns the correlated input, or on a tuple variable
        // without exactly one reference. On the first iteration that input is the access itself.
        // The projection-based exits leave `parentOp` at the current select.
        while (prevFS != null) {
        	if (! (parentOp instanceof QgmSelectOp)) {parentOp= prevFS.getInput(); break;}
        	if (parentOp.getTupleVariables().contains(corrTvar)) {parentOp= prevFS.getInput(); break;}
            if (prevFS.getLocalReferences().size() != 1) {parentOp= prevFS.getInput(); break;}        	
        	QgmProjectionSpecification projSpec= ((QgmSelectOp) parentOp).getProjectionSpecification();
        	if (! projSpec.containsSingleTupleVariableReference()) break;
        	QgmExpression projectionExpr= projSpec.getOutputExpressions().get(0);
            QgmTupleVariableRef projTupRef= (QgmTupleVariableRef) projectionExpr.getExpression();
            if (projTupRef.getTupleVariable().getId() != prevFS.getId()) break;
            outermostFS= prevFS;
            // Climbs one level: the next candidate is the operator housing the select's containing
            // tuple variable.
            prevFS= parentOp.getContainingTupleVariable();
            parentOp= prevFS.getHousingOperator();
        }
        QgmOperator pullUpTo= null;
        // `parentOp` equal to the access means the loop stopped at its first step on one of the
        // first three exits, so the rewrite happens in the access's own housing operator.
        if (parentOp != access) { //a local ref was found
	        pullUpTo= parentOp;
        } else {
            pullUpTo= contTvar.getHousingOperator();
        }
    	// This branch also covers a loop stopped by a projection test at its first step, since
    	// `parentOp` is then still the housing operator.
    	if (pullUpTo == contTvar.getHousingOperator()) {
            // The single local reference is replaced by xtc-fn:text applied to a fresh reference
            // to the correlated input. The enclosing expression, if any, then rebuilds its tuple
            // variable references.
            QgmTupleVariableRef reference= contTvar.getLocalReferences().get(0);        
	        Function refOp= InScopeFunctions.getInternalFunction("xtc-fn:text");
	        ArrayList<QgmOperator> newParams= new ArrayList<QgmOperator>(1);
	        newParams.add(new QgmTupleVariableRef(corrTvar));
	        XTCxqueryFunctionCall expr= new XTCxqueryFunctionCall("xtc-fn:text", refOp, newParams);
            reference.getParent().replaceChild(reference, expr);    
            	QgmExpression containingExpression= reference.getContainingExpression();
                if (containingExpression != null)
                    containingExpression.reorganizeTupVarRefs();        
	        // The access is detached and its tuple variable removed only after the rewrite,
	        // because the reference was found through that tuple variable.
	        access.detachFrom(contTvar, false);
	        contTvar.getHousingOperator().removeTupleVar(contTvar);
	        pullUpTo.setRetraverse(true);
	        notifyModification(m.getMatchNode().getHit());
    	} else {
            // The reference to the outermost pass-through tuple variable becomes xtc-fn:text over
            // that tuple variable, while the innermost reference is redirected below from the
            // access's tuple variable to the correlated input.
            QgmTupleVariableRef outermostFSRef= outermostFS.getLocalReferences().get(0);        
	        Function refOp= InScopeFunctions.getInternalFunction("xtc-fn:text");
	        ArrayList<QgmOperator> newParams= new ArrayList<QgmOperator>(1);
	        newParams.add(new QgmTupleVariableRef(outermostFS));
	        XTCxqueryFunctionCall expr= new XTCxqueryFunctionCall("xtc-fn:text", refOp, newParams);
            outermostFSRef.getParent().replaceChild(outermostFSRef, expr);    
            QgmExpression containingExpression= outermostFSRef.getContainingExpression();
            if (containingExpression != null)
                containingExpression.reorganizeTupVarRefs();        
    	    QgmTupleVariableRef corrTvarRef= contTvar.getLocalReferences().get(0);
            corrTvarRef.resetTupleVariable(corrTvar, 0);
            // `outermostFS` is switched to a for quantifier only when its housing operator has no
            // for tuple variable yet; otherwise quantifiers are left unchanged.
            boolean foundFor= false;
            List<QgmTupleVariable> l= outermostFS.getHousingOperator().getTupleVariables(); 
            for (QgmTupleVariable t : l) {
            	if (t.isFor())
            		{foundFor= true; break;}
            }
            if (! foundFor)
            	outermostFS.setQuantifier(QgmTupleVariable.Quantifier.FOR);
            //setting for clause to make sure the transformed graph is valid.
		    QgmExpression containingExpression2= corrTvarRef.getContainingExpression();
		    if (containingExpression2 != null)
                containingExpression2.reorganizeTupVarRefs();        
	        // These are the same removal steps as in the other branch, but the retraverse flag
	        // goes to the operator where the climb stopped.
	        access.detachFrom(contTvar, false);
	        contTvar.getHousingOperator().removeTupleVar(contTvar);
            pullUpTo.setRetraverse(true);
	        notifyModification(m.getMatchNode().getHit());
    	}
    }
    
    public boolean keepInMesh() {return false;}

}
