/*
 * Holds the state of one client session with an XTC server reached over Java RMI, and implements
 * the transaction and isolation calls of Connection by forwarding them to the server API together
 * with the session's connectionID. The full constructor checks its arguments, then looks up the
 * DOM, SAX and JCR remote objects at host:port. RemoteException from any forwarded call is
 * rethrown as XTCexception. close clears connectionID, so any call made after it passes null to
 * the server.
 */
package xtc.driver;

import java.rmi.Naming;
import java.rmi.RemoteException;

import xtc.driver.api.XTCapiRmi;
import xtc.driver.dom.XTCdomRmi;
import xtc.driver.jcr.JcrRmi;
import xtc.driver.sax.XTCsaxRmi;

public abstract class AbstractConnection implements Connection{

	/**
	 * desired transaction type; uses transaction types from Connection
	 */
	protected int transactionType = TRANSACTIONTYPE_READWRITE;
	
	/**
	 * server host
	 */
	protected String host = null;
	
	/**
	 * server port
	 */
	protected int port = 0;
	
	/**
	 * XTC connection ID;
	 */
	protected XTCconnectionID connectionID = null;
   
	/**
	 * current directory path
	 */
	protected String currentDirectoryPath = "/";
	
	/**
	 * XTC server API
	 */
	protected XTCapiRmi xtcApiRmi = null;
	
	/**
	 * XML DOM API
	 */
	protected XTCdomRmi xtcDomRmi = null;

	/**
	 * XML SAX API
	 */
	protected XTCsaxRmi xtcSaxRmi = null;
	
	/**
	 * JCR API
	 */
	protected JcrRmi jcrRmi = null;
	
	/**
	 * indicates whether current transaction consists of a single statement (query,
	 * navigation operation, etc.) only
	 */
	protected boolean singleStatementCommit;

	/**
	 * ping thread
	 */
	protected XTCconnection.ResponseThread responseThread;

	/**
	 * maximum number of tokens
	 */
	protected int maxQueryTokens = 10;

	  
	/**
	 * Leaves every remote reference null, the transaction type read-write and the current
	 * directory "/".
	 */
	protected AbstractConnection(){}

	protected AbstractConnection(String host, int port, XTCconnectionID connectionID, XTCapiRmi xtcApiRmi)
	throws XTCexception {
		// All five checks must pass: an empty or null host, a port of 0 or below, or a null ID or
		// API is rejected before any lookup.
		if(host==null || host.isEmpty() || port<=0 || connectionID==null || xtcApiRmi==null)
			throw new XTCexception("Please provide valid arguments for the method getConnection");
		this.host = host;
		this.port = port;
		this.connectionID = connectionID;
		this.xtcApiRmi = xtcApiRmi;

		try {
			this.xtcDomRmi = (XTCdomRmi)Naming.lookup("rmi://"+host+":"+port+"/"+XTCdomRmi.class.getName());
			this.xtcSaxRmi = (XTCsaxRmi)Naming.lookup("rmi://"+host+":"+port+"/"+XTCsaxRmi.class.getName());
			this.jcrRmi = (JcrRmi)Naming.lookup("rmi://"+host+":"+port+"/"+JcrRmi.class.getName());
		} catch (Exception e) {
		    // Any failure, whether the registry is unreachable, a name is unbound or a cast fails,
		    // ends in this same message.
		    throw new XTCexception("Could not establish a connection to the XTC server. "+
					   "Make sure that the server is running and the connection "+
					   "parameters provided as input are correct.");
		}
	}

		
	/**
	 * begins a new transaction
	 */	
	@Override
	public void beginWork(String transactionName) throws XTCexception {
		try {
			// transactionType is read only here, so setReadonly affects only transactions begun
			// after it.
			xtcApiRmi.beginWork(connectionID, transactionType, transactionName);
		} catch (RemoteException ex) {
			throw new XTCexception(ex.getMessage());
		}
	}

	
	/**
	 * commits current transaciton
	 */	
	@Override
	public void commitWork() throws XTCexception {
		try {
			xtcApiRmi.commitWork(connectionID);
		} catch (RemoteException ex) {
			throw new XTCexception(ex.getMessage());
		}
	}

	
	/**
	 * rolls back current transaction
	 */	
	@Override
	public void rollbackWork() throws XTCexception {
		try {
			xtcApiRmi.rollbackWork(connectionID);
		} catch (RemoteException ex) {
			throw new XTCexception(ex.getMessage());
		}
	}

	
	/**
	 * logs out of XTC server
	 */	
	@Override
	public void close() {
		try {
			xtcApiRmi.logout(connectionID);
		} catch (Exception ex) {
		    // logout failures are ignored
		}
		// Cleared whether or not logout succeeded.
		connectionID = null;
	}

	@Override
	public void setIsolationLevel(int level) throws XTCexception {
		// Accepts only the five constants 0 through 4; any other value, such as 5 or -1, is
		// refused locally without a server call.
		if(level != ISOLATIONLEVEL_NONE && level != ISOLATIONLEVEL_UNCOMMITTED &&
				level != ISOLATIONLEVEL_COMMITTED && level != ISOLATIONLEVEL_REPEATABLE &&
				level != ISOLATIONLEVEL_SERIALIZABLE)
			throw new XTCexception("Invalid isolation level.");
		try {
			xtcApiRmi.setIsolationLevel(connectionID, level);
		} catch (RemoteException ex) {
			throw new XTCexception(ex);
		}
	}


	@Override
	public int getIsolationLevel() throws XTCexception {
		try {
			return xtcApiRmi.getIsolationLevel(connectionID);
		} catch (RemoteException ex) {
			throw new XTCexception(ex);
		}
	}


	@Override
	public void setReadonly(boolean mode) {
		// Stores the type only; the server learns of it at the next beginWork.
		transactionType = mode ? Connection.TRANSACTIONTYPE_READONLY : Connection.TRANSACTIONTYPE_READWRITE;
	}

	@Override
	public boolean isReadonly() {
		return transactionType==TRANSACTIONTYPE_READONLY;
	}


	@Override
	public String getHost() {
		return host;
	}

	@Override
	public int getPort() {
		return port;
	}

}
