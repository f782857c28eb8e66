/*
 * Turns a matched QGM set operation into a PAL union, except or intersect operator over the set's
 * tuple variables, chosen by the set mode. Before that operator is registered as both plan and
 * tuple generator, the output ordering of each input's projection specification is set to the
 * array {0}.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalExceptOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalIntersectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalUnionOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;

/**
 * Transforms set operations: union, difference and intersection
 * 
 *
 */
public class SetTransformationPattern extends AbstractPattern implements Pattern {



    /**
     * Query context passed to the PAL set operator.
     */
    private XTCxqueryContext context;


    /**
     * Registers one pattern node for QgmSetOp with no programmed matcher.
     */
    public SetTransformationPattern(XTCxqueryContext context) {

        this.context = context;


        // Define the matchable: QgmSetOp  
        patternRoot = new PatternNode("QgmSetOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, null);
        patternNodes = exposePatternNodes();
    }

    public void transform(Match match) throws XTCexception {


        QgmSetOp setOp = (QgmSetOp) match.getMatchNode().getHit().getHitMatchable();
        ArrayList tupleVariables = setOp.getTupleVariables();
        PalAbstractOperator parentOp = null;
        PalAbstractTupleGenerator tupleGenerator = null;

        // Each known mode maps to one operator that serves as both plan root and tuple generator;
        // any other mode throws with the mode in the message.
        if (setOp.getSetMode() == QgmSetOp.SetMode.UNION) {
            tupleGenerator = new PalUnionOperator(context, tupleVariables);
            parentOp = tupleGenerator;
        } else if (setOp.getSetMode() == QgmSetOp.SetMode.DIFFERENCE) {
            tupleGenerator = new PalExceptOperator(context, tupleVariables);
            parentOp = tupleGenerator;
        } else if (setOp.getSetMode() == QgmSetOp.SetMode.INTERSECTION) {
            tupleGenerator = new PalIntersectOperator(context, tupleVariables);
            parentOp = tupleGenerator;
        } else {
            throw new XTCexception("Unknown set operator " + setOp.getSetMode());
        }

        // Inputs whose source has no projection specification are left unchanged; every other
        // input gets an output ordering of {0}.
        for (Iterator it = tupleVariables.iterator(); it.hasNext();) {
            QgmTupleVariable tupleVar = (QgmTupleVariable) it.next();
            QgmProjectionSpecification pSpec = tupleVar.getInput().getProjectionSpecification();
            if (pSpec != null) {
                pSpec.setOutputOrdering(new int[] {0});
            }
        }

        // The set operator becomes the plan, labelled with this class's simple name, and is also
        // registered as the tuple generator.
        if (parentOp != null) {
            setOp.addPlan(parentOp, getClass().getSimpleName());
            setOp.addTupleGenerator(tupleGenerator);
        } else {
            throw new XTCexception("SelectTransformationPattern [transform] could not transform select");
        }
    }

}
