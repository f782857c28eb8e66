/*
 * A connection subclass that keeps its own reference to the API handle and passes it, with the
 * inherited connection ID and DOM handle, to each new expression.
 */
package xtc.driver.xquery;

import xtc.driver.AbstractConnection;
import xtc.driver.XTCconnectionID;
import xtc.driver.XTCexception;
import xtc.driver.api.XTCapiRmi;

public final class XQueryConnection extends AbstractConnection{
	
	private XTCapiRmi apiRmi = null;

	public XQueryConnection(String host, int port, XTCconnectionID connectionID, XTCapiRmi apiRmi) throws XTCexception {
		super(host, port, connectionID, apiRmi);
		this.apiRmi = apiRmi;
	}
	
	@SuppressWarnings("unused")
	private XQueryConnection() {
		// Empty constructor made private
	}

	/**
	 * Every call returns a new, independent expression over this connection.
	 */
	public Expression createExpression() throws XQueryException{
		return new ExpressionImpl(this, this.connectionID, this.apiRmi, this.xtcDomRmi);
	}
}
