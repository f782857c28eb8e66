package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification;

import java.util.ArrayList;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryReturnClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryForLetClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryLetBindingExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryLetClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryOrderByClause;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.MatchableObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;

public class LetPattern extends AbstractPattern implements Pattern {

	public LetPattern() {
		// Create pattern representing
		// "let $a := (cond1) return"
		//       ^-- in-Binding in let binding
		ProgrammedMatcher letFilter = new ProgrammedMatcher() {
			@Override
			public boolean match(PatternNodeHit hit) {
				// Any XTCexception rejects the match instead of propagating out of the matcher.
				try {
					XTCxqueryLetClause letClause = (XTCxqueryLetClause)hit.getHitMatchable();
					String varName = letClause.getLetBindingExpr().getQName();
					
					// Check if let-clause contains a where-clause
					if(letClause.getWhereClause() != null) return false;
					// Check if let-clause contains ordering clause
					XTCxqueryOrderByClause orderBy = letClause.getOrderByClause();
					// A let clause with where or order by is never inlined, because moving its
					// binding would change filtering or ordering.
					if(orderBy != null) return false;
					// Check if variable is referenced more than once
					ArrayList<XTCxqueryVarRef> vrefs = getVarRefs(varName, letClause.getReturnClause());
					// Inlining is only allowed for zero or one reference, so the binding
					// expression is never duplicated.
					if(vrefs.size() > 1) return false;

					// Check if it is used by the parent's ordering expression
					XTCxqueryForLetClause forLet=null;
					Matchable current = letClause.getParent();
					// Walks every ancestor, not just the nearest one, so an order by anywhere
					// above that uses the variable blocks inlining.
					while(current != null) {
						if(current instanceof XTCxqueryForLetClause) {
							forLet = (XTCxqueryForLetClause)current;
              XTCxqueryOrderByClause ord = forLet.getOrderByClause();
              if(ord != null) {
                if(containsVariableReference(varName, ord)) return false;
              }
						}
						current = current.getParent();
					}
					
				} catch(XTCexception exc) {
					System.out.println("LetPattern [letFilter] caught exception: " + exc.toString());
					return false;
				}
				// All checks passed: the variable is unused or used once, and no enclosing order
				// by refers to it.
				return true;
			}
		};
		
		patternRoot = new PatternNode(
                "XTCxqueryLetClause",                   // name of root node
                null,                            // no parent
                PatternNode.PATTERN_DESCENDANT_AXIS, PatternNode.PATTERN_ONCE_OCCURRENCE, letFilter
    );
                                      
		patternNodes = exposePatternNodes();
	}

	@Override
	public void transform(Match match) throws XTCexception {
		MatchNode root = match.getMatchNode();
		XTCxqueryLetClause letClause = (XTCxqueryLetClause)
				root.getHit().getHitMatchable();
		XTCxqueryLetBindingExpr ruleCond = letClause.getLetBindingExpr();
		XTCxqueryExpression body         = letClause.getReturnClause();
		
		// Unwrap XTCxqueryExpression from return clause, if exists
		if(body instanceof XTCxqueryReturnClause) {
			// The unwrapped expression is what replaces the let clause in the parent.
			body = ((XTCxqueryReturnClause)body).getExpression();
		}
		
		int refCount = 0;
		XTCxqueryVarRef ref = null;
		// The search still starts at the return clause itself, not at the unwrapped body; both
		// cover the same references.
		ArrayList<XTCxqueryVarRef> vrefs = getVarRefs(letClause.getVarName(), letClause.getReturnClause());
		for(XTCxqueryVarRef vr : vrefs) {
			ref = vr;
			refCount++;
		}
		// With no references the binding expression is dropped and the clause is replaced by its
		// body.
		if(refCount == 0)
		{
			Matchable parent = root.getHit().getHitMatchable().getParent();
			if(parent != null) {
				parent.replaceChild(letClause, body);
			}
		}
		
		// Inline let binding, if variable occurs only once
		if(refCount == 1) {
			// Replace variable reference with binding expression		
			Matchable parent = ref.getParent();
			// A reference with no parent cannot be replaced, so the let clause is left as it is.
			if(parent == null) return;
			// The reference is replaced first; body contains it, so body already holds the inlined
			// expression when it replaces the let clause; a body that is the reference itself
			// becomes the binding expression.
			parent.replaceChild(ref, ruleCond.getExprSingle());
			if(body == ref) body = ruleCond.getExprSingle();
			
			// Replace let clause with its body
			parent = root.getHit().getHitMatchable().getParent();
			if(parent != null) {
				parent.replaceChild(letClause, body);
			}
		}
	}
	
	private static boolean containsVariableReference(String varName, Matchable node) throws XTCexception {
    ArrayList<XTCxqueryVarRef> refs = getVarRefs(varName, node);
    if(refs.size() > 0) return true;
    return false;
	}
	
	/**
	 * Walks the whole subtree top-down and returns every reference whose name equals varName; the
	 * list is empty if none is found.
	 */
	private static ArrayList<XTCxqueryVarRef> getVarRefs(String varName, Matchable node) throws XTCexception {
	  // Collect variable references throughout the existing expression
    TreeWalker treeWalker = new TreeWalker();
    VarRefFinder varRefFinder = new VarRefFinder(varName);
    treeWalker.register(varRefFinder);
    treeWalker.traverseTopDown(node); // performs the search
    return varRefFinder.getVarRefs();
	}
	
	/**
	 * Helper class to grep all variable references from a sub-tree
	 *
	 */
	public static class VarRefFinder implements MatchableObserver {

		private String qname;
		private ArrayList<XTCxqueryVarRef> varRefs;

		public VarRefFinder(String qname) {
			this.varRefs = new ArrayList<XTCxqueryVarRef>();
			this.qname = qname;
		}

		@Override
		public boolean notifyNodeFound(Matchable node, LightID treloc)
				throws XTCexception {
			if(node instanceof XTCxqueryVarRef) {
				XTCxqueryVarRef varRef = (XTCxqueryVarRef)node;
				if(varRef.getQName().equals(this.qname)) varRefs.add(varRef);
			}
			// Returning false keeps the walk going, so every matching reference is collected.
			return false; // don't stop any search
		}
		
		public boolean containsVarRef() { return varRefs.size() > 0; }
		
		public ArrayList<XTCxqueryVarRef> getVarRefs() { return varRefs; }

	}
	
}
