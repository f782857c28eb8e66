/*
 * Runs the same register, traverse, unregister and read-count sequence as the other pattern tests,
 * here over a smaller tree with ABCPattern and APattern. setUp builds the tree and a new walker
 * before each test, and tearDown drops both references.
 */
package xtc.server.xmlSvc2.optimizer.translator.junit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.server.xmlSvc2.optimizer.translator.TranslationWalker;
import xtc.server.xmlSvc2.optimizer.translator.junit.pattern.ABCPattern;
import xtc.server.xmlSvc2.optimizer.translator.junit.pattern.APattern;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.A;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.B;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.C;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;

public class PatternABCTest {

	private TranslationWalker walker = null;
	private A rootOfTree = null;

	@Before
	public void setUp() throws Exception {
		walker = new TranslationWalker();

		// By label, a1 has children b1 and c1; b1 has a2 and a3; a3 has b2 and c2. Both a1 and a3
		// have a B and a C as direct children, and abcTest expects 2. The tree holds three A
		// objects (a1, a2, a3), and aTest expects 3.
		rootOfTree = new A(null, "a1");
		B b1 = new B(rootOfTree, "b1");
		rootOfTree.addChild(b1);

		C c1 = new C(rootOfTree, "c1");
		rootOfTree.addChild(c1);
		
		A a2 = new A(b1, "a2");		
		b1.addChild(a2);

		A a3 = new A(b1, "a3");		
		b1.addChild(a3);

		B b2 = new B(a3, "b2");
		a3.addChild(b2);

		C c2 = new C(a3, "c2");
		a3.addChild(c2);
	}
	
	@Test
	public void abcTest() {
		AbstractPattern a = new ABCPattern();
		walker.register(a);
		walker.traverse(rootOfTree, null);
		walker.unregister(a);
		int matchesCount = a.getMatchesCount();
		// Prints the raw count so that a failing assertTrue, which shows no values, can still be
		// diagnosed.
		System.out.println(matchesCount);
		Assert.assertTrue(matchesCount == 2);
	}

	@Test
	public void aTest() {
		AbstractPattern a = new APattern();
		walker.register(a);
		walker.traverse(rootOfTree, null);
		walker.unregister(a);
		int matchesCount = a.getMatchesCount();
		System.out.println(matchesCount);
		Assert.assertTrue(matchesCount == 3);
	}

	@After
	public void tearDown() throws Exception {
		walker = null;
		rootOfTree = null;
	}
}
