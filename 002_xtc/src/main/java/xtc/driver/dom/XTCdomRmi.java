/*
 * Remote interface through which the DOM proxies reach the store. Every call takes the connection
 * ID first and may throw RemoteException, which Node turns into a DOMException. Nodes travel as
 * XTCnode values and are looked up again by Dewey ID.
 */
package xtc.driver.dom;

import java.util.ArrayList;

import xtc.driver.DocID;
import xtc.driver.XTCconnectionID;
import xtc.driver.XTCdeweyID;
import xtc.driver.XTCnode;

public interface XTCdomRmi extends java.rmi.Remote
{
    /**
     * Looks up a node by Dewey ID in string form; the overload below takes an XTCdeweyID, which
     * Node uses to reload its copy.
     */
    public XTCnode getNode(XTCconnectionID connectionID, String deweyID) throws java.rmi.RemoteException;      
    
    public XTCnode getNode(XTCconnectionID connectionID, XTCdeweyID deweyID) throws java.rmi.RemoteException;      
       
    public XTCnode getRootNode(XTCconnectionID connectionID, DocID docID) throws java.rmi.RemoteException;        
    
    public XTCnode getElementByXTCid(XTCconnectionID connectionID, DocID docID, String xtcId) throws java.rmi.RemoteException;
    
    /**
     * Node passes the parent, a NODETYPE_ code, and the tag name for elements or the text for text
     * nodes, then wraps the returned new node.
     */
    public XTCnode appendChild(XTCconnectionID connectionID, XTCnode node, byte nodeType, String value) throws java.rmi.RemoteException;
        
    /**
     * Here node is the reference sibling the new node goes before, not the parent.
     */
    public XTCnode insertBefore(XTCconnectionID connectionID, XTCnode node, byte nodeType, String value) throws java.rmi.RemoteException;
    
    public boolean isTaValid(XTCconnectionID connectionID) throws java.rmi.RemoteException;
    
    /**
     * Direct children only; Node uses it on cache misses in getFirstChild and getLastChild and in
     * refreshCachedChildren.
     */
    public ArrayList<XTCnode> getChildNodes(XTCconnectionID connectionID, XTCnode node) throws java.rmi.RemoteException;
    
    /**
     * Each entry pairs a returned node with its own children. The result reaches below the direct
     * children, so getChildNodes filters it by Dewey ID.
     */
    public ArrayList<Entry<XTCnode,ArrayList<XTCnode>>> getChildNodesAndChildren(XTCconnectionID connectionID, XTCnode node) throws java.rmi.RemoteException;
    
    public ArrayList<XTCnode> getFragmentNodes(XTCconnectionID connectionID, XTCnode node) throws java.rmi.RemoteException;
    
    /**
     * Node treats a null result from these navigation calls as no such node.
     */
    public XTCnode getParentNode(XTCconnectionID connectionID, XTCnode node) throws java.rmi.RemoteException;
    
    public XTCnode getNextSibling(XTCconnectionID connectionID, XTCnode node) throws java.rmi.RemoteException;
    
    public XTCnode getPrevSibling(XTCconnectionID connectionID, XTCnode node) throws java.rmi.RemoteException;
    
    public XTCnode getFirstChild(XTCconnectionID connectionID, XTCnode node) throws java.rmi.RemoteException;
    
    public XTCnode getLastChild(XTCconnectionID connectionID, XTCnode node) throws java.rmi.RemoteException;
    
    public void setAttribute(XTCconnectionID connectionID, XTCnode node, String name, String value) throws java.rmi.RemoteException;
    
    public ArrayList<XTCnode> getAttributes(XTCconnectionID connectionID, XTCnode node) throws java.rmi.RemoteException;
    
    public XTCnode getAttribute(XTCconnectionID connectionID, XTCnode node, String name) throws java.rmi.RemoteException;
    
    public XTCnode getValue(XTCconnectionID connectionID, XTCnode node) throws java.rmi.RemoteException;
    
    /**
     * setNodeValue follows this call with getNode to reload the changed node.
     */
    public void setValue(XTCconnectionID connectionID, XTCnode node, String value) throws java.rmi.RemoteException;
    
    public void setName(XTCconnectionID connectionID, XTCnode node, String name) throws java.rmi.RemoteException;
        
    /**
     * removeChild passes the child's node here.
     */
    public void deleteNode(XTCconnectionID connectionID, XTCnode node) throws java.rmi.RemoteException;    
}
