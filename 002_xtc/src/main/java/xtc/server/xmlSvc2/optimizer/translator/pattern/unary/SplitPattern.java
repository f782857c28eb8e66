/*
 * Translates a Split plan so its input can be shared. The translated input is popped, set as the
 * input of a new PalSplitOperator, and a PalSplitAdapter over that operator is pushed in its
 * place. The split operator is also stored in the context under the plan's QGM id, where
 * SplitRefPattern looks it up to give each reference its own adapter over the same operator.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.unary;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Split;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitAdapter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitOperator;

public final class SplitPattern
      extends AbstractPattern
{
   //  SplitPattern()
   public SplitPattern()
   {
      super.setParentNode(new PatternNode(xtc.server.xmlSvc2.
            optimizer.plans.Split.class));
   }

   //  translate
   protected void translate(Plan plan, TranslationContext context,
         ArrayList<Plan> children)
         throws TranslationException
   {
      // if the node was matched
      if (plan instanceof xtc.server.xmlSvc2.optimizer.plans.Split)
      {
         Split split = null;

         // if this is the correct plan
         if (plan instanceof Split)
         {
            // create the split subtree and place it on the stack
            split = (Split) plan;
            try
            {
               PalSplitOperator splitOp = new PalSplitOperator(
                     context.getXQueryContext());
               // Popping before pushing keeps the stack depth unchanged: one input comes off and
               // one adapter goes on.
               splitOp.setInput(context.pop());
               context.push(new PalSplitAdapter(splitOp));
               // Stored under the Split's QGM id, so a SplitRef translated later with the same id
               // finds this operator instead of creating a placeholder.
               context.addSplitSubtree(split.getQgmID(), splitOp);
            } catch (XTCexception xte)
            {
               // if failed, throw exception
               throw new TranslationException(
                     "Could not translate Split operator", xte);
            }
         }
      }
   }
}
