package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.transformation;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalLazySelectTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmDummyExpression;

/** Class implementing the DummyExprTransformationPattern of the pattern rule engine.
  *  The DummyExprTransformationPattern attaches a lazy select tuple generator
  *  over the dummy expression's tuple variable to a QgmDummyExpression.
 */
public class DummyExprTransformationPattern extends AbstractPattern implements Pattern {
    
	/** the context */
	private XTCxqueryContext context;
	
	/** Creates the pattern matching a dummy expression. */
	public DummyExprTransformationPattern(XTCxqueryContext context) {
        // Rule that gives each matched dummy expression its own tuple generator, with no further
        // checks.
        super();
        
        this.context = context;
        		        
		patternRoot = new PatternNode("QgmDummyExpression", null, PatternNode.PATTERN_DESCENDANT_AXIS,PatternNode.PATTERN_ONCE_OCCURRENCE, null);
        
        patternNodes = exposePatternNodes();
	}

    /** Attach a tuple generator to the matched dummy expression.
     *  @see xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern#transform(Match m)
     */
    @Override
    public void transform(Match m) throws XTCexception {
        QgmDummyExpression operator = (QgmDummyExpression) (m.getMatchNode().getHit().getHitMatchable());
    
        // The generator covers exactly one tuple variable, the dummy expression's own.
        ArrayList<QgmTupleVariable> list = new ArrayList<QgmTupleVariable>(1);
        list.add(operator.getTupleVariable());

        //for simplicity's sake use a lazy select tuple generator
        PalLazySelectTupleGenerator tupleGenerator = 
            new PalLazySelectTupleGenerator(context, list);
        
        // Each application adds another generator to the same expression.
        operator.addTupleGenerator(tupleGenerator);
       
    }
}
