package xtc.server.interfaceSvc.connection;

import xtc.driver.XTCconnectionID;
import xtc.server.XTCexception;

/**
 * Manages the client connections (sessions) and the client interfaces of the server.
 */
public interface ConnectionManager {

	/**
	 * Opens a session.
	 */
	XTCconnectionID login(String user, String password) throws XTCexception;

	/**
	 * Marks the session alive; unknown ids are ignored.
	 */
	void ping(XTCconnectionID id);

	/**
	 * Rolls back the running transaction of the session and drops it.
	 */
	void logout(XTCconnectionID id);

	/**
	 * @throws XTCexception if the id names no open session
	 */
	Session getSession(XTCconnectionID id) throws XTCexception;

	/**
	 * Called before a client call of the session: binds its running transaction to this thread.
	 */
	void prepare(XTCconnectionID id) throws XTCexception;

	/**
	 * Called after a client call of the session: ends an implicit transaction (commit on success,
	 * else rollback) and unbinds an explicit one.
	 */
	void cleanup(XTCconnectionID id, boolean success) throws XTCexception;

	/**
	 * ConnectionManager01 creates the RMI registry here and starts the HTTP agent if a port is
	 * configured.
	 */
	void startClientInterfaces() throws XTCexception;

	void stopClientInterfaces() throws XTCexception;

	/**
	 * ConnectionManager01 logs out every open session, rolling back its transaction. The client
	 * interfaces are stopped separately.
	 */
	void shutdown() throws XTCexception;
}
