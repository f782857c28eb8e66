/*
 * Tests for TransformationUtil.combine, which takes a stack of plan lists and returns every way of
 * picking one plan from each list, or null when no such pick exists. The asserts show that each
 * combination lists the plan from the most recently pushed list first, followed by the plan from
 * the list below it. A null stack, an empty stack, or an empty list anywhere in the stack all give
 * null rather than an empty result. setUp builds three small join trees that each test receives
 * fresh.
 */
package xtc.server.xmlSvc2.optimizer.transformer;

import java.util.ArrayList;
import java.util.Stack;

import junit.framework.JUnit4TestAdapter;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.server.xmlSvc2.optimizer.plans.Access;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.StateCreationException;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;

public class TransformationUtilTest
{
	StructuralJoin sj2Access;
	StructuralJoin oneChild;
	StructuralJoin noChild;
	StructuralJoin leftSj;
	StructuralJoin rightSj;
	
	public TransformationUtilTest() {}
	
	/**
	 * Wraps this annotated JUnit 4 class so that JUnit 3 style suite runners can run it.
	 */
	@SuppressWarnings("deprecation")
	public static junit.framework.Test suite() { 	
	      return new JUnit4TestAdapter(TransformationUtilTest.class); 
	   }
	
	@Before
	public void setUp() throws Exception {
	
		// Structural Join with 2 Access children
		sj2Access = new StructuralJoin(1);
		// The int passed to each plan constructor is what getQgmID returns in the asserts below,
		// so these ids identify plans in the results.
		Access lef1 = new Access(0);
		Access leaf2 = new Access(1);
		sj2Access.addChild(lef1);
		sj2Access.addChild(leaf2);
		// Both addChild and setParent are called, so each link is set in both directions and the
		// fixture does not depend on addChild setting the parent.
		lef1.setParent(sj2Access);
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
	}

	@After
	public void tearDown() throws Exception {
		sj2Access = null;
	}
	
	@Test
	public void testNullOrEmptyStackCombine()
	{		
		// A null stack and an empty stack both return null, not an empty list.
		Assert.assertNull(TransformationUtil.combine(null, 0));
		Assert.assertNull(TransformationUtil.combine(new Stack<ArrayList<Plan>>(), 0));
	}
	
	@Test
	public void testSingleEmptyArrayListCombine()
	{		
		Stack<ArrayList<Plan>> test = new Stack<ArrayList<Plan>>();
		ArrayList<Plan> elem = new ArrayList<Plan>();
		test.add(elem);
		// A stack holding one empty list has nothing to pick from, so the result is null.
		Assert.assertNull(TransformationUtil.combine(test, 0));
	}
	
	@Test
	public void testEmptyArrayListCombine()
	{		
		Stack<ArrayList<Plan>> test = new Stack<ArrayList<Plan>>();
		ArrayList<Plan> elem = new ArrayList<Plan>();
		test.add(elem);
		elem = new ArrayList<Plan>();
		test.add(elem);
		// Two empty lists still give null, not an empty combination.
		Assert.assertNull(TransformationUtil.combine(test, 0));
	}
	
	@Test
	public void testSingleElementArrayListCombine() throws StateCreationException
	{		
		Stack<ArrayList<Plan>> test = new Stack<ArrayList<Plan>>();
		ArrayList<Plan> elem = new ArrayList<Plan>();
		elem.add(new Access(0));
		test.add(elem);
		elem = new ArrayList<Plan>();
		test.add(elem);
		// One empty list is enough to give null, even though the other list holds a plan, so no
		// partial combinations are returned.
		Assert.assertNull(TransformationUtil.combine(test, 0));
	}
	
	@Test
	public void testOnePerListCombine() throws StateCreationException
	{		
		Stack<ArrayList<Plan>> test = new Stack<ArrayList<Plan>>();
		ArrayList<Plan> elem1 = new ArrayList<Plan>();
		elem1.add(new Access(0));
		ArrayList<Plan> elem2 = new ArrayList<Plan>();
		elem2.add(new Access(1));
		test.add(elem1);
		test.add(elem2);
		// Bottom list [0] and top list [1] give exactly one combination, [1, 0], with the top
		// list's plan first.
		ArrayList<ArrayList<Plan>> results = TransformationUtil.combine(test, 0);
		Assert.assertNotNull(results);
		Assert.assertTrue(results.size() == 1);
		Assert.assertTrue(results.get(0).get(0).getQgmID() == 1);
		Assert.assertTrue(results.get(0).get(1).getQgmID() == 0);
		
	}
	
	@Test
	public void testTwoFirstPerListCombine() throws StateCreationException
	{		
		Stack<ArrayList<Plan>> test = new Stack<ArrayList<Plan>>();
		ArrayList<Plan> elem1 = new ArrayList<Plan>();
		elem1.add(new Access(0));
		elem1.add(new Access(1));
		ArrayList<Plan> elem2 = new ArrayList<Plan>();
		elem2.add(new Access(2));
		test.add(elem1);
		test.add(elem2);
		// A bottom list of 2 plans and a top list of 1 plan give 2 x 1 = 2 combinations, [2, 0]
		// and [2, 1]; the bottom plans keep their list order.
		ArrayList<ArrayList<Plan>> results = TransformationUtil.combine(test, 0);
		Assert.assertNotNull(results);
		Assert.assertTrue(results.size() == 2);
		Assert.assertTrue(results.get(0).get(0).getQgmID() == 2);
		Assert.assertTrue(results.get(0).get(1).getQgmID() == 0);
		Assert.assertTrue(results.get(1).get(0).getQgmID() == 2);
		Assert.assertTrue(results.get(1).get(1).getQgmID() == 1);
	}
	
	@Test
	public void testTwoSecondPerListCombine() throws StateCreationException
	{		
		Stack<ArrayList<Plan>> test = new Stack<ArrayList<Plan>>();
		ArrayList<Plan> elem1 = new ArrayList<Plan>();
		elem1.add(new Access(0));
		ArrayList<Plan> elem2 = new ArrayList<Plan>();
		elem2.add(new Access(1));
		elem2.add(new Access(2));
		test.add(elem1);
		test.add(elem2);
		// A bottom list of 1 plan and a top list of 2 plans give 1 x 2 = 2 combinations, [1, 0]
		// and [2, 0], following the top list's order.
		ArrayList<ArrayList<Plan>> results = TransformationUtil.combine(test, 0);
		Assert.assertNotNull(results);
		Assert.assertTrue(results.size() == 2);
		Assert.assertTrue(results.get(0).get(0).getQgmID() == 1);
		Assert.assertTrue(results.get(0).get(1).getQgmID() == 0);
	
		Assert.assertTrue(results.get(1).get(0).getQgmID() == 2);
		Assert.assertTrue(results.get(1).get(1).getQgmID() == 0);
	
	}
	
	@Test
	public void testTwoSecondPerListOneEmptyCombine() throws StateCreationException
	{		
		Stack<ArrayList<Plan>> test = new Stack<ArrayList<Plan>>();
		ArrayList<Plan> elem1 = new ArrayList<Plan>();
		elem1.add(new Access(0));
		ArrayList<Plan> elem2 = new ArrayList<Plan>();
		elem2.add(new Access(1));
		elem2.add(new Access(2));
		ArrayList<Plan> elem3 = new ArrayList<Plan>();
		
		test.add(elem1);
		test.add(elem2);
		test.add(elem3);
		
		ArrayList<ArrayList<Plan>> results = TransformationUtil.combine(test, 0);
		// The other lists would give 2 combinations, but the empty list pushed last makes the
		// whole result null.
		Assert.assertNull(results);
		
		
	}
}
