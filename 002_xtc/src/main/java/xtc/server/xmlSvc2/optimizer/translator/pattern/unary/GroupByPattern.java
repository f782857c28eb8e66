package xtc.server.xmlSvc2.optimizer.translator.pattern.unary;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.optimizer.plans.GroupBy;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalGroupingOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmNestingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Translates a GroupBy plan into a PalGroupingOperator whose bottom tuple generator reads the
 * translated input from the stack.
 */
public class GroupByPattern
      extends AbstractPattern
{
   //  GroupByPattern()
   public GroupByPattern()
   {
      // Registers GroupBy as the plan class this pattern matches.
      super.setParentNode(new PatternNode(
            xtc.server.xmlSvc2.optimizer.plans.GroupBy.class));
   }

   //  translate
   protected void translate(Plan plan, TranslationContext context,
         ArrayList<Plan> childTrans)
         throws TranslationException
   {
      // Any XTCexception raised while building operators is rethrown as a TranslationException
      // with the original as its cause.
      try
      {
         // if the plan node was matched
         if (plan instanceof GroupBy)
         {
            // type convert to group by plan
            GroupBy groupBy = (GroupBy) plan;

            // get the collection of tuple variables
            ArrayList tupleVariables = groupBy.getTupleVariables();

            // create the projection mask for grouping and compute the
            // nest mask
            int length = ((QgmTupleVariable) tupleVariables.get(0)).getInput().
                  getProjectionSpecification().getTupleSize(true);
            // The nest mask has one slot per position of the first tuple variable's input tuple,
            // and each nest ref marks the slot at its projection mask. For example, length 4 with
            // nest refs at 1 and 3 gives false, true, false, true.
            QgmNestingSpecification nestSpec =
                  groupBy.createAndGetNestingSpecification();
            // A nest ref whose projection mask is at or beyond length throws
            // ArrayIndexOutOfBoundsException.
            boolean[] nestMask = new boolean[length];
            for (int i = 0; i < nestMask.length; i++)
               nestMask[i] = false;
            int numRefs = 0;

            // for every nest ref, record it in the mask
            for(Iterator it = nestSpec.getNestRefs().iterator(); it.hasNext();
                  numRefs++)
               nestMask[((QgmTupleVariableRef)it.next())
                     .getProjectionMask()] = true;

            // create the standard grouping operator
            PalGroupingOperator group = new PalGroupingOperator(
                  context.getXQueryContext(),
                  tupleVariables,
                  nestMask, length, true);

            // walk down to the bottom of the grouping operator
            PalAbstractOperator op = group;
            // The grouping operator may build an input chain of its own, so the tuple generator to
            // feed is the operator at the very bottom, where getInput is null.
            while (op.getInput() != null)
               op = (PalAbstractOperator) op.getInput();

            // add the tuple generator to the bottom of the grouping
            ((PalAbstractTupleGenerator)op)
                  .setInputOperators(new PalOperator[]{context.pop()});

            // place the grouping operator on the stack
            context.push(group);

            // mark this plan as translated
            plan.setTranslated(true);
         }
      } catch (XTCexception xte)
      {
         // throw exception if failed
         throw new TranslationException(xte);
      }
   }
}
