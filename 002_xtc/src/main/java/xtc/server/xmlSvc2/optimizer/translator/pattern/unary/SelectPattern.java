/*
 * Translates a Select plan into a chain of PAL operators and leaves the top of that chain on the
 * translation context stack. The chain is built one of three ways: ordered, when every
 * tuple-variable reference in the output expressions is covered by the sort spec; eager, when a
 * tuple variable after the first is a for variable; and standard otherwise. Wrappers for context
 * size, position, distinct document order and output ordering may then be added. Last, one
 * translated input per tuple variable is popped from the stack and attached to the bottom tuple
 * generator, first tuple variable deepest.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.unary;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBinaryExpr;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSelectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSortProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleSortOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerSelectTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalLazySelectTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public final class SelectPattern
      extends AbstractPattern
{
   //  SelectPattern()
   public SelectPattern()
   {
      // set the parent node
      super.setParentNode(new PatternNode(xtc.server.xmlSvc2.
            optimizer.plans.Select.class));
   }

   //  translate
   protected void translate(Plan plan, TranslationContext context,
         ArrayList<Plan> children)
         throws TranslationException
   {
      // An XTCexception from any operator constructor is caught at the end and rethrown as a
      // TranslationException with it as the cause.
      try
      {
         // if the plan was matched
         if (plan instanceof xtc.server.xmlSvc2.optimizer.plans.Select && !plan.isTranslated())
         {
            // cast the plan to select
            Select select = (Select) plan;

            // get the predicate and sort specs
            QgmExpression predicate = null;
            // Both stay null when the select has none, and each later step tests them for null to
            // decide whether to add a select or sort operator.
            QgmSortingSpecification sortingSpec = null;
            if (select.getPredicate() != null)
               predicate = select.getPredicate();
            if (select.getSortingSpecification() != null)
               sortingSpec = select.getSortingSpecification();

            // get the list of tuple variables
            QgmProjectionSpecification PrjSpec =
                  select.getProjectionSpecification();
            ArrayList tupleVariables = select.getTupleVariables();

            //  create the operator
            PalAbstractOperator operator = null;

            // isStandardBehavior stays true until the ordered or the for branch builds the chain,
            // so at most one of the three branches builds it.
            boolean outputOrdered = true;

            boolean isStandardBehavior = true;

            if (sortingSpec != null)
            {
               ArrayList outputExprs = PrjSpec.getOutputExpressions();
               Iterator iter;
               QgmTupleVariableRef tupleVarRef;
               ArrayList<QgmTupleVariable> ordTupVars =
                     new ArrayList<QgmTupleVariable>();

               outputOrdered = true;
               // Both loops stop at the first reference the sort spec does not contain. Output
               // expressions that reference $a and $b, with a sort on $a only, give false at $b.
               // If no output expression holds a reference, outputOrdered stays true and
               // ordTupVars stays empty.
               for(iter = outputExprs.iterator();
                     outputOrdered && iter.hasNext();)
               {
                  for(Iterator tupleRefIter = ((QgmExpression)
                        iter.next())
                        .getTupleVariableRefs().iterator();
                        outputOrdered && tupleRefIter.hasNext();)
                  {
                     tupleVarRef = (QgmTupleVariableRef)
                           tupleRefIter.next();
                     if (sortingSpec.containsTupVarRef(tupleVarRef))
                     {
                        // A tuple variable is added once per reference to it, so it can appear
                        // more than once in the list.
                        ordTupVars.add(tupleVarRef.getTupleVariable());
                     }
                     else
                        outputOrdered = false;
                  }
               }

               if (outputOrdered)
               {
                  isStandardBehavior = false;
                  // Every tuple variable the output depends on is switched to a FOR quantifier
                  // before the eager generator is built over all the tuple variables.
                  for (QgmTupleVariable tupleVar : ordTupVars)
                     tupleVar.setQuantifier(
                           xtc.server.xmlSvc2.xqueryCompiler.qgm.
                           QgmTupleVariable.Quantifier.FOR);
                  PalEagerSelectTupleGenerator tupleGen = null;
                  tupleGen = new PalEagerSelectTupleGenerator(
                        context.getXQueryContext(), tupleVariables);
                  operator = tupleGen;
                  TranslatorHelp.hashTupleGenerator(context, select, tupleGen);

                  if (predicate != null && operator != null)
                  {
                     // The select filters generator tuples before the sort-project operator orders
                     // and projects them, and both are built with eager set to true.
                     operator = new PalSelectOperator(
                           context.getXQueryContext(), predicate, operator,
                           tupleGen, true,
                           tupleVariables);
                  }

                  // add the sort project operator
                  operator = new PalSortProjectOperator(
                           context.getXQueryContext(), sortingSpec, PrjSpec,
                           operator, tupleGen, true);
               }
            }


            boolean hasFor = false;
            // The scan starts at index 1, so a for quantifier on the first tuple variable alone
            // leaves hasFor false. [for A, let B] gives false, while [let A, for B] gives true.
            for (int x = 1; x < tupleVariables.size(); x++)
            {
               if (((QgmTupleVariable) tupleVariables.get(x)).isFor())
               {
                  hasFor = true;
                  break;
               }
            }

            // This branch runs after the ordered branch and is skipped when the ordered chain was
            // already built.
            if (hasFor && isStandardBehavior)
            {
               // This chain passes eager true to every operator and ends in a plain project
               // operator, with no sort operator added.
               isStandardBehavior = false;
               PalEagerSelectTupleGenerator tupleGen = null;
               tupleGen = new PalEagerSelectTupleGenerator(
                     context.getXQueryContext(), tupleVariables);
               operator = tupleGen;
               TranslatorHelp.hashTupleGenerator(context, select, tupleGen);

               // add the select operator if needed
               if (predicate != null && operator != null)
               {
                  operator = new PalSelectOperator(context.getXQueryContext(),
                        predicate, operator, tupleGen, true, tupleVariables);
               }

               // add the project operator if needed
               if (PrjSpec != null)
               {
                  operator = new PalProjectOperator(context.getXQueryContext(),
                        PrjSpec, operator, tupleGen, true);
               }
            }


            if (isStandardBehavior)
            {
               // create the tuple generator
               PalAbstractTupleGenerator tupleGen = null;
               boolean eager = false;
               // One tuple variable gets an eager generator, and the operators above it are built
               // with eager true. Two or more get a lazy generator with eager false. With none,
               // tupleGen stays null.
               if (tupleVariables.size() == 1)
               {
                  tupleGen = new PalEagerSelectTupleGenerator(
                        context.getXQueryContext(), tupleVariables);
                  eager = true;
               }
               else if (!tupleVariables.isEmpty())
               {
                  tupleGen = new PalLazySelectTupleGenerator(
                        context.getXQueryContext(), tupleVariables);
               }
               // In each branch the generator is handed to hashTupleGenerator before any operator
               // is stacked on it.
               TranslatorHelp.hashTupleGenerator(context, select, tupleGen);
               operator = tupleGen;

               // add the select operator if needed
               if (predicate != null && operator != null)
               {
                  // eager here follows the generator kind, so a lazy generator gets a select built
                  // with eager false.
                  operator = new PalSelectOperator(context.getXQueryContext(),
                        predicate, operator, tupleGen, eager, tupleVariables);
                  ((PalSelectOperator) operator).getPredicate();
               }

               // if we have an order spec, sort and project the results
               if (sortingSpec != null && operator != null)
               {
                  // When there is a sort spec, the sort-project operator takes the place of the
                  // plain project and receives PrjSpec itself.
                  operator = new PalSortProjectOperator(
                        context.getXQueryContext(), sortingSpec, PrjSpec,
                        operator, tupleGen, eager);
               }
               else if (PrjSpec != null)
               {
                  operator = new PalProjectOperator(context.getXQueryContext(),
                        PrjSpec, operator, tupleGen, eager);
               }
            }

            // if a context value is needed, add it
            if ((PrjSpec.getContextSize() ||
                  PrjSpec.getContextPosition() ||
                  PrjSpec.getDistinctDocOrder()))
               operator = new PalDdoCpCsOperator(context.getXQueryContext(),
                     PrjSpec, operator);

            // The output-ordering sort wraps the DdoCpCs operator when both apply, so it becomes
            // the topmost operator pushed.
            if (PrjSpec.hasOutputOrdering())
            {
               operator = new PalTupleSortOperator(context.getXQueryContext(),
                     operator, PrjSpec.getOutputOrdering());
            }

            // connect the children to the new operator
            PalAbstractOperator child = operator;
            // Follows getInput links down to the bottommost operator, which in every branch is the
            // tuple generator the chain was built on.
            while (child.getInput() != null)
               child = (PalAbstractOperator) child.getInput();
            int size = tupleVariables.size();
            PalOperator[] inputs = new PalOperator[size];

            // Pops in reverse so the inputs keep their stack order. With three tuple variables,
            // the top of the stack fills inputs[2] and the third entry down fills inputs[0].
            for (int x = size-1; x >= 0; x--)
               inputs[x] = context.pop();

            // Inputs are attached only when the bottom operator is a tuple generator; otherwise
            // the popped operators are not used.
            if (child instanceof PalAbstractTupleGenerator)
               ((PalAbstractTupleGenerator)child).setInputOperators(inputs);

            // The finished chain takes the place of the size popped inputs as a single stack
            // entry.
            context.push(operator);
            plan.setTranslated(true);
         }
      }
      catch (XTCexception xte)
      {
         throw new TranslationException(xte);
      }
   }

   private void correctPosition(ArrayList<QgmOperator> queue)
   {
      // for every element in the queue
      for (QgmOperator op : queue)
      {
         // if the current operator is a tuple access
         if (op instanceof PalTupleAccessOperator)
         {
            PalTupleAccessOperator accessOp = (PalTupleAccessOperator) op;
            try
            {
               int modPos = accessOp.getTupleAccessPosition() - 1;
               int modMask = accessOp.getProjectionMask() - 1;
               if (op.getParent() instanceof XTCxqueryBinaryExpr)
               {
                  modPos = 2;
                  modMask = 2;
               }
               int position = accessOp.getTupleAccessPosition() - modPos;
               int mask = accessOp.getProjectionMask() - modMask;
               accessOp.setTupleAccessPosition(position);
               accessOp.setProjectionMask(mask);
            } catch (XTCexception xte)
            {
               xte.printStackTrace();
            }
         }
         else if (op instanceof XTCxqueryBinaryExpr)
         {
            correctPosition(((XTCxqueryBinaryExpr) op).getQgmOperands());
         }
      }
   }
}
