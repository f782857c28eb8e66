package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitAdapter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmDummyExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmGroupByOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmUnnestOp;

/**
 * Links the physical operators into one plan by telling each tuple generator which physical
 * operator feeds it. Every branch takes only element 0 of a plan list, so when several plans are
 * present the first one is used.
 */
public class FirstPlanConstructionObserver implements MatchableObserver {

	private XTCxqueryContext context;
	private PalOperator plan;

	public FirstPlanConstructionObserver(XTCxqueryContext ctx) {
		this.context = ctx;
	}

	@Override
	public boolean notifyNodeFound(Matchable m, LightID id) throws XTCexception {

		// Only this branch sets the result, so getPlan stays null unless a QgmDummyExpression was
		// visited. If there are several matches, the last one visited wins.
		if (m instanceof QgmDummyExpression)  {
			
			QgmDummyExpression dummy = (QgmDummyExpression)m;
			// There should be only one match for this pattern.
			// We need to get access to the last operation, that is
			// represented by QgmDummyExpression.tupVar.input (representing
			// the last operator of the tupleExpressions).
			// Its plan (getPlans().get(0)) is the last operator of the
			// logical plan
			QgmTupleVariable tupVar = dummy.getTupleVariable();
			plan = tupVar.getInput().getPlans().get(0);
		} else if (m instanceof QgmSelectOp) {
			QgmSelectOp selOp = (QgmSelectOp) m;
			
			// not all select operators need to have a plan assigned,
			// e.g. when not all of them have access op children
			if (selOp.getPlans() != null) {
				PalOperator palOp = selOp.getPlans().get(0);
				QgmTupleVariable tupVar = selOp.getContainingTupleVariable();
				
				if (tupVar != null) {
					// get the tuple generator from the physical op representing
					// the logical operator of tupVar (the uses of tupVar)
					PalTupleGenerator pag = tupVar.getHousingOperator().getTupleGenerators().get(0);
					// and "tell" the tupleGenerator that its child (e.g., a scan
					// or a hashjoin in the case of conditions that contain
					// joins) is palOp. this is in contrast to the original qgm, 
					// where tupVar was the input of a qgm condition, in the logical
					// op tree tupVar's and the condition's children are ordered
					// the other way, e.g., to let
					// $a in doc(..)/book
					// $b in $a
					// where $a = $b
					// return <myResult>{$a}{$b}</myResult>
					// you would originally get:
					// ret(mR)[$a, $b]
					// 		where(=)[$a, $b]
					// 			let($a)[doc(..)/book]
					// 				let($b)[$a]
					// now the select operator is a child of
					// $a and $b (because we push down a condition to the lowest possible
					// point):
					// ret(mR)[$a, $b]
					// 		let($a)[doc(..)/book]
					//			where(=)[$a, $b]
					// 		let($b)[$a]
					// hence we can not get the input of the condition but need
					// to remember it "the other way" by setting the tupleGenerator
					// to be the input of the tuple expr whose child we are at the
					// moment.
					pag.setInputOperator(tupVar, palOp);					
				}
			}
			
		} else if (m instanceof QgmSetOp) {
			QgmSetOp setOp = (QgmSetOp)m;
			if (setOp.getPlans() != null) {
				PalOperator palOp = setOp.getPlans().get(0);
				QgmTupleVariable tupVar = setOp.getContainingTupleVariable();
				if (tupVar != null) {
					// Same wiring as the select case: the condition's physical plan becomes the
					// input of the tuple generator that houses the containing tuple variable.
					PalTupleGenerator pag = tupVar.getHousingOperator().getTupleGenerators().get(0);						
					pag.setInputOperator(tupVar, palOp);
				}
			}
				
			
		} else if (m instanceof QgmAccessOp) {
			QgmAccessOp accessOp = (QgmAccessOp)m;
			ArrayList plans = accessOp.getPlans();
			
			// A missing plan only prints a warning, and this node stays unwired. The branch also
			// assumes a containing tuple variable exists, because tupVar is not checked for null.
			if (plans == null || plans.size() <= 0) {
				System.out.println("### WARNING: no plan for access operator found");
									
			} else {
				PalOperator palOp = (PalOperator)plans.get(0);
				// get the tuple variable that houses the access operator
				QgmTupleVariable tupVar = accessOp.getContainingTupleVariable();				
				// get the tuple generator from the physical op representing
				// the logical operator of tupVar (the uses of tupVar)
				PalTupleGenerator pag = tupVar.getHousingOperator().getTupleGenerators().get(0);
				// and "tell" the tupleGenerator that its child is palOp
				// (see the select operator case above)
				pag.setInputOperator(tupVar, palOp);
			}
			
		} else if (m instanceof QgmTupleVariableRef) {
			QgmTupleVariableRef tupVarRef = (QgmTupleVariableRef) m;
			
			QgmTupleVariable tupVar = tupVarRef.getContainingTupleVariable();
			if (tupVar != null) {
				ArrayList plans = tupVarRef.getPlans();
				// A ref inside a tuple variable must have a plan, so a missing one is an error
				// here rather than a skip.
				if (plans == null || plans.size() == 0) {
					throw new XTCexception("No plans for tuple variable ref on tupVar " + tupVarRef.getTupleVariable().getId() + " found");
				}
				
				PalTupleAccessOperator palOp = (PalTupleAccessOperator)plans.get(0);
				// put the tuplegenerator of tupVarRef(tupVar) to the access operator
				palOp.setTupleGenerator(tupVarRef.getTupleVariable().getHousingOperator().getTupleGenerators().get(0));
				
				PalTupleGenerator pag = tupVar.getHousingOperator().getTupleGenerators().get(0);
				// This is different to all other cases where we set the input of a
				// Pal operator: 
				//  * It is not the plan constructed from the child of tupleVariableRef but it is the
				//    ref itself.
				//  * Furthermore, not the access to the tupleVariableRef's 
				//    tupleVariable is set, but rather the access to the tupleVariable
				//    the ref is in.
				pag.setInputOperator(tupVar, palOp);
			}  
		} 
		
		else if ((m instanceof QgmGroupByOp) || (m instanceof QgmUnnestOp)) {
			QgmOperator qgmOp = (QgmOperator) m;
			
			// Unlike the select and set cases, there is no null check, so a group-by or unnest
			// without plans fails here.
			PalOperator palOp = qgmOp.getPlans().get(0);
			QgmTupleVariable tupVar = qgmOp.getContainingTupleVariable();
			
			if (tupVar != null) {
				// get the tuple generator from the physical op representing
				// the logical operator of tupVar (the uses of tupVar)
				PalTupleGenerator pag = tupVar.getHousingOperator().getTupleGenerators().get(0);
				// and "tell" the tupleGenerator that its child is palOp
				// (see the select operator case above)
				pag.setInputOperator(tupVar, palOp);					
				
			}
			
		} 
		else if (m instanceof QgmSplitOp) {
			QgmSplitOp splitOp = (QgmSplitOp)m;
			ArrayList splitContTupVars = splitOp.getContainingTupleVariables();
			PalSplitOperator palSplitOp = splitOp.getSplitOp();
			
			// The physical split operator is created by an earlier transformation, so it must run
			// before this observer.
			if (palSplitOp == null) {
				throw new XTCexception("No split operator implementation found; apply transformation first");
			} else {
				for (int i = 0; i < splitContTupVars.size(); i++) {
					QgmTupleVariable tupVar = (QgmTupleVariable) splitContTupVars.get(i);
					PalTupleGenerator palTG = tupVar.getHousingOperator().getTupleGenerators().get(0);
					// each of the "adapters" gets the same split operator instance
					// set as its "getter"
					palTG.setInputOperator(tupVar, new PalSplitAdapter(palSplitOp));
				}
			}
		}

		
		// The same false result is returned on every path.
		return false;
	}
	
	public PalOperator getPlan() {
		return plan;
	}
	
}
