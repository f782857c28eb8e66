/*
 * Tests BottomUpTransformer on null input and on createGoal, which builds goal plans from a parent
 * plan and a collection of child combinations. The asserts show that createGoal returns null when
 * the parent list or the collection is null, and returns the parent plan itself when the
 * collection is empty. A binary parent such as a structural join yields one goal per combination,
 * using all of that combination's plans as its children. A unary parent such as a select yields
 * one goal per plan, each with a single child.
 */
package xtc.server.xmlSvc2.optimizer.transformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;

public class TransformerTest
{

		
	/**
	 * Created in setUp around an empty qList stack, so each test starts with a fresh transformer.
	 */
	BottomUpTransformer transformer;
	StructuralJoin sj2Access;
	StructuralJoin oneChild;
	StructuralJoin noChild;
	StructuralJoin leftSj;
	StructuralJoin rightSj;
	
	private ArrayList<Plan> p1;
	private ArrayList<Plan> p2;
	private ArrayList<Plan> p3;
	private ArrayList<ArrayList<Plan>> col1;
	private ArrayList<ArrayList<Plan>> col2;
	private ArrayList<ArrayList<Plan>> col3;
	private ArrayList<ArrayList<Plan>> col4;
	private ArrayList<ArrayList<Plan>> col5;
	
	@Before
	public void setUp() throws Exception {
		
		Stack<ArrayList<Plan>> qList = new Stack<ArrayList<Plan>>();
		transformer = new BottomUpTransformer(qList);

		// Structural Join with 2 Access children
		sj2Access = new StructuralJoin(1);
		Access leaf1 = new Access(0);
		Access leaf2 = new Access(1);
		sj2Access.addChild(leaf1);
		sj2Access.addChild(leaf2);
		leaf1.setParent(sj2Access);
		leaf2.setParent(sj2Access);
		
		// Structural Join with a Structural Join as its left child
		leftSj = new StructuralJoin(0);
		StructuralJoin innerSj = new StructuralJoin(1);
		leftSj.addChild(innerSj);
		innerSj.setParent(leftSj);
		
		Access leaf3 = new Access(2);
		Access leaf4 = new Access(3);
		innerSj.addChild(leaf3);
		innerSj.addChild(leaf4);
		leaf3.setParent(innerSj);
		leaf4.setParent(innerSj);
		
		Access leaf5 = new Access(4);
		leftSj.addChild(leaf5);
		leaf5.setParent(leftSj);

		
		// Structural Join with a Structural Join as its right child
		rightSj = new StructuralJoin(0);
		
		Access leaf6 = new Access(1);
		rightSj.addChild(leaf6);
		leaf6.setParent(rightSj);

		StructuralJoin innerSj2 = new StructuralJoin(2);
		rightSj.addChild(innerSj2);
		innerSj2.setParent(rightSj);

		Access leaf7 = new Access(3);
		Access leaf8 = new Access(4);
		innerSj2.addChild(leaf7);
		innerSj2.addChild(leaf8);
		leaf7.setParent(innerSj2);
		leaf8.setParent(innerSj2);
	
		// An empty collection, which exercises the case where the parent comes back unchanged.
		col1 = new ArrayList<ArrayList<Plan>>();

		// Two combinations of one plan each, with ids 0 and 1.
		col2 = new ArrayList<ArrayList<Plan>>();
		ArrayList<Plan> elem = new ArrayList<Plan>();
		ArrayList<Plan> elem1 = new ArrayList<Plan>();
		elem.add(new Access(0));
		elem1.add(new Access(1));
		col2.add(elem);
		col2.add(elem1);
		
		// Two combinations of two plans each, with ids 2, 3 and 4, 5.
		col3 = new ArrayList<ArrayList<Plan>>();
		ArrayList<Plan> elem2 = new ArrayList<Plan>();
		ArrayList<Plan> elem3= new ArrayList<Plan>();
		elem2.add(new Access(2));
		elem2.add(new Access(3));
		elem3.add(new Access(4));
		elem3.add(new Access(5));
		col3.add(elem2);
		col3.add(elem3);
	
		
		// Parents: p1 is a binary structural join with id 100, p2 an access with id 101, and p3 a
		// unary select with id 102.
		p1 = new ArrayList<Plan>();
		p1.add(new StructuralJoin(100));
		
		p2 = new ArrayList<Plan>();
		p2.add(new Access(101));

		p3 = new ArrayList<Plan>();
		p3.add(new Select(102));
		
		// col4 is one combination of two plans with ids 6 and 7; col5 is one combination of a
		// single plan with id 8.
		col4 = new ArrayList<ArrayList<Plan>>();
		ArrayList<Plan> elem4 = new ArrayList<Plan>();
		elem4.add(new Access(6));
		elem4.add(new Access(7));
		col4.add(elem4);
		
		col5 = new ArrayList<ArrayList<Plan>>();
		ArrayList<Plan> elem5 = new ArrayList<Plan>();
		elem5.add(new Access(8));
		col5.add(elem5);
		
	}

