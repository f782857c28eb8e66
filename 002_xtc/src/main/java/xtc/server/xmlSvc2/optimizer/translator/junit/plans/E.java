/*
 * A plan node whose constructor only links it to the given parent through the superclass. Its
 * accept method makes no calls on the visitor.
 */
package xtc.server.xmlSvc2.optimizer.translator.junit.plans;

import xtc.server.xmlSvc2.optimizer.plans.AbstractPlan;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;

public class E extends AbstractPlan {
	public E(Plan parent, String text) {
		super.setParent(parent);
	}
	
	@Override
	public Plan clone() {
		return null;
	}

	@Override
	public void accept(PlanVisitor visitor) {
		
	}

}
