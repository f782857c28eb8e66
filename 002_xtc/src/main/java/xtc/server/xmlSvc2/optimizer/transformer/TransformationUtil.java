package xtc.server.xmlSvc2.optimizer.transformer;

import java.util.ArrayList;
import java.util.Stack;

import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * This class provide helper methods for 
 * using transformations.
 */
public class TransformationUtil {

	/**
	 * Generate all possible combinations 
	 * of plans stored in different lists of a stack.
	 * 
	 * @param goalStack the stack with lists of plans
	 * @param noListElements the number of lists that we should combine 
	 * @return list of lists containing every combination of plans 
	 */
	public static ArrayList<ArrayList<Plan>> combine(Stack<ArrayList<Plan>> goalStack, int noListElements) {
		
		// At least two lists are needed; the two top lists are popped even when a later check
		// returns null.
		if(goalStack == null || goalStack.size() <= 1)
			return null;
		
		ArrayList<ArrayList<Plan>> combination = new ArrayList<ArrayList<Plan>>();
		ArrayList<Plan> list1 = goalStack.pop();
		ArrayList<Plan> list2 = goalStack.pop();
		
		if(list2.size() == 0 || list1.size() == 0)
			return null;
		
		// Cartesian product: e.g. 2 by 3 plans gives 6 pairs, each ordered top list then next
		// list.
		for(Plan e1 : list1) {
			for(Plan e2 : list2) {
				ArrayList<Plan> combi = new ArrayList<Plan>();
				combi.add(e1);
				combi.add(e2);
				combination.add(combi);
			}
		}
		// For more than two, all remaining stack lists are folded in, not just noListElements of
		// them.
		if(noListElements == 2)
			return combination;
		else 
			return combineHelp(combination, goalStack);
	}
	
	/**
	 * Help for combine method.
	 * 
	 * @param combination list of lists of plans with the lastly combined goal states
	 * @param goals a stack of goal states 
	 * @return the extended combinations, or null if a list is empty
	 */
	private static ArrayList<ArrayList<Plan>> combineHelp(ArrayList<ArrayList<Plan>> combination, Stack<ArrayList<Plan>>goals) {

		// Any empty list makes the whole product empty, reported as null.
		if(combination.size() == 0 || (goals.size() > 0 && goals.peek().size() == 0))
			return null;
		
		if(goals.size() > 0) {
			ArrayList<Plan> currentList = goals.pop();
			ArrayList<ArrayList<Plan>> newLists = new ArrayList<ArrayList<Plan>>();
			
			// Each new plan is appended to every existing combination, so sizes multiply (6 pairs
			// by 2 plans gives 12).
			for(int i = 0; i < currentList.size(); i++) {
				for(int j = 0; j < combination.size(); j++) {
					ArrayList<Plan> expandedList = new ArrayList<Plan>();
					expandedList.addAll(combination.get(j));
					expandedList.add(currentList.get(i));
					newLists.add(expandedList);
				}	
			}
			return combineHelp(newLists, goals);
		} else
			return combination;
	}
	
	
	/**
	 * Check the input masks of two structural joins against
	 * the given expected values.
	 * 
	 * @param first
	 * @param second
	 * @return true if both input masks match; false otherwise
	 */
	public static boolean checkInputMask(boolean left1, boolean right1, boolean left2, boolean right2, StructuralJoin first, StructuralJoin second) {
		//TODO: add additional input mask args
		return checkInputMask(left1, right1, first) && checkInputMask(left2, right2, second);
	}
	
	/**
	 * Check whether the input mask of the structural join equals 
	 * the given values.
	 * 
	 * @param left expected return flag of input A
	 * @param right expected return flag of input B
	 * @param sj the structural join
	 * @return true if equal input masks; false otherwise
	 */
	public static boolean checkInputMask(boolean left, boolean right, StructuralJoin sj) {
		// Both return flags must match exactly.
		if(sj.getReturns(StructuralJoin.InputType.A) == left && sj.getReturns(StructuralJoin.InputType.B) == right)
			return true;
		else
			return false;
	}
	
	/**
	 * Reverse the order of the output expressions.
	 * 
	 * @param output the output expressions
	 * @return a new list with the expressions in reverse order
	 */
	public static ArrayList<QgmExpression> invertOutputExpression(ArrayList<QgmExpression> output) {
		ArrayList<QgmExpression> reversed = new ArrayList<QgmExpression>();
		for(int i = output.size() - 1; i >= 0; i--)
			reversed.add(output.get(i));
		return reversed;
	}
	
	/**
	 * Check whether the predicate has an operand referencing the given tuple variable.
	 * 
	 * @param predicate the comparison predicate
	 * @param fv the tuple variable
	 * @return true if the tuple variable is referenced; false otherwise
	 */
	public static boolean isForReferencedInPredicate(XTCxqueryComparisonExpr predicate, QgmTupleVariable fv) {
		boolean isRef = false;
		
		for (QgmOperator operand : predicate.getOperands())
			if (operand instanceof QgmTupleVariableRef)
				if (((QgmTupleVariableRef) operand).getTupleVariable().getId() == fv.getId()) {
					isRef = true;
					break;
				}
	
		return isRef;
	}
	
	/**
	 * Check whether a Select operator has exactly one FOR tuple variable and only LET tuple variables otherwise. 
	 * 
	 * @param root of type Select
	 * @return the single FOR tuple variable, or null otherwise 
	 */
	public static QgmTupleVariable isSingleForMultiLet(Select root) {
		if(root == null)
			return null;

		// Other quantifiers make the LET count fall short, so null is returned.
		int noLets = 0;;
		int noFors = 0;
		QgmTupleVariable fv = null;

		ArrayList<QgmTupleVariable> tupleVariables = root.getTupleVariables();
		for(QgmTupleVariable tv : tupleVariables) {
			//extract the quantified expression
			if (tv.getQuantifier() == QgmTupleVariable.Quantifier.FOR) {
				fv = tv;
				noFors++;
			} else if(tv.getQuantifier() == QgmTupleVariable.Quantifier.LET) {
				noLets++;
			}
		}
		
		// Exactly one FOR and all others LET; e.g. 1 FOR and 2 LET among 3 variables returns the
		// FOR.
		if(noFors == 1 && noLets == tupleVariables.size() - 1)
			return fv;
		
		return null;
	}
}
