/*
 * Serves the server side of the remote DOM interface. Each method turns the caller's connection ID
 * into the transaction of its session, then resolves the client's node wrapper or Dewey ID to a
 * server node through the node manager. It runs one node-manager operation in that transaction and
 * converts the server result back into driver nodes with InterfaceUtil. Calls that start from a
 * document first map the DocID to a Locator through the metadata manager. Server XTCexceptions are
 * rethrown as RemoteException carrying their message. Methods that hand nodes to the client add
 * the number handed out to the static counter XTCdiagMgr.MONITOR_NODESTODOMCLIENTS.
 */
package xtc.server.interfaceSvc.dom;

import java.rmi.RemoteException;
import java.util.ArrayList;

import xtc.driver.DocID;
import xtc.driver.XTCconnectionID;
import xtc.driver.XTCdeweyID;
import xtc.driver.XTCexception;
import xtc.driver.XTCnode;
import xtc.driver.dom.XTCdomRmi;
import xtc.server.interfaceSvc.InterfaceUtil;
import xtc.server.interfaceSvc.connection.ConnectionManager;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.nodeSvc.XTCnodeMgr;
import xtc.server.taSvc.TransactionState;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCdiagMgr;

/**
 * Implementation of the DOM interface (RMI)
 * 
 * @see XTCdomRmi
 * 
 */
public class XTCdomRmi01 implements XTCdomRmi {
    static final long serialVersionUID = 1;

    /**
     * The node management module
     */
    private XTCnodeMgr xtcNodeMgr;

    /**
     * The transaction management
     */
    private XTCtaMgr xtcTaMgr;

    /**
     * The meta data management module
     */
    private MetaDataMgr metaDataMgr;

    /**
     * Connection manager class
     */
    private ConnectionManager connectionManager;

    /**
     * Constructor to initiate the references to the different modules
     * 
     * @param xtctamgr
     *            the transaction management
     * @param metadatamgr
     *            the meta data management
     * @param xtcnodemgr
     *            the node management
     * @param connectionInstance
     *            the connection manager
     */
    public XTCdomRmi01(XTCtaMgr xtctamgr, MetaDataMgr metadatamgr, XTCnodeMgr xtcnodemgr,
            ConnectionManager connectionInstance) {
        // The four managers are stored as given, without null checks, and every remote call uses
        // them. A null argument therefore only shows up as a NullPointerException when a method
        // first needs that manager.
        this.xtcTaMgr = xtctamgr;
        this.metaDataMgr = metadatamgr;
        this.xtcNodeMgr = xtcnodemgr;
        this.connectionManager = connectionInstance;
    }

    /**
     * Kept for clients that still address nodes by their string form. It converts the string and
     * delegates to the XTCdeweyID overload, so resolution, counting and result building happen
     * only there.
     */
    @Override
    @Deprecated
    @SuppressWarnings("deprecation")
    public XTCnode getNode(XTCconnectionID connectionID, String nodeID) throws RemoteException {
        try {
            // Only the driver-side XTCexception from parsing the string is caught here.
            // Server-side failures have already been turned into RemoteException by the overload
            // and pass through unchanged.
            return getNode(connectionID, new XTCdeweyID(nodeID));
        } catch (XTCexception exc) {
            throw new RemoteException(exc.getMessage());
        }
    }

    @Override
    public XTCnode getNode(XTCconnectionID connectionID, XTCdeweyID nodeID) throws RemoteException {
        try {
        	// The driver Dewey ID has to be rebuilt as a server Dewey ID before the node manager
        	// can look it up. The lookup runs in the session's transaction, so the client sees the
        	// state of its own transaction.
        	XTCtransaction ta = connectionManager.getSession(connectionID).getTransaction();
            // actually get the node and return it
			xtc.server.nodeSvc.XTCnode node = xtcNodeMgr.getNode(ta, InterfaceUtil.buildServerXTCdeweyID(nodeID));
			// The counter is incremented only after the lookup succeeds, so a failing lookup adds
			// nothing. It is a shared static field updated by every session.
			XTCdiagMgr.MONITOR_NODESTODOMCLIENTS++;
			return InterfaceUtil.buildDriverNode(node);
        } catch (xtc.server.XTCexception exc) {
            throw new RemoteException(exc.getMessage());
        }
    }

