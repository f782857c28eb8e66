package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryReturnClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.type.XTCxqueryCaseClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.type.XTCxquerySwitchExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.type.XTCxqueryTypeswitchExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class TypeswitchPattern extends AbstractPattern implements Pattern {

	private XTCxqueryContext context;
	
	/**
	 * The context is needed to compute the static type of the switch expression.
	 */
	public TypeswitchPattern(XTCxqueryContext context) {
		this.context = context;
		patternRoot = new PatternNode(
                "XTCxqueryTypeswitchExpr",                   // a typeswitch node
                null,                            // no parent
                PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, null
        );
		new PatternNode(
                "XTCxquerySwitchExpr",                   // a switch clause
                patternRoot,
                PatternNode.PATTERN_CHILD_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, null
        );
		PatternNode caseClause = new PatternNode(
                "XTCxqueryCaseClause",                   // a case clause
                patternRoot,
                PatternNode.PATTERN_CHILD_AXIS, PatternNode.PATTERN_MULT_OCCURRENCE, null
        );
		PatternNode caseBody = new PatternNode(
                "XTCxqueryReturnClause",                   // a return clause
                caseClause,                      // case clause as parent
                PatternNode.PATTERN_CHILD_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, null
        );
		new PatternNode(
                "XTCxqueryVarRef",                   // a variable reference
                caseBody,                            // body as parent
                PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_STAR_OCCURRENCE, null
        );
		PatternNode bodyDefault = new PatternNode(
                "XTCxqueryReturnClause",         // a return clause
                patternRoot,                     // typeswitch as parent
                PatternNode.PATTERN_CHILD_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, null
        );
		new PatternNode(
                "XTCxqueryVarRef",                   // a variable reference
                bodyDefault,                     // body as parent
                PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_STAR_OCCURRENCE, null
        );
		
		patternNodes = exposePatternNodes();
	}

	@Override
	public void transform(Match match) throws XTCexception {
		MatchNode root = match.getMatchNode();
		
		// Get typeswitch and switch expression
		XTCxqueryTypeswitchExpr typesw = (XTCxqueryTypeswitchExpr)root.getHit().getHitMatchable();
		XTCxquerySwitchExpr switchExpr = (XTCxquerySwitchExpr)root.getMatchNode(0, "XTCxquerySwitchExpr").getHit().getHitMatchable();
		// Plus all case branches
		ArrayList<MatchNode> caseClauses = root.getMatchNodes("XTCxqueryCaseClause");
		
		// Get static type of switch / case expression
		XTCxqueryType switchExprType = switchExpr.getStaticType(context);
		
		// Retrieve matching case branch by filtering clauses. Return type can
		// be fetched from expression
		int matchingCase  = caseClauses.size();
		// Once any case type is a subtype of the static type, the branch cannot be decided at
		// compile time and nothing is rewritten.
		boolean subtypeFound = false; // No subtyping relationships are allowed
		for(int i=0; i<caseClauses.size(); i++) {
			MatchNode caseClause = caseClauses.get(i);
			XTCxqueryCaseClause clause = (XTCxqueryCaseClause)caseClause.getHit().getHitMatchable();
			XTCxqueryType caseType = clause.getPredefinedType();

			// Compare the case type with the static type of the switch expression
			if(caseType.matches(switchExprType)) matchingCase  = i; // may be unknown type
			else if(caseType.hasSubtype(switchExprType)) subtypeFound = true;
		}

		/*
		 *  Substitute sub-nodes with non default clause
		 */
		if(matchingCase < caseClauses.size() && !subtypeFound) {
			MatchNode matchingCaseNode = caseClauses.get(matchingCase);
			XTCxqueryCaseClause clause = (XTCxqueryCaseClause)matchingCaseNode.getHit().getHitMatchable();
			String boundVarName = clause.getVarName();
			
			MatchNode body = matchingCaseNode.getMatchNode(0, "XTCxqueryReturnClause");
			// List structure fixed. Simple comparison by filtering.
			ArrayList<MatchNode> varRefs = body.getMatchNodes("XTCxqueryVarRef");
			ArrayList<XTCxqueryVarRef> refMatchNodes = new ArrayList<XTCxqueryVarRef>();
			for(MatchNode vref : varRefs) {
				XTCxqueryVarRef ref = (XTCxqueryVarRef)vref.getHit().getHitMatchable();
				if(ref.getQName().equals(boundVarName)) refMatchNodes.add(ref);
			}
			
			// With exactly one reference, the switch expression is inlined into it; with none, the
			// body is used as it is; with more than one, the typeswitch is kept so the expression
			// is not duplicated.
			boolean substitute = true;
			if(refMatchNodes.size() == 1) refMatchNodes.get(0).getParent().replaceChild(
			    refMatchNodes.get(0),    // from
			    switchExpr.getExpression()   // to
			); 
			else if(refMatchNodes.size() > 1) substitute = false;

			if(substitute) {
				// Substitute typeswitch with body
				Matchable parent = typesw.getParent();
				XTCxqueryReturnClause bodyImpl = (XTCxqueryReturnClause)
						body.getHit().getHitMatchable();
				XTCxqueryExpression expr = bodyImpl.getExpression();
				parent.replaceChild(typesw, expr);
			}
		}
		/*
		 *  Substitute sub-nodes with default clause
		 */
		else if(!subtypeFound) {
			// No case matched, so the default branch applies and its bound variable is used
			// instead.
			String boundVarName = typesw.getDefaultVarName();
			// Apply variable name substitution
			MatchNode defaultBody = root.getMatchNode(0, "XTCxqueryReturnClause");
			ArrayList<MatchNode> defaultRefs = defaultBody.getMatchNodes("XTCxqueryVarRef");

			// It is safe to substitute the expression in the switch clause
			ArrayList<XTCxqueryVarRef> refMatchNodes = new ArrayList<XTCxqueryVarRef>();
			for(MatchNode vref : defaultRefs) {
				XTCxqueryVarRef ref = (XTCxqueryVarRef)vref.getHit().getHitMatchable();
				if(ref.getQName().equals(boundVarName)) refMatchNodes.add(ref);
			}
			
			boolean substitute = true;
			if(refMatchNodes.size() == 1) refMatchNodes.get(0).getParent().replaceChild(
			    refMatchNodes.get(0),    // from
			    switchExpr.getExpression()   // to
			); 
			else if(refMatchNodes.size() > 1) substitute = false;
			
			if(substitute) {
				// Substitute typeswitch with body
				Matchable parent = typesw.getParent();
				XTCxqueryReturnClause bodyImpl = (XTCxqueryReturnClause)
						defaultBody.getHit().getHitMatchable();
				XTCxqueryExpression expr = bodyImpl.getExpression();
				parent.replaceChild(typesw, expr);
			}
		}
		
	}
	
}
