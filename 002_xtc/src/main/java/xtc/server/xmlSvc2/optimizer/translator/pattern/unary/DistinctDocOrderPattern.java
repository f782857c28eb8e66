/*
 * Translates a DistinctDocOrder plan into a PAL operator. translate pops the already translated
 * child off the context stack and wraps it in a PalDdoCpCsOperator built from the plan's
 * projection specification. It pushes that operator back in the child's place and marks the plan
 * translated, so the stack depth is unchanged.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.unary;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.plans.DistinctDocOrder;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;

public final class DistinctDocOrderPattern
      extends AbstractPattern
{
   //  DistinctDocOrderPattern() method
   public DistinctDocOrderPattern()
   {
      // The parent node names the DistinctDocOrder plan class, and translate acts on no other plan
      // class.
      super.setParentNode(new PatternNode(xtc.server.xmlSvc2.
            optimizer.plans.DistinctDocOrder.class));
   }

   //  translate() method
   protected void translate(Plan plan, TranslationContext context,
         ArrayList<Plan> children)
         throws TranslationException
   {
      // if this is the correct node
      if (plan instanceof xtc.server.xmlSvc2.optimizer.plans.DistinctDocOrder)
      {
         // pop the translation from the stack
         PalOperator child = context.pop();

         // push the created translation
         context.push(new PalDdoCpCsOperator(context.getXQueryContext(),
               plan.getProjectionSpecification(), child));

         // set this plan as translated
         plan.setTranslated(true);
      }
   }
}
