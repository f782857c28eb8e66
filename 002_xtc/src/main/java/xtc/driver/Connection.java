package xtc.driver;

public interface Connection {

	/** 
	 *   isolation levels described according to ANSI specification
	 */
	final int ISOLATIONLEVEL_NONE = 0;
	/**
	 * Levels run from 0 to 4 with no gaps. AbstractConnection.setIsolationLevel accepts exactly
	 * these values.
	 */
	final int ISOLATIONLEVEL_UNCOMMITTED = 1;
	final int ISOLATIONLEVEL_COMMITTED = 2;
	final int ISOLATIONLEVEL_REPEATABLE = 3;
	final int ISOLATIONLEVEL_SERIALIZABLE = 4;

	final int MAX_LOCK_DEPTH = 20;

	/**
	 * These are the transaction types sent with beginWork. AbstractConnection starts out
	 * read-write.
	 */
	final int TRANSACTIONTYPE_READONLY = 1;
	final int TRANSACTIONTYPE_READWRITE = 2;

	/**
	 * All three fit in one unsigned byte (0 to 255). PONG_BYTE is above 127, so a cast to Java's
	 * signed byte gives 210 - 256 = -46.
	 */
	final int STOP_BYTE = 123;
	final int PING_BYTE = 10;
	final int PONG_BYTE = 210;
	
	final int PING_INTERVAL = 15000;
	
	
    /**
     * begins a new transaction
     */	
    void beginWork(String transactionName) throws XTCexception;

    
    /**
     * commits current transaciton
     */	
    void commitWork() throws XTCexception;

    
    /**
     * rolls back current transaction
     */	
    void rollbackWork() throws XTCexception;

    
    /**
     * logs out of XTC server
     */	
    void close();


	/**
	 * Sets isolation level for this connection
	 * 
	 * @param level requested level
	 * @throws XTCexception thrown in case of errors
	 */
	void setIsolationLevel(int level) throws XTCexception;
	

	/**
	 * Get isolation level for this connection.
	 * 
	 * @return isolation level
	 * @throws XTCexception thrown in case of errors
	 */
	int getIsolationLevel() throws XTCexception;


	/**
	 * sets the mode for this connection (readonly, readwrite)
	 * 
	 * @param mode readonly mode?
	 * @throws XTCexception thrown in case of errors
	 */	
	void setReadonly(boolean mode) throws XTCexception;

	
	/**
	 * returns mode readonly or not
	 * 
	 * @return readonly mode?
	 */	
	boolean isReadonly();


	public String getHost();

	public int getPort();
}
