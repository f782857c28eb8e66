package xtc.server.xmlSvc2.optimizer.translator.pattern.binary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin.PalStackTreeOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.TupVarIdComparator;

/**
 * Translates a StructuralJoin plan whose implementation is StackTree into a PalStackTreeOperator,
 * wrapped by projection, an optional cp-cs operator and an optional tuple sort.
 */
public class StackTreePattern extends AbstractStructJoinPattern {

  @Override
  protected void translate(Plan p, TranslationContext transContext, ArrayList<Plan> cTrees) throws TranslationException {

    // A plan already translated is left alone, so calling translate twice never pops the context
    // stack twice.
    if (p.isTranslated() == true)
      return;

    // Get the sj and its children
    StructuralJoin sj = (StructuralJoin)p;
    // The returned children are not used here; the two inputs are taken from the translation
    // context stack further down.
    sj.getChildren();

    // If the current sj uses the StackTree algorithm.
    if (sj.getImplementation().getOperatorType() == PhysicalOperator.StackTree &&
	transContext.getSize() >= 2) {

      // Any XTCexception raised while building the operators is rethrown as a
      // TranslationException, so callers see one exception type.
      try {

	// Get the information on the SJ plan.
	QgmProjectionSpecification projSpec = sj.getProjectionSpecification();
	QgmExpression predicate = sj.getPredicate();
	ArrayList tupleVars = sj.getTupleVariables();
	// Index 1 is treated as input B and index 0 as input A; the sj must carry at least two tuple
	// variables in that order.
	QgmTupleVariable tupVarB = (QgmTupleVariable)tupleVars.get(1);
	QgmTupleVariable tupVarA = (QgmTupleVariable)tupleVars.get(0);
	ArrayList tupleRefs = predicate.getTupleVariableRefs();
	// The predicate's tuple variable references are assumed to follow the same A-then-B order as
	// the sj's tuple variables.
	QgmTupleVariableRef tupRefB = (QgmTupleVariableRef)tupleRefs.get(1);
	QgmTupleVariableRef tupRefA = (QgmTupleVariableRef)tupleRefs.get(0);
	boolean returnsA = sj.getReturns(StructuralJoin.InputType.A);
	boolean returnsB = sj.getReturns(StructuralJoin.InputType.B);
	int tupleSizeA = sj.getTupleSize(StructuralJoin.InputType.A);
	int tupleSizeB = sj.getTupleSize(StructuralJoin.InputType.B);

	// Determine if we need to do a tuple sort and whether we
	// should do a root - > leaf or leaf ->root order.

	boolean rootLeafOrder = false;
	// Sorting is on by default and is only switched off once the chosen output order is shown to
	// match the requested ordering.
	boolean addTupleSort = true;
	// Case 1. if return only A
	//   rootLeafOrder = true; no sort needed if the output ordering completely covers tupVarB
	// Case 2. if return only B
	//   rootLeafOrder = false; no sort needed if the output ordering completely covers tupVarA
	// Case 3. otherwise
	//   A. if the sj requests root->leaf order, use it (rootLeafOrder = true).
	//   B. if output order completely covers only tupVarB (rootLeafOrder = true, no sort).
	//   C. if output order completely covers only tupVarA (rootLeafOrder = false, no sort).
	//   D. else use the StackTree default (rootLeafOrder = false).

	if (returnsA && !returnsB) { // only A's are returned

	  // When only A is returned, root-to-leaf output is kept unless the sort below is needed.
	  rootLeafOrder = true; // default
	  // Here the ordering must hit only tupVarB and cover columns 0..tupleSizeA-1, with A's size
	  // used as the column count.
	  if (projSpec.hasOutputOrdering() && 
	      StackTreePattern.orderingReferencesCompletely(projSpec.getOutputOrdering(),
							    projSpec.getOutputExpressions(),
							    tupVarB, tupleSizeA)) {
	    addTupleSort = false; // order is already correct
	  }

	} else if (returnsB && !returnsA) { // only B's are returned

	  // When only B is returned, the leaf-to-root output is the one that can make a sort
	  // unnecessary.
	  rootLeafOrder = false; // leaf-> root
	  if (projSpec.hasOutputOrdering() &&
	      StackTreePattern.orderingReferencesCompletely(projSpec.getOutputOrdering(),
							    projSpec.getOutputExpressions(),
							    tupVarA, tupleSizeB)) {
	    addTupleSort = false; // order is already correct
	  }

	} else { // both "ancestor" and "descendent" are returned

	  // This default also applies when no ordering is requested, or when the ordering spans more
	  // than one tuple variable, and in those cases the sort stays on.
	  rootLeafOrder = false; // default (leaf-> root) (StackTree default)

	  // A root-to-leaf request on the sj wins over any ordering analysis, and the tuple sort is
	  // still added if the output asks for an ordering.
	  if (sj.getRootLeafOrder() == true) {
	    rootLeafOrder = true;
	  } else if (projSpec.hasOutputOrdering() && 
		     !StackTreePattern.orderingReferencesOverlap(projSpec.getOutputOrdering(),
								 projSpec.getOutputExpressions())) {
	    // ordering references only one logical tuple var
	    boolean leafOrder = StackTreePattern.orderingReferencesCompletely(projSpec.getOutputOrdering(),
									      projSpec.getOutputExpressions(),
									      tupVarB, tupleSizeA);
	    // If the ordering covers both variables completely, or neither, the flags stay at
	    // leaf-to-root with a sort.
	    boolean rootOrder = StackTreePattern.orderingReferencesCompletely(projSpec.getOutputOrdering(),
									      projSpec.getOutputExpressions(),
									      tupVarA, tupleSizeB);
	    if (leafOrder && !rootOrder) {
	      rootLeafOrder = true;
	      addTupleSort = false; // order is already correct
	    }
	    else if (rootOrder && !leafOrder) {
	      rootLeafOrder = false;
	      addTupleSort = false; // order is already correct
	    }
	  }
	}

	// Create new PAL operators for the new physical PAL tree.
	PalAbstractOperator currOper = null;
	// Argument order matters: B's flags and masks come before A's, while the sizes come A then B.
	PalStackTreeOperator stOper = new PalStackTreeOperator(transContext.getXQueryContext(),
							       tupleVars,
							       sj.getAxis(),
        	                                               tupVarB.isOuter(),
							       tupVarA.isOuter(),
	                                                       returnsA,
						               returnsB,
                                                               tupRefB.getProjectionMask(),
                                                               tupRefA.getProjectionMask(),
						               tupleSizeA,
						               tupleSizeB,
						               rootLeafOrder);

	// add projection operator
	currOper = new PalProjectOperator(transContext.getXQueryContext(),
		projSpec, stOper, stOper, true);

	// Apply the cp-cs.
	if (projSpec.getContextSize() || projSpec.getContextPosition()) {
	  // Context size and position are computed over the projected output, before any tuple sort is
	  // applied.
	  currOper = new PalDdoCpCsOperator(transContext.getXQueryContext(), projSpec,currOper);
	}

	// check if we should apply a tuple sort 
	if (addTupleSort && projSpec.hasOutputOrdering()) {
	  // The sort wraps everything else, so it orders the final tuples after projection and cp-cs.
	  currOper = new PalTupleSortOperator(transContext.getXQueryContext(),currOper,projSpec.getOutputOrdering());
	}

	// Get the input operators, B then A and set them as the (only) stack tree's inputs.
	PalOperator childStOperB = transContext.pop();
	PalOperator childStOperA = transContext.pop();
	// The inputs are stored as A then B, which reverses the pop order.
	stOper.setInputOperators(new PalOperator[]{childStOperA, childStOperB});

	// Push the new current operator onto the stack.
	transContext.push(currOper);

	// Set the translated flag to true for the current sj. 
	p.setTranslated(true);

      } catch (XTCexception e) {
	// The cause is kept inside the TranslationException.
	throw new TranslationException(e);
      }
    }
  }

