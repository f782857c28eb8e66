/*
 * Three-level chain pattern: the root is keyed on A.class, its child on B.class, and that node's
 * child again on A.class. translate does no rewriting; each call only prints and increments the
 * inherited match counter.
 */
package xtc.server.xmlSvc2.optimizer.translator.junit.pattern;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.A;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.B;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;

public final class ABAPattern extends AbstractPattern {

	public ABAPattern() {
		PatternNode a = new PatternNode(A.class);
		// The root goes in through setParentNode; each deeper node is chained from it by a
		// constructor argument plus an addChild call.
		super.setParentNode(a);
		
		PatternNode b = new PatternNode(B.class, a);
		a.addChild(b);
		
		PatternNode a1 = new PatternNode(A.class, b);
		b.addChild(a1);
	}

	@Override
	protected void translate(Plan p, TranslationContext context, ArrayList<Plan> children) {
		System.out.println("Transforming!");
		increaseMatchesCount();
	}

}
