/*
 * Single-node pattern keyed on A.class with no children. translate ignores its arguments and only
 * prints and increments the match counter that PatternABCTest reads.
 */
package xtc.server.xmlSvc2.optimizer.translator.junit.pattern;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.A;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;

public class APattern extends AbstractPattern {
	
	public APattern() {
		PatternNode a = new PatternNode(A.class);
		super.setParentNode(a);
	}
	
	@Override
	protected void translate(Plan p, TranslationContext context, ArrayList<Plan> children) {
		System.out.println("Transforming!");
		increaseMatchesCount();
	}
}
