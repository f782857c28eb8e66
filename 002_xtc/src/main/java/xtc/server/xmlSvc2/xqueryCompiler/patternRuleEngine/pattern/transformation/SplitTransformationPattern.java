/*
 * Maps a matched QGM split operation to a new PAL split operator. That operator is registered with
 * the split operation both as its split operator and as a tuple generator, and no plan is added
 * here.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitOperator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;

public class SplitTransformationPattern extends AbstractPattern implements Pattern {

    /**
     * Query context used to build the PAL split operator.
     */
    private XTCxqueryContext context;


    public SplitTransformationPattern(XTCxqueryContext context) {

        this.context = context;

        // Define the matchable: QgmSplitOp  
        patternRoot = new PatternNode("QgmSplitOp", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, null);
        patternNodes = exposePatternNodes();
    }

    /**
     * The PAL split operator is built from the context alone, with nothing taken from the QGM
     * split operation's tuple variables.
     */
    public void transform(Match match) throws XTCexception {

        QgmSplitOp splitOp = (QgmSplitOp) match.getMatchNode().getHit().getHitMatchable();
        splitOp.getTupleVariables();
        PalSplitOperator splitPalOp = new PalSplitOperator(context);


        // register the pal operator at the split op and as its tuple generator
        splitOp.setSplitOp(splitPalOp);
        splitOp.addTupleGenerator(splitPalOp);


    }


}
