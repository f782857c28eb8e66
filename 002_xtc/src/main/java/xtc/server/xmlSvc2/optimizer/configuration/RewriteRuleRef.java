package xtc.server.xmlSvc2.optimizer.configuration;

/**
 * Reference of an optimizer to a rewrite rule by the rule's id.
 * @see OptimizerConfig
 */
public final class RewriteRuleRef
{
	/**
	 * Stays null until setRef is called.
	 */
	private String ref;
	
	public void setRef(String ref)
	{
		this.ref = ref;
	}
	
	public String getRef()
	{
		return this.ref;
	}
}
