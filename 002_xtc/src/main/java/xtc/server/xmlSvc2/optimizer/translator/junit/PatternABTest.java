/*
 * Runs AAPattern over a tree built in setUp and expects two matches. The walker is created fresh
 * for each test and released in tearDown.
 */
package xtc.server.xmlSvc2.optimizer.translator.junit;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.server.xmlSvc2.optimizer.translator.TranslationWalker;
import xtc.server.xmlSvc2.optimizer.translator.junit.pattern.AAPattern;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.A;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.B;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;

public class PatternABTest {

	A rootOfTree = null;
	TranslationWalker walker = null;

	@Before
	public void setUp() throws Exception {
		walker = new TranslationWalker();
		// The labels do not follow the variable names: variable a1 holds "a2", a2 holds "a3" and
		// a3 holds "a4". By label, a1 has children b1 and a2; b1 has a3 and b2; a3 has a4.
		rootOfTree = new A(null, "a1");
		B b1 = new B(rootOfTree, "b1");
		rootOfTree.addChild(b1);

		A a1 = new A(rootOfTree, "a2");
		rootOfTree.addChild(a1);

		A a2 = new A(b1, "a3");
		b1.addChild(a2);
		
		B b2 = new B(b1, "b2");
		b1.addChild(b2);

		A a3 = new A(a2, "a4");
		a2.addChild(a3);
	}

	@After
	public void tearDown() throws Exception {
		rootOfTree = null;
		walker = null;
	}

	@Test
	public void aaTest() {
		AbstractPattern a = new AAPattern();
		walker.register(a);
		walker.traverse(rootOfTree, null);
		walker.unregister(a);
		Assert.assertTrue(a.getMatchesCount() == 2);
	}

}
