package xtc.server.sam;

/**
 * Each server object has a unique name in the SamServer context.
 * This allows the user to identify the component as well as check 
 * object from new and old container.<br>
 * This is also <b>important for MBean</b>
 * 
 */
public interface UniqueObject {
	/**
	 * Identifies the object across old and new containers and for MBean registration.
	 */
	public String getUniqueName();
}
