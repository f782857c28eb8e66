/*
 * Serves remote JCR-style calls from driver clients. Each call takes the transaction already bound
 * to the caller's session through the connection manager. It converts driver nodes and Dewey IDs
 * to their server forms through InterfaceUtil and delegates the work to the node manager.
 * Server-side failures are rethrown as RemoteException carrying only the message text.
 */
package xtc.server.interfaceSvc.jcr;

import java.rmi.RemoteException;

import xtc.driver.XTCconnectionID;
import xtc.driver.XTCdeweyID;
import xtc.driver.XTCnode;
import xtc.driver.jcr.JcrRmi;
import xtc.server.XTCexception;
import xtc.server.interfaceSvc.InterfaceUtil;
import xtc.server.interfaceSvc.connection.ConnectionManager;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;

public class JcrRmiImpl implements JcrRmi {

	/** References use for the client/server round. */
	private XTCnodeMgr		xtcNodeMgr;
	private XTCtaMgr		xtcTaMgr;
	private MetaDataMgr	metaDataMgr;
	private ConnectionManager	connectionManager;

	public JcrRmiImpl(XTCtaMgr xtcTaMgr, XTCnodeMgr xtcNodeMgr, MetaDataMgr metaDataMgr, ConnectionManager connectionManager) {
		this.xtcTaMgr = xtcTaMgr;
		this.xtcNodeMgr = xtcNodeMgr;
		this.metaDataMgr = metaDataMgr;
		this.connectionManager = connectionManager;
	}
	
	/** {@inheritDoc} */
	@Override
	public void appendSubtree(final XTCconnectionID connectionID, final XTCnode cNodeContext, final String subtreeDescription) throws RemoteException {
		try {
			// The call runs inside the session's existing transaction; nothing here begins or
			// commits a transaction.
			final XTCtransaction currTA = connectionManager.getSession(connectionID).getTransaction();
			// The locator is found by the document ID inside the context node's Dewey ID, so the
			// context node must carry a Dewey ID that belongs to a known document.
			final Locator curLocator = metaDataMgr.getLocator(currTA, cNodeContext.getDeweyID().getDocID().getDocID());
			// The subtree text is wrapped in a DocumentParser and appended under the context node,
			// which is rebuilt as a server node for that document.
			xtcNodeMgr.appendSubtree(currTA, InterfaceUtil.buildServerNode(cNodeContext, curLocator), new DocumentParser(subtreeDescription));
		}
		catch (XTCexception e) {
			// Only the message is kept; the original exception and its stack trace are not
			// attached to the RemoteException.
			throw (new RemoteException(e.getMessage()));
		}
		catch (DocumentException e) {
			throw (new RemoteException(e.getMessage()));
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public String getRootPath(final XTCconnectionID connectionID, final XTCnode cNodeContext) throws RemoteException {
		return (null);
	}
	
	@Override
	public XTCnode getNodeByDeweyID(final XTCconnectionID connectionID, final String deweyID) throws RemoteException {
		try {
			final XTCtransaction currTA = connectionManager.getSession(connectionID).getTransaction();
			final XTCdeweyID cdeweyID = new XTCdeweyID(deweyID);
			// The driver Dewey ID parsed from the string does not hold the elementless flag, so it
			// is read from the document's metadata and set on the server ID before the lookup.
			final boolean isStoredElementless = metaDataMgr.getIsElementless(currTA, cdeweyID.getDocID().getDocID());
			
			final xtc.server.nodeSvc.XTCdeweyID dID = InterfaceUtil.buildServerXTCdeweyID(cdeweyID);
			dID.setStoredElementless(isStoredElementless);		
		      
			// The node is read in the session transaction and converted back to its driver form
			// for the RMI reply.
			final xtc.server.nodeSvc.XTCnode node = xtcNodeMgr.getNode(currTA, dID);
			return InterfaceUtil.buildDriverNode(node);	
		}
		catch (xtc.driver.XTCexception e) {
			// Driver-side and server-side XTCexceptions are mapped to RemoteException in the same
			// way.
			throw (new RemoteException(e.getMessage()));
		}
		catch (XTCexception e) {
			throw (new RemoteException(e.getMessage()));
		}
	}

	static final long		serialVersionUID	= 1L;
	static final String		className			= JcrRmiImpl.class.getSimpleName();
}
