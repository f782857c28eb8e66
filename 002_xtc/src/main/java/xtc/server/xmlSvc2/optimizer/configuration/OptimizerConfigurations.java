package xtc.server.xmlSvc2.optimizer.configuration;

import java.util.HashMap;

/**
 * Contains all definitions and default values for the optimizer.
 * Instances of this class must be constructed with {@link ConfigFactory}.
 *
 */
public final class OptimizerConfigurations
{
	/**
	 * Id of the default optimizer, taken from the root element's "optimizer" attribute.
	 */
	private String optimizer;
	private HashMap<String, OptimizerConfig> optimizers;
	private HashMap<String, SearchStrategyConfig> searchstrategies;
	private HashMap<String, TransformerConfig> transformers;
	private HashMap<String, RewriteRuleConfig> rewriteRules;
	
	public OptimizerConfigurations()
	{
		this.searchstrategies = new HashMap<String, SearchStrategyConfig>();
		this.optimizers = new HashMap<String, OptimizerConfig>();
		this.rewriteRules = new HashMap<String, RewriteRuleConfig>();
		this.transformers = new HashMap<String, TransformerConfig>();
	}
	
	/**
	 * All maps are keyed by id, so a duplicate id replaces the earlier entry.
	 */
	public void addSearchStrategy(SearchStrategyConfig strategy)
	{
		this.searchstrategies.put(strategy.getId(), strategy);
	}

	public void addRewriteRule(RewriteRuleConfig rule)
	{
		this.rewriteRules.put(rule.getId(), rule);
	}
	
	public void addOptimizer(OptimizerConfig optimizer)
	{
		this.optimizers.put(optimizer.getId(), optimizer);
	}
	
	public void addTransformer(TransformerConfig transformer)
	{
		this.transformers.put(transformer.getId(), transformer);
	}
	
	public void setOptimizer(String optimizer)
	{
		this.optimizer = optimizer;
	}
	
	/**
	 * Returns the default optimizer as set in the configuration.
	 * @return The default optimizer.
	 */
	public OptimizerConfig getCurrentOptimizerConfiguration()
	{
		// A null or unknown default id gives null here, and the next line then throws
		// NullPointerException. Attaching the global rule map is what lets the optimizer's refs
		// resolve.
		OptimizerConfig result = this.optimizers.get(this.optimizer);
		result.setRewriteRules(this.rewriteRules);
		return result; 
	}
}