    @Override
    public XTCnode getRootNode(XTCconnectionID connectionID, DocID docID) throws RemoteException {
        try {
        	XTCtransaction ta = connectionManager.getSession(connectionID).getTransaction();
            // A null locator means the metadata manager does not know this document ID in this
            // transaction.
            Locator locator = metaDataMgr.getLocator(ta, docID.getDocID());
            // This RemoteException is not caught by the catch below, which handles only server
            // XTCexceptions. It reaches the client with the document ID formatted through its
            // toString.
            if (locator == null)
                throw new RemoteException(String.format("Unknown document '%s'", docID));
			xtc.server.nodeSvc.XTCnode node = xtcNodeMgr.getRootNode(ta, locator);
			XTCdiagMgr.MONITOR_NODESTODOMCLIENTS++;
			return InterfaceUtil.buildDriverNode(node);
        } catch (xtc.server.XTCexception exc) {
            throw new RemoteException(exc.getMessage());
        }
    }

    @Override
    public XTCnode getElementByXTCid(XTCconnectionID connectionID, DocID docID, String id) throws RemoteException {
        try {
        	XTCtransaction ta = connectionManager.getSession(connectionID).getTransaction();
            Locator locator = metaDataMgr.getLocator(ta, docID.getDocID());
            if (locator == null)
                throw new RemoteException(String.format("Unknown document '%s'", docID));
            // Searches the document behind the locator for the element whose ID attribute equals
            // id. The found node is counted and converted exactly like a root node.
            xtc.server.nodeSvc.XTCnode node = xtcNodeMgr.getElementByIDattribute(ta, locator, id);
            XTCdiagMgr.MONITOR_NODESTODOMCLIENTS++;
			return InterfaceUtil.buildDriverNode(node);
        } catch (xtc.server.XTCexception exc) {
            throw new RemoteException(exc.getMessage());
        }
    }

    @Override
    public XTCnode appendChild(XTCconnectionID connectionID, XTCnode node, byte type, String value)
            throws RemoteException {
        try {
        	// The client node is used only for its Dewey ID. The server node is fetched again in
        	// the current transaction before the insert, so the new child attaches to the node as
        	// this transaction sees it.
        	XTCtransaction ta = connectionManager.getSession(connectionID).getTransaction();
            // first get the real node (node that was delivered ist only a
            // wrapper)
            xtc.server.nodeSvc.XTCnode realNode = xtcNodeMgr.getNode(ta, InterfaceUtil.buildServerXTCdeweyID(node.getDeweyID()));
            
            // insert the node
            xtc.server.nodeSvc.XTCnode newNode = xtcNodeMgr.appendChild(ta, realNode, type, value);
            // The counter is incremented before the null check, so a null result from appendChild
            // is still counted as one node delivered.
            XTCdiagMgr.MONITOR_NODESTODOMCLIENTS++;
            
            // build the result
            if (newNode == null)
                return null;
            else 
                return InterfaceUtil.buildDriverNode(newNode);
        } catch (xtc.server.XTCexception exc) {
            throw new RemoteException(exc.getMessage());
        }
    }

    @Override
    public XTCnode insertBefore(XTCconnectionID connectionID, XTCnode node, byte type, String value)
            throws RemoteException {
        try {
        	// Resolves the reference node the same way as appendChild. The new node is placed by
        	// the node manager relative to this reference node.
        	XTCtransaction ta = connectionManager.getSession(connectionID).getTransaction();
            // first get the real node (node that was delivered ist only a
            // wrapper)
            xtc.server.nodeSvc.XTCnode realNode = xtcNodeMgr.getNode(ta, InterfaceUtil.buildServerXTCdeweyID(node.getDeweyID()));

            // insert the node
            xtc.server.nodeSvc.XTCnode newNode = xtcNodeMgr.insertBefore(ta, realNode, type, value);
            // As in appendChild, the count rises by one even when insertBefore returns null.
            XTCdiagMgr.MONITOR_NODESTODOMCLIENTS++;
            
            // build the result
            if (newNode == null)
                return null;
            else
                return InterfaceUtil.buildDriverNode(newNode);
        } catch (xtc.server.XTCexception exc) {
            throw new RemoteException(exc.getMessage());
        }
    }

