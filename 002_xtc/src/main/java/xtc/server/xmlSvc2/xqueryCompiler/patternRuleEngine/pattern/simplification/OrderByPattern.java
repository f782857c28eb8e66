package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryForLetClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryOrderSpec;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryOrderSpecList;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;

/**
 * Simplifies the "order by" clause:
 * Order specs that contain no variable reference are removed. If no
 * order spec is left, the whole "order by" clause is removed.
 * 
 */
public class OrderByPattern extends AbstractPattern implements Pattern {

	/**
	 * Pattern: order by, then an optional spec list, then specs, each with variable references
	 * under it.
	 */
	public OrderByPattern() {
		// Create pattern representing
		// "order by $a,$b ..."
		//       ^-- specs
		patternRoot = new PatternNode(
				"XTCxqueryOrderByClause", // appears in a order by cond
				null,                    // without predecessor
				PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE,                    // must appear extactly once
				null                     // no programmed match needed
				);
		PatternNode specList = new PatternNode(
				"XTCxqueryOrderSpecList",
				patternRoot,
				PatternNode.PATTERN_CHILD_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, null
				);		
		
		PatternNode spec = new PatternNode(
				"XTCxqueryOrderSpec",
				specList,           // order specification list 
				PatternNode.PATTERN_CHILD_AXIS, PatternNode.PATTERN_MULT_OCCURRENCE, null         
		);
	
		new PatternNode(
				"XTCxqueryVarRef",
				spec,           // order specification 
				PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_STAR_OCCURRENCE, null         
		);
	
		patternNodes = exposePatternNodes();
	}

	@Override
	public void transform(Match match) throws XTCexception {
		
		MatchNode root = match.getMatchNode();
		MatchNode specListNode = root.getMatchNode(0, "XTCxqueryOrderSpecList");
		XTCxqueryOrderSpecList specList = (XTCxqueryOrderSpecList)specListNode.getHit().getHitMatchable();
		
		// Only the specs the matcher found are visited; removing one from specList does not change
		// this list.
		ArrayList<MatchNode> specNodes = specListNode.getMatchNodes("XTCxqueryOrderSpec");
		for(MatchNode specNode : specNodes) {
			ArrayList<MatchNode> varRefs = specNode.getMatchNodes("XTCxqueryVarRef");
			// A spec with no variable reference has the same key for every tuple, so it has no
			// effect on the ordering and can be removed.
			if(varRefs.size() == 0) {
				specList.removeSpec(
						(XTCxqueryOrderSpec)specNode.getHit().getHitMatchable()
				);
				// If no more order specs are left, then remove order clause
				if(specList.isEmpty()) {
					((XTCxqueryForLetClause)root.getHit().getHitMatchable().getParent()).removeOrderByClause();
				}
			}
		}
	}

}
