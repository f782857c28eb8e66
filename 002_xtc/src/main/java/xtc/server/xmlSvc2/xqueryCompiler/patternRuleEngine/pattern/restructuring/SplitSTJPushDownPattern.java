/*
 * Rewrites a query graph where a split operator that is not in let mode feeds several structural
 * joins whose left access operators share a node test. The constructor installs a matcher that
 * checks every consumer of the split. Merge consumers are skipped. Any other consumer that is not
 * a join rejects the hit, as does a join under a group-by or a left access with a projection, a
 * predicate or no node test. A match also needs two equal node tests. `transform` groups the joins
 * by node test, then either rewires the original split when only one node test repeats, or creates
 * one let-mode split per repeated node test.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;
import java.util.List;

import xtc.server.XTCexception;
import xtc.server.util.TwinArrayList;
import xtc.server.util.XTCdiagMgr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmGroupByOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmMergeOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmStructuralJoinOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Matches a QgmSplitOp that is not in let mode and feeds structural joins
 * of which at least two have left access operators with the same node test.
 * 
 *   The joins sharing a node test are detached from their right inputs
 *   and reconnected through tuple variables to a split operator
 *   stacked below the original split.
 */
public class SplitSTJPushDownPattern extends AbstractPattern implements Pattern {

    public SplitSTJPushDownPattern(QgmTranslationContext context) {
        super(context);
        ProgrammedMatcher matcher= new ProgrammedMatcher() {
            public boolean match(PatternNodeHit hit) {
            	QgmSplitOp qgmObj = (QgmSplitOp) hit.getHitMatchable();
                // Let-mode splits are never rewritten, so the hit fails before any consumer is
                // inspected.
                if (qgmObj.getSplitMode() == QgmSplitOp.SplitMode.LET)
                    return false;
                // Each containing tuple variable belongs to one operator reading this split's
                // output, and every non-merge consumer must pass the checks below, not only the
                // joins that end up sharing a node test.
                ArrayList tvars = qgmObj.getContainingTupleVariables();
                ArrayList<NodeTest> nts= new ArrayList<NodeTest>();
                for (Object v : tvars) {
                    QgmTupleVariable tv= (QgmTupleVariable) v; 
                    QgmOperator op= tv.getHousingOperator();
                    if (op instanceof QgmMergeOp)
                        continue;
                    if (! (op instanceof QgmStructuralJoinOp))
                        return false;
                    QgmStructuralJoinOp stj= (QgmStructuralJoinOp) op;
                    try {
                        // A join whose output goes straight into a group-by rejects the whole hit,
                        // and an exception while navigating upward also counts as no match.
                        if (stj.getContainingTupleVariable().getHousingOperator() 
                                instanceof QgmGroupByOp)
                            return false;
                    } catch (XTCexception e) {
                        return false;
                    }
                    List<QgmTupleVariable> vars= stj.getTupleVariables();
                    // Index 0 is the join's left input; only a bare access there is accepted,
                    // which lets `transform` cast it later without further checks.
                    QgmOperator accessOp= vars.get(0).getInput();
                    if (! (accessOp instanceof QgmAccessOp))
                        return false;
                    try {
                        if (((QgmAccessOp) accessOp).getProjectionSpecification() != null)
                            return false;                        
                    } catch (XTCexception e) {
                        XTCdiagMgr.println(
                                "Caugt exception in SplitSTJPushDownPattern: " + e.getMessage());
                        return false;
                    }
                    try {
                        if (((QgmAccessOp) accessOp).getPredicate() != null)
                            return false;
                    } catch (XTCexception e) {
                        return false;
                    }
                    NodeTest nt= ((QgmAccessOp) accessOp).getNodeTest();
                    if (nt == null)
                        return false;
                    nts.add(nt);                    
                }
            	// Pairwise comparison with `equals`: for node tests A, B, A the pair (0,2) matches
            	// and the hit succeeds; for A, B, C it fails.
            	for (int i= 0; i < nts.size(); ++i)
            	    for (int j= i + 1; j < nts.size(); ++j)
            	        if (nts.get(j).equals(nts.get(i)))
            	            return true;
            	return false;                   	
            }
        };
        // The root is searched along the descendant axis and fires once per hit; the pattern has
        // no further nodes.
        this.patternRoot= new PatternNode("QgmSplitOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, matcher);
        this.patternNodes = exposePatternNodes();
    }
    
    public void transform(Match m) throws XTCexception {
        try {
        QgmSplitOp splitOp= (QgmSplitOp) m.getMatchNode().getHit().getHitMatchable();
        
//      Find all accesses below the split that contain the same node test
        TwinArrayList<NodeTest,ArrayList<QgmStructuralJoinOp>> nts4txmon = 
            new TwinArrayList<NodeTest,ArrayList<QgmStructuralJoinOp>>();
        
        // Rebuilds the grouping the matcher checked: each distinct node test (by `equals`) maps to
        // the joins whose left access carries it, in the split's tuple variable order. The
        // unchecked casts rely on the matcher having rejected all other consumers.
        ArrayList<QgmTupleVariable> tvs = splitOp.getContainingTupleVariables();
        for (QgmTupleVariable t : tvs) {
        	QgmOperator splitDesc= t.getHousingOperator();
        	if (splitDesc instanceof QgmMergeOp)
        	    continue;
            QgmStructuralJoinOp joinOp = (QgmStructuralJoinOp) splitDesc;
            QgmTupleVariable leftTup= joinOp.getTupleVariables().get(0);
            QgmAccessOp leftAccessOp= (QgmAccessOp) leftTup.getInput();
            NodeTest nt= leftAccessOp.getNodeTest(); 
	        // A linear lookup either opens a new group with a list of capacity 5 or appends the
	        // join to the existing group for that node test.
	        int idx= findIndexOfNodeTest(nts4txmon, nt);
	        ArrayList<QgmStructuralJoinOp> joins= null;
	        if (idx == -1) {
	            joins= new ArrayList<QgmStructuralJoinOp>(5);
	            nts4txmon.add(nt, joins);
	        }
	        else
	            joins= nts4txmon.getL2(idx);
	        joins.add(joinOp);            
        }

//      Find those nodetests with more than one join	
        int numNT= 0;
        int idx= -1;
        // `numNT` counts groups with two or more joins, and `idx` keeps the last such group. With
        // groups {A: j1, j2} and {B: j3}, `numNT` is 1 and `idx` is 0.
        for (int i= 0; i < nts4txmon.size(); ++i) {
        	ArrayList<QgmStructuralJoinOp> joins= nts4txmon.getL2(i);
        	if (joins.size() > 1) {
	            numNT++;
	            idx= i;
        	}
    	}
        //only a single nodetest feeds more than one join
        if (numNT == 1) {
        	QgmStructuralJoinOp topSTJ4nt= null;
        	QgmTupleVariable belowSplit4nt= null;
        	ArrayList<QgmStructuralJoinOp> joinsList= nts4txmon.getL2(idx);
        	// Each join in the group is cut from the tuple variable above it and from its right
        	// input, and the original split takes its place in that tuple variable. After the
        	// loop, `topSTJ4nt` and `belowSplit4nt` refer to the last join of the group.
        	for (int i= 0; i < joinsList.size(); ++i) {
        	    topSTJ4nt= joinsList.get(i);
        	    QgmTupleVariable tupContSpine= topSTJ4nt.getContainingTupleVariable();
        	    topSTJ4nt.detachFrom(tupContSpine, false);
        	    belowSplit4nt= topSTJ4nt.getTupleVariables().get(1);
        	    belowSplit4nt.getInput().detachFrom(belowSplit4nt, false); //detach the right input
        	    tupContSpine.replaceChild(topSTJ4nt, splitOp);
        	    splitOp.setContainingTupleVariable(tupContSpine);
        	}
        	// The last join's projection gains a reference to its right tuple variable unless one
        	// with that id is already listed, so that side stays visible above the join.
        	if (!topSTJ4nt.getProjectionSpecification().containsTupleVariable(belowSplit4nt.getId()))
        	    topSTJ4nt.getProjectionSpecification().addOutputExpression(
                        new QgmTupleVariableRef(belowSplit4nt));
        	// The split's former input moves under the last join's right tuple variable, and the
        	// split's first tuple variable now reads from that join, which puts the join below the
        	// split.
        	QgmTupleVariable splitBelowsTup= splitOp.getTupleVariables().get(0);
        	QgmOperator splitInputOp= splitBelowsTup.getInput();
        	splitInputOp.detachFrom(splitBelowsTup, false);
        	belowSplit4nt.replaceChild(splitOp, splitInputOp);
        	splitBelowsTup.replaceChild(splitInputOp, topSTJ4nt);        	
        } else {
        	// This branch runs for two or more repeated node tests; with `numNT` of zero no group
        	// exceeds one join, so neither loop changes the graph.
        	ArrayList<QgmSplitOp> newSplits= new ArrayList<QgmSplitOp>();
        	ArrayList<QgmStructuralJoinOp> topSTJs= new ArrayList<QgmStructuralJoinOp>();        	
	// 		For each nodetest feeding several structural joins 
//          introduce a split monitoring that nodetest
	        for (int i= 0; i < nts4txmon.size(); ++i) {
	        	ArrayList<QgmStructuralJoinOp> stjs= 
	        		nts4txmon.getL2(i);
	        	if (stjs.size() > 1) { // see if that nodetest feeds more than one stj 
	        	    // One let-mode split is created per repeated node test. Every join in the
	        	    // group is replaced by that split in the tuple variable above it and cut from
	        	    // its right input. Only the group's first join is kept in `topSTJs`, at the
	        	    // same index as its split.
	        	    QgmSplitOp newSplitOp= new QgmSplitOp(this.translationContext, QgmSplitOp.SplitMode.LET);
	        	    newSplits.add(newSplitOp);
	        	    for (int j= 0; j < stjs.size(); ++j) { //separate joins 
		        		QgmStructuralJoinOp joinOp = stjs.get(j);
		        		QgmTupleVariable tupContSpine= joinOp.getContainingTupleVariable();
		        		joinOp.detachFrom(tupContSpine, false);
		        		QgmTupleVariable tupBelowJoin4nt= joinOp.getTupleVariables().get(1);
		        		tupBelowJoin4nt.getInput().detachFrom(tupBelowJoin4nt, false); //detach the right input  
		        		if (j == 0)
		        		    topSTJs.add(joinOp);
		        		tupContSpine.replaceChild(joinOp, newSplitOp);
		        		newSplitOp.setContainingTupleVariable(tupContSpine);		        		
	        	    }
	        	}
	        }
	        //link the splits with their topSTJs (new tup vars)
	        for (int i= 0; i < newSplits.size(); ++i) {
	            QgmSplitOp newSplit= newSplits.get(i);
	            QgmStructuralJoinOp topSTJ4nt= topSTJs.get(i);
	            newSplit.addTupleVar(new QgmTupleVariable(translationContext.getTupVarId(), "fs:split", newSplit, topSTJ4nt, QgmTupleVariable.Quantifier.FOR));
	            QgmTupleVariable tupBelowJoin4nt= topSTJ4nt.getTupleVariables().get(1);
        		// This runs once per new split, so with several groups the original split ends up
        		// under the right tuple variable of the last group's first join.
        		splitOp.setParent(tupBelowJoin4nt);
        		splitOp.setContainingTupleVariable(tupBelowJoin4nt);
	        }        	
        }
        } catch (Exception e) {
            // Any exception, including a failed cast, is printed with its stack trace and not
            // rethrown; rewiring done before it stays in place.
            System.out.println("caught exception " + e.toString());
            e.printStackTrace();           
        }                
    }            
    
    /**
     * Find the index for the nodetest nt in a twin array list or -1 
     * @param txmon twin array list
     * @param nt
     * @return index of the nodetest nt in the twin array yist or -1.
     */
    private int findIndexOfNodeTest(
    		TwinArrayList<NodeTest,ArrayList<QgmStructuralJoinOp>> txmon, 
    		NodeTest nt) {
    	// Uses the same `equals` test as the matcher, so groups agree with the matcher's notion of
    	// a duplicate; the first matching index is returned.
    	for (int i= 0; i < txmon.size(); ++i) {
            if (txmon.getL1(i).equals(nt))
            	return i;
    	}
    	return -1;
    }

    public boolean keepInMesh() {
        return false;
    }
}