    @Override
    public boolean isTaValid(XTCconnectionID connectionID) throws RemoteException {
        try {
        	XTCtransaction ta = connectionManager.getSession(connectionID).getTransaction();
            TransactionState state = xtcTaMgr.getState(ta);
            // A transaction counts as valid in both the RUNNING and ROLLBACK states, and every
            // other state returns false. A failure while obtaining the session or the state is
            // reported as RemoteException rather than as false.
            return (state == TransactionState.RUNNING || state == TransactionState.ROLLBACK);
        } catch (xtc.server.XTCexception exc) {
			throw new RemoteException(exc.getMessage());
		}
    }

    @Override
    public ArrayList<XTCnode> getChildNodes(XTCconnectionID connectionID, XTCnode node) throws RemoteException {
        try {
        	XTCtransaction ta = connectionManager.getSession(connectionID).getTransaction();
            // first get the real node (node that was delivered ist only a
            // wrapper)
            xtc.server.nodeSvc.XTCnode realNode = xtcNodeMgr.getNode(ta, InterfaceUtil.buildServerXTCdeweyID(node.getDeweyID()));
            // The counter grows by the number of children returned, and an empty list adds zero.
            // The whole list is converted in one call to buildDriverNodes.
            ArrayList<xtc.server.nodeSvc.XTCnode> serverNodes = xtcNodeMgr.getChildNodes(ta, realNode);
            XTCdiagMgr.MONITOR_NODESTODOMCLIENTS+=serverNodes.size();
            return InterfaceUtil.buildDriverNodes(serverNodes);
        } catch (xtc.server.XTCexception exc) {
            throw new RemoteException(exc.getMessage());
        }
    }
    
    /**
     * Returns up to two levels below p_node in one round trip, as a flat list of entries that pair
     * a node with its child list. For each direct child that is an element, the list gets an entry
     * with that child and its children, followed directly by one entry for each of those
     * grandchildren. Any other direct child gets an entry whose list is null. Example: for
     * children element a (holding text t and element b, which holds c) and then text x, the result
     * is (a,[t,b]), (t,[]), (b,[c]), (x,null).
     */
    @Override
    public ArrayList<xtc.driver.dom.Entry<XTCnode, ArrayList<XTCnode>>> getChildNodesAndChildren(XTCconnectionID connectionID, XTCnode p_node) throws RemoteException {
        try {
        	// get the transaction of the current session
        	XTCtransaction ta = connectionManager.getSession(connectionID).getTransaction();
        	// get real child nodes
      		xtc.server.nodeSvc.XTCnode realNode = xtcNodeMgr.getNode(ta, InterfaceUtil.buildServerXTCdeweyID(p_node.getDeweyID())); 
      		// Entries are appended in document order of the direct children. Each child's
      		// grandchildren follow it before the next direct child.
      		ArrayList<xtc.driver.dom.Entry<XTCnode, ArrayList<XTCnode>>> return_nodes = new ArrayList<xtc.driver.dom.Entry<XTCnode, ArrayList<XTCnode>>>();
      		ArrayList<xtc.server.nodeSvc.XTCnode> serverNodes = xtcNodeMgr.getChildNodes(ta, realNode);
      		XTCdiagMgr.MONITOR_NODESTODOMCLIENTS+=serverNodes.size();
      		// get all possible child nodes
      		for (xtc.server.nodeSvc.XTCnode serverNode : serverNodes) {
      			// cover all elements (node type 0) and their child nodes
      			if (serverNode.getType()==xtc.server.nodeSvc.XTCnode.NODETYPE_ELEMENT){
      				// This is a second node-manager round trip per element child, so the cost
      				// grows with the number of element children.
      				ArrayList<xtc.server.nodeSvc.XTCnode> chirenofchildren_server = xtcNodeMgr.getChildNodes(ta, serverNode);
      				XTCdiagMgr.MONITOR_NODESTODOMCLIENTS+=chirenofchildren_server.size();
      				xtc.driver.dom.Entry<XTCnode, ArrayList<XTCnode>> childentry_nodes = new  xtc.driver.dom.Entry<XTCnode, ArrayList<XTCnode>>(InterfaceUtil.buildDriverNode(serverNode),InterfaceUtil.buildDriverNodes(chirenofchildren_server)); 
      				return_nodes.add(childentry_nodes);
      				// get child nodes of childs for element nodes
      				for (xtc.server.nodeSvc.XTCnode childOfChild : chirenofchildren_server) {
      					if (childOfChild.getType()==xtc.server.nodeSvc.XTCnode.NODETYPE_ELEMENT){
      						// The tree is not expanded further. These lists hold the grandchild's
      						// children as plain driver nodes without any entries of their own.
      						ArrayList<xtc.server.nodeSvc.XTCnode> chirenofchildren_child = xtcNodeMgr.getChildNodes(ta, childOfChild);
      						xtc.driver.dom.Entry<XTCnode, ArrayList<XTCnode>> nochildentry_nodes = new  xtc.driver.dom.Entry<XTCnode, ArrayList<XTCnode>>(InterfaceUtil.buildDriverNode(childOfChild),InterfaceUtil.buildDriverNodes(chirenofchildren_child)); 
      						return_nodes.add(nochildentry_nodes);
      					}else{
      						// A non-element grandchild gets an empty list, not null. Callers
      						// therefore have to handle both forms of "no children": an empty list
      						// here and null for non-element direct children.
      						xtc.driver.dom.Entry<XTCnode, ArrayList<XTCnode>> nochildentry_nodes = new  xtc.driver.dom.Entry<XTCnode, ArrayList<XTCnode>>(InterfaceUtil.buildDriverNode(childOfChild),new ArrayList<XTCnode>(0)); 
      						return_nodes.add(nochildentry_nodes);
      					}
      				}
      			}else{
      				// cover all leaves (no child node attached thus set to null)
      				xtc.driver.dom.Entry<XTCnode, ArrayList<XTCnode>> nochildentry_nodes = new  xtc.driver.dom.Entry<XTCnode, ArrayList<XTCnode>>(InterfaceUtil.buildDriverNode(serverNode),null); 
      				return_nodes.add(nochildentry_nodes);
      			}
      		}
      		return return_nodes;
      		
      				
        } catch (xtc.server.XTCexception exc) {
          throw new RemoteException(exc.getMessage());
        }
    }

