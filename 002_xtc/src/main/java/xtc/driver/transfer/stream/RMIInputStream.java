/*
 * Mirrors InputStream's methods as remote calls, each throwing RemoteException, so another JVM can
 * read the stream.
 */
package xtc.driver.transfer.stream;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RMIInputStream extends Remote {

	long getTransferedBytes() throws RemoteException;

	int available() throws RemoteException;

	void close() throws RemoteException;

	void mark(int readlimit) throws RemoteException;

	boolean markSupported() throws RemoteException;

	int read() throws RemoteException;

	/**
	 * Returns up to length bytes and the remaining available count in one call.
	 */
	Data read(int length) throws RemoteException;

	void reset() throws RemoteException;

	long skip(long n) throws RemoteException;
	
}
