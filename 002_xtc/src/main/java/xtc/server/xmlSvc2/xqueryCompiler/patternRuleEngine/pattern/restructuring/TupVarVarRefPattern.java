/*
 * Collapses a for tuple variable whose input is only a reference to another for tuple variable, so
 * that the access operators correlated with it read from the referenced source directly. The
 * programmed matcher accepts a hit only if the variable is a for, has at least one correlated
 * operator, every correlated operator is a QgmAccessOp, and its input is a QgmTupleVariableRef to
 * a for variable. transform then re-targets each correlated operator, and if nothing references
 * the variable locally any more, detaches it and unregisters the reference from the source.
 */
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
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class TupVarVarRefPattern
extends AbstractPattern
implements Pattern
{
    @Override
    public boolean keepInMesh()
    {
        return false;  // don't keep this root in matrix
    }
    
    
    public TupVarVarRefPattern()
    {
        ProgrammedMatcher matcher = new ProgrammedMatcher()
        {
            @Override
            public boolean match(PatternNodeHit hit) throws XTCexception
            {
                // The cast relies on the pattern root below, which only yields QgmTupleVariable
                // hits.
                QgmTupleVariable hitMatchable = (QgmTupleVariable) hit.getHitMatchable();
                
                if( hitMatchable.isFor() == false ) {
                    return false;
                }
                
                ArrayList<QgmOperator> correlatedOperators = hitMatchable.getCorrelatedOperators();
                // A null or empty list leaves nothing to redirect, so the rewrite would gain
                // nothing.
                if( correlatedOperators == null || correlatedOperators.size() == 0 ) {
                    // is the for $x in $z/x the only use of $x referencing $z? 
                    return false;
                }
                // A single correlated operator of any other type rejects the whole hit.
                for( QgmOperator operator : correlatedOperators ) {
                    if( operator instanceof QgmAccessOp == false ) {
                        return false;
                    }
                }
                
                QgmOperator input = hitMatchable.getInput();
                if( input instanceof QgmTupleVariableRef == false ) {
                    return false;
                }
                QgmTupleVariableRef varRef = (QgmTupleVariableRef)input;
                return varRef.getTupleVariable().isFor();
            }
        };
        // The single root node matches QgmTupleVariable by simple class name on the descendant
        // axis, once.
        patternRoot = new PatternNode( QgmTupleVariable.class.getSimpleName(), null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, matcher );    
        patternNodes = exposePatternNodes();
    }
    
    
    @Override
    public void transform(Match match)
        throws XTCexception
    {
        try 
        {
            MatchNode matchNode = match.getMatchNode();
            QgmTupleVariable hitMatchable = (QgmTupleVariable) matchNode.getHit().getHitMatchable();
            
            hitMatchable.getHousingOperator().getParent();
            QgmTupleVariableRef tupRef = (QgmTupleVariableRef) hitMatchable.getInput();
            
            // The source is taken from the reference's correlated input, and each correlated
            // operator is rebound to it with the reference's projection mask.
            QgmTupleVariable srcTupVar = tupRef.getCorrelatedInput();
            
            for( QgmOperator operator : hitMatchable.getCorrelatedOperators() ) {
                operator.setCorrelatedInput(srcTupVar, tupRef.getProjectionMask());
            }
            
            // in case no one references $x mark the node for removal
            if( hitMatchable.getLocalReferences().isEmpty() )
            {
                // Detaching the variable also requires removing the reference from the source's
                // correlated operators, so the source does not keep a dangling correlation.
                hitMatchable.detach();
                srcTupVar.removeCorrelatedOperator(tupRef);
                notifyModification(matchNode.getHit());
            }
        } catch( Exception e ) {
            // Every exception, including a failed cast of the input, is wrapped, so callers see
            // only XTCexception.
            throw new XTCexception(e);
        }
    }

}
