/*
 * A plan node that links itself to the given parent through the superclass and keeps the given
 * text. Its accept method makes no calls on the visitor, and hasNoChildren always answers false.
 */
package xtc.server.xmlSvc2.optimizer.translator.junit.plans;

import xtc.server.xmlSvc2.optimizer.plans.AbstractPlan;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;

public class A extends AbstractPlan {
	String text;
	public A(Plan parent, String text) {
		super.setParent(parent);
		this.text = text;
	}
	
	@Override
	public Plan clone() {
		return null;
	}

	@Override
	public void accept(PlanVisitor visitor) {
		
	}

	@Override
	public boolean hasNoChildren() {
		return false;
	}

}
