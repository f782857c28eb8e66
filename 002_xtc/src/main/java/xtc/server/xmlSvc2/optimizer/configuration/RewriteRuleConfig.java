package xtc.server.xmlSvc2.optimizer.configuration;

import xtc.server.xmlSvc2.optimizer.transformer.transformations.TransformationType;

/**
 * Definition of a rewrite rule as read from the optimizer configuration. The id names a
 * {@link TransformationType}.
 * @see OptimizerConfigurations
 */
public final class RewriteRuleConfig
{
	private String id;
	private String description;
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getId()
	{
		return this.id;
	}
	
	public String getDescription()
	{
		return this.description;
	}
	
	/**
	 * An id that names no TransformationType (or no id at all) throws
	 * UnsupportedTransformationTypeException.
	 */
	public TransformationType getType() throws UnsupportedTransformationTypeException
	{
		try
		{
			// valueOf matches the exact, case-sensitive constant name. A null id throws
			// NullPointerException and an unknown one IllegalArgumentException; both are caught
			// here.
			return TransformationType.valueOf(this.id);
		}
		catch (RuntimeException e)
		{
			throw new UnsupportedTransformationTypeException("Unsupported rewrite rule: " + this.id);
		}
	}
}
