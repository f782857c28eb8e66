package xtc.driver.jcr;

import java.rmi.Remote;
import java.rmi.RemoteException;

import xtc.driver.XTCconnectionID;
import xtc.driver.XTCnode;

/**
 * Interface definition of RMI implemented by an JCR server.
 * 
 */
public interface JcrRmi extends Remote {

	/**
	 * Appends a fragment to a (virtual) document represented by a collection.
	 *
	 * @param connectionID RMI-key for connection
	 * @param documentNode the fragment as node with possibly complex structure
	 * @param path full path identifying the collection were the fragment will 
	 *                   be appended as children of the corresponding (virtual) document-node(s).
	 * @throws RemoteException if the RMI-call fails
	 */
	public void appendSubtree(XTCconnectionID connectionID, XTCnode documentNode, String path)
			throws RemoteException;

	/**
	 * Returns the full path (as collection path) of the document node of a given docID.
	 *
	 * @param connectionID RMI-key for connection
	 * @param docID document node identifying the document
	 * @return the path to the collection as string
	 * @throws RemoteException if the RMI-call fails
	 */
	public String getRootPath(XTCconnectionID connectionID, XTCnode docID) throws RemoteException;
	
	/**
	 * Returns the node identified by a DeweyID.
	 * 
	 * @param connectionID RMI-key for connection
	 * @param deweyID the DeweyID of the node as string
	 * @return the node
	 * @throws RemoteException if the RMI-call fails
	 */
	public XTCnode getNodeByDeweyID(XTCconnectionID connectionID, String deweyID) throws RemoteException;
}