  /**
   * Determines if this ordering references only the given tuple variable and covers all of its columns.
   * 
   * @param outputOrder indexes of the ordering expressions
   * @param exprs output expressions
   * @param tupleVar the tuple variable all references must belong to
   * @param tupleSize number of columns of tupleVar
   * @return true if every reference belongs to tupleVar and all columns 0..tupleSize-1 are referenced, false otherwise
   */
  public static boolean orderingReferencesCompletely(int[] outputOrder,
						     ArrayList<QgmExpression> exprs,
						     QgmTupleVariable tupleVar,
						     int tupleSize) {

    // go thru each 'column' and accumulate the column id (projMask) for all columns from our tuple variable
    Set orderedMasks = new TreeSet(); // sorted set of columns referenced by this ordering
    // An empty ordering adds nothing, so the method returns true only when tupleSize is 0 or less.
    for(int i = 0; i < outputOrder.length; i++) {
      QgmExpression expr = exprs.get(outputOrder[i]);

      ArrayList eTupleVars = expr.getTupleVariableRefs(); // tuple variables refs (can be more then 1)

      Iterator eTupleVarsIter = eTupleVars.iterator();
      while(eTupleVarsIter.hasNext()) {
	QgmTupleVariableRef ref = (QgmTupleVariableRef)eTupleVarsIter.next();
	// The variable is matched by reference, not by id; one reference to any other variable rejects
	// the whole ordering.
	if (ref.getTupleVariable() == tupleVar) { // identity comparison
	  orderedMasks.add(new Integer(ref.getProjectionMask())); // again this is a TreeSet, so we are sorted
	} else {
	  return false;
	}
      }

    }

    // walk thru the sorted set and test if the have all columns for this tuple
    for(int i = 0; i < tupleSize; i++) {
      // Every column index from 0 to tupleSize-1 must be present. For example, with tupleSize 2,
      // masks {0,1} pass and {1} fails.
      if (orderedMasks.contains(new Integer(i)) == false) { 
	return false;
      }
    }
    return true; // all columns from tupleVar are in the given ordering
  }

  /**
   * Returns true unless the ordering references exactly one distinct tuple variable, with
   * variables compared by TupVarIdComparator. An empty ordering also counts as overlapping.
   */
  public static boolean orderingReferencesOverlap(int[] outputOrder, ArrayList<QgmExpression> exprs) {

    TreeSet tupVars = new TreeSet<QgmTupleVariable>(new TupVarIdComparator()); // accumulates the set of all referenced tuple vars

    for(int i = 0; i < outputOrder.length; i++) {
      QgmExpression expr = exprs.get(outputOrder[i]);

      ArrayList eTupleVars = expr.getTupleVariableRefs(); // tuple variables or just one
      Iterator eTupleVarIter = eTupleVars.iterator();
      while (eTupleVarIter.hasNext()) {
	tupVars.add(((QgmTupleVariableRef)eTupleVarIter.next()).getTupleVariable());
      }
    }
    return (tupVars.size() != 1); // unless exactly one tuple var is referenced, the orderings overlap
  }
}
