/*
 * Declares the operations a client calls on the server over RMI, each throwing RemoteException as
 * RMI requires. Apart from getVersion, login and the two auto-index methods, every call takes the
 * XTCconnectionID returned by login as its first argument. Transactions open with beginWork and
 * end with commitWork or rollbackWork. Documents and blobs travel as RMIInputStream in both
 * directions.
 */
package xtc.driver.api;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;

import xtc.driver.DocID;
import xtc.driver.PutInfoObject;
import xtc.driver.XTCconnectionID;
import xtc.driver.XTCxqueryResult;
import xtc.driver.transfer.stream.RMIInputStream;
import xtc.server.metaData.external.PSNode;

/**
 * Remote API of the server, bound in the RMI registry under this interface's name.
 */
public interface XTCapiRmi extends Remote {

	/**
	 * XTCdriver.ping calls this without logging in and treats any answer as the server being up.
	 */
	String getVersion() throws RemoteException;

	/**
	 * XTCdriver.getConnection calls this right after the lookup and wraps the returned ID in its
	 * XTCconnection.
	 */
	XTCconnectionID login(String userName, String password) throws RemoteException;

	void ping(XTCconnectionID id) throws RemoteException;

	void logout(XTCconnectionID id) throws RemoteException;

	void beginWork(XTCconnectionID id, int transactionType, String transactionName) throws RemoteException;

	void commitWork(XTCconnectionID id) throws RemoteException;

	void rollbackWork(XTCconnectionID id) throws RemoteException;

	void setIsolationLevel(XTCconnectionID id, int level) throws RemoteException;

	int getIsolationLevel(XTCconnectionID id) throws RemoteException;

	void setLockDepth(XTCconnectionID id, int lockDepth) throws RemoteException;

	int getLockDepth(XTCconnectionID id) throws RemoteException;

	boolean inTransaction(XTCconnectionID id) throws RemoteException;

	/**
	 * The statistics calls take their arguments as a list of strings and answer with text.
	 */
	String runXmlStats(XTCconnectionID id, ArrayList<String> args) throws RemoteException;

	String viewXmlStats(XTCconnectionID id, ArrayList<String> args) throws RemoteException;

	String listXmlStats(XTCconnectionID id, ArrayList<String> args) throws RemoteException;

	String deleteXmlStats(XTCconnectionID id, ArrayList<String> args) throws RemoteException;

	String estimateXPath(XTCconnectionID id, ArrayList<String> args) throws RemoteException;

	void putDocument(XTCconnectionID id, PutInfoObject info, RMIInputStream data) throws RemoteException;

	String listIndexes(XTCconnectionID id, String path) throws RemoteException;

	void createIndexes(XTCconnectionID id, String docName, String definitions) throws RemoteException;

	String deleteIndex(XTCconnectionID id, int indexID) throws RemoteException;

	void putBlob(XTCconnectionID id, RMIInputStream data, String docName, int cntNo) throws RemoteException;

	DocID getDocID(XTCconnectionID id, String docName) throws RemoteException;

	RMIInputStream getBlob(XTCconnectionID id, String docName) throws RemoteException;

	void rename(XTCconnectionID id, String oldName, String newName) throws RemoteException;

	void delete(XTCconnectionID id, String name) throws RemoteException;

	void createDirectory(XTCconnectionID id, String name) throws RemoteException;

	void removeDirectory(XTCconnectionID id, String name) throws RemoteException;

	void renameDirectory(XTCconnectionID id, String oldName, String newName) throws RemoteException;

	boolean changeDirectory(XTCconnectionID id, String path) throws RemoteException;

	String listDirectory(XTCconnectionID id, String path) throws RemoteException;

	String getCurrentDirectory(XTCconnectionID id) throws RemoteException;

	/**
	 * The requested ResultType decides which fields of the returned XTCxqueryResult are filled.
	 */
	XTCxqueryResult executeXQuery(XTCconnectionID id, String query, XTCxqueryResult.ResultType type, boolean build)
			throws RemoteException;

	/**
	 * Over RMI, the varargs travel as one String array.
	 */
	XTCxqueryResult execute(XTCconnectionID id, String procedureName, String... args) throws RemoteException;

	PSNode getPathSynopsis(XTCconnectionID id, String path) throws RemoteException;

	/**
	 * The auto-index mode is read and set without a connection ID.
	 */
	String changeAutoIndexMode(String mode) throws RemoteException;

	String getAutoIndexMode() throws RemoteException;
}
