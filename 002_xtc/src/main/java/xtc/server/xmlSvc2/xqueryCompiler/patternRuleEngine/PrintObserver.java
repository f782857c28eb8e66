/*
 * Prints one line per notified node. The line holds an optional hash code, indentation by tree
 * level, the simple class name and, optionally, the ID with its level and the node's static type.
 * All three flags start off and are switched on through the setters.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine;

import xtc.server.XTCexception;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;

public class PrintObserver implements MatchableObserver {

	private boolean printDeweyId = false;
	private boolean printStaticType = false;
	private boolean printHashCode = false;
	
	// in order to calculate static types
	private XTCxqueryContext context = null;
	
	public PrintObserver() {
		context = new XTCxqueryContext();
	}
	
	public void setPrintStaticType(boolean printStaticType) {
		this.printStaticType = printStaticType;
	}
	
	public void setPrintDeweyId(boolean printDeweyId) {
		this.printDeweyId = printDeweyId;
	}
	
	public void setPrintHashCode(boolean printHashCode) {
		this.printHashCode = printHashCode;
	}
	
	@Override
	public boolean notifyNodeFound(Matchable m, LightID id) {
		
		// print spaces to indicate the tree structure
		try {
			
			if (printHashCode) {
				String code = String.valueOf(m.hashCode());
				// Pads the hash code to eight characters on the left, so 12345 prints as three
				// spaces followed by 12345.
				while (code.length()<8) {
					code = " " + code; 
				}
				System.out.print("code: " + code);
			}

			System.out.print(" ");
			System.out.print(" ");
			// A root at level 0 gets two spaces, and a node at level 2 gets six.
			for (int i=0; i<id.getLevel(); i++) {
				System.out.print(" ");
				System.out.print(" ");
			}
			
			System.out.print(m.getClass().getSimpleName());
			if (printDeweyId) {	
				System.out.print(" (deweyID@level: " + id + "@" + id.getLevel() + ")");
			}
			if (printStaticType) {
				// With static types enabled, every visited node must be an XTCxqueryExpression, or
				// the cast fails.
				System.out.print(" type: " + ((XTCxqueryExpression) m).getStaticType(context));
			}
			System.out.println();
		} catch (XTCexception e) {
			e.printStackTrace();
		}
		
		
		return false;
	}


}