    @Override
    public ArrayList<XTCnode> getFragmentNodes(XTCconnectionID connectionID, XTCnode node) throws RemoteException {
        try {
        	XTCtransaction ta = connectionManager.getSession(connectionID).getTransaction();
            // first get the real node (node that was delivered ist only a
            // wrapper)
            xtc.server.nodeSvc.XTCnode realNode = xtcNodeMgr.getNode(ta, InterfaceUtil.buildServerXTCdeweyID(node.getDeweyID()));
            // get the fragment nodes
			ArrayList<xtc.server.nodeSvc.XTCnode> serverNodes = xtcNodeMgr.getFragmentNodes(ta, realNode);
			XTCdiagMgr.MONITOR_NODESTODOMCLIENTS+=serverNodes.size();
            return InterfaceUtil.buildDriverNodes(serverNodes);
        } catch (xtc.server.XTCexception exc) {
            throw new RemoteException(exc.getMessage());
        }
    }

    @Override
    public XTCnode getParentNode(XTCconnectionID connectionID, XTCnode node) throws RemoteException {
        try {
        	XTCtransaction ta = connectionManager.getSession(connectionID).getTransaction();
            // first get the real node (node that was delivered ist only a
            // wrapper)
            xtc.server.nodeSvc.XTCnode realNode = xtcNodeMgr.getNode(ta, InterfaceUtil.buildServerXTCdeweyID(node.getDeweyID()));
            // get the parentNode
			xtc.server.nodeSvc.XTCnode parentServerNode = xtcNodeMgr.getParentNode(ta, realNode);
			XTCdiagMgr.MONITOR_NODESTODOMCLIENTS++;
            return InterfaceUtil.buildDriverNode(parentServerNode);
        } catch (xtc.server.XTCexception exc) {
            throw new RemoteException(exc.getMessage());
        }
    }

    @Override
    public XTCnode getNextSibling(XTCconnectionID connectionID, XTCnode node) throws RemoteException {
        try {
        	XTCtransaction ta = connectionManager.getSession(connectionID).getTransaction();
            // Here the counter is incremented before the node lookup, so a call whose lookup
            // throws is still counted. The other single-node methods count only after their lookup
            // succeeds.
            XTCdiagMgr.MONITOR_NODESTODOMCLIENTS++;
        	// first get the real node (node that was delivered ist only a
            // wrapper)
            xtc.server.nodeSvc.XTCnode realNode = xtcNodeMgr.getNode(ta, InterfaceUtil.buildServerXTCdeweyID(node.getDeweyID()));
            // The sibling is fetched and converted in one expression. Any result the node manager
            // returns goes straight to buildDriverNode.
            return InterfaceUtil.buildDriverNode(xtcNodeMgr.getNextSibling(ta, realNode));
        } catch (xtc.server.XTCexception exc) {
            throw new RemoteException(exc.getMessage());
        }
    }

