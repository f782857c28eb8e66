/*
 * Translates an Unnest plan node into a PalUnnestingOperator and splices it into the physical plan
 * being built on the translation context's stack. The split mask comes from the first nest
 * reference of the unnest's nesting specification, or is -1 when there is none. The tuple width
 * and the position()/last() flags come from the input operator of the first tuple variable. The
 * innermost operator of the new operator's input chain receives the operator popped from the
 * stack. The finished operator is then pushed back. The child plan's operator must therefore
 * already be on top of the stack when translate runs.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.unary;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Unnest;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalUnnestingOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmNestingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Pattern to translate the unnest boxes
 * into an unnesting operator.
 */
public final class UnnestPattern extends AbstractPattern {

    /** Constructor */
    public UnnestPattern() {
        // The pattern's root node matches plans of class Unnest.
        super.setParentNode(new PatternNode(Unnest.class));
    }

    /** @see AbstractPattern#translate(Plan, TranslationContext, ArrayList)*/
    @Override
    protected void translate(final Plan plan, final TranslationContext translationContext, final ArrayList<Plan> resultingPlans)
                                                                                                                         throws TranslationException {
        PalUnnestingOperator result;
        PalAbstractOperator operator;
        PalOperator inputOperator;
        Unnest unnest;
        QgmTupleVariableRef splitReference;
        int splitMask;
        ArrayList tupleVariables;
        QgmNestingSpecification nestingSpec;
        QgmOperator inputDocumentOperator;
        int tupleWidth;
        int numberOfUniqueMasks;

        try {
            // Plans of any other class leave the stack and the translated flag untouched.
            if (plan instanceof Unnest) {
                unnest = (Unnest) plan;
                tupleVariables = unnest.getTupleVariables();
                // Only the first tuple variable is consulted for the input operator, so an empty
                // list fails here with an IndexOutOfBoundsException rather than an XTCexception.
                inputDocumentOperator = ((QgmTupleVariable) tupleVariables.get(0))
                                                                                  .getInput();
                tupleWidth = inputDocumentOperator.getProjectionSpecification()
                                                                               .getTupleSize(false);

                nestingSpec = unnest.createAndGetNestingSpecification();

                // -1 is passed on when the nesting specification has no nest references; otherwise
                // only the first reference's projection mask is used and any further references
                // are ignored.
                splitMask = -1;
                if (nestingSpec.getNestRefs() != null) {
                    splitReference = nestingSpec
                                                                      .getNestRefs()
                                                                      .get(0);
                    splitMask = splitReference.getProjectionMask();
                }
                // check whether input tuple variables have position() or last()
                numberOfUniqueMasks = 1; // tuple variable index tuples
                if (inputDocumentOperator.getProjectionSpecification()
                                                                      .hasPositionFunction()) {
                    numberOfUniqueMasks++;
                }

                if (inputDocumentOperator.getProjectionSpecification()
                                                                      .hasLastFunction()) {
                    numberOfUniqueMasks++;
                }

                result = new PalUnnestingOperator(translationContext.getXQueryContext(), tupleVariables, splitMask, tupleWidth,
                                                         numberOfUniqueMasks);

                // Walks from the new operator down its input chain to the innermost operator; that
                // operator must be a PalAbstractTupleGenerator, or the cast below throws
                // ClassCastException.
                operator = (PalAbstractOperator) result;
                while (operator.getInput() != null) {
                    operator = (PalAbstractOperator) operator.getInput();
                }

                // set the input of the query
                inputOperator = translationContext.pop();

                ((PalAbstractTupleGenerator) operator).setInputOperators(new PalOperator[] {inputOperator});
                // Both the input array and the single input are set to the same popped operator.
                operator.setInput(inputOperator);

                translationContext.push(result);
                plan.setTranslated(true);
            }
        } catch (final XTCexception exception) {
            // Only a fixed message reaches the caller; the XTCexception is not attached as cause.
            throw new TranslationException("Error while translating the unnest operator");
        }

    }
}
