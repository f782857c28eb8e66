/*
 * JUnit 4 tests for DoublyLinkedList, each starting from a fresh empty list and two unlinked nodes
 * made in setUp.
 */
package xtc.server.util;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DoublyLinkedListTest {

	DoublyLinkedList l;
	DoublyLinkedList.NodeImpl n1, n2;
	
	
	@Before
	public void setUp() throws Exception {
		l = new DoublyLinkedList();
		n1 = new DoublyLinkedList.NodeImpl();
		n2 = new DoublyLinkedList.NodeImpl();
	}

	@After
	public void tearDown() throws Exception {
		l = null;
		n1 = null;
		n2 = null;
	}

	/**
	 * Adds n1 to an empty list and checks that it is both ends with no links. It then adds n2 in
	 * front and checks that n2 is first and n1 last, that the two nodes point at each other, that
	 * the outer links are null and that the size is 2.
	 */
	@Test
	public final void testAddFirst() {
		Assert.assertEquals(Integer.valueOf(l.size()), Integer.valueOf(0));
		l.addFirst(n1);
		Assert.assertEquals(Integer.valueOf(l.size()), Integer.valueOf(1));
		Assert.assertTrue(n1.getPrev()==null);
		Assert.assertTrue(n1.getNext()==null);
		Assert.assertTrue(l.peekFirst()== n1);
		Assert.assertTrue(l.peekLast()== n1);
		l.addFirst(n2);
		Assert.assertEquals(Integer.valueOf(l.size()), Integer.valueOf(2));
		Assert.assertTrue(n1.getPrev()==n2);
		Assert.assertTrue(n2.getNext()==n1);
		Assert.assertTrue(n2.getPrev()==null);
		Assert.assertTrue(n1.getNext()==null);
		Assert.assertTrue(l.peekFirst() == n2);
		Assert.assertTrue(l.peekLast() == n1);
	}

	@Test
	public final void testInsertBefore() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public final void testAddLast() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public final void testRemove() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public final void testTouch() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public final void testPeekFirst() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public final void testPeekLast() {
		Assert.fail("Not yet implemented");
	}

	@Test
	public final void testSize() {
		Assert.fail("Not yet implemented");
	}

}
