/*
 * Runs ABPattern over a small tree and checks for two matches. Unlike the other tests, this one
 * leaves the pattern registered after traverse. It also prints the count before asserting on it.
 */
package xtc.server.xmlSvc2.optimizer.translator.junit;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.server.xmlSvc2.optimizer.translator.TranslationWalker;
import xtc.server.xmlSvc2.optimizer.translator.junit.pattern.ABPattern;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.A;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.B;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;

public class PatternDescTest {
	private A rootOfTree = null;
	private TranslationWalker walker = null;

	@Before
	public void setUp() throws Exception {
		walker = new TranslationWalker();

		// The labels again differ from the variable names. By label, a1 has children b1 and a2; b1
		// has a3 and b2; a3 has b3. Only a1 and a3 are A objects with a direct B child.
		rootOfTree = new A(null, "a1");
		B b1 = new B(rootOfTree, "b1");
		rootOfTree.addChild(b1);

		A a1 = new A(rootOfTree, "a2");
		rootOfTree.addChild(a1);

		A a2 = new A(b1, "a3");
		b1.addChild(a2);
		
		B b2 = new B(b1, "b2");
		b1.addChild(b2);

		B b3 = new B(a2, "b3");
		a2.addChild(b3);
	}

	@Test
	public void aBDescTest() {
		AbstractPattern ab = new ABPattern();
		walker.register(ab);
		walker.traverse(rootOfTree, null);
		System.out.println("ABDescPattern found " + ab.getMatchesCount() + " matches");
		Assert.assertTrue(ab.getMatchesCount() == 2);
	}
	
	public void tearDown() throws Exception {
		rootOfTree = null;
		walker = null;
	}

}
