package xtc.server.xmlSvc2.optimizer.translator.pattern.unary;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Project;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;

/**
 * Translates a Project plan into a PalProjectOperator. The stacked input must be a
 * PalTupleGenerator, which also serves as the operator's generator.
 */
public final class ProjectPattern
      extends AbstractPattern
{
   //  ProjectPattern()
   public ProjectPattern()
   {
      // Registers Project as the plan class this pattern matches.
      super.setParentNode(new PatternNode(xtc.server.xmlSvc2.
            optimizer.plans.Project.class));
   }

   //  translate()
   protected void translate(Plan plan, TranslationContext context,
         ArrayList<Plan> children)
         throws TranslationException
   {
      // if the plan is a project plan
      if (plan instanceof xtc.server.xmlSvc2.optimizer.plans.Project)
      {
         // get the project input from the stack
         PalOperator child = context.pop();

         // The input is popped before this check, so on failure it is not pushed back on the
         // stack.
         try
         {
            // ensure that the child is a tuple generator
            if (!(child instanceof PalTupleGenerator))
            {
               //  throw an exception
               throw new TranslationException("Not implemented yet");
            }

            // add the translation to the stack
            PalTupleGenerator generator = (PalTupleGenerator) child;
            // The same child is passed both as input and as generator.
            context.push(
                  new PalProjectOperator(context.getXQueryContext(),
                  plan.getProjectionSpecification(), child, generator, true));

            // mark the plan as translated
            plan.setTranslated(true);

         } catch (XTCexception xte)
         {
            // throw a new exception
            throw new TranslationException(
                  "Could not translate project plan");
         }
      }
   }
}
