package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.SortedSet;

import xtc.server.XTCexception;
import xtc.server.util.TwinArrayList;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAndExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBinaryExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryOrExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TupVarRefObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.AbstractQgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.RewritingHelper;

/**
 * Splits a select operator whose predicate is an and/or expression over
 * several tuple variables into a split operator with one select branch per
 * operand, merged again by an intersection or union.
 */
public class BooleanSplitPattern extends AbstractPattern implements Pattern {

	/**
	 * Not kept in the mesh, since transform replaces the matched select in its parent.
	 */
	@Override
	public boolean keepInMesh() {
		return false;
	}
	
	public BooleanSplitPattern(final QgmTranslationContext ctx) {
		super(ctx);
		ProgrammedMatcher selectChecker = new ProgrammedMatcher() {
			public boolean match(PatternNodeHit hit) {
				QgmSelectOp select = (QgmSelectOp)hit.getHitMatchable();
				// Correlated input, a single tuple variable, no predicate or a sort specification
				// all rule out the split.
				if (select.hasCorrelatedInput()) {
					return false;
				}
				if (select.getNoOfTupleVariables() < 2) {
					return false;
				}
				if (!select.hasPredicate()) {
					return false;
				}
				if (select.hasSortingSpecification()) {
					return false;
				}
				select.getTupleVariables();
				QgmTupleVariable firstVar = select.getTupleVariables().get(0);
				// The first tuple variable becomes the split input and must be a for variable.
				if (!firstVar.isFor()) {
					return false;
				}
				
				boolean allDependent;
				try {
					allDependent = select.allTupleVariablesAreDependent();
					if (allDependent) {
						return true;
					} else {
						return false;
					}
				} catch (XTCexception e) {
					// An error while checking dependency counts as no match, not as a failure.
					return false;
				}
			}		
		};
		this.patternRoot = new PatternNode("QgmSelectOp", null,PatternNode.PATTERN_DESCENDANT_AXIS,PatternNode.PATTERN_ONCE_OCCURRENCE, selectChecker);
		
		ProgrammedMatcher exprChecker = new ProgrammedMatcher () {
			public boolean match(PatternNodeHit hit) {
				try {
					QgmExpression expr = (QgmExpression)hit.getHitMatchable();
					if (!(expr.getExpression() instanceof XTCxqueryBinaryExpr)) {
						return false;
					}
					XTCxqueryBinaryExpr binexp = (XTCxqueryBinaryExpr)expr.getExpression();
					if (!(binexp instanceof XTCxqueryAndExpr ||
						binexp instanceof XTCxqueryOrExpr) ) {
						return false;						
					}
					
					// matching one boolean tree
					TreeWalker walker = new TreeWalker();
					ArrayList ops = binexp.getOperands();
					// Counts the operands that reference at least one tuple variable. The walk
					// stops at tuple variable boundaries, so it does not descend into their
					// inputs.
					int implicatedQBOXes = 0;
					// count how many of the ops reference a tupleVariable
					walker.setBoundaryMatchable("QgmTupleVariable");
					Iterator i = ops.iterator();
					while (i.hasNext() ) {
						// capture the tuple references
						QgmOperator op = (QgmOperator)i.next();
						// A new observer per operand, so the references of one operand are not
						// counted for another.
						TupVarRefObserver tupVarSrch = new TupVarRefObserver();
						walker.register(tupVarSrch);
						walker.traverseTopDown(op);
						if (tupVarSrch.getVariableRefs().size() > 0)
							implicatedQBOXes++;						
					}
					// Splitting only pays when at least two operands reference tuple variables.
					if (implicatedQBOXes > 1) {
						return true;
					} else {
						return false;
					}
				} catch (XTCexception e) {
					return false;
				}
			}
			
		};
		// Required child, once on the child axis: the select's predicate, checked by exprChecker.
		new PatternNode("QgmExpression", patternRoot, PatternNode.PATTERN_CHILD_AXIS,PatternNode.PATTERN_ONCE_OCCURRENCE, exprChecker);
		
		this.patternNodes = exposePatternNodes();
	}

