/*
 * Holds one optimizer's settings as filled in by ConfigFactory: id, strategy and transformer
 * names, ordered rewrite rule refs, and parameters keyed by name. Strategy and transformer names
 * are turned into enum constants only when asked for. Rule refs are resolved against the shared
 * rule map, which OptimizerConfigurations.getCurrentOptimizerConfiguration injects through
 * setRewriteRules before returning this object.
 */
package xtc.server.xmlSvc2.optimizer.configuration;

import java.util.ArrayList;
import java.util.HashMap;

import xtc.server.xmlSvc2.optimizer.OptimizerType;
import xtc.server.xmlSvc2.optimizer.transformer.TransformerType;

/**
 * Contains all information for an optimizer instance.
 * @see OptimizerConfigurations
 *
 */
public final class OptimizerConfig
{
	private String id;
	private String strategy;
	private String transformer;
	private String description;
	/**
	 * Kept in document order, which getRewriteRules preserves.
	 */
	private ArrayList<RewriteRuleRef> rulesRefs;
	/**
	 * Not created by the constructor; stays null until setRewriteRules runs.
	 */
	private HashMap<String, RewriteRuleConfig> rewriteRules;
	/**
	 * Keyed by parameter key, so a repeated key replaces the earlier parameter.
	 */
	private HashMap<String, ParameterConfig> parameters;
	
	public OptimizerConfig()
	{
		this.rulesRefs = new ArrayList<RewriteRuleRef>();
		this.parameters = new HashMap<String, ParameterConfig>();
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public void setStrategy(String strategy)
	{
		this.strategy = strategy;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public void addRewriteRuleRef(RewriteRuleRef ref)
	{
		this.rulesRefs.add(ref);
	}
	
	public void addParameter(ParameterConfig parameter)
	{
		this.parameters.put(parameter.getKey(), parameter);
	}
	
	public String getId()
	{
		return this.id;
	}

	/**
	 * Needs setRewriteRules to have been called first. A ref whose id is absent from the map adds
	 * a null element, so the result always has one entry per ref.
	 */
	public ArrayList<RewriteRuleConfig> getRewriteRules()
	{
		ArrayList<RewriteRuleConfig> result = new ArrayList<RewriteRuleConfig>();
		
		for(RewriteRuleRef config : this.rulesRefs)
		{
			result.add(this.rewriteRules.get(config.getRef()));
		}
		return result;
	}
	
	void setRewriteRules(HashMap<String, RewriteRuleConfig> rewriteRules)
	{
		this.rewriteRules = rewriteRules;
	}
	
	public String getTransformer()
	{
		return this.transformer;
	}
	
	public void setTransformer(String transformer)
	{
		this.transformer = transformer;
	}
	
	/**
	 * Precondition: parameterExists(key) is true, because a missing key makes get return null
	 * before getValue is called.
	 */
	public String getParameterValue(String key)
	{
		return this.parameters.get(key).getValue();
	}
	
	public boolean parameterExists(String key)
	{
		return this.parameters.containsKey(key);
	}
	
	/**
	 * A name that is not in OptimizerType throws UnsupportedOptimizerTypeException, and no
	 * strategy at all NullPointerException.
	 */
	public OptimizerType getType() throws UnsupportedOptimizerTypeException
	{
		OptimizerType result = null;
		try
		{
			result = OptimizerType.valueOf(this.strategy);
		}
		catch (IllegalArgumentException e)
		{
			// result stays null
		}
		if(result == null)
		{
			throw new UnsupportedOptimizerTypeException("Unsupported optimizer type: " + this.strategy);
		}
		
		return result;
	}
	
	public TransformerType getTransformerType() throws UnsupportedTransformerTypeException
	{
		// Enum.valueOf throws IllegalArgumentException for a name that is not a TransformerType
		// constant, and NullPointerException when no transformer was set.
		TransformerType result = TransformerType.valueOf(this.transformer);
		if(result == null)
		{
			throw new UnsupportedTransformerTypeException();
		}
		
		return result;
	}

}
