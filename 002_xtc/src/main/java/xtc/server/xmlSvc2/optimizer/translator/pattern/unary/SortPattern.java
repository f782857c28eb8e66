/*
 * Translates a Sort plan. It pops the translated input from the context stack, wraps it in a
 * PalTupleSortOperator with the plan's order spec, pushes that operator back and marks the plan
 * translated.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.unary;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Sort;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;

public final class SortPattern
      extends AbstractPattern
{
   public SortPattern()
   {
      super.setParentNode(
            new PatternNode(xtc.server.xmlSvc2.optimizer.plans.Sort.class));
   }

   //  translate
   protected void translate(Plan plan, TranslationContext context,
         ArrayList<Plan> children)
         throws TranslationException
   {
      if (plan instanceof xtc.server.xmlSvc2.optimizer.plans.Sort)
      {
         // The pop happens before the try, so if building the sort operator fails, the input is
         // already off the stack.
         PalOperator child = context.pop();

         try
         {
            context.push(new PalTupleSortOperator(context.getXQueryContext(), child,
                  ((Sort) plan).getOrderSpec()));
            plan.setTranslated(true);
         } catch (XTCexception xte)
         {
            // The rethrown exception carries only this message, not the XTCexception.
            throw new TranslationException("Could not translate sort plan");
         }
      }
   }
}
