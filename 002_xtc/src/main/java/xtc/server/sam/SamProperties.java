package xtc.server.sam;

public class SamProperties {

	/** The name of the sam machine */
	public static final String SAM_HOST = "xtc.server.sam.host";

	/** The port, on which the sam accepts connections */
	public static final String SAM_PORT = "xtc.server.sam.port";
	
	/**
	 * Config key AgentSvc reads once to switch MBean registration on or off.
	 */
	public static final String ENABLE = "xtc.server.sam.enable";
	
}
