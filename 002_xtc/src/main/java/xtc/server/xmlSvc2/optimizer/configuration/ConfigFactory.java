/*
 * Builds the optimizer's configuration object tree from an XML document using Commons Digester
 * rules. newInstance registers rules for each element path. Each rule creates a bean, copies the
 * named attributes onto its setters, and passes the finished bean to an add method on the object
 * below it on the stack. Definitions attach to the root OptimizerConfigurations, which is
 * returned. Rule refs and parameters attach to their enclosing OptimizerConfig. The name is tried
 * first as a file path and then as a class path resource.
 */
package xtc.server.xmlSvc2.optimizer.configuration;

import java.io.File;

import org.apache.commons.digester.Digester;

/**
 * Factory methods to parse the optimizer configuration and store all the values.
 * @see OptimizerConfigurations
 */
public final class ConfigFactory
{
	/**
	 * Slash-separated element paths from the root element, used as Digester match patterns; a rule
	 * fires on each element at exactly that nesting.
	 */
	private static final String CONFIGURATIONS = "optimizerConfigurations";
	private static final String REWRITE_RULES = "optimizerConfigurations/rewriterules";
	private static final String REWRITE_RULE = "optimizerConfigurations/rewriterules/rule";
	private static final String SEARCH_STRATEGIES = "optimizerConfigurations/searchstrategies";
	private static final String SEARCH_STRATEGY	= "optimizerConfigurations/searchstrategies/strategy";
	private static final String TRANSFORMERS = "optimizerConfigurations/transformers";
	private static final String TRANSFORMER = "optimizerConfigurations/transformers/transformer";
	private static final String OPTIMIZERS = "optimizerConfigurations/optimizers";
	private static final String OPTIMIZER = "optimizerConfigurations/optimizers/optimizer";
	private static final String OPTIMIZER_REWRITE_RULES = "optimizerConfigurations/optimizers/optimizer/rewriterules";
	private static final String OPTIMIZER_REWRITE_RULE = "optimizerConfigurations/optimizers/optimizer/rewriterules/rule";
	private static final String OPTIMIZER_PARAMETERS = "optimizerConfigurations/optimizers/optimizer/parameters";
	private static final String OPTIMIZER_PARAMETER = "optimizerConfigurations/optimizers/optimizer/parameters/parameter";
	

	
	/**
	 * Factory method to create an {@link OptimizerConfigurations} instance.
	 * @param xmlFile A valid optimizer configuration file.
	 * @return A correctly initialized and parsed {@link OptimizerConfigurations} instance.
	 * @throws ConfigInitializationException If the configuration parsing failed.
	 */
	public static OptimizerConfigurations newInstance(String xmlFile) throws ConfigInitializationException
	{	
		Digester digester = new Digester();
		// No DTD or schema validation is done, and elements that match no registered pattern are
		// ignored.
		digester.setValidating(false);
		
		if (xmlFile == null || xmlFile.equals(""))
		{
			throw new ConfigInitializationException("Please provide a valid reference to a config file");
		}
		
		// The root element creates the OptimizerConfigurations first, leaving it at the bottom of
		// the stack. Its optimizer attribute names the default optimizer that
		// getCurrentOptimizerConfiguration looks up.
		digester.addObjectCreate(ConfigFactory.CONFIGURATIONS, OptimizerConfigurations.class);
		digester.addSetProperties(ConfigFactory.CONFIGURATIONS, "optimizer", "optimizer");
		
		// Each top-level definition is handled in the same way: the bean is created on element
		// start, and at element end it is handed to the root's add method. That method keys it by
		// id, so of two entries with one id only the last is kept.
		digester.addObjectCreate(ConfigFactory.REWRITE_RULE, RewriteRuleConfig.class);
		digester.addSetProperties(ConfigFactory.REWRITE_RULE, "id", "id");
		digester.addSetProperties(ConfigFactory.REWRITE_RULE, "description", "description");
		digester.addSetNext(ConfigFactory.REWRITE_RULE, "addRewriteRule");
		
		digester.addObjectCreate(ConfigFactory.SEARCH_STRATEGY,	SearchStrategyConfig.class);
		digester.addSetProperties(ConfigFactory.SEARCH_STRATEGY, "id", "id");
		digester.addSetProperties(ConfigFactory.SEARCH_STRATEGY, "description", "description");
		digester.addSetNext(ConfigFactory.SEARCH_STRATEGY, "addSearchStrategy");

		digester.addObjectCreate(ConfigFactory.OPTIMIZER, OptimizerConfig.class);
		digester.addSetProperties(ConfigFactory.OPTIMIZER, "id", "id");
		digester.addSetProperties(ConfigFactory.OPTIMIZER, "strategy", "strategy");
		digester.addSetProperties(ConfigFactory.OPTIMIZER, "transformer", "transformer");
		digester.addSetProperties(ConfigFactory.OPTIMIZER, "description", "description");
		
		digester.addObjectCreate(ConfigFactory.TRANSFORMER,	TransformerConfig.class);
		digester.addSetProperties(ConfigFactory.TRANSFORMER, "id", "id");
		digester.addSetProperties(ConfigFactory.TRANSFORMER, "description", "description");
		
		// Rule refs and parameters nested in an optimizer go to the OptimizerConfig on top of the
		// stack, not to the root; rule refs keep document order.
		digester.addObjectCreate(ConfigFactory.OPTIMIZER_REWRITE_RULE, RewriteRuleRef.class);
		digester.addSetProperties(ConfigFactory.OPTIMIZER_REWRITE_RULE, "ref", "ref");
		digester.addSetNext(ConfigFactory.OPTIMIZER_REWRITE_RULE, "addRewriteRuleRef");
		
		digester.addObjectCreate(ConfigFactory.OPTIMIZER_PARAMETER, ParameterConfig.class);
		digester.addSetProperties(ConfigFactory.OPTIMIZER_PARAMETER, "key", "key");
		digester.addSetProperties(ConfigFactory.OPTIMIZER_PARAMETER, "value", "value");
		digester.addSetNext(ConfigFactory.OPTIMIZER_PARAMETER, "addParameter");
		
		// Set-next fires at the element's end, so each optimizer reaches addOptimizer only after
		// its nested refs and parameters are in place.
		digester.addSetNext(ConfigFactory.TRANSFORMER, "addTransformer");
		digester.addSetNext(ConfigFactory.OPTIMIZER, "addOptimizer");
		
		File config = new File(xmlFile);
		
		try {
			// The root object comes back because it was the first object pushed, by the
			// CONFIGURATIONS rule.
			// A name that is no file is looked up on the class path (the shipped configuration).
			return (OptimizerConfigurations) (config.exists() ? digester.parse(config)
					: digester.parse(ConfigFactory.class.getClassLoader().getResourceAsStream(xmlFile)));
		} catch (Exception e) {
			// Any exception from either parse reaches the caller only as this checked exception
			// with a fixed message.
			throw new ConfigInitializationException("Could not initialize the optimizer configuration");
		}
	}
}
