/*
 * Translates a two-variable Select whose chosen implementation is a value hash join into a PAL
 * dependent hash join. translate first runs the plan through a chain of early returns. It then
 * splits the comparison predicate into a for-side and a let-side operand, and reads from the
 * projection specifications which sides are returned and how wide their tuples are. Finally it
 * pops the two translated child operators off the translation context stack, attaches them as let
 * and for inputs, wraps the join in projection, optional ddo/cp-cs and optional tuple sort
 * operators, and pushes the outermost one back.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.binary;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDependentHashJoinOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class ValueHashJoinPattern extends AbstractPattern {
  
  /**
   * Registers Select as the plan class this pattern matches at its parent node.
   */
  public ValueHashJoinPattern() {
    super();
    super.setParentNode(new PatternNode(Select.class));
  }

  @Override
  protected void translate(Plan p, TranslationContext transContext, ArrayList<Plan> cTrees) throws TranslationException {

    if (p instanceof Select == false) { // trivial
      return;
    }

    if (p.isTranslated() == true) {
      return;
    }

    // Get the select
    Select select = (Select)p;

    // Each guard from here on returns without popping, pushing or setting the translated flag, so
    // a plan that fails any of them stays untranslated; a Select with its own sorting
    // specification is one such case.
    if (select.getSortingSpecification() != null) {
      return;
    }

    // if the current join does not use the ValueHashJoin algorithm. 

    if (p.getImplementation().getOperatorType() != PhysicalOperator.ValueHashJoin) {
      return;
    }

    // we cannot handle general select operators. 
    // Thus, we just protect our self from these general selects
    ArrayList tupleVars = select.getTupleVariables();
    // Exactly two tuple variables are needed because the code below splits them by index 0 and 1
    // into one for variable and one let variable.
    if (tupleVars.size() != 2) {
      return;
    }

    // here we test if we can handle given comparison predicate
    if (select.getPredicate() == null) {
      return;
    }

    QgmExpression predicate = select.getPredicate();

    // The predicate's top expression must be a comparison, because its direct children become the
    // two join operands extracted below.
    if (predicate.getExpression() instanceof XTCxqueryComparisonExpr == false) {
      return;
    }

    XTCxqueryComparisonExpr expr = (XTCxqueryComparisonExpr)predicate.getExpression();

    if (TranslatorHelp.isValueHashJoin(select) == false) {
      return;
    }

    try {

      ArrayList varRefs = predicate.getTupleVariableRefs();
      // Only the general equality comparison sets this flag; every other comparison method passes
      // false to the operator.
      boolean negationOk = expr.getComparisonMethod() == XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON; // comparison method code 10
      // With tupleVars [let L, for F] this is false, while forTupleVar becomes F and letTupleVar
      // becomes L; the operator still receives tupleVars in its original order.
      boolean bIsFor = ((QgmTupleVariable)tupleVars.get(0)).isFor();

      QgmTupleVariableRef forRef;
      QgmTupleVariableRef letRef;
      // The for reference is whichever predicate reference belongs to a for variable; if the first
      // does not, the second is taken as the for reference without a check, so the predicate is
      // expected to hold one reference per side.
      if (((QgmTupleVariableRef)varRefs.get(0)).getTupleVariable().isFor()) {
	forRef = (QgmTupleVariableRef)varRefs.get(0);
	letRef = (QgmTupleVariableRef)varRefs.get(1);
      } else {
	forRef = (QgmTupleVariableRef)varRefs.get(1);
	letRef = (QgmTupleVariableRef)varRefs.get(0);
      }
            
      QgmTupleVariable forTupleVar;
      QgmTupleVariable letTupleVar;
      if (((QgmTupleVariable)tupleVars.get(0)).isFor()) {
	forTupleVar = (QgmTupleVariable)tupleVars.get(0);
	letTupleVar = (QgmTupleVariable)tupleVars.get(1);
      } else {
	forTupleVar = (QgmTupleVariable)tupleVars.get(1);
	letTupleVar = (QgmTupleVariable)tupleVars.get(0);
      }
      
      // we need to create an independent pred. for the for and let.
      QgmOperator childForOper = null;
      // Climbs from the reference through its parents until the parent is the comparison itself,
      // leaving the comparison's direct operand that contains the reference, so any operators
      // wrapped around the reference stay part of the operand; the reference must lie under the
      // comparison for the climb to stop.
      QgmOperator child = (QgmOperator)forRef;
      while (child.getParent() != expr){
	child = (QgmOperator) (child.getParent());
      }

      childForOper = child;

      QgmOperator childLetOper = null;
      child = (QgmOperator)letRef;
      while (child.getParent() != expr){
	child = (QgmOperator) (child.getParent());
      }

      childLetOper = child;

      // Each operand is wrapped as a standalone expression so it can be transformed to PAL on its
      // own, apart from the other side.
      QgmExpression forExpression = new QgmExpression(childForOper);
      QgmExpression letExpression = new QgmExpression(childLetOper);

      QgmProjectionSpecification projectionSpec = select.getProjectionSpecification();
      // A side counts as returned when its tuple variable id appears in the select's projection.
      boolean forReturned = projectionSpec.containsTupleVariable(forTupleVar.getId());
      boolean letReturned = projectionSpec.containsTupleVariable(letTupleVar.getId());
      // Widths stay 1 when the side's input operator has no projection specification.
      int forSize = 1;
      int letSize = 1;

      QgmProjectionSpecification forPrjSpec;
      forPrjSpec = forTupleVar.getInput().getProjectionSpecification();
      if (forPrjSpec != null) {
	forSize = forPrjSpec.getTupleSize(true);
      }

      QgmProjectionSpecification letPrjSpec;
      letPrjSpec = letTupleVar.getInput().getProjectionSpecification();
      if (letPrjSpec != null) {
	letSize = letPrjSpec.getTupleSize(true);
      }

      // Create the PAL operators with the required flags.
      PalAbstractOperator currOper = null;
      // Both operand expressions are transformed with a null tuple generator before being handed
      // to the join.
      currOper = new PalDependentHashJoinOperator(transContext.getXQueryContext(),
						  tupleVars,
						  bIsFor, // true if first tuple is for
						  negationOk,
						  forExpression.transform(transContext.getXQueryContext(),(PalTupleGenerator) null),
						  letExpression.transform(transContext.getXQueryContext(),(PalTupleGenerator) null), 
						  forReturned,
						  letReturned,
						  forSize,
						  letSize);
      
      
      // Runs before the child inputs are attached, with the new join itself serving as the tuple
      // generator.
      TranslatorHelp.hashTupleGenerator(transContext, select, (PalTupleGenerator) currOper); // generate hash tuple group generators as in helper

      PalOperator childForOperator;
      PalOperator childLetOperator;
      // The let child is popped first, so the for operand's translation must have been pushed
      // before the let operand's; reversing that push order would attach each input to the wrong
      // side.
      childLetOperator = transContext.pop();
      childForOperator = transContext.pop();
      
      ( (PalDependentHashJoinOperator) currOper).setLetInput(childLetOperator);
      ( (PalDependentHashJoinOperator) currOper).setForInput(childForOperator);

      // Operators are layered from the inside out: projection over the join, then ddo/cp-cs, then
      // tuple sort, so when a sort is present it is the outermost operator and the one pushed.
      if (projectionSpec != null) {

	// add projection operator
	currOper = new PalProjectOperator(transContext.getXQueryContext(),
					  projectionSpec, currOper, (PalTupleGenerator) currOper, true);
  	  
	// Apply the dup-elim (ddo) and cp-cs.
	if (projectionSpec.getContextSize() || projectionSpec.getContextPosition() 
	    || projectionSpec.getDistinctDocOrder()) {
	  currOper = new PalDdoCpCsOperator(transContext.getXQueryContext(), projectionSpec,currOper);
	}

	// check if we should apply a tuple sort
	if (projectionSpec.hasOutputOrdering()) {
	  currOper = new PalTupleSortOperator(transContext.getXQueryContext(),currOper,projectionSpec.getOutputOrdering());
	}
      }
             
      if (currOper == null) {
	throw new TranslationException("ValueHashJoinPattern [transform] could not transform select");
      } else {
	// Push the new current operator onto the stack.
	transContext.push(currOper);
	
	// Set the translated flag to true for the current select. 
	p.setTranslated(true);
      }

    } catch (XTCexception e) {
      // XTCexception raised while building or transforming operators is rethrown as
      // TranslationException; the translated flag is set only after a successful push.
      throw new TranslationException(e);
    }
  }
}
