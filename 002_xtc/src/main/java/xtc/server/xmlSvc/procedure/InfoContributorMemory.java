/*
 * Info contributor that also reports memory usage as a MemInfoObject.
 */
package xtc.server.xmlSvc.procedure;

public interface InfoContributorMemory extends InfoContributor{
	
	public MemInfoObject getMemoryInfo();

}