	@After
	public void tearDown() throws Exception {
		transformer = null;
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
	
	@Test
	public void testNullGetSuccessors()
	{		
		// A null plan and a null context give an empty list, not null.
		List<Plan> test = transformer.getSuccessors(null, null);
		Assert.assertNotNull(test);
		Assert.assertTrue(test.size() == 0);
	}
	
	@Test
	public final void testNullNullCombinations()
	{
		// When the parents or the combinations are null, the result is null, whatever the other
		// argument is.
		Assert.assertNull(transformer.createGoal(null, null, null));
	}
	
	@Test
	public final void testLeftNullCombinations()
	{
		Assert.assertNull(transformer.createGoal(p1, null, null));
	}
	
	@Test
	public final void testRightNullCombinations()
	{
		Assert.assertNull(transformer.createGoal(null, col2, null));
	}
	
	@Test
	public final void testEmpyCombinations()
	{
		// With no combinations, the single result is the parent itself, id 100.
		ArrayList<Plan>  test = transformer.createGoal(p1, col1, null);
		Assert.assertNotNull(test);
		Assert.assertTrue(test.size() == 1);
		Assert.assertTrue(test.get(0).getQgmID() == 100);
	}
	
	@Test
	public final void testSingleCombinations()
	{
		// Two one-plan combinations give two goals, one for each combination.
		ArrayList<Plan>  test = transformer.createGoal(p1, col2, null);
		Assert.assertNotNull(test);
		Assert.assertTrue(test.size() == 2);
	}
	
	@Test
	public final void testMultiBinaryCombinations()
	{

		// The single combination [6, 7] becomes one join whose children are 6 and then 7, keeping
		// the combination's order.
		ArrayList<Plan>  test = transformer.createGoal(p1, col4, null);
		Assert.assertNotNull(test);
		Assert.assertTrue(test.size() == 1);
		Assert.assertTrue(test.get(0).getChildren().size() == 2);
		Assert.assertTrue(test.get(0).getChildren().get(0).getQgmID() == 6);
		Assert.assertTrue(test.get(0).getChildren().get(1).getQgmID() == 7);
	}
	
	@Test
	public final void testMultiUnaryCombinations()
	{
		// The same [6, 7] under a unary select gives two goals, the first with child 6 and the
		// second with child 7.
		ArrayList<Plan>  test = transformer.createGoal(p3, col4, null);
		Assert.assertNotNull(test);
		Assert.assertTrue(test.size() == 2);
		Assert.assertTrue(test.get(0).getChildren().size() == 1);
		Assert.assertTrue(test.get(1).getChildren().size() == 1);
		Assert.assertTrue(test.get(0).getChildren().get(0).getQgmID() == 6);
		Assert.assertTrue(test.get(1).getChildren().get(0).getQgmID() == 7);
	}
	
	@Test
	public final void testSingleUnaryBinaryCombinations()
	{
		// A single plan under a select gives one goal with child 8.
		ArrayList<Plan>  test = transformer.createGoal(p3, col5, null);
		Assert.assertNotNull(test);
		Assert.assertTrue(test.size() == 1);
		Assert.assertTrue(test.get(0).getChildren().size() == 1);
		Assert.assertTrue(test.get(0).getChildren().get(0).getQgmID() == 8);
	}




}
