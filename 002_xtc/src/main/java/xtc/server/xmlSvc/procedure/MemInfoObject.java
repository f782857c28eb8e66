/*
 * Mutable record that pairs a source name with a current load and a maximum size. The name is
 * fixed when the object is built, while the load and maximum can be changed later through setters.
 */
package xtc.server.xmlSvc.procedure;

public class MemInfoObject {
	
	private String sourceName;
	
	private long currentLoad;
	
	private long maxSize;
	
	public MemInfoObject(String sourceName, long currentLoad, long maxSize){
		this.currentLoad = currentLoad;
		this.sourceName = sourceName;
		this.maxSize = maxSize;
	}
	
	public String getSourceName(){
		return sourceName;
	}
	
	public long getCurrentLoad(){
		return currentLoad;
	}
	
	public void setCurrentLaod(long load){
		currentLoad= load;
	}

	public long getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}
	
}
