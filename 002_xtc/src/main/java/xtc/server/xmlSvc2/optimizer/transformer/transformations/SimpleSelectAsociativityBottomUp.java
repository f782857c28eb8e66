/*
 * Rotates the FOR inputs of three nested Select operators. Starting from a copy of the given plan,
 * it walks down two levels through LET-bound children that are themselves Selects. When every
 * level passes the shape and predicate checks, the outer takes the middle's FOR input, the middle
 * takes the inner's, and the inner takes the outer's. Any failed check returns null, meaning the
 * rule does not apply. The search reads a Select's tuple variables and children as index-aligned
 * lists, so the variable at position i binds child i.
 */
package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.transformer.TransformationUtil;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

/**
 * This rule applies Select associativity to all Select operators whose children
 * are other Select operators.
 * 
 */
public class SimpleSelectAsociativityBottomUp implements Transformation {

	/**
	 * Constructor
	 */
	public SimpleSelectAsociativityBottomUp() {

	}

	@Override
	public Plan apply(Plan toApply, XTCxqueryContext context) {
		// A null plan yields null rather than an exception.
		if (toApply == null) {
			return null;
		}
		toApply.getImplementation().getOperatorType();
		// if the plan is not a Select operator
		if (!(toApply instanceof Select) || toApply.getChildren().size() <= 1) {
			return null;
		} else {
			// All later steps work from this clone and return it; replaceChild is never called on
			// toApply itself.
			Select outerSelect = (Select) toApply.clone();
			QgmExpression qExpr1 = outerSelect.getPredicate();
			// The outer predicate may be absent, but if present it must be a comparison; the
			// middle and inner levels below require one.
			if (qExpr1 != null	&& !(qExpr1.getExpression() instanceof XTCxqueryComparisonExpr)) {
				return null;
			}
			ArrayList<QgmTupleVariable> vars1 = outerSelect.getTupleVariables();
			// var1 is the outer FOR variable as reported by TransformationUtil; null rejects the
			// plan, and its index later picks the child r1.
			QgmTupleVariable var1 = TransformationUtil.isSingleForMultiLet(outerSelect);
			if (var1 == null) {
				return null;
			}
			int var1Index = outerSelect.getTupleVariables().indexOf(var1);
			QgmTupleVariable var2;
			Select middleSelect = null;
			Plan nextPlan;
			int var2Index = -1;
			var2 = null;
			// Takes the first LET variable whose aligned child is a Select with several children
			// and its own FOR variable; LET Selects that fail this are skipped and the scan goes
			// on.
			for (int i = 0; i < vars1.size(); i++) {
				QgmTupleVariable tmpVar = vars1.get(i);
				nextPlan = outerSelect.getChildren().get(i);
				if ((tmpVar.getQuantifier() == QgmTupleVariable.Quantifier.LET)
						&& nextPlan instanceof Select) {
					middleSelect = (Select) nextPlan;
					if (middleSelect.getChildren().size() > 1) {
						var2 = TransformationUtil.isSingleForMultiLet(middleSelect);
						if (var2 != null) {
							var2Index = middleSelect.getTupleVariables().indexOf(var2);
							break;
						}
					}
				}
			}
			// middleSelect can be set even when no candidate passed, which is why var2 is tested
			// as well.
			if (middleSelect == null || var2 == null || var2Index == -1) {
				return null;
			} else {
				QgmExpression qExpr2 = middleSelect.getPredicate();
				if (qExpr2 == null || !(qExpr2.getExpression() instanceof XTCxqueryComparisonExpr)) {
					return null;
				}
				if (!TransformationUtil.isForReferencedInPredicate((XTCxqueryComparisonExpr) qExpr2.getExpression(), var2)) {
					return null;
				}

				Select innerSelect = null;
				QgmTupleVariable var3 = null;
				int var3Index = -1;
				ArrayList<QgmTupleVariable> vars2 = middleSelect.getTupleVariables();
				// Same search one level down, giving innerSelect and its FOR variable var3.
				for (int i = 0; i < vars2.size(); i++) {
					QgmTupleVariable tmpVar = vars2.get(i);
					nextPlan = middleSelect.getChildren().get(i);
					if ((tmpVar.getQuantifier() == QgmTupleVariable.Quantifier.LET)
							&& nextPlan instanceof Select) {
						innerSelect = (Select) nextPlan;
						if (innerSelect.getChildren().size() > 1) {
							var3 = TransformationUtil.isSingleForMultiLet(innerSelect);
							if (var3 != null) {
								var3Index = innerSelect.getTupleVariables().indexOf(var3);
								break;
							}
						}
					}
				}
				if (innerSelect == null || var3 == null || var3Index == -1) {
					return null;
				} else {
					QgmExpression qExpr3 = innerSelect.getPredicate();
					if (qExpr3 == null || !(qExpr3.getExpression() instanceof XTCxqueryComparisonExpr)) {
						return null;
					}
					if (!TransformationUtil.isForReferencedInPredicate((XTCxqueryComparisonExpr) qExpr3.getExpression(), var3)) {
						return null;
					}
					// ///////////////////////////////////////////////////////////
					// APPLY TRANSFORMATION
					// get relations to be rearranged
					Plan r1 = outerSelect.getChildren().get(var1Index);
					// Example: if the outer, middle and inner FOR inputs are A, B and C, after the
					// three replaceChild calls they are B, C and A. All three references are
					// fetched before any swap, so each call uses the original input.
					Plan r2 = middleSelect.getChildren().get(var2Index);
					Plan r3 = innerSelect.getChildren().get(var3Index);
					// rearrangement

					outerSelect.replaceChild(r1, r2);
					middleSelect.replaceChild(r2, r3);
					innerSelect.replaceChild(r3, r1);
					return outerSelect;
				}
			}
		}
	}
}
