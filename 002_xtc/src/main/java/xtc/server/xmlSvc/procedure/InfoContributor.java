package xtc.server.xmlSvc.procedure;

public interface InfoContributor {
	
	/**
	 * Value for a contributor that has no distinct ID.
	 */
	public static final int NO_ID = 0;
	
	
	/**
	 * Returns the ID of this {@link InfoContributor}.
	 */
	public int getInfoID();
	
	/**
	 * Returns some kind of information to be displayed on the client side, refer to
	 * a specific implementations of this interface to find out what exactly it does
	 */
	public String getInfo();
}
