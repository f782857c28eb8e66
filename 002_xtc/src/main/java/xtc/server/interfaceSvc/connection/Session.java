package xtc.server.interfaceSvc.connection;

import xtc.driver.XTCconnectionID;
import xtc.server.XTCexception;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;

/**
 * State of one client connection: its transaction, isolation level, lock depth and current
 * directory. A transaction begun by the client (begin) is explicit and lives until commit or
 * rollback; one begun by getTransaction is implicit and ends with the client call
 * (ConnectionManager.cleanup).
 */
public class Session {

	private final XTCconnectionID connectionID;
	private final XTCtaMgr taMgr;

	private IsolationLevel isolationLevel = IsolationLevel.SERIALIZABLE;
	private int lockDepth = XTCtransaction.LOCKDEPTH_MAX;
	private String currentDirectory = "/";

	private XTCtransaction explicitTransaction;
	private XTCtransaction implicitTransaction;

	/**
	 * Volatile because touch and getLastAccess run without the session lock.
	 */
	private volatile long lastAccess = System.currentTimeMillis();

	public Session(XTCconnectionID connectionID, XTCtaMgr taMgr) {
		this.connectionID = connectionID;
		this.taMgr = taMgr;
	}

	public XTCconnectionID getConnectionID() {
		return connectionID;
	}

	/**
	 * Begins an explicit transaction.
	 */
	public synchronized void begin(boolean readOnly) throws XTCexception {
		// Refused while an implicit transaction runs as well, so a client cannot begin inside a
		// call that already began one.
		if (explicitTransaction != null || implicitTransaction != null) {
			throw new XTCexception(Session.class, "begin", "A transaction is already running.");
		}
		explicitTransaction = beginTransaction(readOnly);
	}

	public synchronized void commit() throws XTCexception {
		XTCtransaction transaction = explicitTransaction;
		if (transaction == null) {
			return;
		}
		// Cleared before commit, so a failing commit still leaves the session without an explicit
		// transaction and a later begin is not refused.
		explicitTransaction = null;
		try {
			// Binds the transaction to the calling thread before it is ended, since commit may
			// come from a thread other than the one that began it.
			transaction.join();
			transaction.commit();
		} catch (TransactionException e) {
			throw new XTCexception(e);
		}
	}

	public synchronized void rollback() throws XTCexception {
		// Ends whichever transaction runs, the explicit one first; with none running this does
		// nothing.
		XTCtransaction transaction = explicitTransaction != null ? explicitTransaction : implicitTransaction;
		if (transaction == null) {
			return;
		}
		// Both fields are cleared before the rollback, so a failing rollback leaves no transaction
		// behind.
		explicitTransaction = null;
		implicitTransaction = null;
		try {
			transaction.join();
			transaction.rollback();
		} catch (TransactionException e) {
			throw new XTCexception(e);
		}
	}

	/**
	 * @return the running transaction, or null; never begins one
	 */
	public synchronized XTCtransaction checkTransaction() {
		return explicitTransaction != null ? explicitTransaction : implicitTransaction;
	}

	/**
	 * @return the running transaction; begins an implicit read-write one if none runs
	 */
	public synchronized XTCtransaction getTransaction() throws XTCexception {
		if (explicitTransaction != null) {
			return explicitTransaction;
		}
		if (implicitTransaction == null) {
			// Reused by every further getTransaction until cleanup ends it with the call.
			implicitTransaction = beginTransaction(false);
		}
		return implicitTransaction;
	}

	private XTCtransaction beginTransaction(boolean readOnly) throws XTCexception {
		try {
			XTCtransaction transaction = taMgr.begin(isolationLevel, connectionID, readOnly);
			// Isolation level and lock depth are read only here, so setting them later does not
			// change a transaction already running.
			transaction.setLockDepth(lockDepth);
			return transaction;
		} catch (TransactionException e) {
			throw new XTCexception(e);
		}
	}

	/**
	 * Binds the running transaction to the calling thread.
	 */
	synchronized void prepare() throws XTCexception {
		touch();
		XTCtransaction transaction = checkTransaction();
		if (transaction != null) {
			try {
				transaction.join();
			} catch (TransactionException e) {
				throw new XTCexception(e);
			}
		}
	}

	/**
	 * Ends the implicit transaction of a call (commit on success, else rollback) and unbinds an
	 * explicit one from the calling thread.
	 */
	synchronized void cleanup(boolean success) throws XTCexception {
		try {
			if (implicitTransaction != null) {
				XTCtransaction transaction = implicitTransaction;
				// Cleared before commit or rollback, so a failure still ends the implicit
				// transaction for this session.
				implicitTransaction = null;
				if (success) {
					transaction.commit();
				} else {
					transaction.rollback();
				}
			} else if (explicitTransaction != null) {
				// An explicit transaction stays open and is only unbound from the thread; commit
				// or rollback ends it.
				explicitTransaction.leave();
			}
		} catch (TransactionException e) {
			throw new XTCexception(e);
		}
	}

	void touch() {
		lastAccess = System.currentTimeMillis();
	}

	long getLastAccess() {
		return lastAccess;
	}

	public synchronized void setIsolationLevel(IsolationLevel isolationLevel) {
		this.isolationLevel = isolationLevel;
	}

	public synchronized IsolationLevel getIsolationLevel() {
		return isolationLevel;
	}

	public synchronized void setLockDepth(int lockDepth) {
		this.lockDepth = lockDepth;
	}

	public synchronized int getLockDepth() {
		return lockDepth;
	}

	public synchronized void setCurrentDirectory(String currentDirectory) {
		this.currentDirectory = currentDirectory;
	}

	public synchronized String getCurrentDirectory() {
		return currentDirectory;
	}
}