    @Override
    public XTCnode getPrevSibling(XTCconnectionID connectionID, XTCnode node) throws RemoteException {
        try {
        	XTCtransaction ta = connectionManager.getSession(connectionID).getTransaction();
            // first get the real node (node that was delivered ist only a
            // wrapper)
            xtc.server.nodeSvc.XTCnode realNode = xtcNodeMgr.getNode(ta, InterfaceUtil.buildServerXTCdeweyID(node.getDeweyID()));
            // get the previous sibling
            XTCdiagMgr.MONITOR_NODESTODOMCLIENTS++;
			// The counter in this method is incremented after the reference node is resolved but
			// before the previous sibling is fetched. A failure in getPrevSibling therefore still
			// leaves the count raised.
			return InterfaceUtil.buildDriverNode(xtcNodeMgr.getPrevSibling(ta, realNode));
        } catch (xtc.server.XTCexception exc) {
            throw new RemoteException(exc.getMessage());
        }
    }

    @Override
    public XTCnode getFirstChild(XTCconnectionID connectionID, XTCnode node) throws RemoteException {
        try {
        	XTCtransaction ta = connectionManager.getSession(connectionID).getTransaction();
            // first get the real node (node that was delivered ist only a wrapper)
            xtc.server.nodeSvc.XTCnode realNode = xtcNodeMgr.getNode(ta, InterfaceUtil.buildServerXTCdeweyID(node.getDeweyID()));
            // get the first child node
            XTCdiagMgr.MONITOR_NODESTODOMCLIENTS++;
			// The first child is fetched within the same transaction as the resolved node, so
			// changes made earlier in this transaction are visible.
			return InterfaceUtil.buildDriverNode(xtcNodeMgr.getFirstChild(ta, realNode));
        } catch (xtc.server.XTCexception exc) {
            throw new RemoteException(exc.getMessage());
        }
    }

    @Override
    public XTCnode getLastChild(XTCconnectionID connectionID, XTCnode node) throws RemoteException {
        try {
        	XTCtransaction ta = connectionManager.getSession(connectionID).getTransaction();
            // first get the real node (node that was delivered ist only a wrapper)
            xtc.server.nodeSvc.XTCnode realNode = xtcNodeMgr.getNode(ta, InterfaceUtil.buildServerXTCdeweyID(node.getDeweyID()));
			XTCdiagMgr.MONITOR_NODESTODOMCLIENTS++;
			// The third argument to getLastChild is fixed at false for every remote call. Clients
			// cannot choose another value through this interface.
			return InterfaceUtil.buildDriverNode(xtcNodeMgr.getLastChild(ta, realNode, false));
        } catch (xtc.server.XTCexception exc) {
            throw new RemoteException(exc.getMessage());
        }
    }

    @Override
    public void setAttribute(XTCconnectionID connectionID, XTCnode node, String name, String value) throws RemoteException {
        try {
        	XTCtransaction ta = connectionManager.getSession(connectionID).getTransaction();
            // first get the real node (node that was delivered ist only a
            // wrapper)
            xtc.server.nodeSvc.XTCnode realNode = xtcNodeMgr.getNode(ta, InterfaceUtil.buildServerXTCdeweyID(node.getDeweyID()));
            // set the attribute
			xtcNodeMgr.setAttribute(ta, realNode, name, value);
        } catch (xtc.server.XTCexception exc) {
            throw new RemoteException(exc.getMessage());
        }
    }

    @Override
    public ArrayList<XTCnode> getAttributes(XTCconnectionID connectionID, XTCnode node) throws RemoteException {
        try {
        	XTCtransaction ta = connectionManager.getSession(connectionID).getTransaction();
            // first get the real node (node that was delivered ist only a
            // wrapper)
            xtc.server.nodeSvc.XTCnode realNode = xtcNodeMgr.getNode(ta, InterfaceUtil.buildServerXTCdeweyID(node.getDeweyID()));
            // get the attributes
            ArrayList<xtc.server.nodeSvc.XTCnode> serverNodes = xtcNodeMgr.getAttributes(ta, realNode);
            XTCdiagMgr.MONITOR_NODESTODOMCLIENTS+=serverNodes.size();
            return InterfaceUtil.buildDriverNodes(serverNodes);
        } catch (xtc.server.XTCexception exc) {
            throw new RemoteException(exc.getMessage());
        }
    }

