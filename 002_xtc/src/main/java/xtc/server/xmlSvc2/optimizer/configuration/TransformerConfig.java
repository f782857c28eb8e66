package xtc.server.xmlSvc2.optimizer.configuration;

/**
 * Definition of a transformer as read from the optimizer configuration.
 * @see OptimizerConfigurations
 */
public final class TransformerConfig
{
	/**
	 * Both fields stay null until set; the id is not checked here.
	 */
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
}
