/*
 * Pattern with one root keyed on A.class and two sibling children keyed on B.class and C.class,
 * both added to the same root. translate leaves the plan, context and children unused; it prints a
 * banner and increments the match counter read back by the tests.
 */
package xtc.server.xmlSvc2.optimizer.translator.junit.pattern;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.A;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.B;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.C;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;

public final class ABCPattern extends AbstractPattern {

	public ABCPattern() {
		PatternNode a = new PatternNode(A.class);
		super.setParentNode(a);
		PatternNode b = new PatternNode(B.class, a);
		a.addChild(b);
		// c is attached to a, not to b, so B and C sit side by side under A rather than forming a
		// chain.
		PatternNode c = new PatternNode(C.class, a);
		a.addChild(c);
	}

	@Override
	protected void translate(Plan p, TranslationContext context, ArrayList<Plan> children) {
		System.out.println("=======> Transforming! <======= \n");
		increaseMatchesCount();
	}
}
