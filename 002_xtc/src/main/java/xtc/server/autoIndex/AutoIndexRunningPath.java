/*
 * Pairs an automatic-index path with the LightID, context ID and consumer ID it is being tracked
 * under. All four are set together by the constructor and can be replaced later through setters.
 * The IDs start at -1 and the LightID at null, but the constructor always overwrites them.
 */
package xtc.server.autoIndex;

import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;

public class AutoIndexRunningPath
{
	private int contextId = -1;
	
	private int consumerId = -1;
	private LightID deweyID = null;
	
	private AutoIndexPath path;
	
	
	public AutoIndexRunningPath(LightID theID, int theContextId,
			int theConsumerId, AutoIndexPath thePath)
	{
		this.contextId = theContextId;
		this.consumerId = theConsumerId;
		this.deweyID = theID;
		this.path = thePath;
	}


	public int getConsumerId() {
		return consumerId;
	}


	public void setConsumerId(int consumerId) {
		this.consumerId = consumerId;
	}


	public LightID getDeweyID() {
		return deweyID;
	}


	public void setDeweyID(LightID deweyID) {
		this.deweyID = deweyID;
	}


	public int getContextId() {
		return contextId;
	}


	public void setContextId(int contextId) {
		this.contextId = contextId;
	}


	public AutoIndexPath getPath() {
		return path;
	}


	public void setPath(AutoIndexPath path) {
		this.path = path;
	}

	
	@Override
	public String toString()
	{
		// Needs both deweyID and path to be non-null, or this throws NullPointerException.
		String result = "deweyID:" + this.deweyID.toString();
		
		result += "\n Context Id:" + String.valueOf(this.contextId);
		result += "\n consumer ID:" + String.valueOf(this.consumerId);
		
		result += "\n Running Path:" + this.path.toString();
		
		return result;
	}
}
