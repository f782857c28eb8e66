/*
 * Unnests a select operator whose first tuple variable $x is a for variable with exactly one
 * correlated access operator, and whose only dependent tuple variable $d is a let or exists
 * variable. transform replaces that access operator under its tuple variable $z with a structural
 * join of the access and $x's former input. It then follows the plan from $z to $d, letting a
 * rewrite helper per operator type add $x to each projection specification and return the new
 * projection mask. Split operators are recorded so their other branches are walked too. Finally $x
 * references are remapped to $d, a group-by may be placed under $d, $d becomes a for, and $x is
 * removed.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.Function;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.InScopeFunctions;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmNestingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmGroupByOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmMergeOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmReverseOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmStructuralJoinOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmUnnestOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.RewritingHelper;

public class UnnestPattern
extends AbstractPattern
implements Pattern
{
    @Override
    public boolean keepInMesh()
    {  
        return false;  // don't keep this root in matrix
    }
    
    
    /**
     * The context is kept by the superclass and used later to create operators and new tuple
     * variable ids.
     */
    public UnnestPattern(QgmTranslationContext translationContext)
    {
        super( translationContext );
        
        ProgrammedMatcher matcher = new ProgrammedMatcher()
        {
            @Override
            public boolean match(PatternNodeHit hit)
            {
                // Any XTCexception during the checks is printed and treated as no match, since the
                // method falls through to false.
                try {
                QgmSelectOp hitMatchable = (QgmSelectOp) hit.getHitMatchable();
                
                // At least two tuple variables are needed: $x at index 0 and the dependent
                // variable.
                if( hitMatchable.getNoOfTupleVariables() < 2 ) {
                    return false;
                }
                if( hitMatchable.hasSortingSpecification() ) {
                    return false;
                }
                
                QgmTupleVariable varx = hitMatchable.getTupleVariables().get(0);
                ArrayList<QgmOperator> varxCorOps = varx.getCorrelatedOperators();
                // Exactly one correlated operator is required; transform later takes it as corOp
                // at index 0.
                if( varxCorOps.size() != 1 ) {
                    return false;
                }
                
                // only dependent tuple variable must be directly under the select op
                ArrayList<QgmTupleVariable> vardCorTupVars = hitMatchable.getDependentTupleVariables(false);
                if( vardCorTupVars.size() != 1 ) {
                    return false;
                }
                
                QgmTupleVariable vard = vardCorTupVars.get(0);
                
                // $x is a for and $d is a let -> we cannot put on restriction on $x
                if( varx.isFor() == false ) {
                    return false;
                }
                
                // Only let or exists dependent variables qualify; a for $d is rejected.
                if( vard.isLet() == false && vard.isExists() == false ) {
                    return false;
                }
                
                QgmOperator corOp = varxCorOps.get(0);
                // It must be an access operator because transform casts it and converts it to a
                // node sequence access.
                if( corOp instanceof QgmAccessOp == false ) {
                    return false;
                }
                // The operators between $d and the tuple variable that contains corOp ($z) are
                // checked by RewritingHelper.
                if( RewritingHelper.checkSupportedOperators(vard, corOp.getContainingTupleVariable() ) == false ) {
                    return false;
                }
                
                return true;
                
                } catch( XTCexception e ) {
                    System.out.println( "UnnestPattern [match] caught exception: " + e.toString() );
                }
                return false;
            }
        };
        // The single root node matches QgmSelectOp by simple class name on the descendant axis,
        // once.
        patternRoot = new PatternNode( QgmSelectOp.class.getSimpleName(), null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, matcher );
        
        patternNodes = exposePatternNodes();
    }
    
    
    @Override
    public void transform(Match match)
        throws XTCexception
    {
        try
        {
            MatchNode matchNode   = match.getMatchNode();                  // select op
            QgmSelectOp hitMatchable  = (QgmSelectOp) matchNode.getHit().getHitMatchable();
            
            // These lookups repeat the matcher's choices and rely on it having succeeded, since
            // indexes 0 are taken without checks.
            QgmTupleVariable varx   = hitMatchable.getTupleVariables().get(0);
            QgmTupleVariable vard   = hitMatchable.getDependentTupleVariables(false).get(0);
            QgmAccessOp corOp   = (QgmAccessOp) varx.getCorrelatedOperators().get(0);
            QgmTupleVariable varz = corOp.getContainingTupleVariable();
            
            SelectOpProps props = new SelectOpProps();
            // $x generates output when the select op's projection specification mentions $x's id.
            props.forGeneratesOutput = hitMatchable.getProjectionSpecification().containsTupleVariable(varx.getId());
            props.hasExistentialPredicate = vard.isExists();
            props.hasPredicate = hitMatchable.hasPredicate();
            if( props.hasPredicate )
            {
                // Left false when there is no predicate, which later keeps the group projection
                // and predicate remapping off.
                props.inputTupVarReferencedInPredicate = hitMatchable.getPredicate().containsTupleVariableRef(varx.getId());
            }
            props.hasComplexProjSpec = hitMatchable.getProjectionSpecification().isComplexProjSpec();
            boolean forceNotOuter = varx.isForceNotOuter();
            
            // choose the build mode of the structural join op
            
            int projMask = 1;
            // Worked cases: $x in output, $d a let, not forced → RIGHT_OUTER with mask 1; $x in
            // output, $d exists and $d is $z → RIGHT_SEMI with mask 0; $x not in output, no
            // predicate → LEFT_SEMI with mask 0; anything else, e.g. forced not outer or exists
            // with $d not $z → FULL with mask 1.
            QgmSelectOp.StructuralJoinBuildMode buildMode = QgmSelectOp.StructuralJoinBuildMode.FULL;
            if( props.forGeneratesOutput && props.hasExistentialPredicate == false && forceNotOuter == false )
            {
                buildMode = QgmSelectOp.StructuralJoinBuildMode.RIGHT_OUTER;
            }               // right semi join op
            else if( props.forGeneratesOutput == true && props.hasExistentialPredicate == true && vard == varz ) // in case of existentially quantified predicate only output of structural join op is considered
            {
                buildMode = QgmSelectOp.StructuralJoinBuildMode.RIGHT_SEMI;
                projMask = 0;
            }               // left semi join op
            else if( props.forGeneratesOutput == false && props.hasPredicate == false )
            {
                buildMode = QgmSelectOp.StructuralJoinBuildMode.LEFT_SEMI;
                projMask = 0;
            }
            
            // build structural join op
                
            QgmOperator rightInputOp = varx.getInput();
            // $x's former input becomes the right input of the new join.
            rightInputOp.detachFrom(varx, true);
            // The returned axis feeds the join and later decides whether positions are counted
            // forward.
            int axis = corOp.convertToNodeSequenceAccess();
            // corOp is taken out from under $z and the join put in its place, so $z now reads the
            // join's output.
            corOp.detachFrom(varz, false);
            QgmSelectOp structJoinOp = QgmSelectOp.buildStructuralJoinOp( translationContext, corOp, rightInputOp, axis, buildMode, forceNotOuter );
            varz.replaceChild(corOp, structJoinOp);
            
            // The join's second tuple variable is passed as the left input to rewriteSelectOp and
            // used by returnFromQuerySubtree below.
            QgmTupleVariable vargen = structJoinOp.getTupleVariables().get(0);
            QgmTupleVariable varxnew = structJoinOp.getTupleVariables().get(1);
            
            // With an existential predicate both join inputs are forced not outer, matching the
            // skipped outer marks in the rewrite helpers.
            if( props.hasExistentialPredicate ) {
                vargen.setForceNotOuter(true);
                varxnew.setForceNotOuter(true);
            }
            
            // return struct join op into path vard - varz

            // while path vard -> varz is not empty
            
            boolean prevOpPosSizeRef = false;           // indicates whether the following operator has a position attribute in input reference
            // Set when the operator below the current one projects a context size attribute.
            boolean prevOpSize = false;
            boolean supportPosRefs = true;              // indicates whether the right side path supports positional references

            // The flags are seeded from corOp's projection specification before it may be removed.
            QgmProjectionSpecification corOpProjSpec = corOp.getProjectionSpecification();
            if( corOpProjSpec != null )
            {
                prevOpPosSizeRef = corOpProjSpec.hasPosAttribute();
                prevOpSize = corOpProjSpec.hasContextSizeAttribute();

                if( corOpProjSpec.containsSingleTupleVariableReferences() ) {
                    corOp.removeProjectionSpecification();
                }
                
                // A non-forward axis makes the first select op rewrite use reverse positions.
                if( XTCxqueryAxisStep.isForwardAxis(axis) == false )
                {
                    supportPosRefs = false;
                }
            }
            
            // The walk starts at $z and moves at each step to the tuple variable that contains the
            // current housing operator.
            QgmTupleVariable pathEntry = varz;
            QgmOperator pathEntryHousing = pathEntry.getHousingOperator();
            
            // collect the splits passed above vard (vard can be the first down the original path)
            ArrayList<SplitOpMemento> splitOpMementos = new ArrayList<SplitOpMemento>();
            
            QgmSplitOp branchingSplitOp = null;
            // Stays -1 until $d is first reached.
            int savedDMask = -1;    // part of sub plan before a split has to use this tuple reference so remember it
            
            // Example: a non-let split with branches [source, b1, b2] records [b1, b2]; first
            // arrival at $d saves the mask and jumps to b1 with the split's mask, second arrival
            // jumps to b2 and drops the memento, third arrival breaks.
            while( pathEntry != vard || splitOpMementos.isEmpty() == false )
            {
                if( pathEntry == vard )
                {
                    // Only the first arrival saves the mask, so the original path's mask is
                    // restored after the loop, not a side branch's.
                    if( savedDMask == -1 ) {
                        savedDMask = projMask;
                    }
                    if( splitOpMementos.isEmpty() == false )
                    {
                        // jump to split operator if current branch reached $d
                        SplitOpMemento memento = splitOpMementos.get( 0 );
                        // The split is remembered so that reaching its closing merge or set
                        // operator ends the branch.
                        branchingSplitOp = memento.splitOp;
                        projMask = memento.mask;
                        pathEntry = memento.branches.remove(0);
                        if( memento.branches.isEmpty() ) {
                            splitOpMementos.remove(0);
                        }
                        pathEntryHousing = pathEntry.getHousingOperator();
                    }
                    else {
                        // end of plan -> no split operators left -> proceed below
                        break;
                    }
                }
                
                if( pathEntryHousing instanceof QgmStructuralJoinOp )
                {
                    QgmStructuralJoinOp structJoinCur = (QgmStructuralJoinOp) pathEntryHousing;
                    
                    if( prevOpPosSizeRef || prevOpSize ) {
                        // Position or context size from the operator below cannot pass through a
                        // structural join, so the rewrite aborts.
                        throw new XTCexception( "UnnestPattern [transform] context information in structural join input not allowed." );
                    }
                    
                    projMask = rewriteStructuralJoinOp( structJoinCur, pathEntry, projMask, props );
                }
                else if( pathEntryHousing instanceof QgmSelectOp )
                {
                    QgmSelectOp selectOp = (QgmSelectOp) pathEntryHousing;
                    projMask = rewriteSelectOp( selectOp, pathEntry, varxnew, projMask, props, prevOpPosSizeRef, prevOpSize, supportPosRefs );
                    // The reverse-position mode applies only to the first select op after the
                    // access, then positions count forward again.
                    if( supportPosRefs == false ) {
                        supportPosRefs = true;
                    }
                }
                else if( pathEntryHousing instanceof QgmGroupByOp )
                {
                    projMask = rewriteGroupByOp( (QgmGroupByOp) pathEntryHousing, pathEntry, projMask, props );
                }
                else if( pathEntryHousing instanceof QgmUnnestOp )
                {
                    projMask = rewriteUnnestOp( (QgmUnnestOp) pathEntryHousing, pathEntry, projMask, props );
                }
                else if( pathEntryHousing instanceof QgmReverseOp ) // nothing to rewrite
                {
                }
                else if( pathEntryHousing instanceof QgmSplitOp )
                {
                    QgmSplitOp splitOp = ( QgmSplitOp ) pathEntryHousing;
                    // Let-mode splits are passed through without recording their branches.
                    if( splitOp.getSplitMode() != QgmSplitOp.SplitMode.LET )
                    {
                        ArrayList<QgmTupleVariable> splitBranches = new ArrayList<QgmTupleVariable>();
                        splitBranches.addAll( splitOp.getContainingTupleVariables() );
                        // Index 0 is the source branch, which the walk is already on.
                        splitBranches.remove( 0 );                  // remove source branch
                        splitOpMementos.add( new SplitOpMemento( splitOp, projMask, splitBranches ) );
                    }
                }
                else if( pathEntryHousing instanceof QgmSetOp || pathEntryHousing instanceof QgmMergeOp ) 
                {   
                    // scenario:    *
                    //  follow branch in which $x was found
                    //  *    
                    //  |
                    // split
                    //  |      \   
                    //  |       ****
                    //  |
                    //  *          //b (path that references $x)
                        
                    if( branchingSplitOp != null )
                    {
                        // Reaching the operator that closes the branching split ends this branch;
                        // setting $d triggers the next branch or the exit.
                        if( pathEntryHousing == branchingSplitOp.getClosingMergeOperator() )
                        {
                            pathEntry = vard;
                            continue;
                        }
                    }
                }
                else {
                    // Any other operator type aborts, and the exception is rethrown to the caller
                    // by the handler below.
                    throw new XTCexception( "UnnestPattern [transform] unnesting over operator of type " + pathEntryHousing.getClass().getSimpleName() + " not allowed." );
                }
                
                // If this operator has no projection specification, the flags from the operator
                // before it stay in effect.
                QgmProjectionSpecification ppath = pathEntryHousing.getProjectionSpecification();
                if( ppath != null )
                {
                    prevOpPosSizeRef = ppath.hasPosAttribute();
                    prevOpSize = ppath.hasContextSizeAttribute();
                }
                
                pathEntry = pathEntryHousing.getContainingTupleVariable();
                pathEntryHousing = pathEntry.getHousingOperator();
            } 
            
            // restore the mask saved when $d was reached first
            
            if( savedDMask != -1 ) {
                // The mask of the original path is used for remapping $x, even if side branches
                // changed projMask.
                projMask = savedDMask;
            }
            
            // re-map $x references
            // builds replacement operator for $d 
                
            if( props.forGeneratesOutput ) {
            
                // map all local references of $x to $d
                for( QgmTupleVariableRef reference : varx.getLocalReferences() )
                {
                    // Each local reference to $x now reads $d with the mask of the column $x was
                    // carried in.
                    reference.resetTupleVariable(vard, projMask);
                }
                
                if( props.hasExistentialPredicate )
                {
                    hitMatchable.removePredicate();
                    vard.setQuantifier( QgmTupleVariable.Quantifier.LET );
                }
            }
            
            // create replacement operator for $d
            
            // replace path entry with new operator
            if( props.hasComplexProjSpec || ( props.hasPredicate && props.hasExistentialPredicate == false ) )
            {
                // The mask returned by the helper addresses $x's data inside the grouped input.
                int returnMask = RewritingHelper.returnFromQuerySubtree( vard, varxnew, true );
                
                //    ^|
                //    ||
                //   grp (mask)
                //    ||
                //rjoin (m0,m>>)
                //   /|\
                // /  |  \
                //vard  $x  varz
                
                // now plug in group operator in between vard and rjoin
                QgmOperator currentRootOp = vard.getInput();
                // $d's input is detached, wrapped by the new group-by and put back under $d.
                currentRootOp.detachFrom(vard, false);
                QgmGroupByOp groupOp = QgmGroupByOp.buildGroupByOp(translationContext, currentRootOp, returnMask);
                QgmProjectionSpecification groupProjSpec = groupOp.createAndGetProjectionSpecification();
                
                QgmTupleVariable tupx = groupOp.getTupleVariables().get(0);
                // The group projects its input only when $x is returned or used in the predicate.
                if( props.forGeneratesOutput || props.inputTupVarReferencedInPredicate ) {
                    groupProjSpec.addOutputExpression( new QgmTupleVariableRef( tupx, returnMask ) );
                }
                
                vard.replaceChild(currentRootOp, groupOp);
                
                if( props.inputTupVarReferencedInPredicate ) {
                    // Predicate references are remapped again with the group's mask, replacing the
                    // mask set above.
                    for( QgmTupleVariableRef tupRef : varx.getLocalReferences() )
                    {
                        tupRef.resetTupleVariable(vard, returnMask);
                    }
                }
                
            } 
            // $d is made a for in every case, after any change of quantifier above.
            vard.setQuantifier( QgmTupleVariable.Quantifier.FOR );
            
            
            // Removing $x, reporting the change and setting the retraverse flag come last, after
            // the plan is rewired.
            hitMatchable.removeTupleVar(varx);
            notifyModification( matchNode.getHit() );
            hitMatchable.setRetraverse(true);
            
        } catch( XTCexception e ) {
            // XTCexceptions are printed and rethrown; any other exception is printed and
            // swallowed, so transform returns normally.
            System.out.println( "caught exception " + e.toString() );
            e.printStackTrace();
            throw e;
        } catch( Exception e ) {
            System.out.println( "caught exception " + e.toString() );
            e.printStackTrace();
        }
    }    
    
    
    private int rewriteGroupByOp( QgmGroupByOp op, QgmTupleVariable rightInput, int opMask, SelectOpProps props ) 
    throws XTCexception
    {
        // Only needed when $x is returned; otherwise the mask passes through unchanged.
        if( props.forGeneratesOutput == true )
        {
            QgmProjectionSpecification opProjSpec = op.createAndGetProjectionSpecification();
            if( opProjSpec.containsTupleVariable(rightInput.getId(), opMask) == false )
            {
                // The group must nest the branch's reference as well as project it, so $x survives
                // the grouping.
                QgmNestingSpecification opNestSpec = op.createAndGetNestingSpecification();
                if( opNestSpec.containsTupVarRef( rightInput.getId(), opMask ) == false ) {
                    opNestSpec.addNestRef( new QgmTupleVariableRef( rightInput, opMask ) );
                }
                // The returned mask is the column of the added reference, used by the next
                // operator up.
                opMask = opProjSpec.addPlainTupleVariableReference(rightInput, opMask);
            }
        }
        return opMask;
    }
    
    
    private int rewriteUnnestOp( QgmUnnestOp op, QgmTupleVariable rightInput, int opMask, SelectOpProps props )
    throws XTCexception
    {
        if( props.forGeneratesOutput == true )
        {
            // add $x after unnest operator to projection specification: return $x from unnest output
            QgmProjectionSpecification opProjSpec = op.createAndGetProjectionSpecification();
            
            // A reference already present at this mask is not added twice, and the mask stays the
            // same.
            if( opProjSpec.containsTupleVariable(rightInput.getId(), opMask) == false ) {
                opMask = opProjSpec.addPlainTupleVariableReference(rightInput, opMask);
            }
        }
        return opMask;
    }
    
    
    private int rewriteSelectOp( QgmSelectOp op, 
            QgmTupleVariable rightInput, QgmTupleVariable leftInput,
            int opMask, SelectOpProps props, 
            boolean prevOpPosSizeRef, boolean prevOpSize, boolean supportPosRefs )
    throws XTCexception
    {
        // translate path position and context size into correct processing
        if( prevOpPosSizeRef || prevOpSize )
        {
            // return from query subtree of $x and inline with $x
            // only variable from structural join provides data for return from query subtree
            QgmProjectionSpecification pa = rightInput.getInput().getProjectionSpecification();
            // The input's position and size attributes are cleared because the new group and
            // unnest operators compute them instead.
            if( pa != null ) {
                pa.setContextSizeAttribute(false);
                pa.setPosAttribute(false);
            }
            
            RewritingHelper.returnFromQuerySubtree( rightInput, leftInput, false);
            // add group op for position and context size filtering
            
            QgmOperator curSubPlanInput = rightInput.getInput();
            // The new chain is rightInput → unnest → group-by → the detached sub-plan.
            curSubPlanInput.detachFrom(rightInput, false);
            
            QgmGroupByOp groupOp = new QgmGroupByOp(translationContext);
            QgmTupleVariable tupGroup = new QgmTupleVariable( translationContext.getTupVarId(), "fs:grp", groupOp, curSubPlanInput, QgmTupleVariable.Quantifier.FOR );
            groupOp.addTupleVar(tupGroup);
            
            QgmNestingSpecification nestSpec = groupOp.createAndGetNestingSpecification();
            // The group nests its input under mask 1.
            nestSpec.addNestRef( new QgmTupleVariableRef( tupGroup, 1 ) );
            
            QgmProjectionSpecification projSpec = groupOp.createAndGetProjectionSpecification();
            // The grouping expression computes the position, size or both from the grouped input.
            projSpec.addOutputExpression( calculateGroupingExpression( prevOpPosSizeRef, prevOpSize, tupGroup, supportPosRefs ) );
            
            QgmUnnestOp unnestOp = new QgmUnnestOp(translationContext);
            QgmTupleVariable tupUnnest = new QgmTupleVariable( translationContext.getTupVarId(), "fs:grp", unnestOp, groupOp, QgmTupleVariable.Quantifier.FOR );
            unnestOp.addTupleVar(tupUnnest);
            
            QgmProjectionSpecification projSpecUnnest = unnestOp.createAndGetProjectionSpecification();
            projSpecUnnest.addOutputExpression( new QgmTupleVariableRef( tupUnnest ) );
            
            // With both flags the unnest projects masks 1 and 2; with one flag only mask 1,
            // matching the remapping of context references below.
            if( prevOpPosSizeRef && prevOpSize )
            {
                projSpecUnnest.addOutputExpression( new QgmTupleVariableRef(tupUnnest,1) );
                projSpecUnnest.addOutputExpression( new QgmTupleVariableRef(tupUnnest,2) );
            }
            else if( prevOpPosSizeRef || prevOpSize ) {
                projSpecUnnest.addOutputExpression( new QgmTupleVariableRef(tupUnnest,1) );
            }
            
            QgmNestingSpecification nestSpecUnnest = unnestOp.createAndGetNestingSpecification();
            nestSpecUnnest.addNestRef( new QgmTupleVariableRef(tupUnnest) );
            
            rightInput.replaceChild(curSubPlanInput, unnestOp);
            
            rightInput.setQuantifier( QgmTupleVariable.Quantifier.FOR );
            
            if( props.forGeneratesOutput )
            {
                // The mask from the grouping tuple variable's column 1 becomes the mask for the
                // projection added below.
                opMask = RewritingHelper.returnFromQuerySubtree( rightInput, tupGroup, 1, false ); 
            }
        }
        
        if( props.forGeneratesOutput )    
        {
            // add $x to projection specification
            
            // do not record any outer attributes if predicate existentially quantified and outer join is disabled
            if( props.hasExistentialPredicate == false ) {
                // Outer marks are skipped for existential predicates, as are outer joins for this
                // case.
                rightInput.addOuter(opMask);
            }
            if( op instanceof QgmMergeOp ) {
                ((QgmMergeOp)op).addNewMergeTupVarRef( new QgmTupleVariableRef( rightInput, opMask ) );
            }
            QgmProjectionSpecification pb = op.createAndGetProjectionSpecification();
            // The returned mask is the column of $x in this select op's output.
            opMask = pb.addPlainTupleVariableReference( rightInput, opMask );
            rightInput.setQuantifier( QgmTupleVariable.Quantifier.FOR );
        }
        
        // replace context references of $x by plain references to the grouping outputs
        if( prevOpPosSizeRef || prevOpSize )
        {
            for( QgmTupleVariableRef xRef : rightInput.getLocalReferences() )
            {
                if( xRef.getContextMode() != null )
                {
                    // Example: with both flags, a POS reference maps to mask 2 and a size
                    // reference to mask 1; with one flag, every context reference maps to mask 1.
                    int refMask = 1;
                    if( xRef.getContextMode() == QgmTupleVariableRef.ContextMode.POS && prevOpSize && prevOpPosSizeRef ) {
                        refMask = 2;
                    }
                    // Clearing the context mode turns the reference into a plain reference to the
                    // grouping output.
                    xRef.setContextMode(null);
                    xRef.setProjectionMask(refMask);
                }
            }
        }
        
        return opMask;
    }
    
    
    /**
     * Checks by property values which input branch of the structural join have to be transferred to the output 
     * by adding a <tt>QgmTupleVariableRef</tt> to <tt>QgmProjectionSpecification</tt> of structural join.
     * 
     * @param structJoinCur structural join operator of the unnesting branch
     * @param baseVariable the tuple variable that represents the branch
     * @param opMask the current projection mask
     * @param props holds all properties of the Qgm plan that relate to the structural join 
     * @return the projection mask of the added reference, or the given mask if nothing was added
     * @throws XTCexception
     */
    private int rewriteStructuralJoinOp( QgmStructuralJoinOp structJoinCur, QgmTupleVariable baseVariable, int opMask, SelectOpProps props )
    throws XTCexception
    {
        // respects existentially quantified predicates
        if( props.forGeneratesOutput )
        {
            if( props.hasExistentialPredicate == false ) {
                // As in rewriteSelectOp, the branch is only made outer when the predicate is not
                // existential.
                baseVariable.setOuter(true);
            }
            QgmProjectionSpecification pcur = structJoinCur.createAndGetProjectionSpecification();
            opMask = pcur.addPlainTupleVariableReference(baseVariable, opMask);
        }
        
        return opMask;
    }
    
    
    /**
     * Builds the grouping expression; callers only come here with at least one flag set, so the
     * last branch means position only.
     */
    private QgmOperator calculateGroupingExpression( boolean prevOpPosSizeRef, boolean prevOpSize, QgmTupleVariable tupRef, boolean supportPosRefs ) throws XTCexception
    {
        QgmOperator groupExpr = null;
        if( prevOpSize && prevOpPosSizeRef )
        {
            Function lastFct = InScopeFunctions.getInternalFunction("xtc-fn:last");
            
            // Reverse positions are used when the access axis was not forward.
            String fctQname = supportPosRefs ? "xtc-fn:position" : "xtc-fn:reverse-position"; 
            Function posFct = InScopeFunctions.getInternalFunction(fctQname);
            // prepare last function call
            ArrayList<QgmOperator> params = new ArrayList<QgmOperator>( 1 );
            params.add( new QgmTupleVariableRef(tupRef) );
            QgmOperator lastCall = new XTCxqueryFunctionCall( "xtc-fn:last", lastFct, params );
            
            // prepare position function call
            params = new ArrayList<QgmOperator>( 1 );
            // With both flags the position function is applied to the result of the last call.
            params.add( lastCall );
            groupExpr = new XTCxqueryFunctionCall( fctQname, posFct, params );
        }
        else if( prevOpSize ) { // has size only
            Function lastFct = InScopeFunctions.getInternalFunction("xtc-fn:last");

            ArrayList<QgmOperator> params = new ArrayList<QgmOperator>( 1 );
            params.add( new QgmTupleVariableRef(tupRef) );
            groupExpr = new XTCxqueryFunctionCall( "xtc-fn:last", lastFct, params );
        }
        else { // has pos only
            String fctQname = supportPosRefs ? "xtc-fn:position" : "xtc-fn:reverse-position"; 
            Function posFct = InScopeFunctions.getInternalFunction(fctQname);

            ArrayList<QgmOperator> params = new ArrayList<QgmOperator>( 1 );
            params.add( new QgmTupleVariableRef(tupRef) );
            groupExpr = new XTCxqueryFunctionCall( fctQname, posFct, params );
        }
        return groupExpr;
    }
    
    
    /**
     * Properties of the matched select op, computed once in transform and passed to every rewrite
     * helper.
     */
    private class SelectOpProps
    {
        /**
         * The projection specification of the select op references the for tuple variable.
         */
        boolean forGeneratesOutput = false;
        
        /**
         * Predicate is existentially quantified.
         */
        boolean hasExistentialPredicate = false;
        
        /**
         * The select op has a predicate.
         */
        boolean hasPredicate = false;
        
        /**
         * Set only when there is a predicate that references $x; then the group projects its input
         * and predicate references are remapped to it.
         */
        boolean inputTupVarReferencedInPredicate = false;
        
        /**
         * Forces insertion of the group-by under $d.
         */
        boolean hasComplexProjSpec = false;        
    }
    
    
    /**
     * Records a non-let split reached on the path, the mask in effect at that point, and its
     * remaining branches, which the walk takes from the front.
     */
    private class SplitOpMemento
    {
        private QgmSplitOp splitOp;
        private int mask;
        private ArrayList<QgmTupleVariable> branches;
    
        public SplitOpMemento(QgmSplitOp splitOp, int mask, ArrayList<QgmTupleVariable> branches)
        {
            this.splitOp = splitOp;
            this.mask = mask;
            this.branches = branches;
        }
    }
}
