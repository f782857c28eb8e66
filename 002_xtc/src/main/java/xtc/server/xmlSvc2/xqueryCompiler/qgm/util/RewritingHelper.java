/*
 * Helpers for rewriting a query graph in which each tuple variable is housed by one operator and
 * ranges over an input operator. Walks go upward by alternating getContainingTupleVariable and
 * getHousingOperator. recheckLocalReferences prunes output expressions that no local reference
 * uses, renumbers the remaining projection masks, and recurses into tuple variables the kept
 * expressions refer to. returnFromQuerySubtree threads a reference to a leaf up to an ancestor,
 * extending each passed operator's projection and returning the final mask.
 * getForTupVarFromAncestors walks the same path to find the first operator that blocks it; both
 * walks park the other branches of a split in mementos and replay them after the ancestor is
 * reached.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.MatchableObserver;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmNestingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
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

public class RewritingHelper
{
    /**
     * Drops every output expression of the input's projection that no local reference selects. A
     * reference's projection mask is used as the index of the output expression it reads.
     */
    public static void recheckLocalReferences(QgmTupleVariable tupleVariable) throws XTCexception
    {
        QgmProjectionSpecification specification = tupleVariable.getInput().getProjectionSpecification();
        // An input without a projection specification has nothing to prune.
        if (specification == null)
        {
            return;
        }
        ArrayList<QgmTupleVariableRef> localRef = tupleVariable.getLocalReferences();
        // Groups local references by the output index they read, so each index can later be tested
        // for use and its references shifted together.
        HashMap<Integer, ArrayList<QgmTupleVariableRef>> map = new HashMap<Integer, ArrayList<QgmTupleVariableRef>>();
        for (QgmTupleVariableRef tupVarRef: localRef)
        {
            Integer usedRef = tupVarRef.getProjectionMask();
            if (map.get(usedRef) == null)
            {
                ArrayList<QgmTupleVariableRef> rList = new ArrayList<QgmTupleVariableRef>();
                map.put(usedRef, rList);
            }
            map.get(usedRef).add(tupVarRef);
        }
        ArrayList<QgmExpression> exprs = specification.getOutputExpressions();
        ArrayList<Integer> removeList = new ArrayList<Integer>(exprs.size());

        // Collects, in ascending order, every output index that no reference reads. Keys are boxed
        // Integers, so contains(i) matches by value.
        for (int i = 0; i < exprs.size(); i++)
        {
            Set<Integer> keys = map.keySet();
            if (!keys.contains(i))
            {
                removeList.add(i);
            }
        }
        // Example: four outputs with references reading 0 and 2 give removeList [1, 3]. Index 3 is
        // removed first, then index 1, and the references at 2 are shifted down to 1, leaving
        // masks 0 and 1. Going in ascending order would shift indices still waiting in removeList
        // onto the wrong expressions.
        for (int i = removeList.size() - 1; i >= 0; i--)
        {
            // unused output expressions are removed from the highest index down
            int index = removeList.get(i);
            // The loop starts at the removed index itself, but that index has no references by
            // construction, so only the references above it are decremented.
            for (int j = index; j < exprs.size(); j++)
            {
                ArrayList<QgmTupleVariableRef> refList = map.get(j);
                if (refList != null)
                {
                    for (QgmTupleVariableRef refs: refList)
                    {
                        refs.setProjectionMask(refs.getProjectionMask() - 1);
                    }
                }
            }
            specification.removeOutputExpression(index);
        }
        // Recursion happens only when this pass removed something. Each tuple variable still
        // referenced by the kept expressions is rechecked once, since the set removes duplicates.
        if (removeList.size() > 0)
        {
            Set<QgmTupleVariable> referencedTupleVariables = new HashSet<QgmTupleVariable>();
            for (QgmExpression e: specification.getOutputExpressions())
            {
                for (QgmTupleVariableRef r: e.getTupleVariableRefs())
                {
                    referencedTupleVariables.add(r.getTupleVariable());
                }
            }
            for (QgmTupleVariable tupVar: referencedTupleVariables)
            {
                recheckLocalReferences(tupVar);
            }

        }
    }

    /**
     * Starts the upward walk with mask 0.
     */
    public static int returnFromQuerySubtree(QgmTupleVariable ancestor, QgmTupleVariable leaf, boolean groupInUse) throws XTCexception
    {
        return RewritingHelper.returnFromQuerySubtree(ancestor, leaf, 0, groupInUse);
    }

    /**
     * Records a non-LET split met on an upward walk: the split, the mask in force when it was
     * reached, and the branches not yet walked. The branches list is consumed from the front.
     */
    private static class SplitOpMemento
    {
        private QgmSplitOp splitOp;
        private int mask;
        private ArrayList<QgmTupleVariable> branches;

        public SplitOpMemento(QgmSplitOp splitOp, int mask, ArrayList<QgmTupleVariable> branches)
        {
            super();
            this.splitOp = splitOp;
            this.mask = mask;
            this.branches = branches;
        }
    }
    
    /**
     * Returns true when the ancestor sits between a split and its closing merge. Walking up from
     * the ancestor, a split is counted and then skipped to its closing merge, which the next step
     * counts as a merge, so a split fully above the ancestor balances out. A closing merge reached
     * without its split leaves the counts unequal.
     */
    public static boolean isInsideSplit(QgmTupleVariable ancestor) throws XTCexception
    {
        QgmOperator containerOperator = null;
        
        containerOperator = ancestor.getHousingOperator();
        
        int splits = 0;
        int merges = 0;
        
        if (containerOperator != null)
        {
            QgmTupleVariable containerVariable = ancestor;
            
            while (containerVariable != null)
            {
                if (containerOperator instanceof QgmSplitOp)
                    ++splits;
                else if (containerOperator.isClosingMergeOperator())
                    ++merges;
                
                // A split jumps straight to its closing merge, so the branches between them are
                // not walked.
                if (containerOperator instanceof QgmSplitOp)
                    containerOperator = ((QgmSplitOp)containerOperator).getClosingMergeOperator();
                else
                    containerOperator = containerVariable.getHousingOperator();
                
                // The step uses the operator just chosen, so the next housing operator is looked
                // up from the merge after a split.
                containerVariable = containerOperator.getContainingTupleVariable();
            }
            
        }
        
        if (splits != merges)
            return true;
        
        return false;
    }
    
    /**
     * Breadth-first search upward from the leaf's housing operator; it succeeds when it reaches
     * the ancestor's housing operator. At a split, every consuming branch is queued.
     */
    public static boolean branchContains(QgmTupleVariable ancestor, QgmTupleVariable leaf, QgmOperator stopOperator) throws XTCexception
    {
        QgmOperator ancestorContainerOperator = ancestor.getHousingOperator();
        
        QgmOperator containerOperator = null;
        QgmTupleVariable containerVariable = leaf;
        
        Queue<QgmOperator> queue = new LinkedList<QgmOperator>();
        queue.add(containerVariable.getHousingOperator());
        
        while (containerVariable != null && !queue.isEmpty())
        {
            containerOperator = queue.remove();
            
            if (containerOperator == ancestorContainerOperator)
                return true;
            
            if (containerOperator instanceof QgmSplitOp)
            {
                QgmSplitOp splitOperator = (QgmSplitOp)containerOperator;
                for (QgmTupleVariable splitVar : splitOperator.getContainingTupleVariables())
                {
                    queue.add(splitVar.getHousingOperator());
                }
            }
            else if (containerOperator != stopOperator)
            {
                containerVariable = containerOperator.getContainingTupleVariable();
                queue.add(containerVariable.getHousingOperator());
            }
        }
        
        return false;
    }
    
    /**
     * Propagates a reference to the leaf tuple variable through the operators above it up to the ancestor
     * and returns the resulting projection mask.
     * If a split is found, the function decides which branch to go depending on where the ancestor is located.
     * If the ancestor is not inside a split, the remaining branches are processed one after another.
     * 
     * @param ancestor
     * @param leaf
     * @param mask
     * @param groupInUse
     * @return the projection mask of the reference
     * @throws XTCexception
     */
    
    public static int returnFromQuerySubtree(QgmTupleVariable ancestor, QgmTupleVariable leaf, int mask, boolean groupInUse)
        throws XTCexception
    {
        // If the ancestor is inside a split, only the branch that leads to it is followed at that
        // split. Otherwise every branch is walked to the ancestor, one after another.
        boolean isSplitInside = RewritingHelper.isInsideSplit(ancestor);
                
        /*
         * remaining branches of a split are kept in a memento list and processed once the ancestor has been reached
         */
        QgmOperator operation = leaf.getHousingOperator();
        int resultMask = 0;

        // A negative incoming mask is treated as 0.
        if (mask >= 0)
        {
            resultMask = mask;
        }
        QgmProjectionSpecification specification;
        QgmTupleVariable current = leaf;
        ArrayList<SplitOpMemento> mementoList = new ArrayList<SplitOpMemento>();
        
        QgmSplitOp lastSplitOp = null; 
        
        // && binds tighter than ||, so the loop goes on while the current walk has not reached the
        // ancestor, or while mementos still hold branches.
        while (current != null && operation != null && current != ancestor || !mementoList.isEmpty())
        {
            if (current == ancestor)
            {
                /*
                 * if given ancestor, return mask or process next element in memento list
                 */
                if (mementoList.isEmpty())
                {
                    // Reaching the ancestor with no parked branches ends the walk with the mask
                    // built along it.
                    return resultMask;
                }
                
                SplitOpMemento memento = mementoList.get(0);
                
                lastSplitOp = memento.splitOp;
                // A resumed branch starts again from the mask in force at its split, not from the
                // mask left by the previous branch.
                resultMask = memento.mask;
                
                current = memento.branches.remove(0);
                
                // The memento stays at the front until its last branch is taken, so branches of
                // one split are replayed before those of later splits.
                if (memento.branches.isEmpty())
                {
                    mementoList.remove(0);
                }
                operation = current.getHousingOperator();
            }

            if (operation instanceof QgmReverseOp)
            {
                /*
                 * a reverse operator is skipped, the walk continues with its containing tuple variable
                 */
                current = operation.getContainingTupleVariable();
                operation = current.getHousingOperator();
                continue;
            }
            // Every operator passed from here on must have a projection specification, or this
            // fails.
            specification = operation.getProjectionSpecification();
            // When grouping is in use, every existing output expression of each passed operator
            // becomes an empty-sequence guard before the new reference is added.
            if (groupInUse)
            {
                for (QgmExpression expression: specification.getOutputExpressions())
                {
                    expression.convertToEmptySequenceGuard();
                }
            }

            if (operation instanceof QgmStructuralJoinOp)
            {
                /*
                 * if operation is a structural join only a plain tuple variable is appended to the select list of the
                 * operation if the add group is in use, then set as outer
                 */
                resultMask = specification.addPlainTupleVariableReference(current, resultMask);
                // The outer flag is set on the tuple variable after its reference is appended.
                if (groupInUse)
                {
                    current.setOuter(true);
                }
            }
            else if (operation instanceof QgmSelectOp)
            {
                
                // A merge operator, handled as a select here, also records a reference using the
                // mask from below, before that mask is replaced by the new output position.
                if (operation instanceof QgmMergeOp)
                {
                    ((QgmMergeOp)operation).addNewMergeTupVarRef(new QgmTupleVariableRef(current, resultMask));
                }
                /*
                 * if operation is a select a plain tuple variable is appended to the select list of the
                 * operation if the add group is in use, then set as outer on the mask
                 */
                if (groupInUse)
                {
                    // addOuter receives the incoming mask, so it must run before resultMask is
                    // replaced on the next line.
                    current.addOuter(resultMask);
                }
                resultMask = specification.addPlainTupleVariableReference(current, resultMask);
            }
            else if (operation instanceof QgmGroupByOp)
            {
                /*
                 * if operation is a group by a nesting mask is added as well as a tuple variable reference to be passed
                 * by the group by
                 */
                QgmNestingSpecification nestingSpecification = ((QgmGroupByOp)operation).createAndGetNestingSpecification();
                // Adds the nesting reference only once per tuple variable id and mask, so walking
                // the same path again does not duplicate it.
                if (!nestingSpecification.containsTupVarRef(current.getId(), resultMask))
                {
                    nestingSpecification.addNestRef(new QgmTupleVariableRef(current, resultMask));
                }
                resultMask = specification.addPlainTupleVariableReference(current, resultMask);
            }
            else if (operation instanceof QgmUnnestOp)
            {
                /*
                 * if operation is a unnest a plain tuple variable reference is appended
                 */
                resultMask = specification.addPlainTupleVariableReference(current, resultMask);
            }
            else if (operation instanceof QgmSplitOp)
            {
                /*
                 * if operation is a split, keep track in a list of the object, the mask and the remaining branches,
                 * so that each remaining branch is processed once the ancestor has been reached
                 */
                QgmSplitOp splitOperation = (QgmSplitOp)operation;
                
                // A LET split is passed like a plain operator: no reference is added and the walk
                // steps upward.
                if (splitOperation.getSplitMode() != QgmSplitOp.SplitMode.LET)
                {
                    ArrayList<QgmTupleVariable> branches = new ArrayList<QgmTupleVariable>();
                    branches.addAll(splitOperation.getContainingTupleVariables());
                    
                    if (isSplitInside)
                    {
                        boolean validAncestor = false;
                        
                        for (QgmTupleVariable branchVariable : branches)
                        {
                            // The closing merge is the stop operator, so only the branch whose own
                            // path reaches the ancestor's operator is chosen. The walk then
                            // continues from that branch with the same mask, and no memento is
                            // kept.
                            if (RewritingHelper.branchContains(ancestor, branchVariable, splitOperation.getClosingMergeOperator()) == true)
                            {
                                current = branchVariable;
                                operation = current.getHousingOperator();
                                validAncestor = true;
                                break;
                            }
                        }
                        
                        if (validAncestor == true)
                            continue;
                    }
                    
                    // The first branch is walked now by the step at the end of the loop; the
                    // others are parked with the current mask.
                    branches.remove(0);
                    
                    SplitOpMemento memento = new SplitOpMemento(splitOperation, resultMask, branches);
                    mementoList.add(memento);
                }
            }
            else if (operation instanceof QgmSetOp || operation instanceof QgmMergeOp)
            {
            	// A resumed branch ends at the closing merge of its split, because the first
            	// branch already walked above it. Setting current to the ancestor makes the next
            	// pass resume another branch or return. Any other set or merge operator is passed
            	// without adding a reference.
            	if (lastSplitOp != null && operation == lastSplitOp.getClosingMergeOperator())
            	{
            		current = ancestor;
            		continue;
            	}
            }
            else
            {
                // Any operator type not handled above aborts the rewrite.
                throw new XTCexception("RewritingHelper [returnFromSubtree] unsupported operator: "
                    + operation.getClass().getSimpleName());
            }

            current = operation.getContainingTupleVariable();
            operation = current.getHousingOperator();
        }
        // Reached only when the walk runs out of tuple variables or operators without meeting the
        // ancestor, returning the last mask.
        return resultMask;
    }

    public static boolean checkSupportedOperators(QgmTupleVariable ancestor, QgmTupleVariable query)
        throws XTCexception
    {
        // True only when no operator between the query and the ancestor blocks the path. Tuple
        // variables are compared by id.
        return RewritingHelper.getForTupVarFromAncestors(ancestor, query, false).getId() == ancestor.getId();
    }

    
    /*
     *  walks from the leaf up to the ancestor and returns the first tuple variable at which the path is not
     *  supported, or the ancestor if the whole path is supported
     */
    public static QgmTupleVariable getForTupVarFromAncestors(QgmTupleVariable ancestor, QgmTupleVariable leaf, boolean onlyPredicate)
        throws XTCexception
    {
        // onlyPredicate adds one more blocking case: a structural join whose tuple variables range
        // over an access operator with a predicate. The same memento replay as in
        // returnFromQuerySubtree is used, but its mask is unused here.
        QgmOperator containerOperator = null;
        QgmTupleVariable containerVariable = leaf;
        
        containerOperator = leaf.getHousingOperator();
        
        ArrayList<SplitOpMemento> mementoList = new ArrayList<SplitOpMemento>();
        QgmSplitOp lastSplitOp = null; 
        
        while (containerVariable != null && containerOperator != null && containerVariable != ancestor || !mementoList.isEmpty())
        {
            if (containerVariable == ancestor)
            {
                /*
                 * if given ancestor, or if the closing merge of the split
                 */
                
                if (mementoList.isEmpty())
                {
                    return ancestor;
                }
                
                SplitOpMemento memento = mementoList.get(0);
                
                lastSplitOp = memento.splitOp;
                
                containerVariable = memento.branches.remove(0);
                
                if (memento.branches.isEmpty())
                {
                    mementoList.remove(0);
                }
                containerOperator = containerVariable.getHousingOperator();
            }
            
            // A reverse operator always blocks this walk, while returnFromQuerySubtree steps past
            // it.
            if (containerOperator instanceof QgmReverseOp)
            {
                return containerVariable;
            }

            if (containerOperator instanceof QgmStructuralJoinOp)
            {
                // Only with onlyPredicate can a structural join block; otherwise it is passed.
                if (onlyPredicate)
                {
                    ArrayList<QgmTupleVariable> qunatifiers = containerOperator.getTupleVariables();
                    
                    for (QgmTupleVariable quantifier: qunatifiers)
                    {
                        if (quantifier.getInput() instanceof QgmAccessOp && ((QgmAccessOp)quantifier.getInput()).getPredicate() != null)
                        {
                            return containerVariable;
                        }
                    }
                }
            }
            else if (containerOperator instanceof QgmSelectOp && !(containerOperator instanceof QgmMergeOp))
            {
                // A select that is not a merge is passed only when the variable is a FOR, the
                // select has no correlated input, it has exactly one tuple variable, and no tuple
                // variable has correlated operators. The first failing check returns the variable
                // below it.
                if (!containerVariable.isFor())
                {
                    return containerVariable;
                }
                
                if (containerOperator.getCorrelatedInput() != null)
                {
                    return containerVariable;
                }

                if (containerOperator.getTupleVariables().size() > 1)
                {
                    return containerVariable;
                }
                     
                ArrayList<QgmTupleVariable> selectQuantifiers = ((QgmSelectOp)containerOperator).getTupleVariables();

                for (QgmTupleVariable quantifierVar: selectQuantifiers)
                {
                    if (quantifierVar.getCorrelatedOperators().size() > 0)
                    {
                        return containerVariable;
                    }
                }
            }
            else if (containerOperator instanceof QgmGroupByOp || containerOperator instanceof QgmUnnestOp)
            {
            }
            else if (containerOperator instanceof QgmSplitOp)
            {
                // As in returnFromQuerySubtree, a LET split is passed without parking branches.
                QgmSplitOp splitOperation = (QgmSplitOp)containerOperator;
                
                if (splitOperation.getSplitMode() != QgmSplitOp.SplitMode.LET)
                {
                    ArrayList<QgmTupleVariable> branches = new ArrayList<QgmTupleVariable>();
                    branches.addAll(splitOperation.getContainingTupleVariables());
                    
                    branches.remove(0);
                    
                    // -1 fills the memento's mask slot, which this walk never reads.
                    SplitOpMemento memento = new SplitOpMemento(splitOperation, -1, branches);
                    mementoList.add(memento);
                }
            }
            else if (containerOperator instanceof QgmMergeOp)
            {
            }
            else if (containerOperator instanceof QgmSetOp)
            {
            	// A set operator is passed only when it closes a split that was met on this walk;
            	// any other set operator blocks the path. The first branch goes on above it, a
            	// resumed branch ends there, as the walk above it has already been done.
            	if (mementoList != null)
            	{
            		// Tests whether this set operator closes a split that still has parked
            		// branches.
            		boolean found = false;
            		for (int i = 0; i < mementoList.size() && found == false; i++)
            		{
            			if (containerOperator == mementoList.get(i).splitOp.getClosingMergeOperator())
            			{
            				found = true;
            			}
            		}
                	
            		// This test comes before the found test, so a resumed branch stops at its
            		// split's merge instead of walking above it again.
            		if (lastSplitOp != null && containerOperator == lastSplitOp.getClosingMergeOperator())
                	{
                		containerVariable = ancestor;
                		continue;
                	}
            		
            		if (found)
            		{
            			containerVariable = containerOperator.getContainingTupleVariable();
            			containerOperator = containerVariable.getHousingOperator();
            			continue;
            		}
            	}
            	
                return containerVariable;
            }
            else
            {
                // Any operator type not named above blocks the path.
                return containerVariable;
            }

            containerVariable = containerOperator.getContainingTupleVariable();
            containerOperator = containerVariable.getHousingOperator();
        }
        
        // Reached when the walk ends without meeting the ancestor and nothing blocked it; the
        // ancestor is still returned as if the path were supported.
        return ancestor;
    }
    
    /*
     *  returns the first LET or EXISTS tuple variable between the leaf and the ancestor, or null;
     *  throws an exception when a split is found on the way
     */
    public static QgmTupleVariable getLetTupVarFromAncestors(QgmTupleVariable ancestor, QgmTupleVariable leaf)
        throws XTCexception
    {
        // Unlike the other walks, the ancestor's own housing operator is also examined, because
        // the ancestor test comes after the checks.
        QgmTupleVariable containerVariable = leaf;
        QgmOperator containerOperator = leaf.getHousingOperator();
        
        while (containerVariable != null && containerOperator != null)
        {
            // A select whose tuple variables have correlated operators ends the search with null,
            // even if a LET variable lies further up.
            if (containerOperator instanceof QgmSelectOp)
            {
                if (containerVariable.isLet() || containerVariable.isExists())
                {
                    return containerVariable;
                }
                
                ArrayList<QgmTupleVariable> selectQuantifiers = ((QgmSelectOp)containerOperator).getTupleVariables();

                for (QgmTupleVariable quantifierVar: selectQuantifiers)
                {
                    if (quantifierVar.getCorrelatedOperators().size() > 0)
                    {
                        return null;
                    }
                }
            }
            else if (containerOperator instanceof QgmSplitOp)
            {
                // Splits are not handled by this walk at all; meeting one raises an exception
                // instead of choosing a branch.
                throw new XTCexception("RewritingHelper [getLetTupVarFromAncestors] not allowed" );
            }

            if (containerVariable == ancestor)
                break;
            
            containerVariable = containerOperator.getContainingTupleVariable();
            containerOperator = containerVariable.getHousingOperator();
        }
        
        return null;
    }

    /**
     * A MatchableObserver that, for each access operator it is notified about, redirects a
     * correlated input from toFind to toReplace.
     */
    public static class CorrelatedEdgesCorrectionObserver implements MatchableObserver
    {
        private QgmTupleVariable toFind;
        private QgmTupleVariable toReplace;

        public CorrelatedEdgesCorrectionObserver(QgmTupleVariable toFind, QgmTupleVariable toReplace)
        {
            super();
            this.toFind = toFind;
            this.toReplace = toReplace;
        }

        public boolean notifyNodeFound(Matchable node, LightID nodeId) throws XTCexception
        {
            if (node instanceof QgmAccessOp)
            {
                QgmOperator operator = (QgmOperator)node;
                
                // The mask is read before the input is replaced, so the new correlated input keeps
                // the same mask.
                int correlatedInputMask = operator.getCorrelatedInputMask();
                
                if (operator.getCorrelatedInput() == toFind)
                {
                    operator.setCorrelatedInput(toReplace, correlatedInputMask);
                }
            }
            return false;
        }
    }
}
