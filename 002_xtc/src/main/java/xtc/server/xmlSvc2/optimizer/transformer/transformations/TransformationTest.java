/*
 * JUnit 4 tests for the join rewrite rules JoinAssociativityBottomUp and JoinCommutativity. Before
 * each test, setUp builds small trees of StructuralJoin and Access nodes whose numbers the
 * assertions read back through getQgmID, and tearDown releases them afterwards. Some tests expect
 * null from the associativity rule for input it cannot rewrite. Others apply a rule to a valid
 * tree and check three things: that a distinct plan comes back, that its children are reordered,
 * and that each moved node's parent points at its new parent.
 */
package xtc.server.xmlSvc2.optimizer.transformer.transformations;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.server.xmlSvc2.optimizer.implMgr.Implementation;
import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.visitor.PlanVisitor;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

public class TransformationTest{

	/**
	 * sj2Access, leftSj and rightSj are the input trees the rules are applied to.
	 */
	StructuralJoin sj2Access,noChild,oneChild,leftSj,rightSj;
	private ArrayList<Plan> p1,p2,p3;
	private ArrayList<ArrayList<Plan>> col1;
	private ArrayList<ArrayList<Plan>> col2;
	private ArrayList<ArrayList<Plan>> col3;
	private ArrayList<ArrayList<Plan>> col4;
	private ArrayList<ArrayList<Plan>> col5;
	
	public TransformationTest(){
		
	}
	@Before
	public void setUp() throws Exception {
		// Join 1 over Access 0 and Access 1, the input for the commutativity test.
		sj2Access = new StructuralJoin(1);
		Access accessLeft = new Access(0);
		Access accessRight = new Access(1);
		sj2Access.addChild(accessLeft);
		sj2Access.addChild(accessRight);
		// Every child is linked both ways, via addChild on the parent and setParent on itself, so
		// parent assertions have a consistent starting tree.
		accessLeft.setParent(sj2Access);
		accessRight.setParent(sj2Access);
		
		// Left-deep tree (2 ⋈ 3) ⋈ 4: root join 0, inner join 1 over Accesses 2 and 3, right
		// Access 4.
		leftSj=new StructuralJoin(0);
		StructuralJoin inner = new StructuralJoin(1);
		leftSj.addChild(inner);
		inner.setParent(leftSj);
		Access aInnerL = new Access(2);
		Access aInnerR = new Access(3);
		inner.addChild(aInnerL);
		inner.addChild(aInnerR);
		aInnerL.setParent(inner);
		aInnerR.setParent(inner);
		Access aR = new Access(4);
		leftSj.addChild(aR);
		aR.setParent(leftSj);

		// Right-deep tree 1 ⋈ (3 ⋈ 4): root join 0, left Access 1, inner join 2 over Accesses 3
		// and 4.
		rightSj=new StructuralJoin(0);
		Access aL = new Access(1);
		rightSj.addChild(aL);
		aL.setParent(rightSj);
		StructuralJoin inner2 = new StructuralJoin(2);
		rightSj.addChild(inner2);
		inner2.setParent(rightSj);
		Access aInnerL2 = new Access(3);
		Access aInnerR2 = new Access(4);
		inner2.addChild(aInnerL2);
		inner2.addChild(aInnerR2);
		aInnerL2.setParent(inner2);
		aInnerR2.setParent(inner2);
		
		col1 = new ArrayList<ArrayList<Plan>>();

		col2 = new ArrayList<ArrayList<Plan>>();
		ArrayList<Plan> inner_col2_1 = new ArrayList<Plan>();
		ArrayList<Plan> inner_col2_2 = new ArrayList<Plan>();

		inner_col2_1.add(new Access(0));
		inner_col2_2.add(new Access(1));
		
		col2.add(inner_col2_1);
		col2.add(inner_col2_2);
		
		col3 = new ArrayList<ArrayList<Plan>>();
		ArrayList<Plan> inner_col3_1 = new ArrayList<Plan>();
		ArrayList<Plan> inner_col3_2 = new ArrayList<Plan>();

		inner_col3_1.add(new Access(2));
		inner_col3_1.add(new Access(3));
		inner_col3_2.add(new Access(4));
		inner_col3_2.add(new Access(5));
		
		col3.add(inner_col3_1);
		col3.add(inner_col3_2);
		
		p1 = new ArrayList<Plan>();
		p1.add(new StructuralJoin(100));
		
		p2 = new ArrayList<Plan>();
		p2.add(new Access(101));
		
		p3 = new ArrayList<Plan>();
		p3.add(new Select(102));
		
		col4 = new ArrayList<ArrayList<Plan>>();
		ArrayList<Plan> inner_col4_1 = new ArrayList<Plan>();
		inner_col4_1.add(new Access(6));
		inner_col4_1.add(new Access(7));
		
		col4.add(inner_col4_1);
		
		col5 = new ArrayList<ArrayList<Plan>>();
		ArrayList<Plan> inner_col5_1 = new ArrayList<Plan>();
		inner_col5_1.add(new Access(8));
		
		col5.add(inner_col5_1);
	}

