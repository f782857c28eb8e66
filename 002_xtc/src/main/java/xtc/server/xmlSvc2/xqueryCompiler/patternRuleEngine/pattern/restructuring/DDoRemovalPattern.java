/*
 * Finds tuple variables with the EXISTS quantifier whose input operator's projection asks for
 * distinct document order, and clears that flag. The matcher does all the checks, so transform
 * only rereads the same input operator and resets the flag. A hit whose input has no projection
 * specification is never accepted.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;

public class DDoRemovalPattern extends AbstractPattern implements Pattern {

	@Override
	public boolean keepInMesh() {
		return false;
	}

	public DDoRemovalPattern() {
		ProgrammedMatcher existsChecker = new ProgrammedMatcher() {
			public boolean match(PatternNodeHit hit) throws XTCexception {
				QgmTupleVariable existsVar = (QgmTupleVariable) hit.getHitMatchable();
				// Non-existential variables are left unchanged, so their inputs keep their order
				// requirement.
				if (!existsVar.isExists()) {
					return false;
				}
		   	   	
				// the input must request distinct document order
				QgmOperator childOp = existsVar.getInput();
		   	   	QgmProjectionSpecification projSpec = childOp.getProjectionSpecification();
		   	   	
		   	   	// A null projection specification has no flag to clear, and rejecting it here
		   	   	// keeps transform from dereferencing null.
		   	   	return (projSpec != null && projSpec.getDistinctDocOrder() == true);
			}
		};
		patternRoot = new PatternNode("QgmTupleVariable", null, PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, existsChecker);
		this.patternNodes = exposePatternNodes();
	}

	@Override
	public void transform(Match match) throws XTCexception {
		// Any runtime failure, such as a failed cast, is rethrown as XTCexception so the caller
		// sees the declared exception type.
		try {
		   	   MatchNode root = match.getMatchNode();
		   	   QgmTupleVariable existsVar = (QgmTupleVariable) root.getHit().getHitMatchable();
		   	   QgmOperator childOp = existsVar.getInput();
		   	   QgmProjectionSpecification projSpec = childOp.getProjectionSpecification();
		   	   // an existential check does not need distinct document order
		   	   projSpec.setDistinctDocOrder(false);
		} catch (Exception e) {
			throw new XTCexception(e);
		}
	}

}
