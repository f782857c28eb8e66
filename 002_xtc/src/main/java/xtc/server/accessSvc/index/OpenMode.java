package xtc.server.accessSvc.index;

public enum OpenMode
{
	/**
	 * READ is the only mode with forUpdate false; LOAD is the only mode that skips logging.
	 */
	READ    (false, false, true),		// default
	UPDATE  (true,  false, true),		// direct update only
	LOAD    (true,  true,  false),		// compact index without any log
	BULK    (true,  true,  true);		// compact index with log
	; 
		
	//creation
	/**
	 * @param atomic
	 * @param compact
	 * @param doLog
	 */
	OpenMode (boolean atomic, boolean compact, boolean doLog)
	{
		// The atomic parameter is stored as forUpdate.
		this.forUpdate = atomic;
		this.compact = compact;
		this.doLog = doLog;
	}

	//interface
	/**
	 * @return true if atomic update mode is requested
	 */
	public boolean forUpdate()
	{
		return (this.forUpdate);
	}

	/**
	 * @return true if compact loading is requested
	 */
	public boolean compact()
	{
		return (this.compact);
	}
	
	/**
	 * @return true if log is requested
	 */
	public boolean doLog()
	{
		return (this.doLog);
	}
	

	//members
	private final boolean forUpdate;
	private final boolean compact;	
	private final boolean doLog;	
}
