/*
 * Maps a Set plan to a union, except or intersect physical operator over the plan's tuple
 * variables. The operator is registered with the context for this plan. The output ordering of
 * every input projection specification is set to its first column. The operators for the two
 * inputs are then popped from the context stack and set as its inputs, and the new operator is
 * pushed back with the plan marked translated. Any other plan type passes through without effect.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.binary;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Set;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.TranslatorHelp;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalExceptOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalIntersectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalUnionOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;

public class SetPattern extends AbstractPattern {

    public SetPattern() {
        super.setParentNode(new PatternNode(Set.class));
    }

    @Override
    protected void translate(Plan plan, TranslationContext ctx, ArrayList<Plan> children) throws TranslationException {
        try {

            // The type check makes this a no-op for anything else. Unlike other patterns, this one
            // does not skip plans already translated.
            if (plan instanceof Set) {
                Set setOp = (Set) plan;
                // retrieve tuple variables
                ArrayList<QgmTupleVariable> tupleVariables = setOp.getTupleVariables();
                // create the appropriate physical operator
                PalAbstractTupleGenerator father = null;
                if (setOp.getSetMode() == QgmSetOp.SetMode.UNION) {
                    father = new PalUnionOperator(ctx.getXQueryContext(), tupleVariables);
                } else if (setOp.getSetMode() == QgmSetOp.SetMode.DIFFERENCE) {
                    father = new PalExceptOperator(ctx.getXQueryContext(), tupleVariables);
                } else if (setOp.getSetMode() == QgmSetOp.SetMode.INTERSECTION) {
                    father = new PalIntersectOperator(ctx.getXQueryContext(), tupleVariables);
                } else
                    throw new XTCexception("Unknown set operator " + setOp.getSetMode());

                // and register it as basic variable producing operator
                TranslatorHelp.hashTupleGenerator(ctx, plan, father);

                // now hack away and set the ordering on all input projection specifications to the top level

                for (QgmTupleVariable tv : tupleVariables) {
                    QgmProjectionSpecification proj = tv.getInput().getProjectionSpecification();
                    // The ordering {0} means ordering by the first output column; inputs without a
                    // projection specification are left unchanged.
                    if (proj != null)
                        proj.setOutputOrdering(new int[]{0});
                }


                // Cannot fire, since every branch above either sets father or throws.
                if (father == null)
                    throw new XTCexception("SelectTransformationPattern [transform] could not transform select");

                // get first "children" operators as input to the new operator
                PalOperator in2 = ctx.pop();
                PalOperator in1 = ctx.pop();
                father.setInputOperators(new PalOperator[]{
                        in1,
                        in2
                });

                ctx.push(father);
                plan.setTranslated(true);


            }
        } catch (XTCexception e) {
            // Every XTCexception, including an unknown set mode, leaves as a TranslationException
            // wrapping it.
            throw new TranslationException(e);
        }
    }
}
