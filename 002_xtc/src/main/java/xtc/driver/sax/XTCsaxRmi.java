package xtc.driver.sax;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;

import xtc.driver.DocID;
import xtc.driver.XTCconnectionID;
import xtc.driver.XTCdeweyID;
import xtc.driver.XTCnode;

/**
 * Interface definition of RMI implemented by an SAX server.
 * 
 */
public interface XTCsaxRmi extends Remote {

	/**
	 * Returns the (appropriate sub-set of nodes in SAX-order) of the document
	 * specified by its docID.
	 * 
	 * @param connectionID
	 *            RMI-key for connection
	 * @param docID
	 *            uniquely identifies the document
	 * @param deweyID
	 *            the node after which the returned nodes follow
	 *            (null to start at the beginning of the document)
	 * @return ordered list of nodes
	 * @throws RemoteException
	 *             if the RMI-call fails
	 */
	public ArrayList<XTCnode> getSaxNodes(XTCconnectionID connectionID,
			DocID docID, XTCdeweyID deweyID) throws RemoteException;

}