	/**
	 * Drops the tree references so each test starts from trees built fresh by setUp.
	 */
	@After
	public void tearDown() throws Exception {
		rightSj = null;
		leftSj = null;
		noChild = null;
		oneChild = null;
		sj2Access = null;
		col4 = null;
		col3 = null;
		col2 = null;
		col1 = null;
		p2 = null;
		p1 = null;	
		
	}
	/**
	 * The rule must answer null for a null plan.
	 */
	@Test
	public void testNullApplyAssociativityRule(){
		Assert.assertNull(new JoinAssociativityBottomUp().apply(null, null));
	}
	
	/**
	 * The anonymous Plan stubs every method with no-ops or default values, including null
	 * children; only a null result is asserted.
	 */
	@Test
	public void testNonJoinApplyAssociativityRule(){
		
		Assert.assertNull(new JoinAssociativityBottomUp().apply(new Plan(){

			@Override
			public void addChild(Plan toAdd) {
				
			}

			@Override
			public Plan clone() {
				return null;
			}

			@Override
			public boolean equals(Plan other) {
				return false;
			}

			@Override
			public List<Plan> getChildren() {
				return null;
			}

			@Override
			public int getId() {
				return 0;
			}

			@Override
			public Implementation getImplementation() {
				return null;
			}

			@Override
			public Plan getParent() {
				return null;
			}

			@Override
			public boolean isGoal() {
				return false;
			}

			@Override
			public void setParent(Plan parent) {
				
			}

			@Override
			public int getQgmID() {
				return 0;
			}

			@Override
			public void setImplementation(Implementation impl) {
				
			}

			@Override
			public void addChildren(List<Plan> children) {
				
			}

			@Override
			public QgmExpression getPredicate() {
				return null;
			}

			@Override
			public QgmProjectionSpecification getProjectionSpecification() {
				return null;
			}

			@Override
			public QgmSortingSpecification getSortingSpecification() {
				return null;
			}

			@Override
			public boolean isTranslated() {
				return false;
			}

			@Override
			public void setTranslated(boolean isTranslated) {
				
			}

			@Override
			public void setIsGoal(boolean isGoal) {
				
			}

			@Override
			public void accept(PlanVisitor visitor) {
				
			}

			@Override
			public String toDotString() {
				return null;
			}

			@Override
			public void replaceChild(Plan oldChild, Plan newChild) {
				
			}

			@Override
			public double getCpuCost() {
				return 0;
			}

			@Override
			public double getIOCost() {
				return 0;
			}

			@Override
			public void setCpuCost(double cpuCost) {
				
			}

			@Override
			public void setIOCost(double ioCost) {
				
			}

			@Override
			public boolean hasNoChildren() {
				return false;
			}

			@Override
			public void setHasNoChildren(boolean hasNoChildren) {
				
			}
			
		}, null));
	}
	
