/*
 * checks that the optimizer configuration file shipped with the server is read into the expected
 * optimizer type, transformer type, debug parameter and two rewrite rules in that order, and that
 * an id or strategy with no matching type makes the type getter throw.
 */
package xtc.server.xmlSvc2.optimizer.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.Test;

import xtc.server.xmlSvc2.optimizer.OptimizerType;
import xtc.server.xmlSvc2.optimizer.transformer.TransformerType;
import xtc.server.xmlSvc2.optimizer.transformer.transformations.TransformationType;

public class ConfigFactoryTest {

	/** the configuration shipped with the server, relative to the module directory */
	private static final String SHIPPED = "src/main/resources/optimizerConfig.xml";

	@Test
	public void shippedConfigurationSelectsTheDefaultOptimizer() throws Exception {
		// the path is relative, so the test only finds the file when it runs from the module
		// directory.
		OptimizerConfig config = ConfigFactory.newInstance(SHIPPED).getCurrentOptimizerConfiguration();

		assertEquals(OptimizerType.FULL_ENUMERATIVE, config.getType());
		assertEquals(TransformerType.BOTTOM_UP, config.getTransformerType());
		assertEquals("false", config.getParameterValue("debug"));
		ArrayList<RewriteRuleConfig> rules = config.getRewriteRules();
		assertEquals(2, rules.size());
		assertEquals(TransformationType.SJOIN_ASSOCIATIVITY, rules.get(0).getType());
		assertEquals(TransformationType.SJOIN_FUSION, rules.get(1).getType());
	}

	@Test
	public void unknownRewriteRuleIsUnsupported() {
		// setId is called outside the try block and must not throw, so an unknown id is only
		// rejected when getType resolves it.
		RewriteRuleConfig rule = new RewriteRuleConfig();
		rule.setId("NO_SUCH_RULE");
		try {
			rule.getType();
			fail();
		} catch (UnsupportedTransformationTypeException expected) {
		}
	}

	@Test
	public void unknownStrategyIsUnsupported() {
		// as with rewrite rules, setStrategy accepts any text and the unsupported strategy is
		// reported only by getType.
		OptimizerConfig config = new OptimizerConfig();
		config.setStrategy("NO_SUCH_STRATEGY");
		try {
			config.getType();
			fail();
		} catch (UnsupportedOptimizerTypeException expected) {
		}
	}
}
