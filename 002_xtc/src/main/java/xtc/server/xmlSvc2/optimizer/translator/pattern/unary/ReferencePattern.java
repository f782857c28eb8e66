package xtc.server.xmlSvc2.optimizer.translator.pattern.unary;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Reference;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;

/**
 * Translates a Reference plan not nested in an expression into a PalTupleAccessOperator. The
 * operator is both pushed and registered under its housing operator's ID.
 */
public class ReferencePattern
      extends AbstractPattern
{
   //  ReferencePattern()
   public ReferencePattern()
   {
      // Registers Reference as the plan class this pattern matches.
      super.setParentNode(new PatternNode(xtc.server.xmlSvc2.
            optimizer.plans.Reference.class));
   }

   //  translate()
   protected void translate(Plan plan, TranslationContext context,
         ArrayList<Plan> children)
         throws TranslationException
   {
      // if the plan is a reference plan
      if (plan instanceof xtc.server.xmlSvc2.optimizer.plans.Reference &&
            ((Reference)plan).getContainingExpression() == null)
      {
         // cast to reference plan
         Reference reference = (Reference) plan;

         // determine if from a for tuple variable
         boolean fromForTuple = false;
         // Access is flagged as coming from a for tuple only when the containing tuple variable
         // exists and is a for variable. A null variable counts as not for.
         QgmTupleVariable tupVar = reference.getContainingTupleVariable();
         if (tupVar != null && tupVar.isFor())
            fromForTuple = true;

         // create the PAL tuple access operator for the plan
         PalTupleAccessOperator tupleAccess = new PalTupleAccessOperator(
               context.getXQueryContext(), reference.getProjectionMask(),
               fromForTuple);

         // add the operator to the context
         context.addTupleAccessOperator(
               reference.getHousingOperatorQgmID(), tupleAccess);

         // push the tuple access operator onto the stack
         context.push(tupleAccess);

         // mark the plan as translated
         reference.setTranslated(true);
      }
   }
}