	public void transform(Match match) throws XTCexception {
		MatchNode root = match.getMatchNode();
		QgmSelectOp selectOp = (QgmSelectOp)root.getHit().getHitMatchable();
		QgmExpression matchedBooleanExpr = (QgmExpression)root.getMatchNode(0,"QgmExpression").
			getHit().getHitMatchable();
		// get the containing tuple variable first
		// note, you can get the separated tuple variables by going in the
		// subtree of each matched operand.
		// Getting that required tuple variable
		QgmTupleVariable singleTupVar = selectOp.getTupleVariables().get(0);
		QgmOperator srcChild = singleTupVar.getInput();
		// The input is detached from the first tuple variable and becomes the split's input.
		srcChild.detachFrom(singleTupVar,true);
		
		XTCxqueryBinaryExpr binopExpr = (XTCxqueryBinaryExpr)matchedBooleanExpr.getExpression();
		QgmProjectionSpecification projSpec = selectOp.getProjectionSpecification();
		// These flags are read before the rewrite, so they describe the original projection.
		boolean isComplexProjSpec = projSpec.isComplexProjSpec();
		boolean isContainedInProjSpec = projSpec.containsTupleVariable(singleTupVar.getId());
		boolean isPositionalPush = (projSpec.getContextPosition() || projSpec.getContextSize() );
		TreeWalker helpWalker = new TreeWalker();
		ArrayList ops = binopExpr.getOperands();
		// capture the tuple references, not required for the projection spec
		TupVarRefObserver tupVarSrch = new TupVarRefObserver();
		helpWalker.register(tupVarSrch);
		
		// pairs of operand and the tuple variable references found in it
		TwinArrayList<QgmOperator,HashSet<QgmTupleVariableRef> > tree2HashMap = new TwinArrayList<QgmOperator,HashSet<QgmTupleVariableRef> >();
		helpWalker.setBoundaryMatchable("QgmTupleVariable");
		Iterator i = ops.iterator();
		while (i.hasNext() ) {
			// capture the tuple references, not required for the projection spec
			QgmOperator op = (QgmOperator)i.next();
			// The observer is reused, so it is reset for each operand.
			tupVarSrch.init();
			helpWalker.traverseTopDown(op);
			HashSet tupVarRefs = tupVarSrch.getVariableRefs();
			// Operands with no tuple variable reference get no branch and are left out of the
			// split.
			if ( tupVarRefs.size() > 0)
				// only consider the trees that actually reference variables.
				// Lonely edge trees are removed.
				tree2HashMap.add(op, tupVarRefs);
		}
		
		// get the new boolean expression and create a split operator 
		QgmSplitOp splitOp = null;
		QgmSplitOp.SplitMode splitQMode = null;
		
		QgmOperator cartOp = null;
		// An and predicate becomes an intersection of the branches, and any other predicate a
		// union.
		if (binopExpr instanceof XTCxqueryAndExpr) {
			splitQMode = QgmSplitOp.SplitMode.AND; // split operation
			cartOp = new QgmSetOp(translationContext,QgmSetOp.SetMode.INTERSECTION);
		} else {
			splitQMode = QgmSplitOp.SplitMode.OR; // split operation
			cartOp = new QgmSetOp(translationContext,QgmSetOp.SetMode.UNION);			
		}
		splitOp = new QgmSplitOp(translationContext, splitQMode);
		// The split reads srcChild through a new for variable, and every branch reads the split.
		QgmTupleVariable splitTupVar = new QgmTupleVariable(translationContext.getTupVarId(), "fs:split",splitOp, srcChild,QgmTupleVariable.Quantifier.FOR);
		splitOp.addTupleVar(splitTupVar);
		splitOp.setClosingMergeOperator(cartOp);
		cartOp.setOpeningSplitOperator(splitOp);
		
		for(int iii=0; iii<tree2HashMap.size(); iii++) {
			QgmOperator childOp = tree2HashMap.getL1(iii);
			HashSet refTupVars = (HashSet) tree2HashMap.getL2(iii);
			QgmSelectOp selBranchOp = new QgmSelectOp(translationContext);
			// new for var for this branch
			QgmTupleVariable dotTupVar = new QgmTupleVariable(translationContext.getTupVarId(), "fs:dot",
			          selBranchOp, splitOp , QgmTupleVariable.Quantifier.FOR);
			selBranchOp.addTupleVar(dotTupVar);
			QgmProjectionSpecification branchProjSpec = selBranchOp.createAndGetProjectionSpecification();
			// Each branch outputs only its dot variable, so the set operation combines items of
			// the split input.
			QgmTupleVariableRef outputDotTupVar = new QgmTupleVariableRef(dotTupVar);
			branchProjSpec.addOutputExpression(outputDotTupVar);
			
			// the operand becomes the predicate of the branch
			selBranchOp.setPredicate(childOp);
			// add all correlated references to the operator
			TreeWalker p_opWalker = new TreeWalker();
			p_opWalker.register(new RewritingHelper.CorrelatedEdgesCorrectionObserver(singleTupVar, dotTupVar));
			
			// correct all references var to the new dotTupVar reference then
			Iterator i_ref = refTupVars.iterator();
			while ( i_ref.hasNext() ) {
				QgmTupleVariableRef ref = (QgmTupleVariableRef)i_ref.next();
				QgmTupleVariable refVar = ref.getTupleVariable();
				
				// References to other tuple variables bring those variables into the branch.
				// References to the first variable are pointed at the branch's dot variable.
				if ( refVar.getId() != singleTupVar.getId() ) {
					refVar.detach();
					selBranchOp.addTupleVar(refVar);
					p_opWalker.traverseTopDown(refVar);
					// A variable the branch predicate references on its own only needs to exist,
					// so its quantifier becomes exists.
					if (selBranchOp.getPredicate().containsSingleTupleVariableReference() ) {
						refVar.setQuantifier(QgmTupleVariable.Quantifier.EXISTS);
					}
				} else { // redirect the reference to the branch variable
					ref.resetTupleVariable(dotTupVar, 0);
				}
			}

			// Each branch enters the set operation through a let variable.
			QgmTupleVariable setTupVarRef = new QgmTupleVariable(translationContext.getTupVarId(), "fs:dot", cartOp , selBranchOp, QgmTupleVariable.Quantifier.LET);
			cartOp.addTupleVar(setTupVarRef);
		}
		
		// finally create an select operator for the projection specification
		QgmProjectionSpecification operatorProjSpec = selectOp.getProjectionSpecification();
		// if we need to create a new select operator because of positional restrictions
		// or the projection spec is complex
		if (isComplexProjSpec || !isContainedInProjSpec || isPositionalPush) {
			AbstractQgmOperator lastAddedFinalOp = (AbstractQgmOperator)cartOp;
			
			cartOp = new QgmSelectOp(translationContext);
			// new for var for this branch
			QgmTupleVariable dotTupVar = new QgmTupleVariable(translationContext.getTupVarId(), "fs:dot",
			          cartOp, lastAddedFinalOp , QgmTupleVariable.Quantifier.FOR);
			cartOp.addTupleVar(dotTupVar);
			
			SortedSet containedQBOXes = operatorProjSpec.getReferencedTupleVariables();
			// add all correlated references to the operator
			TreeWalker p_opWalker = new TreeWalker();
			p_opWalker.register(new RewritingHelper.CorrelatedEdgesCorrectionObserver(singleTupVar,dotTupVar));
			
			Iterator iii = containedQBOXes.iterator();
			while (iii.hasNext() ) {
				QgmTupleVariable qbox = (QgmTupleVariable)iii.next();
				// The first tuple variable is not moved, since the set operation already stands
				// for it. Its references are corrected by the walker.
				if (qbox != singleTupVar ) {
					qbox.detach();
					cartOp.addTupleVar(qbox);
				}
				p_opWalker.traverseTopDown(qbox);
			}
			
			// now add the projection specification
			QgmProjectionSpecification branchProjSpecOrig = cartOp.createAndGetProjectionSpecification();
			
			Iterator ii = operatorProjSpec.getOutputExpressions().iterator();
			while(ii.hasNext()) {
				QgmExpression outExpr = (QgmExpression)ii.next();
				// correct references to singleTupVar to dotTupVar				
				if ( isContainedInProjSpec) {
					Iterator i_ref = outExpr.getTupleVariableRefs().iterator();
					while ( i_ref.hasNext() ) {					
						QgmTupleVariableRef ref = (QgmTupleVariableRef)i_ref.next();
						QgmTupleVariable refVar = ref.getTupleVariable();
						if (refVar == singleTupVar )
							ref.resetTupleVariable(dotTupVar, 0);
					}
				}
				branchProjSpecOrig.addOutputExpression(outExpr.getExpression());				
			}
			
			// Context position and size are set again on the new projection so that positional
			// semantics are kept.
			if (isPositionalPush) {
				branchProjSpecOrig.setContextSizeAttribute(projSpec.getContextSize());
				branchProjSpecOrig.setPosAttribute(projSpec.getContextPosition());
			}
		} 	
		
		// The topmost new operator replaces the select under its parent, and the parent is
		// traversed again.
		selectOp.getParent().replaceChild(selectOp,cartOp);
		notifyModification(root.getHit());
		selectOp.getParent().setRetraverse(true);
	}
}
