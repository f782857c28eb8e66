/*
 * Swaps the FOR inputs of an outer Select and a LET-bound child Select. Working on a copy of the
 * given plan, it finds the outer FOR variable and then the first LET child that is a Select with
 * one FOR and otherwise LET variables. It then checks that the child's comparison predicate
 * references that FOR before exchanging the two FOR inputs. Any failed check returns null, meaning
 * the rule does not apply. Two private helpers supply the shape check and the predicate check.
 */
package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * This rule applies Select commutativity to all Select operators whose
 * children are other Select operators.
 * 
 */
public class SimpleSelectCommutativityBottomUp implements Transformation {

	/**
	 * Constructor
	 */
	public SimpleSelectCommutativityBottomUp() {

	}

	@Override
	public Plan apply(Plan toApply, XTCxqueryContext context) {
		// if the plan is not a Select operator
		if (!(toApply instanceof Select) || toApply.getChildren().size() <= 1) {
			return null;
		} else {
			Select outerSelect = (Select) toApply.clone();
			QgmExpression qExpr1 = outerSelect.getPredicate();
			if (qExpr1 != null	&& !(qExpr1.getExpression() instanceof XTCxqueryComparisonExpr)) {
				return null;
			}
			ArrayList<QgmTupleVariable> vars1 = outerSelect.getTupleVariables();
			QgmTupleVariable var1 = isSingleForMultiLet(outerSelect);
			if (var1 == null) {
				return null;
			}
			int var1Index = outerSelect.getTupleVariables().indexOf(var1);
			QgmTupleVariable var2;
			Select middleSelect = null;
			Plan nextPlan;
			int var2Index = -1;
			var2 = null;
			// Scans for the first LET variable whose aligned child is a Select with more than one
			// child and exactly one FOR; LET Selects that fail are passed over.
			for (int i = 0; i < vars1.size(); i++) {
				QgmTupleVariable tmpVar = vars1.get(i);
				nextPlan = outerSelect.getChildren().get(i);
				if ((tmpVar.getQuantifier() == QgmTupleVariable.Quantifier.LET)
						&& nextPlan instanceof Select) {
					middleSelect = (Select) nextPlan;
					if (middleSelect.getChildren().size() > 1) {
						var2 = isSingleForMultiLet(middleSelect);
						if (var2 != null) {
							var2Index = middleSelect.getTupleVariables().indexOf(var2);
							break;
						}
					}
				}
			}
			if (middleSelect == null || var2 == null || var2Index == -1) {
				return null;
			} else {
				QgmExpression qExpr2 = middleSelect.getPredicate();
				if (qExpr2 == null || !(qExpr2.getExpression() instanceof XTCxqueryComparisonExpr)) {
					return null;
				}
				if (!isForReferencedInPredicate((XTCxqueryComparisonExpr) qExpr2.getExpression(), var2)) {
					return null;
				}

				// APPLY TRANSFORMATION
				// get relations to be rearranged
				Plan r1 = outerSelect.getChildren().get(var1Index);
				// Example: outer FOR input A and middle FOR input B become B and A; both
				// references are read before either replaceChild call.
				Plan r2 = middleSelect.getChildren().get(var2Index);
				// rearrangement

				outerSelect.replaceChild(r1, r2);
				middleSelect.replaceChild(r2, r1);
				return outerSelect;
			}
		}
	}

	/**
	 * Returns true when any direct operand of the comparison is a tuple-variable reference whose
	 * id equals var2's; operands of other kinds, and anything nested in them, are not inspected.
	 */
	private boolean isForReferencedInPredicate(XTCxqueryComparisonExpr che, QgmTupleVariable var2) {
		boolean comparesFor = false;
		for (QgmOperator qOper : che.getOperands()) {
			if (qOper instanceof QgmTupleVariableRef) {
				QgmTupleVariableRef tRef = (QgmTupleVariableRef) qOper;
				if (tRef.getTupleVariable().getId() == var2.getId()) {
					comparesFor = true;
					break;
				}
			}
		}
		return comparesFor;
	}

	/**
	 * Helper method to check if plan has one for and multiple lets over the
	 * same for. Return the for if so, else null.
	 * 
	 * @param pln
	 *            Plan to be checked
	 * @return the for variable
	 */
	private QgmTupleVariable isSingleForMultiLet(Select pln) {
		if (pln == null) {
			return null;
		} else {
			// var keeps the last FOR seen, but it is returned only when it was the single one.
			int letCount = 0, forCount = 0;
			QgmTupleVariable var = null;
			ArrayList<QgmTupleVariable> vars = pln.getTupleVariables();
			for (QgmTupleVariable qVar : vars) {
				if (qVar.getQuantifier() == QgmTupleVariable.Quantifier.FOR) {
					var = qVar;
					forCount++;
				} else if (qVar.getQuantifier() == QgmTupleVariable.Quantifier.LET) {
					letCount++;
				}
			}
			// Example: [FOR, LET, LET] gives forCount 1 and letCount 2 = 3 - 1, so the FOR is
			// returned; [FOR, FOR], an empty list, or any other quantifier present gives null.
			if (forCount == 1 && letCount == vars.size() - 1) {
				return var;
			} else {
				return null;
			}
		}
	}
}
