/*
 * Translates a Select whose chosen implementation is a value merge join into a PAL dependent merge
 * join. translate returns early unless the plan is an untranslated Select with that implementation
 * that TranslatorHelp.isValueMergeJoin accepts. It then splits the comparison predicate into for
 * and let operands, computes which sides are returned and their tuple widths, and builds the join.
 * The two child operators are popped from the translation context stack and attached before the
 * hash tuple generator helper runs, and the join is wrapped in projection, optional ddo/cp-cs and
 * optional tuple sort operators, the outermost of which is pushed back.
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
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDependentMergeJoinOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class ValueMergeJoinPattern extends AbstractPattern {
  /**
   * Matches plans whose node is a Select.
   */
  public ValueMergeJoinPattern() {
    super();
    super.setParentNode(new PatternNode(Select.class));
  }

  @Override
  protected void translate(Plan p, TranslationContext transContext, ArrayList<Plan> cTrees) throws TranslationException {

    if (!(p instanceof Select)) { // trivial
      return;
    } else if (p.isTranslated()) {
      return;
    }

    // if the current join does not use the ValueMergeJoin algorithm skip.
    if (p.getImplementation().getOperatorType() != PhysicalOperator.ValueMergeJoin) {
      return;
    }

    try {

      Select select = (Select)p;
      // No separate check of the tuple variable count or the predicate's shape follows, so the
      // cast to a comparison and the index 0 and 1 lookups below depend on this helper having
      // accepted the select.
      if (TranslatorHelp.isValueMergeJoin(select) == false) {
	return;
      }
      
      ArrayList tupleVars = select.getTupleVariables();
      QgmExpression predicate = select.getPredicate();
      XTCxqueryComparisonExpr expr = (XTCxqueryComparisonExpr)predicate.getExpression();
      // must be value comparison op
      int comparisonMethod = expr.getComparisonMethod();
      // Only general equality sets this flag; the comparison method itself is also passed to the
      // operator unchanged.
      boolean negationOk = comparisonMethod == XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON; // comparison method code 10
      // forFirst records whether the select's first tuple variable is for, and forLeft whether the
      // predicate's first reference is; with tupleVars [for F, let L] and refs [L-ref, F-ref],
      // forFirst is true and forLeft false, and the initial true of forLeft is always overwritten.
      boolean forFirst = ((QgmTupleVariable)tupleVars.get(0)).isFor();
      boolean forLeft = true;

      ArrayList varRefs = predicate.getTupleVariableRefs();
      forLeft = ( ( (QgmTupleVariableRef) varRefs.get(0)).getTupleVariable().isFor());

      QgmTupleVariableRef forRef;
      QgmTupleVariableRef letRef;
      // Same test as forLeft: when the first reference is not for, the second is taken as the for
      // reference without a check.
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
      // Climbs from each reference until the parent is the comparison, so each operand is the
      // comparison's whole direct child containing that reference; the reference must lie under
      // the comparison for the climb to stop.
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
      // Wrapping each operand as its own expression lets it be transformed to PAL independently,
      // here with a null tuple generator.
      QgmExpression forExpression = new QgmExpression(childForOper);
      QgmExpression letExpression = new QgmExpression(childLetOper);


      // build returned info			
      QgmProjectionSpecification projectionSpec = select.getProjectionSpecification();
      // A side is returned when its tuple variable id appears in the select's projection; its
      // width stays 1 unless its input has a projection specification.
      boolean forReturned = projectionSpec.containsTupleVariable(forTupleVar.getId());
      boolean letReturned = projectionSpec.containsTupleVariable(letTupleVar.getId());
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

      // Beyond the flags the hash join pattern passes, this operator also receives forLeft and the
      // raw comparison method.
      currOper = new PalDependentMergeJoinOperator(transContext.getXQueryContext(),
						   tupleVars,
						   forFirst,
						   forLeft,
						   expr.getComparisonMethod(),
						   forExpression.transform(transContext.getXQueryContext(),(PalTupleGenerator) null),
						   letExpression.transform(transContext.getXQueryContext(),(PalTupleGenerator) null), 
						   forReturned,
						   letReturned,
						   forSize,
						   letSize);


      PalOperator childForOperator;
      PalOperator childLetOperator;
      // The let child is expected on top of the stack with the for child beneath it; pushing them
      // in the other order would attach each input to the wrong side.
      childLetOperator = transContext.pop();
      childForOperator = transContext.pop();
      
      ((PalDependentMergeJoinOperator) currOper).setLetInput(childLetOperator);
      ((PalDependentMergeJoinOperator)currOper).setForInput(childForOperator);

      // Here the helper runs after both inputs are attached, the reverse of the order in the hash
      // join pattern.
      TranslatorHelp.hashTupleGenerator(transContext, select, (PalTupleGenerator) currOper); // generate hash tuple group generators as in helper


      // Layers are added from the inside out, so a tuple sort, when present, wraps the ddo/cp-cs
      // and projection layers and is the operator pushed.
      if (projectionSpec != null) {


	// add projection operator
	currOper = new PalProjectOperator(transContext.getXQueryContext(),
					  projectionSpec, currOper, (PalTupleGenerator) currOper, true);
  	  
	// Apply the dup-elim (ddo) and cp-cs.
	if (projectionSpec.getContextSize() || projectionSpec.getContextPosition() || projectionSpec.getDistinctDocOrder()) {
	  currOper = new PalDdoCpCsOperator(transContext.getXQueryContext(), projectionSpec,currOper);
	}

	// check if we should apply a tuple sort
	if (projectionSpec.hasOutputOrdering()) {
	  currOper = new PalTupleSortOperator(transContext.getXQueryContext(),currOper,projectionSpec.getOutputOrdering());
	}
      }
             
      if (currOper == null) {
	throw new XTCexception("SelectTransformationPattern [transform] could not transform select");
      } else {
	// Push the new current operator onto the stack.
	transContext.push(currOper);
	
	// Set the translated flag to true for the current select. 
	p.setTranslated(true);
      }
    } catch (XTCexception e) {
      // Any XTCexception from operator construction or transformation leaves this method as
      // TranslationException, and the translated flag stays unset.
      throw new TranslationException(e);
    }
  }
}
