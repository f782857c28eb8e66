/*
 * Test pattern whose tree is a root node for A.class with one child node also for A.class.
 * translate ignores its arguments; it only logs and bumps the match counter that tests read
 * through getMatchesCount.
 */
package xtc.server.xmlSvc2.optimizer.translator.junit.pattern;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.A;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;

public class AAPattern extends AbstractPattern {

	public AAPattern() {
		PatternNode a = new PatternNode(A.class);
		super.setParentNode(a);
		// The child is linked both ways: it receives its parent in the constructor and is added to
		// that parent with addChild.
		PatternNode a1 = new PatternNode(A.class, a);
		a.addChild(a1);
	}

	@Override
	protected void translate(Plan p, TranslationContext context, ArrayList<Plan> children) {
		System.out.println("Transforming!");
		increaseMatchesCount();
	}

}
