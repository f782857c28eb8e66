/*
 * Mutable holder for one optimizer parameter as a key/value pair of strings; both stay null until
 * they are set.
 */
package xtc.server.xmlSvc2.optimizer.configuration;

/**
 * Key/value parameter of an optimizer.
 * @see OptimizerConfig
 */
public final class ParameterConfig
{
	private String key;
	private String value;
	
	public void setKey(String key)
	{
		this.key = key;
	}
	
	public void setValue(String value)
	{
		this.value = value;
	}
	
	public String getKey()
	{
		return this.key;
	}
	
	public String getValue()
	{
		return this.value;
	}
}
