/*
 * Checks how many times the walker fires ABCPattern and ABAPattern over one fixed, four-level
 * tree. setUp rebuilds the tree and a fresh TranslationWalker before every test, so the two tests
 * share no state. Each test registers one pattern, traverses from the root with a null context and
 * unregisters the pattern. It then compares the pattern's own match counter with a fixed number.
 */
package xtc.server.xmlSvc2.optimizer.translator.junit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.server.xmlSvc2.optimizer.translator.TranslationWalker;
import xtc.server.xmlSvc2.optimizer.translator.junit.pattern.ABAPattern;
import xtc.server.xmlSvc2.optimizer.translator.junit.pattern.ABCPattern;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.A;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.B;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.C;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.D;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.E;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;

public class PatternABCDTest {

	TranslationWalker walker;
	private A rootOfTree = null;

	@Before
	public void setUp() throws Exception {
		walker = new TranslationWalker();

		// Every object receives its parent in the constructor and is then also added to that
		// parent with addChild, so both links are set by hand; the root passes null as its parent.
		// By label, a1 has children b1, c1 and d1; b1 has a2 and e1; c1 has b2 and d2; a2 has b3
		// and c2; b2 has e2; d2 has a3.
		rootOfTree = new A(null, "a1");
		B b1 = new B(rootOfTree, "b1");
		rootOfTree.addChild(b1);

		C c1 = new C(rootOfTree, "c1");
		rootOfTree.addChild(c1);

		D d1 = new D(rootOfTree, "d1");
		rootOfTree.addChild(d1);

		A a2 = new A(b1, "a2");
		b1.addChild(a2);

		E e1 = new E(b1, "e1");
		b1.addChild(e1);

		B b2 = new B(c1, "b2");
		c1.addChild(b2);

		D d2 = new D(c1, "d2");
		c1.addChild(d2);

		B b3 = new B(a2, "b3");
		a2.addChild(b3);

		C c2 = new C(a2, "c2");
		a2.addChild(c2);

		E e2 = new E(b2, "e2");
		b2.addChild(e2);

		A a3 = new A(d2, "a3");
		d2.addChild(a3);
	}

	@Test
	public void aTest() {
		AbstractPattern a = new ABCPattern();
		walker.register(a);
		walker.traverse(rootOfTree, null);
		walker.unregister(a);
		// The count is read from the pattern object itself after unregister, not from the walker.
		int matchesCount = a.getMatchesCount();
		// The actual and expected values are printed because assertTrue on a boolean reports
		// neither when it fails.
		System.out.println("matches were " + matchesCount + " expected 2");
		Assert.assertTrue(matchesCount == 2);
	}

	@Test
	public void abaTest() {
		AbstractPattern a = new ABAPattern();
		walker.register(a);
		walker.traverse(rootOfTree, null);
		walker.unregister(a);
		int matchesCount = a.getMatchesCount();
		System.out.println("matches were " + matchesCount + " expected 1");
		Assert.assertTrue(matchesCount == 1);
	}

	@After
	public void tearDown() throws Exception {
		walker = null;
		rootOfTree = null;
	}
}
