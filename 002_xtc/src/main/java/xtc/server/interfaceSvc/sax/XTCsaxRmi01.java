/*
 * Returns, over RMI, the SAX node sequence of a stored document for a client connection. It
 * resolves the session transaction and looks up the document's locator. It then takes the root
 * node's Dewey ID as the scan origin, plus an optional start position supplied by the client.
 * Finally it calls the node manager and converts the server nodes it returns into driver nodes.
 */
package xtc.server.interfaceSvc.sax;

import java.rmi.RemoteException;
import java.util.ArrayList;

import xtc.driver.DocID;
import xtc.driver.XTCconnectionID;
import xtc.driver.XTCdeweyID;
import xtc.driver.XTCnode;
import xtc.driver.sax.XTCsaxRmi;
import xtc.server.XTCexception;
import xtc.server.interfaceSvc.InterfaceUtil;
import xtc.server.interfaceSvc.connection.ConnectionManager;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;

public class XTCsaxRmi01 implements XTCsaxRmi {

	private XTCtaMgr			xtcTaMgr;
	private XTCnodeMgr		xtcNodeMgr;
	private MetaDataMgr		metaDataMgr;
	private ConnectionManager	connectionManager;

	public XTCsaxRmi01(final XTCtaMgr xtcTaMgr, 
			final MetaDataMgr metaDataMgr, 
			final XTCnodeMgr xtcNodeMgr, 
			final ConnectionManager connectionManager) {

		this.xtcTaMgr = xtcTaMgr;
		this.metaDataMgr = metaDataMgr;
		this.xtcNodeMgr = xtcNodeMgr;
		this.connectionManager = connectionManager;
	}

	/** {@inheritDoc} */
	@Override
	public ArrayList<XTCnode> getSaxNodes(final XTCconnectionID connectionID,  final DocID docID, final XTCdeweyID start) throws RemoteException {
		try {
			final XTCtransaction currTA = connectionManager.getSession(connectionID).getTransaction();
			// A null locator means metadata does not know the document ID; this RemoteException is
			// thrown directly and is not wrapped from an XTCexception.
			final Locator locator = metaDataMgr.getLocator(currTA, docID.getDocID());
			if (locator==null)
				throw(new RemoteException(String.format("Unknown document '%s'",docID)));
			
			final xtc.server.nodeSvc.XTCnode cnodeRoot = xtcNodeMgr.getRootNode(currTA, locator);
			final xtc.server.nodeSvc.XTCdeweyID d01=cnodeRoot.getDeweyID();
			final xtc.server.nodeSvc.XTCdeweyID d03;
			// A given start ID copies the root's elementless flag, which the driver ID does not
			// carry. With no start, the scan begins at the root itself, so d01 and d03 are the
			// same object.
			if (start!=null) {
				d03 = InterfaceUtil.buildServerXTCdeweyID(start);
				d03.setStoredElementless(d01.storedElementless());
			} else
				d03=d01;
						 
			// The node manager receives both the root ID and the start ID, and the whole result
			// list is converted in one batch.
			final ArrayList<xtc.server.nodeSvc.XTCnode> list=xtcNodeMgr.getSaxNodes(currTA, locator, d01, d03);
			return InterfaceUtil.buildDriverNodes(list);
		}
		catch (XTCexception e) {
			throw (new RemoteException(e.getMessage()));
		}
	}

	static final long	serialVersionUID	= 1L;

}