	@Test
	public void testNoChildApplyAssociativityRule(){
		Assert.assertNull(new JoinAssociativityBottomUp().apply(noChild, null));
	}
	
	@Test
	public void testOneChildApplyAssociativityRule(){
		Assert.assertNull(new JoinAssociativityBottomUp().apply(oneChild, null));
	}

	@Test
	public void testApplyCommutativityRule(){
		// Trace: sj2Access has children 0 and 1; the result must be a different object with
		// children 1 and 0, each with the result as parent.
		Plan newPlan = new JoinCommutativity().apply(sj2Access, null);
		Assert.assertNotNull(newPlan);
		Assert.assertTrue(newPlan!=sj2Access);
		Assert.assertTrue(sj2Access.getChildren().get(0).getQgmID()==newPlan.getChildren().get(1).getQgmID());
		Assert.assertTrue(sj2Access.getChildren().get(1).getQgmID()==newPlan.getChildren().get(0).getQgmID());
		Assert.assertTrue(newPlan.getChildren().get(0).getParent()==newPlan);
		Assert.assertTrue(newPlan.getChildren().get(1).getParent()==newPlan);
		
	}
	
	@Test
	public void testRightApplyAssociativityRule(){
		
		// Trace: 1 ⋈ (3 ⋈ 4) must become (1 ⋈ 3) ⋈ 4. The new root has no parent, its left child
		// is a join reporting id 0 over Accesses 1 and 3, and its right child is Access 4. Every
		// node points back to its new parent.
		Plan newPlan = new JoinAssociativityBottomUp().apply(rightSj, null);
		Assert.assertNotNull(newPlan);
		Assert.assertTrue(newPlan!=rightSj);
		Assert.assertNull(newPlan.getParent());
		Assert.assertTrue(newPlan.getChildren().get(1).getQgmID()==4);
		Assert.assertTrue(newPlan.getChildren().get(1).getParent()==newPlan);
		Assert.assertTrue(newPlan.getChildren().get(0).getQgmID()==0);
		Assert.assertTrue(newPlan.getChildren().get(0).getParent()==newPlan);
		StructuralJoin inner = (StructuralJoin) newPlan.getChildren().get(0);
		Assert.assertTrue(inner.getChildren().get(0).getQgmID()==1);
		Assert.assertTrue(inner.getChildren().get(0).getParent()==inner);
		Assert.assertTrue(inner.getChildren().get(1).getQgmID()==3);
		Assert.assertTrue(inner.getChildren().get(1).getParent()==inner);
	}
	
	@Test
	public void testLeftApplyAssociativityRule(){
	
		// Trace: (2 ⋈ 3) ⋈ 4 must become 2 ⋈ (3 ⋈ 4). The new root has no parent, its left child
		// is Access 2, and its right child is a join reporting id 0 over Accesses 3 and 4. Parents
		// are checked at both levels.
		Plan newPlan = new JoinAssociativityBottomUp().apply(leftSj, null);
		Assert.assertNotNull(newPlan);
		Assert.assertTrue(newPlan!=leftSj);
		Assert.assertNull(newPlan.getParent());
		Assert.assertTrue(newPlan.getChildren().get(0).getQgmID()==2);
		Assert.assertTrue(newPlan.getChildren().get(0).getParent()==newPlan);
		Assert.assertTrue(newPlan.getChildren().get(1).getQgmID()==0);
		Assert.assertTrue(newPlan.getChildren().get(1).getParent()==newPlan);
		StructuralJoin inner = (StructuralJoin) newPlan.getChildren().get(1);
		Assert.assertTrue(inner.getChildren().get(0).getQgmID()==3);
		Assert.assertTrue(inner.getChildren().get(0).getParent()==inner);
		Assert.assertTrue(inner.getChildren().get(1).getQgmID()==4);
		Assert.assertTrue(inner.getChildren().get(1).getParent()==inner);
	}
}
