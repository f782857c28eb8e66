/*
 * Translates a SplitRef plan into an operator that reads a shared split subtree. It looks up the
 * PalSplitOperator stored under the plan's QGM id. If SplitPattern has already stored one, a fresh
 * PalSplitAdapter over it is pushed; otherwise a PalSplitRef placeholder is pushed and recorded in
 * the context under that id. Either way nothing is popped and the plan is marked translated.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.unary;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.SplitRef;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitAdapter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitRef;

public final class SplitRefPattern
      extends AbstractPattern
{
   //  SplitRefPattern()
   public SplitRefPattern()
   {
      super.setParentNode(new PatternNode(xtc.server.xmlSvc2.
            optimizer.plans.SplitRef.class));
   }

   //  translate
   protected void translate(Plan plan, TranslationContext context,
         ArrayList<Plan> children)
         throws TranslationException
   {
      // if this is the correct plan node
      if (plan instanceof xtc.server.xmlSvc2.optimizer.plans.SplitRef)
      {
         SplitRef splitRef = null;

         // if this is the correct plan node
         if (plan instanceof SplitRef)
         {
            splitRef = (SplitRef) plan;
            int id = splitRef.getQgmID();
            PalSplitOperator splitOp = context.getSplitSubtree(id);

            // Each reference gets its own adapter, while the split operator beneath it is shared.
            if (splitOp != null)
               context.push(new PalSplitAdapter(splitOp));
            else
            {
               PalSplitRef ref = new PalSplitRef(id);
               context.push(ref);
               // Records the placeholder under the same id used for the lookup, keeping it
               // reachable through the context.
               context.addSplitRef(id, ref);
            }

            // mark the plan as done
            plan.setTranslated(true);
         }
      }
   }
}
