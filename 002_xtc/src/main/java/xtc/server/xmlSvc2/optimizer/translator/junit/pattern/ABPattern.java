/*
 * Two-node pattern: a root keyed on A.class with a single child keyed on B.class. Each translate
 * call prints the plan it was handed and increments the match counter, which PatternDescTest
 * checks.
 */
package xtc.server.xmlSvc2.optimizer.translator.junit.pattern;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.A;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.B;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;

public class ABPattern extends AbstractPattern {
	public ABPattern() {
		PatternNode a = new PatternNode(A.class);
		super.setParentNode(a);
		PatternNode b = new PatternNode(B.class, a);
		a.addChild(b);
	}

	@Override
	protected void translate(Plan p, TranslationContext context, ArrayList<Plan> children) {
		// Printing p shows, for each call, which plan the walker passed in.
		System.out.println("Transforming at " + p.toString());
		increaseMatchesCount();
	}
	
}