    @Override
    public XTCnode getAttribute(XTCconnectionID connectionID, XTCnode node, String name) throws RemoteException {
        try {
        	XTCtransaction ta = connectionManager.getSession(connectionID).getTransaction();
            // first get the real node (node that was delivered ist only a
            // wrapper)
            xtc.server.nodeSvc.XTCnode realNode = xtcNodeMgr.getNode(ta, InterfaceUtil.buildServerXTCdeweyID(node.getDeweyID()));
            // get the attribute
            xtc.server.nodeSvc.XTCnode serverNode = xtcNodeMgr.getAttribute(ta, realNode, name);
            XTCdiagMgr.MONITOR_NODESTODOMCLIENTS++;
            // build the result
            return InterfaceUtil.buildDriverNode(serverNode);
        } catch (xtc.server.XTCexception exc) {
            throw new RemoteException(exc.getMessage());
        }
    }

    @Override
    public XTCnode getValue(XTCconnectionID connectionID, XTCnode node) throws RemoteException {
        try {
        	XTCtransaction ta = connectionManager.getSession(connectionID).getTransaction();
            // first get the real node (node that was delivered ist only a
            // wrapper)
            xtc.server.nodeSvc.XTCnode realNode = xtcNodeMgr.getNode(ta, InterfaceUtil.buildServerXTCdeweyID(node.getDeweyID()));
            // get the value node
			xtc.server.nodeSvc.XTCnode serverNode = xtcNodeMgr.getValue(ta, realNode);
			XTCdiagMgr.MONITOR_NODESTODOMCLIENTS++;
            return InterfaceUtil.buildDriverNode(serverNode);
        } catch (xtc.server.XTCexception exc) {
            throw new RemoteException(exc.getMessage());
        }
    }

    @Override
    public void setValue(XTCconnectionID connectionID, XTCnode node, String value) throws RemoteException {
        try {
        	XTCtransaction ta = connectionManager.getSession(connectionID).getTransaction();
            // first get the real node (node that was delivered ist only a
            // wrapper)
            xtc.server.nodeSvc.XTCnode realNode = xtcNodeMgr.getNode(ta, InterfaceUtil.buildServerXTCdeweyID(node.getDeweyID()));
			// Writes the new value in the client's transaction. No node is returned, so the
			// counter is left unchanged.
			xtcNodeMgr.setValue(ta, realNode, value);
        } catch (xtc.server.XTCexception exc) {
            throw new RemoteException(exc.getMessage());
        }
    }

    @Override
    public void setName(XTCconnectionID connectionID, XTCnode node, String name) throws RemoteException {
        try {
        	XTCtransaction ta = connectionManager.getSession(connectionID).getTransaction();
            // first get the real node (node that was delivered ist only a
            // wrapper)
            xtc.server.nodeSvc.XTCnode realNode = xtcNodeMgr.getNode(ta, InterfaceUtil.buildServerXTCdeweyID(node.getDeweyID()));

            // set the node name
            xtcNodeMgr.setName(ta, realNode, name);
        } catch (xtc.server.XTCexception exc) {
            throw new RemoteException(exc.getMessage());
        }
    }

    @Override
    public void deleteNode(XTCconnectionID connectionID, XTCnode node) throws RemoteException {
        try {
        	XTCtransaction ta = connectionManager.getSession(connectionID).getTransaction();
            // first get the real node (node that was delivered ist only a
            // wrapper)
            xtc.server.nodeSvc.XTCnode realNode = xtcNodeMgr.getNode(ta, InterfaceUtil.buildServerXTCdeweyID(node.getDeweyID()));
            // The node is resolved and deleted in the same transaction, so a node already deleted
            // in this transaction fails at the lookup step.
            xtcNodeMgr.delete(ta, realNode);
        } catch (xtc.server.XTCexception exc) {
            // Only this method passes the server exception on as the cause of the RemoteException.
            // The client can inspect the underlying error here instead of only its message.
            throw new RemoteException(exc.getMessage(), exc);
        }
    }

}
