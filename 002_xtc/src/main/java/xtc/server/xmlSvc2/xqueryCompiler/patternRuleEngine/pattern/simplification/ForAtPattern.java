package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryInBindingExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;

/**
 * "for $var at $pos" pattern is transformed to
 *  "for $var" whenever $pos is not referenced
 *  in the FLWOR expression.
 *  
 */
public class ForAtPattern extends AbstractPattern implements Pattern {

	/**
	 * Name of the position variable of the current match; set by transform and read by
	 * containsPosVar, so each transform call overwrites it.
	 */
	private String posVarName = null;
	
	public ForAtPattern() {
		// Create pattern representing
		// "for $var in (cond1) at $pos where ... return"
		//       ^-- in-Binding
		patternRoot = new PatternNode(
                "XTCxqueryForClause",              // name of root node
                null,                              // no parent
                PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, null
        );
		// Only in-bindings that declare a position variable can match, so transform can assume
		// getPosVar is set.
		ProgrammedMatcher match = new ProgrammedMatcher() {
			@Override
			public boolean match(PatternNodeHit node) {
				XTCxqueryInBindingExpr binding = (XTCxqueryInBindingExpr)node.getHitMatchable();
				return binding.hasPosVar();
			}
		};
		// The in-binding is optional in the pattern, yet transform reads match node 0 of this type
		// without a null check.
		new PatternNode(
				"XTCxqueryInBindingExpr", // a in-binding with position var
				patternRoot,
				PatternNode.PATTERN_CHILD_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE,
				match				      // match only non-null positionVar
		);
		// Clauses in which the position var name may show up
		PatternNode whereCond = new PatternNode(
				"XTCxqueryWhereClause",
				patternRoot,
				PatternNode.PATTERN_CHILD_AXIS, PatternNode.PATTERN_STAR_OCCURRENCE,
				null                      // no special matching
		);
		// Variable references under where, order by and return are gathered so transform can look
		// for the position variable by name.
		new PatternNode(
        		"XTCxqueryVarRef",
        		whereCond, // parent in the tree
        		PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_STAR_OCCURRENCE,
        		null       // no special matching
        );
		PatternNode orderByCond = new PatternNode(		
				"XTCxqueryOrderByClause",
				patternRoot,
				PatternNode.PATTERN_CHILD_AXIS, PatternNode.PATTERN_STAR_OCCURRENCE,                     
				null                      
		);
		new PatternNode(
        		"XTCxqueryVarRef",
        		orderByCond, 
        		PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_STAR_OCCURRENCE,      
        		null       
        );
		PatternNode returnCond = new PatternNode(		
				"XTCxqueryReturnClause",
				patternRoot,
				PatternNode.PATTERN_CHILD_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE,                     
				null                      
		);                                      
		// References to var in-binding
		new PatternNode(
        		"XTCxqueryVarRef",
        		returnCond, 
        		PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_STAR_OCCURRENCE,      
        		null       
        );
		
		// Must run after every PatternNode is built so the exposed list holds the whole tree.
		patternNodes = exposePatternNodes();
	}

	@Override
	public void transform(Match match) throws XTCexception {
		MatchNode root = match.getMatchNode();
		
		// Retrieve position variable name
		MatchNode binding = root.getMatchNode(0, "XTCxqueryInBindingExpr");
		XTCxqueryInBindingExpr bexpr = (XTCxqueryInBindingExpr)binding.getHit().getHitMatchable();
		// Stored in a field because containsPosVar compares against it.
		posVarName = bexpr.getPosVar();
		
		// Check if a reference exists for where, oderby and return clause.
		// In case of a failing condition, transformation aborts
		int refsFound= 0;
		MatchNode whereCond = root.getMatchNode(0, "XTCxqueryWhereClause");
		MatchNode orderByCond = root.getMatchNode(0, "XTCxqueryOrderByClause");
		MatchNode returnCond = root.getMatchNode(0, "XTCxqueryReturnClause");
		if(this.containsPosVar(whereCond)
		|| this.containsPosVar(orderByCond)
		|| this.containsPosVar(returnCond)) {
			// A single reference in any of the three clauses is enough to keep the position
			// variable.
			refsFound++;
		}
		
		if(refsFound == 0) {
			// Position variable is unused, so remove it
			bexpr.removePosVar();
		}
	}
	
	/**
	 * A null clause means that clause was absent from the match and holds no reference.
	 */
	private boolean containsPosVar(MatchNode clause) throws XTCexception {
		// Check the sub tree of the clause, if present
		if(clause != null) {
			// Grep all var-refs in this sub tree
			ArrayList<MatchNode> vrefs = clause.getMatchNodes("XTCxqueryVarRef");
			// Iterate index var refs and compare with the one of the for clause
			for(MatchNode vref : vrefs) {
				XTCxqueryVarRef referenced = (XTCxqueryVarRef)vref.getHit().getHitMatchable();
				// Comparison is by qualified name only, so any variable with the same name counts
				// as a use.
				if(referenced.getQName().equals(posVarName)) return true;
			}
		}
		return false;
	}	
	
}
