package xtc.driver.xquery;

/**
 * The Expression interface is used for executing XQuery statements.
 * To be able to execute an XQuery statement an expression has to be created using the connection that should be used for querying.
 */
public interface Expression {
	/**
	 * Executes a given XQuery over the current XMLdatabase connection and returns a sequence containing the query result
	 * @param query The XQuery to be executed 
	 * @param type The type which the result sequence should contain
	 * @return A sequence containing the query result
	 * @throws XQueryException if the expression has been closed, the query or type is invalid, the connection to XTCdbSvc fails or if the statement contains errors
	 */
	public Sequence executeQuery (String query, SequenceType type) throws XQueryException;
	/**
	 * Closes the Expression object instance
	 * @throws XQueryException if the Expression object has been already closed
	 */
	public void close () throws XQueryException;
	
	/**
	 * Get a reference to the connection that was used to create this expression
	 * @return reference to the Connection object
	 */
	public XQueryConnection getConnection();
}
