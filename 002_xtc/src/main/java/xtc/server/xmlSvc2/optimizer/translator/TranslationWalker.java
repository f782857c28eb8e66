package xtc.server.xmlSvc2.optimizer.translator;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationPattern;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;

/** 
 * <p>The translation walker traverses a query execution plan "walking 
 * from the leaves to the root in a depth-first fashion". After the children
 * of the currently processed sub plan have been processed, the registered
 * TranslationPatterns are notified in their registration order. The notification message
 * contains the currently processed plan, a hook to the TranslationContext 
 * and information about the current sub plan to determine a unique position
 * in the execution tree, e.g. to identify split operators
 * <p>
 * The XPath-expression for each node is generated as follows
 * <ol>
 *  <li> Each node starts with an initial XPath-String called 'xpath'
 *  <li> The initial XPath-String equals the Root-Node
 *  <li> A child node is recognized in the following format
 * 		 <xmp>'xpath' + '.' + '[0-9]+' </xmp>
 * 		 <xmp>'xpath' = '1' for the Root-Node. </xmp>   
 * </ol>
 */
public final class TranslationWalker {

	// ------------------ Private members ---------------------------------
	ArrayList<TranslationPattern> observers = new ArrayList<TranslationPattern> ();
	
	/** The factor applied to a child's position to build its path division **/
	private static final int DISTANCE = 3;
	
	/** Toggles the debug output **/ 
	private static final boolean DEBUG = false;
	
	/** The current level in the execution tree **/
	private int levelCount = 0;
	
	/**
	 * Never assigned by the walker; it stays null.
	 */
	private PalOperator currentPalOperator;
	
	
	/**
	 * The TranslationWalker is a reusable infrastructure component
	 */
	public TranslationWalker() {}
	
	/**
	 * This method registers TranslationPatterns with the TranslationWalker
	 * 
	 * @param pattern The TranslationPattern instance
	 *  
	 */
	public final void register(TranslationPattern pattern) {
		// Patterns are notified in registration order, so order here decides which pattern sees a
		// node first.
		observers.add(pattern);
	}
	
	/**
	 * This method unregisters TranslationPattern from the TranslationWalker
	 * 
	 * @param pattern The TranslationPattern instance
	 */
	public final void unregister(TranslationPattern pattern) {
		observers.remove(pattern);
	}
	
	/**
	 * A fresh context per call keeps stack and split state from leaking between translations.
	 */
	public final PalOperator traverse(Plan plan, XTCxqueryContext xqc) {
		TranslationContext ctx = new TranslationContext(xqc);
		traverse(plan, ctx,"1");
		// After the root is processed its PAL operator must be the only thing left on top of the
		// stack.
		PalOperator result = ctx.pop(); 
		// Injection runs last, after every split subtree and reference has been registered during
		// the walk.
		ctx.injectSplitSubtrees();
		return result;
	}
	
	// ------------------------------------------------------------------
	// ------------------- Private methods ------------------------------
	// ------------------------------------------------------------------
		
	/**
	 * Traverses the query execution plan recursively 
	 * 
	 */
	private final void traverse(Plan plan, TranslationContext ctx, String xpath) {
		// Children are visited first, so a node's patterns find its inputs already on the context
		// stack.
		if(plan.getChildren().size()>0) {
			for(int i=0; i<plan.getChildren().size(); i++) {
				this.levelCount++;
				Plan subplan = plan.getChildren().get(i);
				// Build siblings info String.
				String initialString = xpath;
				// Child path example: the second child of root "1" gets "1.6", its first child
				// "1.6.3".
				xpath = xpath + "." + createLastDivision((i+1));
				traverse(subplan,ctx,xpath);
				// Restores the parent path so the next sibling is built from it, not from the
				// previous sibling's path.
				xpath = initialString;
				this.levelCount--;
			}
			// Inner-node and subtree-finished notifications use the level of the node itself,
			// because the counter is back to the parent depth.
			notifyNode(plan,ctx,xpath,this.levelCount,true);
			notifySubtreeFinished(plan,ctx,xpath,this.levelCount);
		} else {
			notifyNode(plan,ctx,xpath,this.levelCount,false);
			notifySubtreeFinished(plan,ctx,xpath,this.levelCount);
		}
		// The operators registered for the plan's qgm-id are bound now. A plan can hold several
		// copies of one qgm operator (the bottom-up strategies copy the input of a split for each
		// of its consumers), so a later copy must bind only the operators of its own subtree.
		ctx.removeAccessOperators(plan.getQgmID());
	}
	
	/**
	 * Builds the path division of a child from its 1-based position,
	 * e.g. 1 -> 3, 2 -> 6, 3 -> 9.
	 * 
	 * @param lastDivision The 1-based position of the child
	 * @return The path division of the child
	 */
	private final String createLastDivision(int lastDivision) {
		// Example: DISTANCE 3 and position 4 give "12".
		lastDivision = lastDivision*DISTANCE;
		return ""+lastDivision;
	}
	
	// ------------- private notification methodes -------------------
	private final void notifyNode(Plan plan, TranslationContext ctx, String xpathns, int levelCount, boolean inner) { 
		// Every pattern is notified for every node; each pattern decides itself whether the plan
		// matches.
		for (TranslationPattern pattern : observers) { 
			if(inner) 
				pattern.notifyInnerNodeFound(plan,ctx,xpathns,levelCount);
			else 
				pattern.notifyLeafNodeFound(plan, ctx, xpathns, levelCount);
		}
	}

	/**
	 * Sent after all node notifications for the same plan.
	 */
	private final void notifySubtreeFinished(Plan plan, TranslationContext ctx, String xpathns, int levelCount) {
		for (TranslationPattern pattern : observers) 
			pattern.notifySubtreeFinished(plan, ctx, xpathns, levelCount);
	}	
}
